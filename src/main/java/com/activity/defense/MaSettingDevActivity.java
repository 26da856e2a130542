/*
 * Shows the SettingDevOption names as a plain list. A tap opens the screen at the same index in
 * m_arrayClass and passes along this screen's extras unchanged.
 */
package com.activity.defense;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.britenex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备设置
 * The device's settings menu. Every screen it opens gets this screen's extras (IT_DEV_ID,
 * IT_DEV_CH, IT_DEV_TYPE, IT_DEV_DID).
 */
public class MaSettingDevActivity extends MaBaseActivity {

	private ListView m_lvList;
	/** 菜单行打开的界面，与 R.array.SettingDevOption 同序 */
	private Class<?>[] m_arrayClass = { SettingVideoChannelActivity.class, SettingSpecialIoPswActivity.class,
			SettingSmokeSwichActivity.class, MaPeripheralDevActivity.class, MaAddPeripheralDevActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		setBackButton();
		setTitle(R.string.all_setting);

		String[] arrayOption = getResources().getStringArray(R.array.SettingDevOption);
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < arrayOption.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", arrayOption[i]);
			listItem.add(map);
		}
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		// Each row is a one-key map, and the "name" key fills tv_name.
		m_lvList.setAdapter(new SimpleAdapter(this, listItem, R.layout.item_simple_text, new String[] { "name" },
				new int[] { R.id.tv_name }));
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int s32Position, long id) {
				// The row position indexes m_arrayClass directly, so SettingDevOption must not
				// have more entries than the array, or a tap past its end throws.
				Intent intent = new Intent(MaSettingDevActivity.this, m_arrayClass[s32Position]);
				// All extras of the incoming intent are copied at once, so any new key the caller
				// adds is passed on too.
				intent.putExtras(getIntent());
				startActivity(intent);
			}
		});
	}
}
