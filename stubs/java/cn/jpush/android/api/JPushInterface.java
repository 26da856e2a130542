/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (only the members this app
 * calls). It keeps the push state in memory and registers nothing outside this machine.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private static boolean m_bIsDebug;
	private static boolean m_bIsInit;
	private static boolean m_bIsStopped;

	/**
	 * Only stored here; the real SDK turns on its debug logging.
	 */
	public static void setDebugMode(boolean bIsDebug) {
		m_bIsDebug = bIsDebug;
	}

	public static void init(Context context) {
		m_bIsInit = true;
		m_bIsStopped = false;
	}

	public static void resumePush(Context context) {
		m_bIsStopped = false;
	}

	public static void stopPush(Context context) {
		m_bIsStopped = true;
	}
}
