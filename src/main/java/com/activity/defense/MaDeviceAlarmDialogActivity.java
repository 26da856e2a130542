/*
 * Shows the ALARM_DEV_ALIAS and ALARM_CODE_NAME extras in a window with no title; the feature is
 * requested before setContentView because window features must be set before content is added.
 * Taps outside are ignored, so OK closes it, and a missing extra leaves its line empty.
 */
package com.activity.defense;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.britenex.R;
import com.tech.util.ButtonUtil;

/**
 * Alarm pop-up started by MaApplication: the device (alias or id) and the alarm name, closed
 * with OK.
 */
public class MaDeviceAlarmDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ma_device_alarm_dialog);
		setFinishOnTouchOutside(false);

		((TextView) findViewById(R.id.tv_alarm_dev_alias)).setText(getIntent().getStringExtra("ALARM_DEV_ALIAS"));
		((TextView) findViewById(R.id.tv_alarm_code_name)).setText(getIntent().getStringExtra("ALARM_CODE_NAME"));
		ButtonUtil.setButtonListener(this, R.id.btn_ok, new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
