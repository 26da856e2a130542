/*
 * Result of XmlDevice.parseGetListType: the tag-less names on one page, the offset the next page
 * starts at, and whether more pages remain. The list starts empty and the parser fills it through
 * getM_list.
 */
package com.tech.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of plain names (type lists). getOffset is where the next page starts and
 * isM_bReqContinue tells whether there is one.
 */
public class StructSettingListString {

	private List<String> m_list = new ArrayList<String>();
	private boolean m_bReqContinue;
	private int m_s32Offset;

	public List<String> getM_list() {
		return m_list;
	}

	public boolean isM_bReqContinue() {
		return m_bReqContinue;
	}

	public void setM_bReqContinue(boolean bReqContinue) {
		m_bReqContinue = bReqContinue;
	}

	public int getOffset() {
		return m_s32Offset;
	}

	public void setOffset(int s32Offset) {
		m_s32Offset = s32Offset;
	}
}
