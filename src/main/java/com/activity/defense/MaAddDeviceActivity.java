/*
 * Collects a device id, password and alias, and on commit sends an AddNewDev request built from
 * them and the current account, with a wait dialog shown during the exchange. All replies arrive
 * at one handler. An AddNewDev reply with error code "00" triggers a GetDevList request.
 * GetDevList replies are gathered until the count received equals the reported total, and then the
 * list is stored in the application and the local database, an ACTION_UPDATE broadcast is sent and
 * the screen closes. An empty field or an AddNewDev error dismisses the wait dialog with a tip
 * instead.
 */
package com.activity.defense;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.database.MaDataBase;
import com.seldeto.manage.NetManage;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.util.ButtonUtil;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaAddDeviceActivity extends MaBaseActivity {
	private EditText m_etDevId;
	private EditText m_etDevPsw;
	private EditText m_etDevAlias;
	/**
	 * Read once in onCreate; it picks the ReqType sent with AddNewDev.
	 */
	private int m_s32UserType;

	/**
	 * Devices gathered across GetDevList replies and compared against the reported total.
	 */
	private List<HashMap<String, Object>> m_listMapMainDev;
	private LoadingDialog m_dialogWait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_add_device);
		setTitle(R.string.title_add_device);

		ViewUtil.setViewListener(this, R.id.tv_back, m_onClickListener);
		ButtonUtil.showButtonAndListenerEx(this, R.id.btn_right, R.string.all_commit, m_onClickListener);

		m_etDevId = (EditText) findViewById(R.id.et_dev_id);
		m_etDevPsw = (EditText) findViewById(R.id.et_dev_psw);
		m_etDevAlias = (EditText) findViewById(R.id.et_dev_alias);

		m_dialogWait = new LoadingDialog(this);
		m_listMapMainDev = new ArrayList<HashMap<String, Object>>();

		m_s32UserType = MaApplication.getUserType();
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int s32Id = v.getId();
			switch (s32Id) {
			case R.id.tv_back:
				finish();
				break;
				
			case R.id.btn_right:
				// The wait dialog is shown before validation, so every path out of verifyInput
				// that sends no request must dismiss it.
				m_dialogWait.show();
				verifyInput();
				break;
				
			default:
				break;
			}
		}
	};

	private void verifyInput() {
		String strDevId = m_etDevId.getText().toString();
		String strDevPsw = m_etDevPsw.getText().toString();
		String strDevAlias = m_etDevAlias.getText().toString();

		if (TextUtils.isEmpty(strDevId) || TextUtils.isEmpty(strDevPsw)
				|| TextUtils.isEmpty(strDevAlias)) {
			ToastUtil.showTips(R.string.add_device_null_hint);
			m_dialogWait.dismiss();
			return;
		}

		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("DevOwnerId", XmlDevice.setStrValue(MaApplication.getAccount()));
		// The request type depends on the user type
		if (m_s32UserType == 8) {
			editMapLabel.put("ReqType", XmlDevice.setS32Value(3));
		}
		
		if (m_s32UserType == 9) {
			editMapLabel.put("ReqType", XmlDevice.setS32Value(2));
		}
		LogUtil.d("ReqType=" + editMapLabel.get("ReqType"));

		editMapLabel.put("DevId", XmlDevice.setStrValue(strDevId));
		editMapLabel.put("Psw", XmlDevice.setStrValue(strDevPsw));
		editMapLabel.put("Alias", XmlDevice.setStrValue(strDevAlias));
		// The map is encoded under the AddNewDev name with its array resource, and the reply is
		// delivered to m_handler.
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "AddNewDev", editMapLabel, R.array.AddNewDev);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 242);
	}

	private Handler m_handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			// Only messages with what 4660 are handled; the last label of the returned document
			// tells which request the reply belongs to.
			if (message.what == 4660) {
				StructDocument stDocument = (StructDocument) message.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String lastLabel = arrayLabels[arrayLabels.length - 1];

				if (lastLabel.equals("AddNewDev")) {
					HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
					LogUtil.d("Err=" + XmlDevice.getStrValue(mapLabel.get("Err")));
					// The error code is compared as text, so only exactly "00" counts as success;
					// any other code is appended to the failure tip.
					if (XmlDevice.getStrValue(mapLabel.get("Err")).equals("00")) {
						// The wait dialog stays open until the device list reply arrives.
						reqGetDevList(MaApplication.getMarkMain());
					} else {
						m_dialogWait.dismiss();
						ToastUtil.showTips(getResources().getString(R.string.all_ctrl_fail) + ","
								+ XmlDevice.getStrValue(mapLabel.get("Err")));
					}
				}else if (lastLabel.equals("GetDevList")) {
					// The dialog is dismissed on every GetDevList reply, including one that leaves
					// the count below the total.
					m_dialogWait.dismiss();
					HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(stDocument.getDocument(), stDocument.getArrayLabels());
					int s32Total = XmlDevice.changeStrToS32((String) hmData.get("Total"));
					List<HashMap<String, Object>> listMap = (List<HashMap<String, Object>>)hmData.get("Ln");
					m_listMapMainDev.addAll(listMap);
					// For example, with Total 5, replies of 3 and then 2 rows complete on the
					// second reply.
					if (m_listMapMainDev.size() == s32Total) {
						ToastUtil.showTips(R.string.all_ctrl_success);
						
						MaApplication.setMainDevList(m_listMapMainDev);
						MaDataBase dataBase = new MaDataBase(MaAddDeviceActivity.this);
						dataBase.insertDeviceInfo(m_listMapMainDev);
						// Sent with no extras after the list is stored, just before the activity
						// finishes.
						Intent intent = new Intent("ACTION_UPDATE");
						sendBroadcast(intent);
						
						finish();
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	/**
	 * Requests the device list for the current account with the given mark; the reply comes to
	 * m_handler and is matched by its GetDevList label.
	 */
	private void reqGetDevList(int s32ReqMark) {
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("ReqMark", XmlDevice.setS32Value(s32ReqMark));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "GetDevList", editMapLabel, R.array.GetDevList);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 8);
	}
}
