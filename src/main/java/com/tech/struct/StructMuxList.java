/*
 * One page of a list reply with two separate item lists, one for plain values and one for records;
 * a reply normally fills one of them. Total and Offset start at 0 until they are set.
 */
package com.tech.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of a list reply: plain items (raw value strings) or record items (raw field maps),
 * Total and Offset (index of the page's first item).
 */
public class StructMuxList {

	/**
	 * Both lists start empty and are returned directly, so a caller adds items through the
	 * getters.
	 */
	private List<String> m_listStringData = new ArrayList<String>();
	private List<HashMap<String, String>> m_listMapLabelData = new ArrayList<HashMap<String, String>>();
	private int m_s32Total;
	private int m_s32Offset;

	public List<String> getListStringData() {
		return m_listStringData;
	}

	public List<HashMap<String, String>> getListMapLabelData() {
		return m_listMapLabelData;
	}

	public int getTotal() {
		return m_s32Total;
	}

	public void setTotal(int s32Total) {
		m_s32Total = s32Total;
	}

	public int getOffset() {
		return m_s32Offset;
	}

	public void setOffset(int s32Offset) {
		m_s32Offset = s32Offset;
	}
}
