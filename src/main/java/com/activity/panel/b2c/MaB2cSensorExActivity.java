/*
 * Host parameter page for the panel's wired zones, using GetSensorEx and SetSensorEx.
 */
package com.activity.panel.b2c;

import com.activity.panel.SettingHostParaActivity;
import com.britenex.R;

/**
 * 外接传感器：the wired zones of the panel
 */
public class MaB2cSensorExActivity extends SettingHostParaActivity {

	public MaB2cSensorExActivity() {
		super(R.string.setting_b2c_sensor_ex, "GetSensorEx", "SetSensorEx", R.array.GetSensorExLabel, R.array.GetSensorExOption);
	}
}
