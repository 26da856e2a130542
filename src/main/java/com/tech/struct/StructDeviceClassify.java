/*
 * One row of the grouped peripheral list. One flag tells a type head row from a device row, and a
 * second flag is kept per row. A device row carries the device's field map and its index in the
 * source list.
 */
package com.tech.struct;

import java.util.HashMap;

/**
 * One row of the peripheral list grouped by type: a head row (type name) or a device row.
 */
public class StructDeviceClassify {

	/**
	 * True for a head row, which shows the type name instead of a device.
	 */
	private boolean m_bIsHeadName;
	private boolean m_bIsShowCtrl;
	/**
	 * Stored as passed, not copied, so changes to the map show in the row.
	 */
	private HashMap<String, Object> m_hmDevMap;
	/** Index of the device in the list it was classified from */
	private int m_s32DeviceInfo;

	public boolean isHeadName() {
		return m_bIsHeadName;
	}

	public void setIsHeadName(boolean bIsHeadName) {
		m_bIsHeadName = bIsHeadName;
	}

	public boolean isShowCtrl() {
		return m_bIsShowCtrl;
	}

	public void setIsShowCtrl(boolean bIsShowCtrl) {
		m_bIsShowCtrl = bIsShowCtrl;
	}

	public HashMap<String, Object> getDevMap() {
		return m_hmDevMap;
	}

	public void setDevMap(HashMap<String, Object> hmDevMap) {
		m_hmDevMap = hmDevMap;
	}

	public void setDeviceInfo(int s32DeviceInfo) {
		m_s32DeviceInfo = s32DeviceInfo;
	}
}
