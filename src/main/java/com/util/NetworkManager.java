/*
 * Reads the connected Wi-Fi name through a WifiManager kept from construction, and checks the
 * active connection through ConnectivityManager on each call.
 */
package com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state and the current Wi-Fi.
 */
public class NetworkManager {

	private WifiManager m_wifiManager;

	public NetworkManager(Context context) {
		// Taken from the application context, so the instance does not hold on to the caller's
		// context.
		m_wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiManager getWifiManager() {
		return m_wifiManager;
	}

	// 当前连接的WiFi名称(去掉引号)
	public String getCurrentSSID() {
		return removeSSIDQuotes(m_wifiManager.getConnectionInfo().getSSID());
	}

	// "MyWifi" -> MyWifi
	public static String removeSSIDQuotes(String strSsid) {
		// The length test keeps a lone quote from being cut: "\"" comes back unchanged instead of
		// failing in substring.
		if (strSsid != null && strSsid.length() >= 2 && strSsid.startsWith("\"") && strSsid.endsWith("\"")) {
			return strSsid.substring(1, strSsid.length() - 1);
		}
		return strSsid;
	}

	// 网络是否连接
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}
}
