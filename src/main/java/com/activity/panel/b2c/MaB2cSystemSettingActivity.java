package com.activity.panel.b2c;

import com.activity.panel.SettingHostParaActivity;
import com.britenex.R;

/**
 * 系统设置：entry and exit delays and siren time
 */
public class MaB2cSystemSettingActivity extends SettingHostParaActivity {

	public MaB2cSystemSettingActivity() {
		super(R.string.setting_b2c_system, "GetSystem", "SetSystem", R.array.GetSystemLabel, R.array.GetSystemOption);
	}
}
