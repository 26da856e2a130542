/*
 * Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushManager (only the members this
 * app calls). registerPush makes the device token on this machine (a random UUID kept in memory
 * until unregisterPush) and reports it to the callback at once; nothing is registered outside
 * this machine.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {

	private static String m_strToken;
	private static boolean m_bIsServiceEnable;

	/**
	 * strAccount is ignored here, though the XG SDK binds the device to that account.
	 */
	public static void registerPush(Context context, String strAccount, XGIOperateCallback callback) {
		if (m_strToken == null) {
			m_strToken = UUID.randomUUID().toString().replace("-", "");
		}
		callback.onSuccess(m_strToken, 0);
	}

	public static void unregisterPush(Context context) {
		m_strToken = null;
	}

	public static void enableService(Context context, boolean bIsEnable) {
		m_bIsServiceEnable = bIsEnable;
	}
}
