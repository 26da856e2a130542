/*
 * Builds one StructXmlParam row per label from the intent's current values; each row holds a typed
 * value string such as STR,16|name or TYP,n|index, which AdapterXmlParam shows. Tapping a row that
 * is not a switch opens SettingEditParaActivity with that value, and onActivityResult puts the
 * edited value back in the row. Save reads every row back into Home/EditDev fields in a fixed
 * order and sends them to m_strDevId; the reply handler closes the wait dialog and returns
 * RESULT_OK on success.
 */
package com.activity.defense;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activity.panel.SettingEditParaActivity;
import com.adapter.AdapterXmlParam;
import com.britenex.R;
import com.seldeto.manage.NetManage;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 外设信息编辑
 * Name, alarm type, alarm sound, alarm record upload and record channel (one of IT_DEV_CH) of
 * peripheral DevNo, sent as Home/EditDev. Returns RESULT_OK once the device has taken them.
 */
public class MaEditAddPeripheralDevInfoActivity extends MaBaseActivity {

	private final String LABEL_EDIT = "EditDev";
	/** 行的字段名 */
	private final String[] m_arrayLabel = { "Name", "AlarmType", "AlarmTone", "UploadRd", "RecordCh" };

	private String m_strDevId;
	private int m_s32DevNo;
	private ListView m_lvList;
	private List<StructXmlParam> m_listStructXmlParam;
	private AdapterXmlParam m_adapterXmlParam;
	private LoadingDialog m_dialogWait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		setBackButton();
		setTitle(R.string.peripheral_dev_edit);
		ButtonUtil.showButtonAndListenerEx(this, R.id.btn_right, R.string.all_save, m_onClickListener);
		m_dialogWait = new LoadingDialog(this);

		Intent intent = getIntent();
		m_strDevId = intent.getStringExtra("IT_DEV_ID");
		m_s32DevNo = intent.getIntExtra("DevNo", 0);
		// A missing, zero or negative channel count becomes 1, which gives the record channel row
		// a single choice.
		int s32Chs = Math.max(1, intent.getIntExtra("IT_DEV_CH", 1));
		String strName = intent.getStringExtra("Name");
		// 报警类型的选项名来自数组；录像通道为 1..通道数，值是通道序号(从0起)
		String strAlarmType = "TYP," + TextUtils.join("/", getResources().getStringArray(R.array.PeripheralAlarmType));
		// Example: Name Door, AlarmType 2 and AlarmTone 1 give the rows STR,16|Door, the alarm
		// type string ending in |2, and setBolValue(true).
		String[] arrayXmlVal = { "STR,16|" + (strName == null ? "" : strName),
				strAlarmType + "|" + getIndex(intent, "AlarmType"),
				XmlDevice.setBolValue(intent.getIntExtra("AlarmTone", 0) == 1),
				XmlDevice.setBolValue(intent.getIntExtra("UploadRd", 0) == 1),
				"TYP," + s32Chs + "|" + getIndex(intent, "RecordCh") };
		String[] arrayOption = getResources().getStringArray(R.array.PeripheralEditOption);
		m_listStructXmlParam = new ArrayList<StructXmlParam>();
		for (int i = 0; i < m_arrayLabel.length; i++) {
			StructXmlParam stXmlParam = new StructXmlParam();
			stXmlParam.setXmlVal(arrayXmlVal[i]);
			stXmlParam.setOptionName(arrayOption[i]);
			stXmlParam.setLabel(m_arrayLabel[i]);
			m_listStructXmlParam.add(stXmlParam);
		}
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		m_adapterXmlParam = new AdapterXmlParam(this, m_listStructXmlParam);
		m_lvList.setAdapter(m_adapterXmlParam);
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int s32Position, long id) {
				// 开关行在行内切换
				if (m_listStructXmlParam.get(s32Position).getType() == 2) {
					return;
				}
				Intent intent = new Intent(MaEditAddPeripheralDevInfoActivity.this, SettingEditParaActivity.class);
				intent.putExtra("TITLE", m_listStructXmlParam.get(s32Position).getOptionName());
				intent.putExtra("PARA", m_listStructXmlParam.get(s32Position).getXmlVal());
				// 请求码即行号
				startActivityForResult(intent, s32Position);
			}
		});
	}

	/** 选项序号，缺省(-1)时为0 */
	private int getIndex(Intent intent, String strKey) {
		return Math.max(0, intent.getIntExtra(strKey, 0));
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_right:
				HashMap<String, String> hmLabel = new HashMap<String, String>();
				hmLabel.put("DevNo", XmlDevice.setS32Value(m_s32DevNo));
				// Each row's display string is taken apart with the XmlDevice getters and rebuilt
				// for sending: the name as a STR value, the two choice rows as their index, and
				// the switches as 1 or 0.
				hmLabel.put("Name", XmlDevice.setStrValue(XmlDevice.getStrValue(m_listStructXmlParam.get(0).getXmlVal())));
				hmLabel.put("AlarmType", XmlDevice.setS32Value(XmlDevice.getS32Value(m_listStructXmlParam.get(1).getXmlVal())));
				hmLabel.put("AlarmTone", XmlDevice.setS32Value(isOn(m_listStructXmlParam.get(2).getXmlVal()) ? 1 : 0));
				hmLabel.put("UploadRd", XmlDevice.setS32Value(isOn(m_listStructXmlParam.get(3).getXmlVal()) ? 1 : 0));
				hmLabel.put("RecordCh", XmlDevice.setS32Value(XmlDevice.getS32Value(m_listStructXmlParam.get(4).getXmlVal())));
				// The field order is passed on its own because a HashMap keeps none.
				byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, "Home", LABEL_EDIT, hmLabel,
						new String[] { "DevNo", "Name", "AlarmType", "AlarmTone", "UploadRd", "RecordCh" });
				NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
				m_dialogWait.show();
				break;
			default:
				break;
			}
		}
	};

	/** "BOL|T" 为开 */
	private boolean isOn(String strXmlVal) {
		// Only a result of exactly T counts as on; anything else, null included, is off.
		return "T".equals(XmlDevice.getLabelResult(strXmlVal));
	}

	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				if (arrayLabels[arrayLabels.length - 1].equals(LABEL_EDIT)) {
					m_dialogWait.dismiss();
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						ToastUtil.showTips(R.string.all_ctrl_success);
						setResult(RESULT_OK);
						finish();
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}
			}
			return false;
		}
	});

	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent data) {
		super.onActivityResult(s32RequestCode, s32ResultCode, data);
		// A cancelled edit or one with no data leaves the row as it was; otherwise the returned
		// PARA string replaces the row's value string whole.
		if (s32ResultCode == RESULT_OK && data != null) {
			m_listStructXmlParam.get(s32RequestCode).setXmlVal(data.getStringExtra("PARA"));
			m_adapterXmlParam.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closing on stop keeps the wait dialog from staying over the screen when the user leaves
		// in the middle of a request; a later reply still reaches the handler.
		if (m_dialogWait.isShowing()) {
			m_dialogWait.dismiss();
		}
	}
}
