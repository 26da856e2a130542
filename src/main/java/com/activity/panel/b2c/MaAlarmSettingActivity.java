/*
 * Host parameter page for the wireless siren, read with GetSiren and written with SetSiren.
 */
package com.activity.panel.b2c;

import com.activity.panel.SettingHostParaActivity;
import com.britenex.R;

/**
 * 声光报警器：the wireless siren
 */
public class MaAlarmSettingActivity extends SettingHostParaActivity {

	public MaAlarmSettingActivity() {
		super(R.string.setting_b2c_siren, "GetSiren", "SetSiren", R.array.GetSirenLabel, R.array.GetSirenOption);
	}
}
