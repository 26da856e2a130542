/*
 * Shows a two-row menu that opens the zone area or zone group settings screen and forwards the
 * IT_DEV_ID extra this screen received.
 */
package com.activity.panel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterSimpleEdit;
import com.britenex.R;
import com.tech.struct.StructEditItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 防区设置  进入区域设置、组防区设置界面
 * <p>ClassName: SettingZoneActivity.java</p>
 */
public class SettingZoneActivity extends MaBaseActivity {

	private ListView m_lvList;
	
	private List<StructEditItem> m_listEditItem;
	private AdapterSimpleEdit m_adapterSimpleEdit; // 区域设置、组防区设置界面列表适配器 
	private String m_strDevId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		
		setBackButton();
		setTitle(R.string.setting_zone);
		
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		
		m_listEditItem = new ArrayList<StructEditItem>();
		// Both rows use item type 7 with no content. Their order must match the positions handled
		// in the click switch below: 0 is area and 1 is group.
		m_listEditItem.add(new StructEditItem(getString(R.string.setting_zone), null, 7));
		m_listEditItem.add(new StructEditItem(getString(R.string.setting_zone_relation_zone), null, 7));
		
		m_adapterSimpleEdit = new AdapterSimpleEdit(this, m_listEditItem);
		m_lvList.setAdapter(m_adapterSimpleEdit);
		
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int s32Position, long id) {
				switch (s32Position) {
				case 0:
					startActivity(SettingZoneAreaActivity.class);
					break;

				case 1:
					startActivity(SettingZoneGroupActivity.class);
					break;
				}
			}
		});
	}
	
	/**
	 * 跳转到区域设置、组防区设置界面
	 * @param cls 要打开的界面
	 */
	private void startActivity(Class<?> cls) {
		// This overload takes a class and passes on this screen's device id, so the next screen
		// works on the same device.
		Intent intent = new Intent(this, cls);
		intent.putExtra("IT_DEV_ID", m_strDevId);
		startActivity(intent);
	}
}
