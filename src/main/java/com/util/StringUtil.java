/*
 * Small string helpers: one formats a date-time, one checks a 9-digit code, and one maps device
 * strings to local names through two parallel arrays.
 */
package com.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers for the panel screens.
 */
public class StringUtil {

	/**
	 * "20240105083000" gives "2024-01-05 08:30:00". Any other text is returned as it is.
	 */
	public static String formatDateTime(String strDateTime) {
		// Null input, 12-digit input, or text with separators all come back untouched.
		if (strDateTime == null || !strDateTime.matches("\\d{14}")) {
			return strDateTime;
		}
		return strDateTime.substring(0, 4) + "-" + strDateTime.substring(4, 6) + "-"
				+ strDateTime.substring(6, 8) + " " + strDateTime.substring(8, 10) + ":"
				+ strDateTime.substring(10, 12) + ":" + strDateTime.substring(12, 14);
	}

	/**
	 * A wireless code is 9 digits, e.g. "123456789".
	 */
	public static boolean isWirelessCodeCorrect(String strCode) {
		return strCode != null && strCode.matches("\\d{9}");
	}

	/**
	 * Replaces each device string by the local name at the index where arrayShort holds it. A
	 * string not found in arrayShort is kept as it is.
	 */
	public static List<String> matchLocalStr(List<String> listDevStr, String[] arrayShort, String[] arrayLocal) {
		List<String> listStr = new ArrayList<String>();
		for (String strDev : listDevStr) {
			String strLocal = strDev;
			// The arrays are treated as parallel; if one is longer, its extra entries are never
			// used.
			for (int i = 0; i < arrayShort.length && i < arrayLocal.length; i++) {
				// The first matching index wins. arrayShort must hold no null within the compared
				// range.
				if (arrayShort[i].equals(strDev)) {
					strLocal = arrayLocal[i];
					break;
				}
			}
			// The result keeps the input's size and order: ["A","Z"] with short {"A"} and local
			// {"Alpha"} gives ["Alpha","Z"].
			listStr.add(strLocal);
		}
		return listStr;
	}
}
