/*
 * Lists the switch devices of area 1 whose control type is "10", lets the user rename one or
 * switch it on, and shows a spinner while each request is in flight. onCreate binds eight row
 * layouts and their labels, then asks for the area's device list; every request goes through
 * NetManage with m_handler as the reply target. The handler picks its branch by the last label of
 * the reply: the list reply keeps only type "10" entries and fills the rows, and a rename reply
 * shows the result and fetches the list again. A long press on row i opens an action dialog for
 * list entry i, whose choices lead to the rename or switch-on dialogs.
 */
package com.activity.defense;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingSmokeSwichActivity extends MaBaseActivity {

	/**
	 * Device id from the launching intent; each request addresses this device.
	 */
	private String m_strDevId;
	private AnimationDrawable m_loadAnim;
	private ImageView m_ivLoading;
	/**
	 * Entries from the last list reply, filtered to type "10"; entry k backs row k and the long
	 * press on it.
	 */
	private List<HashMap<String, Object>> m_listData;
	private LinearLayout m_llSwich0, m_llSwich1, m_llSwich2, m_llSwich3, m_llSwich4, m_llSwich5, m_llSwich6, m_llSwich7, m_llSwich8;

	private TextView m_tvSwich0, m_tvSwich1, m_tvSwich2, m_tvSwich3, m_tvSwich4, m_tvSwich5, m_tvSwich6, m_tvSwich7;
	private EditText m_etEditName;
	/**
	 * Holds whichever custom dialog is open, so m_onClickListener can dismiss it before acting.
	 */
	private AlertDialog m_dialog;

	/**
	 * Control type of the entries that are kept and shown.
	 */
	private final String TYPE_GPIO_10 = "10";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_smoke_swich);

		setBackButton();
		setTitle(R.string.setting_smoke_switch);
		m_ivLoading = (ImageView) findViewById(R.id.iv_more);
		m_ivLoading.setImageResource(android.R.color.transparent);
		m_ivLoading.setBackgroundResource(R.anim.loading_anim);
		// The animation is read from the background set just above, so the background must be set
		// before this cast; the transparent image leaves only the animation visible.
		m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();

		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_listData = new ArrayList<HashMap<String, Object>>();

		// Each row reports long presses to one listener, which maps the row id back to its list
		// index 0 to 7.
		m_llSwich0 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_0, m_onLongClickListener);
		m_llSwich1 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_1, m_onLongClickListener);
		m_llSwich2 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_2, m_onLongClickListener);
		m_llSwich3 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_3, m_onLongClickListener);
		m_llSwich4 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_4, m_onLongClickListener);
		m_llSwich5 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_5, m_onLongClickListener);
		m_llSwich6 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_6, m_onLongClickListener);
		m_llSwich7 = (LinearLayout) ViewUtil.setViewLongListener(this, R.id.ll_swich_7, m_onLongClickListener);

		m_tvSwich0 = (TextView) findViewById(R.id.tv_swich_0);
		m_tvSwich1 = (TextView) findViewById(R.id.tv_swich_1);
		m_tvSwich2 = (TextView) findViewById(R.id.tv_swich_2);
		m_tvSwich3 = (TextView) findViewById(R.id.tv_swich_3);
		m_tvSwich4 = (TextView) findViewById(R.id.tv_swich_4);
		m_tvSwich5 = (TextView) findViewById(R.id.tv_swich_5);
		m_tvSwich6 = (TextView) findViewById(R.id.tv_swich_6);
		m_tvSwich7 = (TextView) findViewById(R.id.tv_swich_7);

		reqAreaDevList();
	}

	/**
	 * Shared by both custom dialogs: it dismisses the open dialog before any branch, so the cancel
	 * button, which has no case, just closes it. The tag on each clicked view carries the device
	 * entry chosen by the long press.
	 */
	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			m_dialog.dismiss();
			switch (view.getId()) {
			/**
			 * 修改设备名称
			 */
			case R.id.tv_edit_dev:
				HashMap<String, String> hmData = (HashMap<String, String>) view.getTag();
				editNameDialog(hmData);
				break;
			/**
			 * 确认修改名称
			 */
			case R.id.tv_sure:
				String strName = m_etEditName.getText().toString();
				int s32NameLen = 0;
				try {
					// Length is counted in UTF-8 bytes, not characters: 16 ASCII letters pass,
					// while six characters of three bytes each give 18 and are refused.
					s32NameLen = strName.getBytes("UTF-8").length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (s32NameLen > 16) {
					String strTmp = getString(R.string.setting_edit_input_length_tips);
					ToastUtil.showTips(String.format(strTmp, 16));
				}
				else {
					HashMap<String, String> hmData1 = (HashMap<String, String>) view.getTag();
					// DevNo is held as text in the entry and is turned into an int for the
					// request.
					reqEditDevName(XmlDevice.changeStrToS32(hmData1.get("DevNo")), strName);
				}
				break;
			/**
			 * 控制开关
			 */
			case R.id.tv_ctrl_dev:
				HashMap<String, String> hmData2 = (HashMap<String, String>) view.getTag();
				ctrlDeviceDialog(XmlDevice.changeStrToS32(hmData2.get("DevNo")));
				break;
			}
		}
	};

	/**
	 * Asks for the device list of area 1 and starts the spinner; the reply arrives in m_handler as
	 * an AreaDevList document.
	 */
	private void reqAreaDevList() {
		changeState(1);
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("AreaNo", XmlDevice.setS32Value(1));
		byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "AreaDevList", editMapLabel,
				new String[] { "AreaNo", "Total", "Offset", "Ln" });
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
	}

	/**
	 * Confirmation dialog; only the positive button sends the switch-on request for the given
	 * device number.
	 */
	private void ctrlDeviceDialog(final int s32Index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.setting_smoke_switch_open_sure);
		builder.setTitle(R.string.all_tips);
		builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int s32Which) {
				reqCtrlSmokeSwich(s32Index);

				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int s32Which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Replaces m_dialog with the rename dialog and tags its confirm button with the entry, so the
	 * tv_sure branch can read DevNo from it.
	 */
	protected void editNameDialog(HashMap<String, String> hmData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.dialog_device_edit_name, null);
		TextView tvSureEditName = (TextView) ViewUtil.setViewListener(view, R.id.tv_sure, m_onClickListener);
		m_etEditName = (EditText) view.findViewById(R.id.et_edit_name);
		tvSureEditName.setTag(hmData);
		ViewUtil.setViewListener(view, R.id.tv_cancel, m_onClickListener);
		m_dialog = builder.create();
		m_dialog.setView(view, 0, 0, 0, 0);
		m_dialog.show();
	}

	/**
	 * Action dialog opened by a long press; both actions are tagged with the same entry and routed
	 * through m_onClickListener.
	 */
	protected void editDeviceDialog(HashMap<String, Object> hmData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.dialog_sw_device_edit, null);
		TextView tvCtrlDev = (TextView) ViewUtil.setViewListener(view, R.id.tv_ctrl_dev, m_onClickListener);
		TextView tvEditDev = (TextView) ViewUtil.setViewListener(view, R.id.tv_edit_dev, m_onClickListener);
		tvCtrlDev.setTag(hmData);
		tvEditDev.setTag(hmData);
		ViewUtil.setViewListener(view, R.id.tv_cancel, m_onClickListener);
		m_dialog = builder.create();
		m_dialog.setView(view, 0, 0, 0, 0);
		m_dialog.show();
	}

	/**
	 * Always sends OnOffStatus 1, so this path only switches a device on; the result is shown as a
	 * toast when the CtrlDev reply arrives.
	 */
	private void reqCtrlSmokeSwich(int s32Index) {
		changeState(1);
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("DevNo", XmlDevice.setS32Value(s32Index));
		editMapLabel.put("OnOffStatus", XmlDevice.setS32Value(1));
		byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "CtrlDev", editMapLabel, null);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
	}

	/**
	 * Sends the new name for one device; the EditDev reply triggers a fresh list request so the
	 * row labels update.
	 */
	private void reqEditDevName(int s32Index, String strDevName) {
		changeState(1);
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("DevNo", XmlDevice.setS32Value(s32Index));
		editMapLabel.put("Name", XmlDevice.setStrValue(strDevName));
		byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "EditDev", editMapLabel, null);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
	}

	// 0: loading finished, 1: loading started
	private void changeState(int s32State) {
		switch (s32State) {
		case 0:
			m_loadAnim.stop();
			m_ivLoading.setVisibility(View.INVISIBLE);
			break;
		case 1:
			m_ivLoading.setVisibility(View.VISIBLE);
			m_loadAnim.start();
			break;
		}
	}

	/**
	 * The last label of each reply names the command it answers; the spinner is stopped before any
	 * branch for every message with what 4660.
	 */
	private Handler m_handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 4660:
				StructDocument stDocument = (StructDocument) message.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String lastLabel = arrayLabels[arrayLabels.length - 1];
				changeState(0);

				if (lastLabel.equals("AutoSwCtl") || lastLabel.equals("CtrlDev")) {
					XmlDevice.showXmlResultToastTips(stDocument);
				}
				else if (lastLabel.equals("AreaDevList")) {
					m_listData.clear();
					HashMap<String, Object> hm = XmlDevice.parseLnListNoType(stDocument.getDocument(), stDocument.getArrayLabels());
					// The parsed Ln list replaces m_listData outright, so the clear above only
					// empties the old list object.
					m_listData = (List<HashMap<String, Object>>) hm.get("Ln");
					// Only smoke switches get rows, so only they stay: row i is entry i.
					for (int k = m_listData.size() - 1; k >= 0; k--) {
						if (!TYPE_GPIO_10.equals(m_listData.get(k).get("CtlType"))) {
							m_listData.remove(k);
						}
					}
					showName();
				}
				else if (lastLabel.equals("EditDev")) {
					XmlDevice.showXmlResultToastTips(stDocument);
					// Fetching the list again lets the rows show the new name.
					reqAreaDevList();
				}
			case 0:
				break;
			}
			// Returning false lets the Handler go on to its own handleMessage.
			return false;
		}
	});

	/**
	 * Maps a pressed row to its index; ids outside the eight rows leave i at -1 and do nothing.
	 */
	View.OnLongClickListener m_onLongClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			int i = -1;
			switch (v.getId()) {
			case R.id.ll_swich_0:
				i = 0;
				break;
			case R.id.ll_swich_1:
				i = 1;
				break;
			case R.id.ll_swich_2:
				i = 2;
				break;
			case R.id.ll_swich_3:
				i = 3;
				break;
			case R.id.ll_swich_4:
				i = 4;
				break;
			case R.id.ll_swich_5:
				i = 5;
				break;
			case R.id.ll_swich_6:
				i = 6;
				break;
			case R.id.ll_swich_7:
				i = 7;
				break;
			default:
				break;
			}
			if (i != -1) {
				// Before the first list reply the list is empty, so a press then does nothing.
				if (m_listData.size() == 0) {
					return false;
				}
				HashMap<String, Object> hm = m_listData.get(i);
				if (hm != null) {
					editDeviceDialog(hm);
				}
			}
			// Returning false leaves the press unconsumed.
			return false;
		}
	};

	/**
	 * Counts every type "10" entry, named or not, so row i stays paired with entry i; an entry
	 * with an empty name leaves its row untouched. For example, entries named "A", "", "C" fill
	 * rows 0 and 2 and leave row 1 as it was.
	 */
	@SuppressWarnings("unchecked")
	protected void showName() {
		int i = 0;
		for (HashMap<String, Object> hm : m_listData) {
			if (TYPE_GPIO_10.equals(hm.get("CtlType"))) {
				String strName = (String) hm.get("Name");
				if(!TextUtils.isEmpty(strName))
				{
					switch (i) {
					case 0:
						m_llSwich0.setVisibility(View.VISIBLE);
						m_tvSwich0.setText(strName);
						break;
					case 1:
						m_llSwich1.setVisibility(View.VISIBLE);
						m_tvSwich1.setText(strName);
						break;
					case 2:
						m_llSwich2.setVisibility(View.VISIBLE);
						m_tvSwich2.setText(strName);
						break;
					case 3:
						m_llSwich3.setVisibility(View.VISIBLE);
						m_tvSwich3.setText(strName);
						break;
					case 4:
						m_llSwich4.setVisibility(View.VISIBLE);
						m_tvSwich4.setText(strName);
						break;
					case 5:
						m_llSwich5.setVisibility(View.VISIBLE);
						m_tvSwich5.setText(strName);
						break;
					case 6:
						m_llSwich6.setVisibility(View.VISIBLE);
						m_tvSwich6.setText(strName);
						break;
					case 7:
						m_llSwich7.setVisibility(View.VISIBLE);
						m_tvSwich7.setText(strName);
						break;
					}
				}
				i++;
			}
		}
	}
}
