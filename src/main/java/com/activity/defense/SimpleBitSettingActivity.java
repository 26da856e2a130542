/*
 * Edits an integer bit mask as a list of on/off rows, one row per bit. onCreate reads the number
 * after the bar in the PARA extra and expands its low BIT_LENGTH bits into rows named PRE_NAME
 * plus a one-based index. The save button packs the selected rows back into a number and returns
 * it as BIT,0,0|value with RESULT_OK.
 */
package com.activity.defense;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.adapter.AdapterSimpleEdit;
import com.britenex.R;
import com.tech.struct.StructEditItem;
import com.tech.util.ButtonUtil;

import java.util.ArrayList;
import java.util.List;

public class SimpleBitSettingActivity extends MaBaseActivity {
	private ListView m_lvList;
	private List<StructEditItem> m_listEditItem;
	private AdapterSimpleEdit m_simpleTextAdapter;
	private String m_strTitle;
	/**
	 * Number of rows and of bits handled; 0 when the extra is missing, which gives an empty list
	 * and a saved value of 0.
	 */
	private int m_s32BitLength;
	private int m_s32BitValue;
	private String m_strPreName;
	private Button m_btnSave;
	private String m_strXmlVal;
	private boolean m_bIsSaving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		setBackButton();
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		Intent intent = getIntent();
		m_strTitle = intent.getStringExtra("TITLE");
		m_s32BitLength = intent.getIntExtra("BIT_LENGTH", 0);
		m_strXmlVal = intent.getStringExtra("PARA");
		m_strPreName = intent.getStringExtra("PRE_NAME");
		setTitle(m_strTitle);
		// A value with no bar, or a part after the bar that does not parse as an integer, is
		// treated as 0.
		String[] arrayTmp = m_strXmlVal.split("\\|");
		if (arrayTmp.length == 1) {
			m_s32BitValue = 0;
		} else {
			try {
				m_s32BitValue = Integer.parseInt(arrayTmp[1]);
			} catch (Exception e) {
				m_s32BitValue = 0;
			}
		}
		m_listEditItem = new ArrayList<StructEditItem>();
		int s32BitValue = m_s32BitValue;
		// Row i takes bit i, lowest bit first: a value of 5 with length 4 turns rows 1 and 3 on;
		// bits at or above the length are dropped, so 21 with length 4 also shows rows 1 and 3 and
		// would be saved as 5.
		for (int i = 0; i < m_s32BitLength; i++) {
			StructEditItem structEditItem = new StructEditItem(m_strPreName
					+ String.valueOf(i + 1), null, 2);
			structEditItem.setEnable((s32BitValue & 1) == 1);
			m_listEditItem.add(structEditItem);
			s32BitValue = s32BitValue >> 1;
		}
		m_simpleTextAdapter = new AdapterSimpleEdit(SimpleBitSettingActivity.this,
				m_listEditItem);
		m_lvList.setAdapter(m_simpleTextAdapter);

		m_btnSave = ButtonUtil.setButtonListener(this, R.id.btn_right, m_onClickListener);
		m_btnSave.setVisibility(View.VISIBLE);
		m_btnSave.setText(R.string.all_save);
		m_bIsSaving = false;
	}

	/**
	 * 按键监听器
	 */
	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_right:
				// 保存中不重复处理
				if (!m_bIsSaving) {
					int s32Val = 0;
					// Packing mirrors the unpacking: selected rows 1 and 3 set bits 0 and 2,
					// giving 1 | 4 = 5.
					for (int i = 0; i < m_s32BitLength; i++) {
						if (m_listEditItem.get(i).isSelected()) {
							s32Val = s32Val | (0x01 << i);
						}
					}
					Intent intent = new Intent();
					intent.putExtra("PARA", "BIT,0,0|"
							+ s32Val);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
}
