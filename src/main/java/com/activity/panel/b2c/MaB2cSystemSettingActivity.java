/*
 * Builds one menu row per entry of ARRAY_TITLE. A tap opens the class at the same index of
 * ARRAY_CLASS and passes on the panel id. The last three rows all open
 * SettingWirelessDeviceActivity and are told apart only by the TYPE extra worked out from the row
 * position.
 */
package com.activity.panel.b2c;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activity.defense.MaBaseActivity;
import com.activity.panel.SettingBypassActivity;
import com.activity.panel.SettingCenterActivity;
import com.activity.panel.SettingSmartSwtichActivity;
import com.activity.panel.SettingWirelessDeviceActivity;
import com.activity.panel.SettingWirelessSwitchScanActivity;
import com.activity.panel.SettingZoneActivity;
import com.adapter.AdapterSimpleEdit;
import com.britenex.R;
import com.tech.struct.StructEditItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统设置
 * The panel's system settings menu: alarm centre, zones, bypass, smart switches, wireless switch
 * scan, and the wireless remotes, sensors and switches (SettingWirelessDeviceActivity TYPE 0, 1, 2).
 */
public class MaB2cSystemSettingActivity extends MaBaseActivity {

	/**
	 * Kept parallel with ARRAY_TITLE, so index i of both arrays is row i; a new row goes in both
	 * at the same place, and the wireless rows must stay last.
	 */
	private static final Class<?>[] ARRAY_CLASS = { SettingCenterActivity.class, SettingZoneActivity.class,
			SettingBypassActivity.class, SettingSmartSwtichActivity.class, SettingWirelessSwitchScanActivity.class,
			SettingWirelessDeviceActivity.class, SettingWirelessDeviceActivity.class,
			SettingWirelessDeviceActivity.class };
	private static final int[] ARRAY_TITLE = { R.string.setting_center, R.string.setting_zone,
			R.string.setting_bypass_ctrl_zone_bypass, R.string.setting_smart, R.string.wireless_scan_switch,
			R.string.wireless_title_remote, R.string.wireless_title_sensor, R.string.wireless_title_switch };
	/** 无线设备的TYPE: 行5遥控器, 行6传感器, 行7开关 */
	private static final int FIRST_WIRELESS_ROW = 5;

	private String m_strDevId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		setBackButton();
		setTitle(R.string.setting_b2c_system);

		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");

		List<StructEditItem> listEditItem = new ArrayList<StructEditItem>();
		for (int s32TitleId : ARRAY_TITLE) {
			listEditItem.add(new StructEditItem(getString(s32TitleId), null, 7));
		}
		ListView lvList = (ListView) findViewById(R.id.lv_setting_system);
		lvList.setAdapter(new AdapterSimpleEdit(this, listEditItem));
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int s32Position, long id) {
				Intent intent = new Intent(MaB2cSystemSettingActivity.this, ARRAY_CLASS[s32Position]);
				// The panel id is passed on so that each sub-screen addresses the same panel.
				intent.putExtra("IT_DEV_ID", m_strDevId);
				if (s32Position >= FIRST_WIRELESS_ROW) {
					intent.putExtra("TYPE", s32Position - FIRST_WIRELESS_ROW);
				}
				startActivity(intent);
			}
		});
	}
}
