/*
 * Host parameter page for the panel's IP network settings, using GetNetConfig and SetNetConfig.
 */
package com.activity.panel;

import com.britenex.R;

/**
 * 参数设置（wifi）：the panel's IP network settings
 */
public class SettingNetConfigActivity extends SettingHostParaActivity {

	public SettingNetConfigActivity() {
		super(R.string.setting_net_config, "GetNetConfig", "SetNetConfig", R.array.GetNetConfigLabel, R.array.GetNetConfigOption);
	}
}
