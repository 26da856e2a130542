/*
 * Edits the settings of one IP camera channel and submits them to the device. onCreate builds
 * fixed rows from the CH and IP extras and from defaults: channel, enable, address, port 554, user
 * admin, an empty password, then a type-4 row and a save row. It shows them through
 * AdapterXmlParam. Tapping a row opens MaEditParaActivity, the more icon opens
 * SettingChOnvifSearchActivity, and adapter callbacks either change the enable value or save.
 * Edited values come back through onActivityResult, which writes each one into the row whose index
 * equals the request code. Saving needs data from the search activity; a successful reply returns
 * RESULT_OK and closes the screen.
 */
package com.activity.defense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.CallBackListener;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingVideoChannelIpcActivity extends MaBaseActivity {
	private Context m_context;
	private ImageView m_ivMore;
	private ListView m_lvSetting;
	private List<StructXmlParam> m_listStructXmlParam;
	private AdapterXmlParam m_adapterXmlParam;
	private String m_strDevId;
	/**
	 * Last label of the save request; replies that end with it carry the save result.
	 */
	private final String LABEL_EDIT = "OnvifEdit";
	private HashMap<String, String> m_hmEditLabel;
	private final String DEFAULT_USER = "admin";
	private final int DEFAULT_PORT = 554;
	/**
	 * Display names for the first six rows, matched by index to m_arrayLabel.
	 */
	private String[] m_arrayOption;
	/**
	 * XML labels for the first six rows, in the same order the rows are built; the save loop pairs
	 * row i with label i.
	 */
	private String[] m_arrayLabel;
	/**
	 * 获得onvif设备信息
	 */
	private HashMap<String, String> m_hmSearchLabel;
	/** 等待 */
	private LoadingDialog m_dialogWait;
	/**
	 * 消息中心
	 */
	private Handler m_handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		m_context = this;
		setTitle(R.string.setting_video_channel);
		setBackButton();
		m_lvSetting = (ListView) findViewById(R.id.lv_setting_system);
		Intent intent = getIntent();
		m_strDevId = intent.getStringExtra("IT_DEV_ID");
		String strIp = intent.getStringExtra("IP");
		// 更多
		m_ivMore = (ImageView) ViewUtil.setViewListener(this, R.id.iv_more,
				m_clickListener);
		m_ivMore.setVisibility(View.VISIBLE);
		m_ivMore.setImageResource(R.drawable.select_time);
		m_listStructXmlParam = new ArrayList<StructXmlParam>();
		m_hmEditLabel = new HashMap<String, String>();
		m_arrayOption = getResources().getStringArray(
				R.array.EditChannelIpcName);
		m_arrayLabel = getResources().getStringArray(
				R.array.EditChannelIpcDisplayLabel);
		m_adapterXmlParam = new AdapterXmlParam(this, m_listStructXmlParam);
		m_lvSetting.setAdapter(m_adapterXmlParam);
		m_lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int s32Position, long id) {
				// Rows whose type is not 1 are not opened in the editor, and neither is the
				// channel row at position 0.
				if (m_listStructXmlParam.get(s32Position).getType() != 1
						|| s32Position == 0) {
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("TITLE", m_listStructXmlParam
						.get(s32Position).getOptionName());
				intent.putExtra("PARA", m_listStructXmlParam
						.get(s32Position).getXmlVal());
				intent.setClass(m_context, MaEditParaActivity.class);
				// onActivityResult uses the request code as the row index, so each row's edit
				// comes back to that row.
				startActivityForResult(intent, s32Position);
			}
		});
		m_adapterXmlParam.setCallBackListener(new CallBackListener() {
			public void onVideoCallBack(int s32What, int s32Position,
					String strEnable) {
				// What 0 stores a new enable value in the given row; what 1 gathers all labelled
				// rows and submits them.
				switch (s32What) {
				case 0:// 修改使能
					if (strEnable != null) {
						m_listStructXmlParam.get(s32Position).setXmlVal(
								strEnable);
					}
					break;
				case 1:// 保存设备
					if (m_hmEditLabel != null) {
						m_hmEditLabel.clear();
						// Row i supplies the value for m_arrayLabel[i], which works because
						// onCreate added the first six rows in the same order as the label array.
						for (int i = 0; i < m_arrayLabel.length; i++) {
							m_hmEditLabel.put(m_arrayLabel[i],
									m_listStructXmlParam.get(i).getXmlVal());
						}
						m_hmEditLabel.put("StreamType", "TYP,MAIN|0");
						// 在提交的时候，还要把onvif搜索获得的数据给加上
						if (m_hmSearchLabel != null) {
							if (m_hmSearchLabel.containsKey("Uuid")) {
								m_hmEditLabel.put("Uuid",
										m_hmSearchLabel.get("Uuid"));
							}
							if (m_hmSearchLabel.containsKey("SvrUrl")) {
								m_hmEditLabel.put("SvrUrl",
										m_hmSearchLabel.get("SvrUrl"));
							}
							// 减1的操作
							String strCh = m_hmEditLabel.get("Ch");
							// The channel row shows the received channel plus one, so one is
							// subtracted again before sending: a received channel of 0 is shown as
							// 1 and sent back as 0.
							int s32Ch = XmlDevice
									.getS32Value(strCh) - 1;
							m_hmEditLabel.put("Ch",
									XmlDevice.setS32Value(s32Ch));
							// The field order of the save request comes from the
							// EditChannelIpcLabel array, which is separate from the display label
							// array used to fill the map.
							byte[] bytesXml = XmlDevice
									.setSimpleParaOrderly(m_strDevId, "Client",
											LABEL_EDIT, m_hmEditLabel,
											m_context.getResources()
													.getStringArray(
															R.array.EditChannelIpcLabel));
							NetManage.getSingleton().reqTap(
									m_handler, bytesXml,
									41222);
							// The wait dialog stays up until the handler gets a reply or the
							// activity stops.
							m_dialogWait.show();
						} else {
							ToastUtil.showTips(R.string.all_ctrl_fail);
						}
					}
					break;
				default:
					break;
				}
			}
		});
		StructXmlParam structEditItem = new StructXmlParam();
		String strCh = intent.getStringExtra("CH");
		// Adds one for display; the save path subtracts it again.
		int s32Ch = XmlDevice.getS32Value(strCh) + 1;
		structEditItem.setXmlVal(XmlDevice.setS32Value(s32Ch));
		structEditItem.setOptionName(m_arrayOption[0]);
		structEditItem.setLabel(m_arrayLabel[0]);
		m_listStructXmlParam.add(structEditItem);
		StructXmlParam structEditItem1 = new StructXmlParam();
		// With no IP extra, the channel starts disabled with a default address; with one, it
		// starts enabled at that address.
		if (strIp == null) {
			structEditItem1.setXmlVal("BOL|F");
		} else {
			structEditItem1.setXmlVal("BOL|T");
		}
		structEditItem1.setOptionName(m_arrayOption[1]);
		structEditItem1.setLabel(m_arrayLabel[1]);
		m_listStructXmlParam.add(structEditItem1);
		structEditItem1 = new StructXmlParam();
		if (strIp == null) {
			structEditItem1.setXmlVal("IPA,19|192.168.001.168");
		} else {
			structEditItem1.setXmlVal(strIp);
		}
		structEditItem1.setOptionName(m_arrayOption[2]);
		structEditItem1.setLabel(m_arrayLabel[2]);
		m_listStructXmlParam.add(structEditItem1);
		StructXmlParam structEditItem2 = new StructXmlParam();
		structEditItem2.setXmlVal("S32,0,65535|" + DEFAULT_PORT);
		structEditItem2.setOptionName(m_arrayOption[3]);
		structEditItem2.setLabel(m_arrayLabel[3]);
		m_listStructXmlParam.add(structEditItem2);
		StructXmlParam structEditItem3 = new StructXmlParam();
		structEditItem3.setXmlVal("STR,16|" + DEFAULT_USER);
		structEditItem3.setOptionName(m_arrayOption[4]);
		structEditItem3.setLabel(m_arrayLabel[4]);
		m_listStructXmlParam.add(structEditItem3);
		StructXmlParam structEditItem4 = new StructXmlParam();
		structEditItem4.setXmlVal("PWD,16|");
		structEditItem4.setOptionName(m_arrayOption[5]);
		structEditItem4.setLabel(m_arrayLabel[5]);
		m_listStructXmlParam.add(structEditItem4);
		StructXmlParam structEditItem5 = new StructXmlParam();
		structEditItem5.setType(4);
		m_listStructXmlParam.add(structEditItem5);
		structEditItem1 = new StructXmlParam();
		structEditItem1.setType(16);
		structEditItem1.setOptionName(getString(R.string.all_save));
		m_listStructXmlParam.add(structEditItem1);
		m_adapterXmlParam.notifyDataSetChanged();
		m_dialogWait = new LoadingDialog(this);
		/**
		 * 消息中心
		 */
		m_handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 4660:
					// Each 4660 reply dismisses the wait dialog first, whatever operation it
					// answers.
					if (m_dialogWait != null && m_dialogWait.isShowing()) {
						m_dialogWait.dismiss();
					}
					StructDocument stDocument = (StructDocument) msg.obj;
					String[] arrayLabels = stDocument.getArrayLabels();
					String lastLabel = arrayLabels[arrayLabels.length - 1];
					if (lastLabel.equals(LABEL_EDIT)) {
						if (XmlDevice.parseReqIsSuccess(stDocument)) {
							ToastUtil.showTips(R.string.all_ctrl_success);
							// RESULT_OK makes SettingVideoChannelActivity reload its channel list
							// after this screen closes.
							setResult(RESULT_OK, new Intent());
							finish();
						} else {
							ToastUtil.showTips(R.string.all_ctrl_fail);
						}
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 点击事件
	 */
	public final View.OnClickListener m_clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.iv_more:
				Intent intent = new Intent();
				intent.putExtra("IT_DEV_ID", m_strDevId);
				intent.setClass(m_context,
						SettingChOnvifSearchActivity.class);
				// Request code 2 is also the index of the address row, so onActivityResult writes
				// the returned PARA into that row as well as storing HM_DATA.
				startActivityForResult(intent, 2);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the dialog from staying attached after the screen leaves view.
		if (m_dialogWait != null && m_dialogWait.isShowing()) {
			m_dialogWait.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The returned value updates both the row and m_hmEditLabel under that row's label; a
			// later save clears the map and rebuilds it from the rows.
			String strPara = data.getExtras().getString("PARA");
			m_listStructXmlParam.get(requestCode).setXmlVal(strPara);
			m_hmEditLabel.put(m_listStructXmlParam.get(requestCode)
					.getLabel(), strPara);
			if (requestCode == 2 && data.hasExtra("HM_DATA")) {
				m_hmSearchLabel = (HashMap<String, String>) data
						.getExtras().getSerializable("HM_DATA");
			}
			m_adapterXmlParam.notifyDataSetChanged();
		}
	}

}
