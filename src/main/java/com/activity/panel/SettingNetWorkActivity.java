/*
 * Host parameter page for the panel's mobile data settings, using GetNetWork and SetNetWork.
 */
package com.activity.panel;

import com.britenex.R;

/**
 * 参数设置（GPRS）：the panel's mobile data settings
 */
public class SettingNetWorkActivity extends SettingHostParaActivity {

	public SettingNetWorkActivity() {
		super(R.string.setting_net_work, "GetNetWork", "SetNetWork", R.array.GetNetWorkLabel, R.array.GetNetWorkOption);
	}
}
