/*
 * Writes debug, error and info lines to the platform log under a tag made of a shared prefix and
 * the calling class's short name. The prefix starts empty, which gives tags such as
 * ":MainActivity" until setCustomTagPrefix is called.
 */
package com.tech.util;

import android.util.Log;

/**
 * Logs under one tag: the prefix set at start plus the calling class.
 */
public class LogUtil {

	private static String m_strTagPrefix = "";

	public static void setCustomTagPrefix(String strTagPrefix) {
		m_strTagPrefix = strTagPrefix;
	}

	/**
	 * The fixed index works only while d, e and i call getTag directly; adding another wrapper
	 * frame would point it at the wrong class.
	 */
	private static String getTag() {
		// [0] getStackTrace, [1] getTag, [2] d/e/i, [3] the caller
		StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
		String strClass = caller.getClassName();
		return m_strTagPrefix + ":" + strClass.substring(strClass.lastIndexOf('.') + 1);
	}

	public static void d(String strContent) {
		Log.d(getTag(), strContent);
	}

	public static void e(String strContent) {
		Log.e(getTag(), strContent);
	}

	public static void i(String strContent) {
		Log.i(getTag(), strContent);
	}
}
