/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer (only the members this app
 * calls). It keeps the application context for the other map stand-ins (marker icons, the
 * geocoder). It checks no key and asks no server.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context m_context;

	public static void initialize(Context context) {
		m_context = context.getApplicationContext();
	}

	// For the other stand-ins of this SDK
	public static Context getContext() {
		return m_context;
	}
}
