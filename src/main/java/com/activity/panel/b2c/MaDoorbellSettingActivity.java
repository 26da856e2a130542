/*
 * Host parameter page for the wireless doorbell, read with GetDoorbell and written with
 * SetDoorbell.
 */
package com.activity.panel.b2c;

import com.activity.panel.SettingHostParaActivity;
import com.britenex.R;

/**
 * 无线门铃：the wireless doorbell
 */
public class MaDoorbellSettingActivity extends SettingHostParaActivity {

	public MaDoorbellSettingActivity() {
		super(R.string.setting_b2c_doorbell, "GetDoorbell", "SetDoorbell", R.array.GetDoorbellLabel, R.array.GetDoorbellOption);
	}
}
