/*
 * Commit checks the three fields, keeps the new password in m_strNewPsw and sends the request
 * through NetManage with m_handler as the reply target. The handler acts only on a document whose
 * last label is ModifyPsw: it closes the wait dialog and, on Err 00, stores the kept password and
 * finishes; any other code shows DeviceUtil's text for it. Until such a reply comes, or the screen
 * is destroyed, the wait dialog stays up.
 */
package com.activity.defense;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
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
 * Change the account's password: old, new and the new again, sent as Pat/ModifyPsw
 * (ReqAccount STR, OldPsw PWD, NewPsw PWD; reply Err). On success the new password is saved for
 * the next login.
 */
public class MaChangePasswordActivity extends MaBaseActivity {
	private EditText m_etOldPsw;
	private EditText m_etNewPsw;
	private EditText m_etConfirmPsw;
	private LoadingDialog m_dialogWait;
	/**
	 * Set just before sending, so the password saved on success is the one that was sent, not
	 * whatever the field holds when the reply comes.
	 */
	private String m_strNewPsw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_change_password);
		setTitle(R.string.title_change_pwd);
		setBackButton();
		ButtonUtil.showButtonAndListenerEx(this, R.id.btn_right, R.string.all_commit, m_onClickListener);

		m_etOldPsw = (EditText) findViewById(R.id.et_old_psw);
		m_etNewPsw = (EditText) findViewById(R.id.et_new_psw);
		m_etConfirmPsw = (EditText) findViewById(R.id.et_confirm_psw);
		m_dialogWait = new LoadingDialog(this);
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so a dialog still waiting for a reply does not outlive the screen.
		if (m_dialogWait.isShowing()) {
			m_dialogWait.dismiss();
		}
		super.onDestroy();
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strOldPsw = m_etOldPsw.getText().toString();
			String strNewPsw = m_etNewPsw.getText().toString();
			String strConfirmPsw = m_etConfirmPsw.getText().toString();
			// Empty fields are checked before the match, so a blank confirmation gets the
			// empty-field tip, not the mismatch one.
			if (TextUtils.isEmpty(strOldPsw) || TextUtils.isEmpty(strNewPsw) || TextUtils.isEmpty(strConfirmPsw)) {
				ToastUtil.showTips(R.string.change_pwd_null_hint);
				return;
			}
			if (!strNewPsw.equals(strConfirmPsw)) {
				ToastUtil.showTips(R.string.change_pwd_not_same);
				return;
			}
			m_strNewPsw = strNewPsw;
			m_dialogWait.show();
			reqModifyPsw(strOldPsw, strNewPsw);
		}
	};

	/**
	 * 修改密码
	 */
	private void reqModifyPsw(String strOldPsw, String strNewPsw) {
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("OldPsw", XmlDevice.setPwdValue(strOldPsw));
		editMapLabel.put("NewPsw", XmlDevice.setPwdValue(strNewPsw));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "ModifyPsw", editMapLabel, null);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 244);
	}

	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				// Other replies on this handler are ignored and leave the wait dialog showing.
				if (arrayLabels[arrayLabels.length - 1].equals("ModifyPsw")) {
					m_dialogWait.dismiss();
					HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
					String strErr = XmlDevice.getStrValue(mapLabel.get("Err"));
					if (strErr.equals("00")) {
						MaApplication.savePassword(m_strNewPsw);
						ToastUtil.showTips(R.string.all_ctrl_success);
						finish();
					} else {
						ToastUtil.showTips(DeviceUtil.getCmdResultString(strErr));
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run as well, and that does
			// nothing here.
			return false;
		}
	});
}
