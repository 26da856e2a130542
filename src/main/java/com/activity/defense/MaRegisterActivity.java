/*
 * Checks that all three fields are filled and that both passwords match. It then sends account and
 * password to the login server and waits for a reply carrying the same label. The protected fields
 * select the request label, the title, the button text and the success message, so the same flow
 * can serve another command. An "Err" of "00" shows the success text and closes the screen; any
 * other code is shown as its message.
 */
package com.activity.defense;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.britenex.MaApplication;
import com.britenex.R;
import com.seldeto.manage.NetManage;
import com.tech.struct.StructDocument;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.util.DeviceUtil;
import com.view.LoadingDialog;

import java.util.HashMap;

/**
 * New account: account, password and its confirmation, sent as Pat/Register to the login server.
 * MaForgetActivity is the same form with Pat/ResetPsw.
 */
public class MaRegisterActivity extends MaBaseActivity {

	/**
	 * Used both to build the request and to match the reply, so both sides always agree on the
	 * label.
	 */
	protected String m_strLabel = "Register";
	protected int m_s32TitleId = R.string.title_register;
	protected int m_s32CommitId = R.string.register_commit;
	protected int m_s32SuccessId = R.string.register_success;

	private EditText m_etAccount;
	private EditText m_etPsw;
	private EditText m_etPswConfirm;
	private LoadingDialog m_waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_register);
		setTitle(m_s32TitleId);
		setBackButton();

		m_etAccount = (EditText) findViewById(R.id.et_account);
		m_etPsw = (EditText) findViewById(R.id.et_psw);
		m_etPswConfirm = (EditText) findViewById(R.id.et_psw_confirm);
		ButtonUtil.setButtonListener(this, R.id.btn_register, m_onClickListener).setText(m_s32CommitId);
		m_waitDialog = new LoadingDialog(this);
	}

	@Override
	protected void onDestroy() {
		// Closes a wait dialog still open for an unanswered request before the window goes away.
		if (m_waitDialog.isShowing()) {
			m_waitDialog.dismiss();
		}
		super.onDestroy();
	}

	OnClickListener m_onClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the account is trimmed. Leading or trailing spaces in a password count, so they
			// must match in both fields.
			String strAccount = m_etAccount.getText().toString().trim();
			String strPsw = m_etPsw.getText().toString();
			String strPswConfirm = m_etPswConfirm.getText().toString();
			if (TextUtils.isEmpty(strAccount) || TextUtils.isEmpty(strPsw) || TextUtils.isEmpty(strPswConfirm)) {
				ToastUtil.showTips(R.string.register_null_hint);
				return;
			}
			// Exact, case-sensitive comparison; for example "abc" and "ABC" are rejected as
			// different.
			if (!strPsw.equals(strPswConfirm)) {
				ToastUtil.showTips(R.string.register_psw_not_same);
				return;
			}
			// The dialog stays up until the matching reply arrives. A reply with another label
			// leaves it showing.
			m_waitDialog.show();
			reqRegister(strAccount, strPsw);
		}
	};

	/**
	 * 注册 / 重置密码
	 */
	private void reqRegister(String strAccount, String strPsw) {
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account", XmlDevice.setStrValue(strAccount));
		editMapLabel.put("Psw", XmlDevice.setPwdValue(strPsw));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", m_strLabel, editMapLabel, null);
		// The request goes to the login server address rather than to a device, as a one-off
		// exchange.
		NetManage.getSingleton().reqOnceTap(m_handler, MaApplication.getLoginAddress(),
				MaApplication.getLoginPort(), bytesXml, 18);
	}

	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				if (arrayLabels[arrayLabels.length - 1].equals(m_strLabel)) {
					m_waitDialog.dismiss();
					HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
					String strError = XmlDevice.getStrValue(mapLabel.get("Err"));
					// Only "00" counts as success. Other codes are turned into text by
					// DeviceUtil.getCmdResultString and the form stays open for another try.
					if (strError.equals("00")) {
						ToastUtil.showTips(m_s32SuccessId);
						finish();
					} else {
						ToastUtil.showTips(DeviceUtil.getCmdResultString(strError));
					}
				}
			}
			return false;
		}
	});
}
