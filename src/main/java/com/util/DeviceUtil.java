/*
 * Classifies the numeric DevType values and maps the server's two-digit Err codes to localized
 * messages. The type checks are plain comparisons against the constants below, so a new type needs
 * a constant and, if it belongs to a family, a change to the matching range or pair. The message
 * lookup reads text from the application context's resources on every call.
 */
package com.util;

import com.britenex.MaApplication;
import com.britenex.R;

/**
 * Device type checks and the server's result codes.
 *
 * DevType (plain number in the DevType field of Pat/GetDevList items and InfoPush):
 *   1  alarm panel (GPRS / network)
 *   2  alarm panel with two zones
 *   3  Wi-Fi alarm panel
 *   4  Wi-Fi alarm panel, first generation
 *   10 DVR
 *   11 NVR
 *   20 IPC
 *   21 fish-eye IPC
 * Panels are 1 to 4, Wi-Fi panels 3 and 4.
 *
 * Err codes of the server's replies (two digits):
 *   00 success
 *   01 the account does not exist
 *   02 wrong password
 *   03 the account already exists
 *   04 the device does not exist
 *   05 the device was added already
 *   06 wrong device password
 *   07 bad request (a field is missing or invalid)
 *   08 no permission
 *   09 the device is offline
 *   10 wrong security code
 *   98 the login needs the security code
 *   99 server error
 */
public class DeviceUtil {

	/**
	 * Declared as long so they compare directly with the long DevType values the checks receive.
	 */
	public static final long DEV_TYPE_PANEL = 1;
	public static final long DEV_TYPE_PANEL_TWO = 2;
	public static final long DEV_TYPE_WIFI_PANEL = 3;
	public static final long DEV_TYPE_WIFI_PANEL_ONE = 4;
	public static final long DEV_TYPE_DVR = 10;
	public static final long DEV_TYPE_NVR = 11;
	public static final long DEV_TYPE_IPC = 20;
	public static final long DEV_TYPE_FISH_EYE = 21;

	// 报警主机(含双防区、WiFi主机)
	public static boolean checkIsPanel(long s64DevType) {
		// Inclusive range from 1 to 4, so the ordinary panel, the two-zone panel and both Wi-Fi
		// panel kinds pass, and no value of 10 or above ever does. Any new panel type must fall
		// inside this range, or this check must change.
		return s64DevType >= DEV_TYPE_PANEL && s64DevType <= DEV_TYPE_WIFI_PANEL_ONE;
	}

	// 双防区主机
	public static boolean checkIsTwoPanel(long s64DevType) {
		return s64DevType == DEV_TYPE_PANEL_TWO;
	}

	// WiFi主机(含一代)
	public static boolean checkIsWiFiPanel(long s64DevType) {
		// True for 3 and 4, so every Wi-Fi panel is also a panel by checkIsPanel.
		return s64DevType == DEV_TYPE_WIFI_PANEL || s64DevType == DEV_TYPE_WIFI_PANEL_ONE;
	}

	// 一代WiFi主机
	public static boolean checkIsOneWiFiPanel(long s64DevType) {
		return s64DevType == DEV_TYPE_WIFI_PANEL_ONE;
	}

	// 鱼眼
	public static boolean checkIsFishEye(long s64DevType) {
		return s64DevType == DEV_TYPE_FISH_EYE;
	}

	// IPC
	public static boolean checkIsIpc(long s64DevType) {
		return s64DevType == DEV_TYPE_IPC;
	}

	/**
	 * The text of a reply's Err code, e.g. "02" gives "Wrong password". An unknown code gives
	 * the generic failure text with the code.
	 */
	public static String getCmdResultString(String strErr) {
		int s32ResId;
		// strErr must not be null, because a switch on a null String throws NullPointerException
		// before any case is tried.
		switch (strErr) {
		case "00":
			s32ResId = R.string.cmd_result_00;
			break;
		case "01":
			s32ResId = R.string.cmd_result_01;
			break;
		case "02":
			s32ResId = R.string.cmd_result_02;
			break;
		case "03":
			s32ResId = R.string.cmd_result_03;
			break;
		case "04":
			s32ResId = R.string.cmd_result_04;
			break;
		case "05":
			s32ResId = R.string.cmd_result_05;
			break;
		case "06":
			s32ResId = R.string.cmd_result_06;
			break;
		case "07":
			s32ResId = R.string.cmd_result_07;
			break;
		case "08":
			s32ResId = R.string.cmd_result_08;
			break;
		case "09":
			s32ResId = R.string.cmd_result_09;
			break;
		case "10":
			s32ResId = R.string.cmd_result_10;
			break;
		case "98":
			s32ResId = R.string.cmd_result_98;
			break;
		case "99":
			s32ResId = R.string.cmd_result_99;
			break;
		default:
			// The code is passed to the format string, so "55" shows the generic failure text with
			// 55 in it.
			return MaApplication.getContext().getString(R.string.cmd_result_unknown, strErr);
		}
		// Each known case only picks a resource id; the text is fetched once, here.
		return MaApplication.getContext().getString(s32ResId);
	}
}
