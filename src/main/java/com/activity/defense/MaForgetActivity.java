/*
 * Swaps only the parent form's request label and its title, commit and success texts; they are set
 * before super.onCreate runs, so they are in place for the parent's setup.
 */
package com.activity.defense;

import android.os.Bundle;

import com.britenex.R;

/**
 * Forgotten password: the register form, whose password becomes the account's new one, sent as
 * Pat/ResetPsw to the login server.
 */
public class MaForgetActivity extends MaRegisterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_strLabel = "ResetPsw";
		m_s32TitleId = R.string.title_forget;
		m_s32CommitId = R.string.forget_commit;
		m_s32SuccessId = R.string.forget_success;
		super.onCreate(savedInstanceState);
	}
}
