/*
 * Reuses the IP camera screen and overrides only initData, which the parent's onCreate calls after
 * setContentView, so the views it fills already exist. It reads the alarm from either an InfoPush
 * XML document or a JSON object and writes the alarm line. It then points m_strDevId and m_s32Ch
 * at the related camera and takes that camera's list entry as m_hmData; returning false makes the
 * parent finish the screen.
 */
package com.activity.defense;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.database.MaDataBase;
import com.tech.util.LogUtil;
import com.tech.xml.XmlDevice;
import com.util.AlarmUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;

/**
 * Alarm with a related camera (started by MaApplication with IT_ACTION and IT_ALARM_INFO): the
 * alarm text and the live view of the camera's channel, with the IP camera screen's controls.
 */
public class MaAlarmVideoActivity extends MaIpcVideoActivity {

	@Override
	protected boolean initData() {
		String strAction = getIntent().getStringExtra(MaApplication.IT_ACTION);
		String strAlarmInfo = getIntent().getStringExtra(MaApplication.IT_ALARM_INFO);
		if (strAction == null || strAlarmInfo == null) {
			return false;
		}

		MaDataBase dataBase = new MaDataBase(this);
		String strDevId = "";
		String strAlias = "";
		String strAlarmEvent = "";
		String strRelateIpcId = "";
		// -1 means no related channel; it stays -1 when parsing fails before the channel is read,
		// which closes the screen.
		int s32RelateIpcCh = -1;
		// Parsed the way MaApplication parsed it before starting this screen
		if (strAction.equals(MaApplication.ACTION_ALARM_XML)) {
			try {
				Document document = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(strAlarmInfo.getBytes()));
				String[] arrayLabels = XmlDevice.getXmlLabel(document);
				// Only a document whose last label is InfoPush is read; any other leaves every
				// field empty, and the screen closes.
				if (arrayLabels[arrayLabels.length - 1].equals("InfoPush")) {
					HashMap<String, String> mapLabel = XmlDevice.parseThird(document);
					strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
					strAlias = XmlDevice.getStrResult(mapLabel.get("Alias"));
					strAlarmEvent = XmlDevice.getStrResult(mapLabel.get("AlarmEvent"));
					strRelateIpcId = XmlDevice.getStrResult(mapLabel.get("RelateIpc"));
					s32RelateIpcCh = XmlDevice.getS32Value(mapLabel.get("RelateChannel"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// JSON keys: s is the alarm event, id the alarm device, vid the camera and c its
				// channel; the alias comes from the local database because the JSON carries none.
				JSONObject jsonObject = new JSONObject(strAlarmInfo);
				strAlarmEvent = jsonObject.getString("s");
				strDevId = jsonObject.getString("id");
				strRelateIpcId = jsonObject.getString("vid");
				s32RelateIpcCh = jsonObject.getInt("c");
				strAlias = dataBase.getDevAlias(strDevId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		LogUtil.d("alarm video " + strDevId + " " + strAlarmEvent + " " + strRelateIpcId + " " + s32RelateIpcCh);
		if (TextUtils.isEmpty(strRelateIpcId) || s32RelateIpcCh == -1) {
			return false;
		}

		String strAlarmName = AlarmUtil.getAlarmtString(strAlarmEvent);
		// An event code AlarmUtil has no name for shows the alarm_wrong text.
		if (TextUtils.isEmpty(strAlarmName)) {
			strAlarmName = getString(R.string.alarm_wrong);
		}
		TextView tvAlarmInfo = (TextView) findViewById(R.id.tv_alarm_info);
		// The push carries no time: the alarm is shown with the time it came
		tvAlarmInfo.setText((TextUtils.isEmpty(strAlias) ? strDevId : strAlias) + "  " + strAlarmName + "  "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		tvAlarmInfo.setVisibility(View.VISIBLE);

		// The camera's own list entry gives its P2P id and what its settings need
		List<HashMap<String, Object>> listDev = dataBase.fetchDeviceAllData();
		// With no matching entry m_hmData stays null, so the parent hides the settings button and
		// plays the video without P2P.
		for (HashMap<String, Object> hmDev : listDev) {
			if (strRelateIpcId.equals(hmDev.get("DevId"))) {
				m_hmData = hmDev;
				break;
			}
		}
		m_strDevId = strRelateIpcId;
		m_s32Ch = s32RelateIpcCh;

		String strTitle = m_hmData == null ? null : (String) m_hmData.get("DevAlias");
		if (TextUtils.isEmpty(strTitle)) {
			strTitle = strRelateIpcId;
		}
		((TextView) findViewById(R.id.tv_title)).setText(strTitle);
		return true;
	}
}
