/*
 * Reads and edits a device's alarm-centre network settings. onCreate sends a GetServ request and
 * shows a loading spinner. The first successful reply fills a label-to-value map and builds one
 * list row per label that has a value. Values can be changed inline through the adapter callback
 * or in SettingEditParaActivity, and each change is written to both the row and the map. Save
 * sends the whole map back as SetServ, and the reply shows a success or failure tip. changeState
 * switches between the spinner and the save button around each request.
 */
package com.activity.panel;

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
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 报警中心网络平台参数设置
 * 
 */
public class SettingCenterNetActivity extends MaBaseActivity {

	/**
	 * Rows open the edit screen only after the first reply has built the list.
	 */
	private boolean m_bIsEdit = false;
	/**
	 * Guards the list build so only the first successful GetServ reply fills the rows.
	 */
	private boolean m_bIsRecvFinshed;
	private Button m_btnSave;
	private ImageView m_ivLoading;
	private String[] m_arrayLabel;
	private String[] m_arrayOption;
	private ListView m_lvList;
	private AnimationDrawable m_loadAnim;
	private String m_strDevId;
	private AdapterXmlParam m_adapterXmlParam;
	/**
	 * Label-to-value map from the device. Edits go into it and Save sends it, so it stays null
	 * until a GetServ reply is parsed.
	 */
	private HashMap<String, String> m_hmLabel;
	private List<StructXmlParam> m_listXmlParam;

	private Handler m_handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabel = stDocument.getArrayLabels();
				String strLabel = arrayLabel[arrayLabel.length - 1];

				if (strLabel.equals("GetServ")) {

					changeState(0);

					if (XmlDevice.parseReqIsSuccess(stDocument)) {

						m_hmLabel = XmlDevice.parseThird(stDocument
								.getDocument());

						if (!m_bIsRecvFinshed) {
							m_listXmlParam.clear();

							// Labels and option names are paired by array index, so both resource
							// arrays must be the same length and in the same order. Labels that
							// are absent or null are skipped, which is why each row stores its own
							// label.
							for (int i = 0; i < m_arrayLabel.length; i++) {

								if (m_hmLabel.containsKey(m_arrayLabel[i])
										&& m_hmLabel.get(m_arrayLabel[i]) != null) {
									StructXmlParam stXmlParam = new StructXmlParam();
									stXmlParam.setXmlVal(m_hmLabel
											.get(m_arrayLabel[i]));
									stXmlParam.setOptionName(m_arrayOption[i]);
									stXmlParam.setLabel(m_arrayLabel[i]);
									m_listXmlParam.add(stXmlParam);
								}
							}
							m_adapterXmlParam.notifyDataSetChanged();
							m_bIsEdit = true;
							m_bIsRecvFinshed = true;
						}
						changeState(0);
					}

				} else if (strLabel.equals("SetServ")) {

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
		setTitle(R.string.center_net_platform);

		m_ivLoading = (ImageView) findViewById(R.id.iv_more);
		m_ivLoading.setImageResource(android.R.color.transparent);
		m_ivLoading.setBackgroundResource(R.anim.loading_anim);
		m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();

		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_arrayOption = getResources().getStringArray(R.array.GetCenterNetOption);
		m_arrayLabel = getResources().getStringArray(R.array.GetCenterNetLabel);
		m_listXmlParam = new ArrayList<StructXmlParam>();
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		m_adapterXmlParam = new AdapterXmlParam(this, m_listXmlParam);
		m_lvList.setAdapter(m_adapterXmlParam);

		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int s32Position, long id) {

				if (m_bIsEdit) {

					// Only rows of type 1 open the separate edit screen.
					if (m_listXmlParam.get(s32Position).getType() == 1) {
						Intent it = new Intent();
						it.putExtra("TITLE", m_listXmlParam
								.get(s32Position).getOptionName());
						it.putExtra("PARA", m_listXmlParam.get(
								s32Position).getXmlVal());
						it.setClass(SettingCenterNetActivity.this,
								SettingEditParaActivity.class);
						// The row position is used as the request code so that onActivityResult
						// can find the row again.
						SettingCenterNetActivity.this.startActivityForResult(
								it, s32Position);
					}

				}

			}
		});

		m_adapterXmlParam.setCallBackListener(new CallBackListener() {
			@Override
			public void onVideoCallBack(int s32What, int s32Position, String str) {
				switch (s32What) {
				case 0:
					// Inline edits update the map as well as the row, so Save sends the new value.
					m_hmLabel.put(m_listXmlParam.get(s32Position).getLabel(),
							str);
					m_listXmlParam.get(s32Position).setXmlVal(str);
					break;
				default:
					break;
				}
				m_adapterXmlParam.notifyDataSetChanged();
			}
		});

		m_btnSave = (Button) findViewById(R.id.btn_right);
		m_btnSave.setText(R.string.all_save);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Before any GetServ reply has been parsed, Save does nothing.
				if (m_hmLabel != null) {
					if (m_hmLabel.containsKey("Err")) {
						// Err comes from the reply map and is removed so it is not sent back as a
						// parameter.
						m_hmLabel.remove("Err");
					}
					byte[] bytesSetHost = XmlDevice.setSimpleParaOrderly(
							m_strDevId, "Host", "SetServ", m_hmLabel,
							m_arrayLabel);
					NetManage.getSingleton().reqTap(m_handler, bytesSetHost,
							0xA106);

					changeState(1);
				}
			}
		});

		// The initial fetch asks for the same label set that is later used to build the rows.
		byte[] bytesGetHost = XmlDevice.reqSimpleGet(m_strDevId, "Host",
				"GetServ", R.array.GetCenterNetLabel);
		NetManage.getSingleton().reqTap(m_handler, bytesGetHost, 0xA106);

		m_bIsRecvFinshed = false;
		changeState(1);

	}

	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode,
			Intent intent) {
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		LogUtil.d("onActivityResult = " + s32RequestCode);
		// Only an OK result is applied, and the request code is the row index passed when the edit
		// screen was started.
		if (s32ResultCode == RESULT_OK) {
			String strPara = intent.getExtras().getString("PARA");
			LogUtil.d("strPara = " + strPara);
			m_listXmlParam.get(s32RequestCode).setXmlVal(strPara);
			m_hmLabel.put(m_listXmlParam.get(s32RequestCode).getLabel(),
					strPara);
			m_adapterXmlParam.notifyDataSetChanged();
		}

	}

	/**
	 * State 0 hides the spinner and shows Save. State 1 shows the spinner and hides Save while a
	 * request is pending. Other values change nothing.
	 */
	private void changeState(int s32State) {

		switch (s32State) {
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
		}

	}

}
