/*
 * Host parameter page for the alarm centre phone numbers, read with GetTel and written with
 * SetTel.
 */
package com.activity.panel;

import com.britenex.R;

/**
 * 报警中心电话
 */
public class SettingCenterTelActivity extends SettingHostParaActivity {

	public SettingCenterTelActivity() {
		super(R.string.center_tel_platform, "GetTel", "SetTel", R.array.GetCenterTelLabel, R.array.GetCenterTelOption);
	}
}
