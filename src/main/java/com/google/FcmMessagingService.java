/*
 * Receives push messages, keeps only those with a non-empty "aid" field that MaDataBase accepts,
 * and rebroadcasts their data map as a JSON string. onCreate copies FcmPush.context into a static
 * field that onMessageReceived later hands to MaDataBase, so that context must already be set when
 * the service is created.
 */
package com.google;

import android.content.Context;
import android.content.Intent;

import com.database.MaDataBase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.britenex.MaApplication;
import com.tech.util.LogUtil;

import org.json.JSONObject;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

	private static Context m_context;

	@Override
	public void onCreate() {
		super.onCreate();
		m_context = FcmPush.context;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		LogUtil.d("onMessageReceived()");

		String strId = "";
		Map<String, String> mapData = remoteMessage.getData();

		if (mapData.containsKey("aid")) {
			strId = mapData.get("aid");
		}

		// When the key is absent, strId stays "", so the message is ignored without touching the
		// database.
		if (strId.length() > 0) {
			MaDataBase dbAlarm = new MaDataBase(m_context);
			// The message goes on only when isInsertAlarmId returns true. Otherwise it is logged
			// and dropped.
			if (dbAlarm.isInsertAlarmId(strId)) {
				LogUtil.d("remoteMessage = " + simpleMapToJsonStr(mapData));
				newAlarmEvent(remoteMessage);
			} else {
				LogUtil.i("No insert alarm id, becase is exist");
			}
		}
	}

	private String simpleMapToJsonStr(Map<String, String> mapData) {
		StringBuilder sbJson = new StringBuilder();
		if (mapData != null && !mapData.isEmpty()) {
			sbJson.append("{");
			for (String key : mapData.keySet()) {
				sbJson.append(JSONObject.quote(String.valueOf(key))).append(":")
						.append(JSONObject.quote(mapData.get(key))).append(",");
			}
			// Keys and values are quoted and escaped as JSON strings. Drops the trailing comma,
			// giving e.g. {"aid":"7","t":"1"}. A null or empty map
			// yields "" rather than "{}".
			return sbJson.substring(0, sbJson.length() - 1) + "}";
		}
		return "";
	}

	/**
	 * The broadcast goes out through the application context, not this service, and carries the
	 * same JSON text that was logged.
	 */
	private void newAlarmEvent(RemoteMessage remoteMessage) {
		Intent itAlarm = new Intent("ACTION_ALARM_JSON");
		itAlarm.putExtra("IT_ALARM_INFO", simpleMapToJsonStr(remoteMessage.getData()));
		MaApplication.getContext().sendBroadcast(itAlarm);
	}
}
