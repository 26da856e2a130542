/*
 * Host parameter page for the alarm call numbers, using GetPhone and SetPhone.
 */
package com.activity.panel;

import com.britenex.R;

/**
 * 电话绑定：the numbers the panel calls on an alarm
 */
public class SettingPhoneActivity extends SettingHostParaActivity {

	public SettingPhoneActivity() {
		super(R.string.setting_phone, "GetPhone", "SetPhone", R.array.GetPhoneLabel, R.array.GetPhoneOption);
	}
}
