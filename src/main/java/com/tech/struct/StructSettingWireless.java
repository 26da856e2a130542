/*
 * Result of XmlDevice.parseWireless for one page of learnt switches. The parser adds WifiSwitch
 * entries to the list returned by getWifiSwitchList and sets Total, the next offset and the
 * continue flag. The error number stays 0 unless the parser was asked to check Err.
 */
package com.tech.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of wireless switches: the reply's error number (0 = ok), the switches, Total,
 * getOffset = where the next page starts and isReqContinue = whether there is one.
 */
public class StructSettingWireless {

	private int m_s32ErrNo;
	private boolean m_bReqContinue;
	private int m_s32Offset;
	private int m_s32Total;
	private List<WifiSwitch> m_listWifiSwitch = new ArrayList<WifiSwitch>();

	public int getErrNo() {
		return m_s32ErrNo;
	}

	public void setErrNo(int s32ErrNo) {
		m_s32ErrNo = s32ErrNo;
	}

	public boolean isReqContinue() {
		return m_bReqContinue;
	}

	public void setIsReqContinue(boolean bReqContinue) {
		m_bReqContinue = bReqContinue;
	}

	public int getOffset() {
		return m_s32Offset;
	}

	public void setOffset(int s32Offset) {
		m_s32Offset = s32Offset;
	}

	public int getTotal() {
		return m_s32Total;
	}

	public void setTotal(int s32Total) {
		m_s32Total = s32Total;
	}

	public List<WifiSwitch> getWifiSwitchList() {
		return m_listWifiSwitch;
	}

	/**
	 * One learnt wireless switch.
	 */
	public static class WifiSwitch {

		/**
		 * Mac text with its value tag already cut off by the parser; it is "" when the record has
		 * no Mac field.
		 */
		private String m_strMac;

		public WifiSwitch(String strMac) {
			m_strMac = strMac;
		}

		public String getMac() {
			return m_strMac;
		}
	}
}
