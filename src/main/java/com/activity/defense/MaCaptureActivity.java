/*
 * The list shows CaptureDevTypeName and the commit maps the checked row to the same index of
 * CaptureDevTypeValue, so the two arrays must stay in step. Row 0 is checked at start, so a row is
 * always chosen.
 */
package com.activity.defense;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.util.ButtonUtil;

/**
 * Stands where a code scanner would be: the user picks the type of the device to add. With
 * ACTIVITY_CLASS 1 (from the main screen's add button) the add-device form opens next. The
 * result is RESULT_OK with the type as long extra IT_DEV_TYPE.
 */
public class MaCaptureActivity extends MaBaseActivity {
	private ListView m_lvDevType;
	private int m_s32ActivityClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_capture);
		setTitle(R.string.title_add_device);
		setBackButton();
		ButtonUtil.showButtonAndListenerEx(this, R.id.btn_right, R.string.capture_next, m_onClickListener);

		m_s32ActivityClass = getIntent().getIntExtra("ACTIVITY_CLASS", 0);

		m_lvDevType = (ListView) findViewById(R.id.lv_dev_type);
		m_lvDevType.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_lvDevType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.CaptureDevTypeName)));
		m_lvDevType.setItemChecked(0, true);
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int[] arrayDevType = getResources().getIntArray(R.array.CaptureDevTypeValue);
			// Example: checked row 2 sends CaptureDevTypeValue[2], widened to long, so it is
			// stored as a long extra.
			long s64DevType = arrayDevType[m_lvDevType.getCheckedItemPosition()];
			// 从主界面添加: 接着填写设备信息
			if (m_s32ActivityClass == 1) {
				// The form is started before this screen finishes, so the form takes its place on
				// top; the type result is still set for the caller.
				startActivity(new Intent(MaCaptureActivity.this, MaAddDeviceActivity.class));
			}
			Intent intent = new Intent();
			intent.putExtra(MaApplication.IT_DEV_TYPE, s64DevType);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
