/*
 * Gives the app one stable random id per installation. The first constructor call reads the id
 * from preferences, or makes and stores a new one, and every instance then returns the shared
 * static copy.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's own id (IdentityId): a random UUID made on first use and kept in preferences, so
 * it stays the same across launches.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	private static String m_strUuid;

	public DeviceUuidFactory(Context context) {
		// Checked again inside the lock, so two threads constructing at once create and store only
		// one id.
		if (m_strUuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (m_strUuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String strId = prefs.getString(PREFS_DEVICE_ID, null);
					if (strId == null) {
						strId = UUID.randomUUID().toString();
						// commit writes synchronously, so the id is on disk before it is handed
						// out.
						prefs.edit().putString(PREFS_DEVICE_ID, strId).commit();
					}
					m_strUuid = strId;
				}
			}
		}
	}

	public String getDeviceUuid() {
		return m_strUuid;
	}
}
