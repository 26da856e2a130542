/*
 * Turns a four-digit alarm event code into its localized name. A single static map from code to
 * string resource id is built on the first lookup and kept for the life of the process.
 * getAlarmtString reads that map, and for a restore code with no entry it falls back to the
 * matching new-event entry and wraps that name in the restore text.
 */
package com.util;

import com.britenex.MaApplication;
import com.britenex.R;

import java.util.HashMap;

/**
 * Names of alarm events. An event code is four digits: the qualifier (1 new event or opening,
 * 3 restore or closing) and the three-digit event number, e.g. 1130 burglary, 3130 its restore,
 * 1401 disarm, 3401 arm, 3441 stay arm.
 */
public class AlarmUtil {

	/**
	 * Maps each code to its string resource id; stays null until the first getAlarmtString call
	 * fills it.
	 */
	private static HashMap<String, Integer> m_hmAlarmName;

	private static void initAlarmName() {
		m_hmAlarmName = new HashMap<String, Integer>();
		m_hmAlarmName.put("1100", R.string.alarm_1100);
		m_hmAlarmName.put("1101", R.string.alarm_1101);
		m_hmAlarmName.put("1110", R.string.alarm_1110);
		m_hmAlarmName.put("1111", R.string.alarm_1111);
		m_hmAlarmName.put("1120", R.string.alarm_1120);
		m_hmAlarmName.put("1121", R.string.alarm_1121);
		m_hmAlarmName.put("1122", R.string.alarm_1122);
		m_hmAlarmName.put("1130", R.string.alarm_1130);
		m_hmAlarmName.put("1131", R.string.alarm_1131);
		m_hmAlarmName.put("1132", R.string.alarm_1132);
		m_hmAlarmName.put("1133", R.string.alarm_1133);
		m_hmAlarmName.put("1134", R.string.alarm_1134);
		m_hmAlarmName.put("1137", R.string.alarm_1137);
		m_hmAlarmName.put("1151", R.string.alarm_1151);
		m_hmAlarmName.put("1154", R.string.alarm_1154);
		m_hmAlarmName.put("1158", R.string.alarm_1158);
		m_hmAlarmName.put("1301", R.string.alarm_1301);
		m_hmAlarmName.put("1302", R.string.alarm_1302);
		m_hmAlarmName.put("1384", R.string.alarm_1384);
		m_hmAlarmName.put("1401", R.string.all_system_disarm);
		m_hmAlarmName.put("3401", R.string.all_system_arm);
		m_hmAlarmName.put("3441", R.string.all_system_stay);
		m_hmAlarmName.put("1570", R.string.alarm_1570);
		m_hmAlarmName.put("1602", R.string.alarm_1602);
		// 一键报警
		m_hmAlarmName.put("1915", R.string.alarm_1915);
	}

	/**
	 * The alarm name of an event code, "" for an unknown code. A restore code (3xxx) without a
	 * name of its own gives the name of its event followed by "restored".
	 */
	public static String getAlarmtString(String strCode) {
		// Built lazily here, so the map costs nothing until an alarm is first named.
		if (m_hmAlarmName == null) {
			initAlarmName();
		}
		if (strCode == null) {
			return "";
		}
		// An exact entry wins, so 3401 and 3441 give their own arm texts rather than a restore
		// text.
		Integer s32ResId = m_hmAlarmName.get(strCode);
		if (s32ResId != null) {
			return MaApplication.getContext().getString(s32ResId);
		}
		// 恢复
		if (strCode.length() == 4 && strCode.startsWith("3")) {
			// Swaps the leading 3 for 1: 3130 looks up 1130 and gives the burglary name inside the
			// restore text, while 3999 finds nothing and falls through.
			s32ResId = m_hmAlarmName.get("1" + strCode.substring(1));
			if (s32ResId != null) {
				return MaApplication.getContext().getString(R.string.alarm_restore,
						MaApplication.getContext().getString(s32ResId));
			}
		}
		// Reached for codes of other lengths, new-event codes not in the map, and restores whose
		// event is unknown.
		return "";
	}
}
