/*
 * A subclass passes its title, its Get and Set request names and two parallel resource arrays
 * through the constructor. onCreate sends the Get request, and the handler turns the reply into
 * rows. m_hmLabel holds every field of the reply and is what Save sends. The editor result
 * (onActivityResult) and in-place toggles (the adapter callback) each write both the row and that
 * map, so the two stay in step. Rows cannot be edited until a successful Get reply sets m_bIsEdit.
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
 * 主机参数页面
 * One page of host parameters: on open Host/<Get> asks for the fields of the label array, one row
 * per field in the reply (named from the option array); rows open SettingEditParaActivity, BOL rows
 * toggle in place; Save sends the edited fields back with Host/<Set>. Each subclass names its
 * title, requests and arrays.
 */
public abstract class SettingHostParaActivity extends MaBaseActivity {

	private int m_s32TitleId;
	private String m_strGetLabel;
	private String m_strSetLabel;
	/**
	 * The two arrays are parallel: entry i of the option array is the display name of field i in
	 * the label array.
	 */
	private int m_s32LabelArrayId;
	private int m_s32OptionArrayId;

	/**
	 * Stays false until a Get reply succeeds, so tapping a row before values exist opens nothing.
	 */
	private boolean m_bIsEdit;
	private Button m_btnSave;
	private ImageView m_ivLoading;
	private AnimationDrawable m_loadAnim;
	private String[] m_arrayLabel;
	private String[] m_arrayOption;
	private ListView m_lvList;
	private String m_strDevId;
	private AdapterXmlParam m_adapterXmlParam;
	/**
	 * Holds every field of the Get reply by label, including labels that are not in the label
	 * array; Save sends this map, so every edit must be written here as well as into its row.
	 */
	private HashMap<String, String> m_hmLabel;
	/**
	 * The rows follow label-array order, and a row's position doubles as the request code of its
	 * editor.
	 */
	private List<StructXmlParam> m_listXmlParam;

	protected SettingHostParaActivity(int s32TitleId, String strGetLabel, String strSetLabel,
			int s32LabelArrayId, int s32OptionArrayId) {
		m_s32TitleId = s32TitleId;
		m_strGetLabel = strGetLabel;
		m_strSetLabel = strSetLabel;
		m_s32LabelArrayId = s32LabelArrayId;
		m_s32OptionArrayId = s32OptionArrayId;
	}

	/**
	 * The handler is created along with the activity, so replies are handled on the main thread
	 * and may touch views.
	 */
	private Handler m_handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabel = stDocument.getArrayLabels();
				// The last label names the request; replies to any other request are ignored.
				String strLabel = arrayLabel[arrayLabel.length - 1];

				if (strLabel.equals(m_strGetLabel)) {
					changeState(0);
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						m_hmLabel = XmlDevice.parseThird(stDocument.getDocument());
						// Cleared first, so a repeated Get reply replaces the rows instead of
						// adding to them.
						m_listXmlParam.clear();
						// 只显示回复中有值的标签
						for (int i = 0; i < m_arrayLabel.length; i++) {
							// With labels {A,B,C} and a reply holding only A and C there are two
							// rows at positions 0 and 1, so a position does not match a label
							// index.
							if (m_hmLabel.get(m_arrayLabel[i]) != null) {
								StructXmlParam stXmlParam = new StructXmlParam();
								stXmlParam.setXmlVal(m_hmLabel.get(m_arrayLabel[i]));
								stXmlParam.setOptionName(m_arrayOption[i]);
								stXmlParam.setLabel(m_arrayLabel[i]);
								m_listXmlParam.add(stXmlParam);
							}
						}
						m_adapterXmlParam.notifyDataSetChanged();
						m_bIsEdit = true;
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				} else if (strLabel.equals(m_strSetLabel)) {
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
		setTitle(m_s32TitleId);

		m_ivLoading = (ImageView) findViewById(R.id.iv_more);
		m_ivLoading.setImageResource(android.R.color.transparent);
		m_ivLoading.setBackgroundResource(R.anim.loading_anim);
		m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();

		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_arrayLabel = getResources().getStringArray(m_s32LabelArrayId);
		m_arrayOption = getResources().getStringArray(m_s32OptionArrayId);
		m_listXmlParam = new ArrayList<StructXmlParam>();
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		m_adapterXmlParam = new AdapterXmlParam(this, m_listXmlParam);
		m_lvList.setAdapter(m_adapterXmlParam);

		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int s32Position, long id) {
				int s32Type = m_listXmlParam.get(s32Position).getType();
				// 1 编辑值，3 选择
				if (m_bIsEdit && (s32Type == 1 || s32Type == 3)) {
					Intent it = new Intent(SettingHostParaActivity.this, SettingEditParaActivity.class);
					it.putExtra("TITLE", m_listXmlParam.get(s32Position).getOptionName());
					it.putExtra("PARA", m_listXmlParam.get(s32Position).getXmlVal());
					// The row position is the request code, which onActivityResult uses to find
					// the row again.
					startActivityForResult(it, s32Position);
				}
			}
		});

		m_adapterXmlParam.setCallBackListener(new CallBackListener() {
			@Override
			public void onVideoCallBack(int s32What, int s32Position, String str) {
				// What 0 carries a new value for the row; it is written to the map and to the row
				// so that Save sends it.
				if (s32What == 0) {
					m_hmLabel.put(m_listXmlParam.get(s32Position).getLabel(), str);
					m_listXmlParam.get(s32Position).setXmlVal(str);
					m_adapterXmlParam.notifyDataSetChanged();
				}
			}
		});

		m_btnSave = (Button) findViewById(R.id.btn_right);
		m_btnSave.setText(R.string.all_save);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map is null until a Get reply succeeds, so Save does nothing before then.
				if (m_hmLabel != null) {
					// Err 是回复的状态，不下发
					m_hmLabel.remove("Err");
					byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, "Host",
							m_strSetLabel, m_hmLabel, m_arrayLabel);
					// Sent through the same handler, so the Set reply reaches the branch that
					// checks m_strSetLabel.
					NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
					changeState(1);
				}
			}
		});

		// Get is sent only once, on create; after a failure no new request is made.
		byte[] bytesXml = XmlDevice.reqSimpleGet(m_strDevId, "Host", m_strGetLabel, m_s32LabelArrayId);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		m_bIsEdit = false;
		changeState(1);
	}

	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent) {
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		if (s32ResultCode == RESULT_OK) {
			String strPara = intent.getExtras().getString("PARA");
			LogUtil.d("strPara = " + strPara);
			// The request code is the row position, so the new value goes to the row that was
			// tapped.
			m_listXmlParam.get(s32RequestCode).setXmlVal(strPara);
			m_hmLabel.put(m_listXmlParam.get(s32RequestCode).getLabel(), strPara);
			m_adapterXmlParam.notifyDataSetChanged();
		}
	}

	/**
	 * 0: idle (Save shown); 1: waiting for a reply (spinner, Save hidden)
	 */
	private void changeState(int s32State) {
		// Any other state is ignored.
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
		default:
			break;
		}
	}
}
