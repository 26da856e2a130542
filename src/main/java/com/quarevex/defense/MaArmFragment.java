/*
 * Shows one device's alarm state and sends arm, stay or disarm requests for it. A button tap
 * builds a Host/SetAlarmStatus request for the device set by setDevId and sends it through
 * NetManage. The reply comes back to m_handler, which shows a tip and, on success, applies the
 * state the tap asked for. setDevId must be called before a tap. setAlarmState works before or
 * after the view exists, because the state is kept and drawn when the view is made.
 */
package com.quarevex.defense;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenex.R;
import com.seldeto.manage.NetManage;
import com.tech.struct.StructDocument;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;

import java.util.HashMap;

/**
 * Arm, stay and disarm of one device from its video screen (Host/SetAlarmStatus). The host gives
 * the layout; it must hold tv_alarm_state, btn_arm, btn_stay and btn_disarm.
 */
public class MaArmFragment extends Fragment {

	private int m_s32Layout;
	/**
	 * Kept apart from the view so a state set before onCreateView is shown once the view exists;
	 * the no-argument constructor starts at 0, which shows as unknown.
	 */
	private int m_s32AlarmState;
	/**
	 * Holds the state of the latest tap; a reply applies whatever this holds when it arrives.
	 */
	private int m_s32ReqState;
	private String m_strDevId;
	private TextView m_tvAlarmState;

	public MaArmFragment() {
		this(R.layout.fregment_ma_arm, 0);
	}

	public MaArmFragment(int s32Layout, int s32AlarmState) {
		m_s32Layout = s32Layout;
		m_s32AlarmState = s32AlarmState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(m_s32Layout, container, false);
		m_tvAlarmState = (TextView) view.findViewById(R.id.tv_alarm_state);
		ButtonUtil.setButtonListenerEx(view, R.id.btn_arm, m_onClickListener);
		ButtonUtil.setButtonListenerEx(view, R.id.btn_stay, m_onClickListener);
		ButtonUtil.setButtonListenerEx(view, R.id.btn_disarm, m_onClickListener);
		setStateUI();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Dropping the view reference makes setStateUI do nothing until the view is made again.
		m_tvAlarmState = null;
		super.onDestroyView();
	}

	public void setDevId(String strDevId) {
		m_strDevId = strDevId;
	}

	public void setAlarmState(int s32AlarmState) {
		m_s32AlarmState = s32AlarmState;
		setStateUI();
	}

	// 1 撤防，2 留守，3 布防
	private void setStateUI() {
		if (m_tvAlarmState == null) {
			return;
		}
		switch (m_s32AlarmState) {
		case 1:
			m_tvAlarmState.setText(R.string.all_system_disarm);
			m_tvAlarmState.setBackgroundResource(R.color.bg_disarm);
			break;
		case 2:
			m_tvAlarmState.setText(R.string.all_system_stay);
			m_tvAlarmState.setBackgroundResource(R.color.bg_stay);
			break;
		case 3:
			m_tvAlarmState.setText(R.string.all_system_arm);
			m_tvAlarmState.setBackgroundResource(R.color.bg_arm);
			break;
		default:
			m_tvAlarmState.setText(R.string.video_alarm_state_unknown);
			m_tvAlarmState.setBackgroundResource(R.color.video_state_unknown);
			break;
		}
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String strHmVal = null;
			switch (v.getId()) {
			case R.id.btn_arm:
				strHmVal = "TYP,ARM|0";
				// The state number kept here differs from the index in the request string: arm
				// sends index 0 but is shown as state 3.
				m_s32ReqState = 3;
				break;
			case R.id.btn_stay:
				strHmVal = "TYP,STAY|2";
				m_s32ReqState = 2;
				break;
			case R.id.btn_disarm:
				strHmVal = "TYP,DISARM|1";
				m_s32ReqState = 1;
				break;
			}
			if (strHmVal != null) {
				HashMap<String, String> editMapLabel = new HashMap<String, String>();
				editMapLabel.put("DevStatus", strHmVal);
				byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Host", "SetAlarmStatus", editMapLabel, null);
				NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
			}
		}
	};

	private Handler m_handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				// Only replies whose last label is SetAlarmStatus are handled; other replies
				// arriving on this handler are ignored.
				if (arrayLabels[arrayLabels.length - 1].equals("SetAlarmStatus")) {
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						ToastUtil.showTips(R.string.all_ctrl_success);
						setAlarmState(m_s32ReqState);
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
}
