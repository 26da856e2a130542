/*
 * Passes the work through: on first creation it forwards its own intent, extras included, to
 * SettingEditParaActivity, and what comes back is copied into PARA and PARA_SAVE for its caller
 * before it finishes. It sets no layout of its own.
 */
package com.activity.defense;

import android.content.Intent;
import android.os.Bundle;

import com.activity.panel.SettingEditParaActivity;

/**
 * 参数编辑
 * The value is edited by SettingEditParaActivity (extras TITLE and PARA, the typed value); its
 * result comes back as PARA, the same typed value, and as PARA_SAVE, the value to send, which
 * here is the same string. ACTION_PARA names the kind of limit: PARA_PWD_LIMIT, a password no
 * longer than its PWD,n value allows, which the editor checks.
 */
public class MaEditParaActivity extends MaBaseActivity {

	public static final String ACTION_TITLE = "TITLE";
	public static final String ACTION_EDIT = "PARA";
	public static final String ACTION_PARA = "PARA_LIMIT";
	public static final int PARA_PWD_LIMIT = 1;

	private static final int REQ_EDIT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on re-creation after a state save, because the editor started the first time is
		// already open.
		if (savedInstanceState == null) {
			Intent intent = new Intent(getIntent());
			intent.setClass(this, SettingEditParaActivity.class);
			startActivityForResult(intent, REQ_EDIT);
		}
	}

	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent data) {
		super.onActivityResult(s32RequestCode, s32ResultCode, data);
		if (s32ResultCode == RESULT_OK && data != null) {
			String strPara = data.getStringExtra("PARA");
			Intent intent = new Intent();
			intent.putExtra("PARA", strPara);
			intent.putExtra("PARA_SAVE", strPara);
			setResult(RESULT_OK, intent);
		}
		// Every result, a cancel included, finishes this screen; when the editor does not return
		// RESULT_OK, the caller gets the default cancelled result.
		finish();
	}
}
