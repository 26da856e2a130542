/*
 * Shows a fixed menu of three alarm-centre settings and opens the matching settings screen for the
 * tapped row, passing on the device id it was started with.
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
 * 报警中心参数设置
 * 
 */
public class SettingCenterActivity extends MaBaseActivity {

	private String m_strDevId;
	private ListView m_lvList;
	private AdapterSimpleEdit m_adapterSimpleEdit;
	/**
	 * Row order here must match the positions handled in the click switch: telephone, network,
	 * then network relay.
	 */
	private List<StructEditItem> m_listEditItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		setBackButton();
		setTitle(R.string.setting_center);

		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");

		m_lvList = (ListView) findViewById(R.id.lv_setting_system);

		m_listEditItem = new ArrayList<StructEditItem>();
		m_listEditItem.add(new StructEditItem(
				getString(R.string.center_tel_platform), null, 7));
		m_listEditItem.add(new StructEditItem(
				getString(R.string.center_net_platform), null, 7));
		m_listEditItem.add(new StructEditItem(
				getString(R.string.center_net_relay_platform), null, 7));

		m_adapterSimpleEdit = new AdapterSimpleEdit(this, m_listEditItem);
		m_lvList.setAdapter(m_adapterSimpleEdit);

		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int s32Position, long id) {
				// Each row position maps to one settings activity; any other position does
				// nothing.
				switch (s32Position) {
				case 0:
					startActivity(SettingCenterTelActivity.class);
					break;
				case 1:
					startActivity(SettingCenterNetActivity.class);
					break;
				case 2:
					startActivity(SettingCenterNetRelayActivity.class);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 跳转Activity
	 * 
	 * @param cls
	 *            目的Activity
	 */
	private void startActivity(Class<?> cls) {
		// Forwarding IT_DEV_ID under the same key lets the child screen address the same device.
		Intent it = new Intent(this, cls);
		it.putExtra("IT_DEV_ID", m_strDevId);
		startActivity(it);
	}
}
