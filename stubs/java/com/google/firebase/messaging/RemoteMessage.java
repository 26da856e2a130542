/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a data
 * message, i.e. its key/value map.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> m_mapData;

	public RemoteMessage(Map<String, String> mapData) {
		m_mapData = new HashMap<String, String>(mapData);
	}

	public Map<String, String> getData() {
		return m_mapData;
	}
}
