/*
 * Shows a device's pairing-server parameters in a list, lets the user edit them and writes them
 * back to the device. onCreate sends a GetPairServ request through NetManage, and replies come
 * back to m_handler. The first successful reply fills m_hmLabel and builds the list. After that,
 * edits from the editor screen or from the adapter callback go into m_hmLabel, and Save sends a
 * SetPairServ built from it. changeState switches between the loading animation and the Save
 * button around each request.
 */
package com.activity.panel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.CallBackListener;
import com.tech.struct.StructAccount;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 功能：中心网络转发设置
 */
public class SettingCenterNetRelayActivity extends MaBaseActivity {
	/**
	 * Hidden by changeState while a request is pending, so a second request cannot be started from
	 * it.
	 */
	private Button m_btnSave;
	/**
	 * Label-to-value map from the last successful GetPairServ reply; all edits land here and Save
	 * sends it, and it stays null until that reply arrives.
	 */
	private HashMap<String, String> m_hmLabel;
	/**
	 * Parallel to m_arrayLabel: entry i is the display name for label i.
	 */
	private String[] m_arrayOption;
	/**
	 * Its order decides both the list order and the order of the SetPairServ parameters.
	 */
	private String[] m_arrayLabel;
	private ListView m_lvList;
	private List<StructXmlParam> m_listXmlParam;
	private AdapterXmlParam m_adapterXmlParam;
	private CustomDialog.Builder m_dialogBuilder;
	private Dialog m_dialog;
	private String m_strDevId;
	private String m_strDeviceId;
	private String m_strIp;
	private String m_strPwd;
	private ImageView m_ivLoading;
	private AnimationDrawable m_loadAnim;
	/**
	 * False until the first successful reply has built the list; it gates item clicks and stops
	 * later replies from rebuilding the list.
	 */
	private boolean m_bIsEdit;
	/**
	 * Only messages whose what is 4660 are handled; their obj is a StructDocument whose last label
	 * tells which request answered.
	 */
	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String lastLabel = arrayLabels[arrayLabels.length - 1];
				if (lastLabel.equals("GetPairServ")) {
					// The loading state ends whether or not the reply reports success.
					changeState(0);
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						m_hmLabel = XmlDevice.parseThird(stDocument
								.getDocument());
						if (!m_bIsEdit) {
							m_listXmlParam.clear();
							// Walks the labels in resource order and adds only those present with
							// a non-null value. For example, if the array has three labels and the
							// reply lacks the second, the list gets two rows at positions 0 and 1.
							for (int i = 0; i < m_arrayLabel.length; i++) {
								if (m_hmLabel.containsKey(m_arrayLabel[i])
										&& m_hmLabel.get(m_arrayLabel[i]) != null) {
									StructXmlParam structEditItem = new StructXmlParam();
									structEditItem.setXmlVal(m_hmLabel
											.get(m_arrayLabel[i]));
									structEditItem.setOptionName(m_arrayOption[i]);
									structEditItem.setLabel(m_arrayLabel[i]);
									m_listXmlParam.add(structEditItem);
								}
							}
							// When the reply has an Id, a type 4 row and a type 16 row titled with
							// the platform string are appended after the parameter rows.
							if (m_hmLabel.containsKey("Id")
									&& m_hmLabel.get("Id") != null) {
								m_strDeviceId = XmlDevice.getLabelResult(m_hmLabel.get("Id"));
								StructXmlParam structEditItem = new StructXmlParam();
								structEditItem.setType(4);
								m_listXmlParam.add(structEditItem);
								structEditItem = new StructXmlParam();
								structEditItem.setType(16);
								structEditItem.setOptionName(getString(R.string.title_platform));
								m_listXmlParam.add(structEditItem);
							}
							m_adapterXmlParam.notifyDataSetChanged();
							m_bIsEdit = true;
							// With no rows at all, the loading indicator is switched back on and
							// the Save button stays hidden.
							if (m_listXmlParam.size() < 1) {
								changeState(1);
							}
							return false;
						}
					}
				} else if (lastLabel.equals("SetPairServ")) {
					// A SetPairServ reply only ends the loading state and reports the outcome; the
					// list is left as it is.
					changeState(0);
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						ToastUtil.showTips(R.string.all_ctrl_success);
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		setBackButton();
		setTitle(R.string.center_net_relay_platform);
		m_ivLoading = (ImageView) findViewById(R.id.iv_more);
		m_ivLoading.setImageResource(android.R.color.transparent);
		m_ivLoading.setBackgroundResource(R.anim.loading_anim);
		m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_arrayOption = getResources().getStringArray(R.array.GetCenterNetRelayOption);
		m_arrayLabel = getResources().getStringArray(R.array.GetCenterNetRelayLabel);
		m_listXmlParam = new ArrayList<StructXmlParam>();
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		m_adapterXmlParam = new AdapterXmlParam(this, m_listXmlParam);
		m_lvList.setAdapter(m_adapterXmlParam);
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only type 1 rows open the editor. The row position is passed as the request code
				// so that onActivityResult can find the row again.
				if (m_bIsEdit) {
					if (m_listXmlParam.get(position).getType() == 1) {
						Intent intent = new Intent(SettingCenterNetRelayActivity.this,
								SettingEditParaActivity.class);
						intent.putExtra("TITLE", m_listXmlParam
								.get(position).getOptionName());
						intent.putExtra("PARA", m_listXmlParam
								.get(position).getXmlVal());
						startActivityForResult(intent, position);
					}
				}
			}
		});
		m_adapterXmlParam.setCallBackListener(new CallBackListener() {
			public void onVideoCallBack(int what, int position, String value) {
				// With what 0, the value typed in a row is stored under that row's label; with
				// what 1, the save-as-account dialog opens.
				switch (what) {
				case 0:
					m_hmLabel.put(m_listXmlParam.get(position).getLabel(), value);
					break;
				case 1:
					showUserDialog();
					break;
				default:
					break;
				}
			}
		});
		m_btnSave = (Button) findViewById(R.id.btn_right);
		m_btnSave.setText(R.string.all_save);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save does nothing before the first reply has set m_hmLabel.
				if (m_hmLabel != null) {
					// An Err entry, if the reply had one, is dropped so that it is not written
					// back with the parameters.
					if (m_hmLabel.containsKey("Err")) {
						m_hmLabel.remove("Err");
					}
					byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId,
							"Host", "SetPairServ", m_hmLabel, m_arrayLabel);
					NetManage.getSingleton().reqTap(m_handler, bytesXml,
							41222);
					// The loading state stays on until the SetPairServ reply reaches m_handler.
					changeState(1);
				}
			}
		});
		// Requests exactly the labels in GetCenterNetRelayLabel; m_bIsEdit is cleared so that the
		// reply builds the list.
		byte[] bytesXml = XmlDevice.reqSimpleGet(m_strDevId, "Host",
				"GetPairServ", R.array.GetCenterNetRelayLabel);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		m_bIsEdit = false;
		changeState(1);
	}

	/**
	 * 接收编辑回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		LogUtil.d("onActivityResult = " + requestCode);
		// The new value goes both to the row (for display) and to m_hmLabel (for Save), using
		// requestCode as the row position.
		if (resultCode == RESULT_OK) {
			String strPara = intent.getExtras().getString("PARA");
			LogUtil.d("strPara = " + strPara);
			m_listXmlParam.get(requestCode).setXmlVal(strPara);
			m_hmLabel.put(m_listXmlParam.get(requestCode).getLabel(), strPara);
			m_adapterXmlParam.notifyDataSetChanged();
		}
	}

	/**
	 * 界面状态转换
	 */
	private void changeState(int state) {
		// State 0 is idle (Save button shown, animation stopped); state 1 is busy (animation
		// running, Save button hidden).
		switch (state) {
		case 0:
			m_loadAnim.stop();
			m_ivLoading.setVisibility(View.INVISIBLE);
			m_btnSave.setVisibility(View.VISIBLE);
			break;
		case 1:
			m_ivLoading.setVisibility(View.VISIBLE);
			m_btnSave.setVisibility(View.INVISIBLE);
			m_loadAnim.start();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存平台
	 */
	public void showUserDialog() {
		m_dialogBuilder = new CustomDialog.Builder(this);
		m_dialogBuilder.setTitle(R.string.all_tips);
		m_dialogBuilder.setTitle(R.string.title_platform);
		m_dialogBuilder.setMessage(getString(R.string.center_net_save_as_account));
		m_dialogBuilder.setPositiveButton(R.string.all_sure,
				new DialogInterface.OnClickListener() {
					// Reads Id, Ip and Pwd from m_hmLabel through getLabelResult; a label that is
					// absent or null leaves the field with its previous value.
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						StructAccount account = new StructAccount();
						if (m_hmLabel.containsKey("Id")
								&& m_hmLabel.get("Id") != null) {
							m_strDeviceId = XmlDevice
									.getLabelResult(m_hmLabel.get("Id"));
						}
						if (m_hmLabel.containsKey("Ip")
								&& m_hmLabel.get("Ip") != null) {
							m_strIp = XmlDevice.getLabelResult(m_hmLabel.get("Ip"));
						}
						if (m_hmLabel.containsKey("Pwd")
								&& m_hmLabel.get("Pwd") != null) {
							m_strPwd = XmlDevice.getLabelResult(m_hmLabel.get("Pwd"));
						}
						// With an Id of 123, the account name is the login_account string followed
						// by "(123)".
						account.setAccount(getString(R.string.login_account) + "(" + m_strDeviceId + ")");
						account.setId(m_strDeviceId);
						account.setPsw(m_strPwd);
						account.setRemember(1);
						account.setType(1);
						ToastUtil.showTips(R.string.all_ctrl_success);
					}
				});
		m_dialogBuilder.setNegativeButton(R.string.all_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		m_dialog = m_dialogBuilder.create();
		m_dialog.show();
	}
}
