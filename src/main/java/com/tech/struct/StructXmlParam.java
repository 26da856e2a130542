/*
 * One row of a parameter list: the raw value, its label and option name, the selector choices, a
 * switch status and a channel map. The row type decides how the row is shown. It is either derived
 * by setXmlVal or set directly with setType.
 */
package com.tech.struct;

import java.util.HashMap;

/**
 * One row of a parameter list (AdapterXmlParam). setXmlVal sets the row type from the value's
 * tag: TYP -> 3 (choice from a list), BOL -> 2 (switch toggled in the row), any other value -> 1
 * (edited in the editor). Types set by the screens: 4 blank separator, 12 / 14 switch status
 * (single switch / switch list, value in setSwitchStatusXmlVal), 16 button row, 22 channel row
 * (values in setMapLabel).
 */
public class StructXmlParam {

	private int m_s32Type;
	private String m_strXmlVal;
	private String m_strOptionName;
	private String m_strLabel;
	private String[] m_arraySelectorNames;
	private String m_strSwitchStatusXmlVal;
	private HashMap<String, String> m_hmMapLabel;

	public int getType() {
		return m_s32Type;
	}

	public void setType(int s32Type) {
		m_s32Type = s32Type;
	}

	public String getXmlVal() {
		return m_strXmlVal;
	}

	/**
	 * Every call overwrites the type, so a screen type such as 4 or 16 must be set with setType
	 * after setXmlVal. Examples: "TYP,ARM|0" gives 3, "BOL|T" gives 2, and "S32,0,255|3" or null
	 * gives 1. The prefix test is case-sensitive, so "typ" gives 1.
	 */
	public void setXmlVal(String strXmlVal) {
		m_strXmlVal = strXmlVal;
		if (strXmlVal != null && strXmlVal.startsWith("TYP")) {
			m_s32Type = 3;
		} else if (strXmlVal != null && strXmlVal.startsWith("BOL")) {
			m_s32Type = 2;
		} else {
			m_s32Type = 1;
		}
	}

	public String getOptionName() {
		return m_strOptionName;
	}

	public void setOptionName(String strOptionName) {
		m_strOptionName = strOptionName;
	}

	public String getLabel() {
		return m_strLabel;
	}

	public void setLabel(String strLabel) {
		m_strLabel = strLabel;
	}

	public String[] getSelectorNames() {
		return m_arraySelectorNames;
	}

	public void setSelectorNames(String[] arraySelectorNames) {
		m_arraySelectorNames = arraySelectorNames;
	}

	/**
	 * Raw "Status" value of a switch row; the row type is left as it is.
	 */
	public String getSwitchStatusXmlVal() {
		return m_strSwitchStatusXmlVal;
	}

	public void setSwitchStatusXmlVal(String strSwitchStatusXmlVal) {
		m_strSwitchStatusXmlVal = strSwitchStatusXmlVal;
	}

	public HashMap<String, String> getMapLabel() {
		return m_hmMapLabel;
	}

	/**
	 * Stores the caller's map reference itself, so later changes to that map also show in this
	 * row.
	 */
	public void setMapLabel(HashMap<String, String> hmMapLabel) {
		m_hmMapLabel = hmMapLabel;
	}
}
