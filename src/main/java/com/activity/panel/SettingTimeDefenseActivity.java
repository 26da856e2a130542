/*
 * Host parameter page for the daily arm and disarm times, using GetTimeDefense and SetTimeDefense.
 */
package com.activity.panel;

import com.britenex.R;

/**
 * 定时布撤防：daily arm and disarm times
 */
public class SettingTimeDefenseActivity extends SettingHostParaActivity {

	public SettingTimeDefenseActivity() {
		super(R.string.setting_time_defense, "GetTimeDefense", "SetTimeDefense", R.array.GetTimeDefenseLabel, R.array.GetTimeDefenseOption);
	}
}
