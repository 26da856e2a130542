/*
 * Changes a password on the device: three rows take the old password, a new one and its repeat,
 * each edited in MaEditParaActivity, and Save sends the old and new values. Each row keeps two
 * forms of its value: the list item holds the text shown, while m_hmEditLabel holds the value to
 * send, keyed by the row's label. Save checks that both new entries match, sends the request
 * through NetManage and shows a wait dialog until m_handler receives the reply.
 */
package com.activity.defense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingSpecialIoPswActivity extends MaBaseActivity {

	private Button m_btnSave;
	private AdapterXmlParam m_adapterXmlParam;
	private String m_strDevId;
	/**
	 * Value to send for each label; starts as "PWD,6|" and is replaced by the PARA_SAVE extra when
	 * a row is edited.
	 */
	private HashMap<String, String> m_hmEditLabel;
	private List<StructXmlParam> m_listStructXmlParam;
	private ListView m_lvList;
	private LoadingDialog m_dialogWait;
	/**
	 * Command label sent on save and matched against the last label of the reply.
	 */
	private String m_strThirdLabelSet = "ModifySpecialIoPwd";
	private Context m_context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		m_context = this;
		setTitle(R.string.setting_system_set);
		setBackButton();
		m_btnSave = ButtonUtil.setButtonListener(this, R.id.btn_right, m_onClickListener);
		m_btnSave.setVisibility(View.VISIBLE);
		m_btnSave.setText(R.string.all_save);

		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_hmEditLabel = new HashMap<String, String>();
		m_listStructXmlParam = new ArrayList<StructXmlParam>();

		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		m_adapterXmlParam = new AdapterXmlParam(this, m_listStructXmlParam);
		m_adapterXmlParam.setContentEditMode(false);
		m_lvList.setAdapter(m_adapterXmlParam);
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int s32Position, long id) {
				if (m_listStructXmlParam.get(s32Position).getType() == 1) {
					Intent intent = new Intent();
					intent.putExtra(MaEditParaActivity.ACTION_TITLE, m_listStructXmlParam.get(s32Position).getOptionName());
					intent.putExtra(MaEditParaActivity.ACTION_EDIT, m_listStructXmlParam.get(s32Position).getXmlVal());
					intent.putExtra(MaEditParaActivity.ACTION_PARA, MaEditParaActivity.PARA_PWD_LIMIT);
					intent.setClass(m_context, MaEditParaActivity.class);
					// The row position doubles as request code, so onActivityResult knows which
					// row to update.
					startActivityForResult(intent, s32Position);
				}
			}
		});
		// Each row starts with "PWD,6|" in both its shown and its sent form; the label ties a row
		// to its key in m_hmEditLabel.
		StructXmlParam stEditItem = new StructXmlParam();
		stEditItem.setXmlVal("PWD,6|");
		m_hmEditLabel.put("OldPwd", "PWD,6|");
		stEditItem.setOptionName(getString(R.string.register_old_psw));
		stEditItem.setLabel("OldPwd");
		m_listStructXmlParam.add(stEditItem);

		StructXmlParam stEditItem1 = new StructXmlParam();
		stEditItem1.setXmlVal("PWD,6|");
		m_hmEditLabel.put("NewPwd", "PWD,6|");
		stEditItem1.setOptionName(getString(R.string.register_new_psw));
		stEditItem1.setLabel("NewPwd");
		m_listStructXmlParam.add(stEditItem1);

		StructXmlParam stEditItem2 = new StructXmlParam();
		stEditItem2.setXmlVal("PWD,6|");
		m_hmEditLabel.put("NewPwdAgain", "PWD,6|");
		stEditItem2.setOptionName(getString(R.string.register_new_psw));
		stEditItem2.setLabel("NewPwdAgain");
		m_listStructXmlParam.add(stEditItem2);
		
		m_adapterXmlParam.notifyDataSetChanged();
		m_dialogWait = new LoadingDialog(this);
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_right:
				// Both new entries are read through getStrResult; a null from either, or any
				// difference, stops the save with a toast.
				String strPwd1 = XmlDevice.getStrResult(m_hmEditLabel.get("NewPwd"));
				String strPwd2 = XmlDevice.getStrResult(m_hmEditLabel.get("NewPwdAgain"));
				if (strPwd1 == null || strPwd2 == null || !strPwd1.equals(strPwd2)) {
					ToastUtil.showTips(R.string.all_input_pwd_diff);
				}
				else {
					HashMap<String, String> editMapLabel = new HashMap<String, String>();
					// Only OldPwd and NewPwd are sent; the repeat serves only the check above.
					editMapLabel.put("OldPwd", m_hmEditLabel.get("OldPwd"));
					editMapLabel.put("NewPwd", m_hmEditLabel.get("NewPwd"));

					byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, "Client", m_strThirdLabelSet, editMapLabel, null);
					NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
					// The wait dialog is shown once even if Save is pressed again before the
					// reply.
					if (m_dialogWait != null && !m_dialogWait.isShowing()) {
						m_dialogWait.show();
					}
				}
				break;
			}
		}
	};

	private Handler m_handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 4660:
				StructDocument stDocument = (StructDocument) message.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String lastLabel = arrayLabels[arrayLabels.length - 1];
				// Every message with what 4660 closes the wait dialog; a toast appears only for
				// the password command.
				m_dialogWait.dismiss();
				if (lastLabel.equals(m_strThirdLabelSet)) {
					XmlDevice.showXmlResultToastTips(stDocument);
				}
			case 0:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent data) {
		// Only a confirmed edit changes anything: PARA is shown in the row at the request code's
		// position and PARA_SAVE becomes the value sent for that row's label.
		if (s32ResultCode == RESULT_OK) {
			String strParaSave = data.getExtras().getString("PARA_SAVE");
			String strPara = data.getExtras().getString("PARA");
			m_listStructXmlParam.get(s32RequestCode).setXmlVal(strPara);
			m_hmEditLabel.put(m_listStructXmlParam.get(s32RequestCode).getLabel(), strParaSave);
			m_adapterXmlParam.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the wait dialog when the screen leaves view so it is not left showing.
		if (m_dialogWait != null && m_dialogWait.isShowing()) {
			m_dialogWait.dismiss();
		}
	}
}
