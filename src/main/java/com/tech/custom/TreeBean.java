/*
 * Plain, immutable holder of one tree entry's ids, name and data map, as given to
 * TreeListViewAdapter.
 */
package com.tech.custom;

import java.util.HashMap;

/**
 * One entry of the area/device tree: an area (its node id and parent id) or a device (node id -1,
 * parent = its area, hmData = the device's data).
 */
public class TreeBean {
	/**
	 * -1 marks a device; the adapter never links children under a -1 node.
	 */
	private int m_s32NodeId;
	private int m_s32ParentId;
	private String m_strName;
	/**
	 * getView in the adapter shows a row as a device exactly when this map is not null.
	 */
	private HashMap<String, Object> m_hmData;

	public TreeBean(int s32NodeId, int s32ParentId, String strName, HashMap<String, Object> hmData) {
		m_s32NodeId = s32NodeId;
		m_s32ParentId = s32ParentId;
		m_strName = strName;
		m_hmData = hmData;
	}

	public int getNodeId() {
		return m_s32NodeId;
	}

	public int getParentId() {
		return m_s32ParentId;
	}

	public String getName() {
		return m_strName;
	}

	public HashMap<String, Object> getHmData() {
		return m_hmData;
	}
}
