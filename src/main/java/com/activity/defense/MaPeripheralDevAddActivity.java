/*
 * Builds a three-row form (type, name, area) on the parent's XmlParam list. Each row is edited in
 * SettingEditParaActivity and written back by row position. Save encodes the rows in label order
 * and sends them to the device named by IT_DEV_ID. The handler waits for the reply whose last
 * label is AddDev. Success opens the details screen with the DevNo and alarm fields from the
 * reply. When that screen returns, whatever its result, this screen finishes with RESULT_OK.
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
 * 添加外设
 * Type, name and area of a new peripheral, sent as Home/AddDev. On success the new device's
 * details open in MaEditAddPeripheralDevInfoActivity; when that closes this screen returns
 * RESULT_OK so the caller reloads its list.
 */
public class MaPeripheralDevAddActivity extends MaBaseActivity {

	/**
	 * The reply is recognised by this label, which is the last entry of its label path.
	 */
	private final String LABEL_ADD = "AddDev";
	/** 行的字段名：类型、名称、区域 */
	private final String[] m_arrayLabel = { "DevType", "Name", "AreaNo" };
	/**
	 * The request code tells onActivityResult whether a row edit or the details screen returned.
	 */
	private final int REQ_EDIT_PARA = 1;
	private final int REQ_EDIT_INFO = 2;

	private String m_strDevId;
	private ListView m_lvList;
	private List<StructXmlParam> m_listStructXmlParam;
	private AdapterXmlParam m_adapterXmlParam;
	private LoadingDialog m_dialogWait;
	/** 编辑中的行 */
	private int m_s32EditPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		setBackButton();
		setTitle(R.string.peripheral_dev_add);
		ButtonUtil.showButtonAndListenerEx(this, R.id.btn_right, R.string.all_save, m_onClickListener);
		// The target device id is used both in the add request and as an extra for the details
		// screen.
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_dialogWait = new LoadingDialog(this);

		// 类型的选项名就是设备类型名称，序号即 DevType
		String strType = "TYP," + TextUtils.join("/", getResources().getStringArray(R.array.SmartDeviceText));
		// Row names must be in the same order as m_arrayLabel. The loop reads exactly three
		// entries from this array and from arrayXmlVal.
		String[] arrayOption = getResources().getStringArray(R.array.PeripheralAddOption);
		// Start values: type option 0, an empty name limited to 16, and area 1 within 1 to 255.
		// These strings are what SettingEditParaActivity receives and returns as PARA.
		String[] arrayXmlVal = { strType + "|0", "STR,16|", "S32,1,255|1" };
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
				// The row is remembered because the edit result comes back later in
				// onActivityResult without saying which row it belongs to.
				m_s32EditPosition = s32Position;
				Intent intent = new Intent(MaPeripheralDevAddActivity.this, SettingEditParaActivity.class);
				intent.putExtra("TITLE", m_listStructXmlParam.get(s32Position).getOptionName());
				intent.putExtra("PARA", m_listStructXmlParam.get(s32Position).getXmlVal());
				startActivityForResult(intent, REQ_EDIT_PARA);
			}
		});
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_right:
				HashMap<String, String> hmLabel = new HashMap<String, String>();
				// Each row's value string is reduced to its plain value and re-encoded for the
				// request. getXmlVal looks the row up by label, so the row order does not matter
				// here.
				hmLabel.put("DevType", XmlDevice.setS32Value(XmlDevice.getS32Value(getXmlVal("DevType"))));
				hmLabel.put("Name", XmlDevice.setStrValue(XmlDevice.getStrValue(getXmlVal("Name"))));
				hmLabel.put("AreaNo", XmlDevice.setS32Value(XmlDevice.getS32Value(getXmlVal("AreaNo"))));
				// m_arrayLabel is passed so the fields are written in type, name, area order.
				byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, "Home", LABEL_ADD, hmLabel, m_arrayLabel);
				NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
				// The wait dialog stays up until the AddDev reply arrives or the screen stops.
				m_dialogWait.show();
				break;
			default:
				break;
			}
		}
	};

	private String getXmlVal(String strLabel) {
		for (StructXmlParam stXmlParam : m_listStructXmlParam) {
			if (strLabel.equals(stXmlParam.getLabel())) {
				return stXmlParam.getXmlVal();
			}
		}
		return null;
	}

	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				// Replies to other requests on the same handler are ignored and leave the dialog
				// showing.
				if (arrayLabels[arrayLabels.length - 1].equals(LABEL_ADD)) {
					m_dialogWait.dismiss();
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						// The reply's third-level fields carry the new device's number and its
						// alarm settings.
						editNewDevice(XmlDevice.parseThird(stDocument.getDocument()));
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}
			}
			return false;
		}
	});

	/**
	 * 编辑新设备的详细信息：回复带回新设备的 DevNo 及其报警各项
	 */
	private void editNewDevice(HashMap<String, String> hmDev) {
		Intent intent = new Intent(this, MaEditAddPeripheralDevInfoActivity.class);
		// The name comes from the form, not from the reply.
		intent.putExtra("Name", XmlDevice.getStrValue(getXmlVal("Name")));
		intent.putExtra("DevNo", XmlDevice.getS32Value(hmDev.get("DevNo")));
		intent.putExtra("AlarmType", XmlDevice.getS32Value(hmDev.get("AlarmType")));
		intent.putExtra("AlarmTone", XmlDevice.getS32Value(hmDev.get("AlarmTone")));
		intent.putExtra("UploadRd", XmlDevice.getS32Value(hmDev.get("UploadRd")));
		intent.putExtra("RecordCh", XmlDevice.getS32Value(hmDev.get("RecordCh")));
		// The channel is passed through from the caller, defaulting to 1.
		intent.putExtra("IT_DEV_CH", getIntent().getIntExtra("IT_DEV_CH", 1));
		intent.putExtra("IT_DEV_ID", m_strDevId);
		startActivityForResult(intent, REQ_EDIT_INFO);
	}

	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent data) {
		super.onActivityResult(s32RequestCode, s32ResultCode, data);
		// The device already exists once the details screen opens, so any result from it ends this
		// screen with RESULT_OK and the caller reloads.
		if (s32RequestCode == REQ_EDIT_INFO) {
			// 设备已添加，无论详细信息是否修改，列表都要刷新
			setResult(RESULT_OK);
			finish();
		} else if (s32ResultCode == RESULT_OK && data != null) {
			// A cancelled edit or one without data leaves the row unchanged.
			m_listStructXmlParam.get(m_s32EditPosition).setXmlVal(data.getStringExtra("PARA"));
			m_adapterXmlParam.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hiding the wait dialog when the screen stops keeps it from covering the next screen,
		// even if a reply is still pending.
		if (m_dialogWait.isShowing()) {
			m_dialogWait.dismiss();
		}
	}
}
