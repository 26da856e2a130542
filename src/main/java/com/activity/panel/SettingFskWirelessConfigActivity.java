/*
 * Host parameter page for the codes of the wireless devices paired with the panel, read with
 * GetFskWireless and written with SetFskWireless.
 */
package com.activity.panel;

import com.britenex.R;

/**
 * FSK 无线配置：codes of the wireless devices paired with a wifi panel
 */
public class SettingFskWirelessConfigActivity extends SettingHostParaActivity {

	public SettingFskWirelessConfigActivity() {
		super(R.string.setting_fsk_wireless, "GetFskWireless", "SetFskWireless", R.array.GetFskWirelessLabel, R.array.GetFskWirelessOption);
	}
}
