package com.tech.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A node of the tree shown by TreeListViewAdapter.
 */
public class TreeNode {
	private int m_s32Id;
	private int m_s32ParentId;
	private String m_strName;
	private HashMap<String, Object> m_hmData;
	private TreeNode m_parent;
	private List<TreeNode> m_listChildren = new ArrayList<TreeNode>();
	private boolean m_bIsExpand;

	public TreeNode(int s32Id, int s32ParentId, String strName, HashMap<String, Object> hmData) {
		m_s32Id = s32Id;
		m_s32ParentId = s32ParentId;
		m_strName = strName;
		m_hmData = hmData;
	}

	public int getId() {
		return m_s32Id;
	}

	public int getParentId() {
		return m_s32ParentId;
	}

	public String getName() {
		return m_strName;
	}

	/** Device data; null for an area node. */
	public HashMap<String, Object> getHmData() {
		return m_hmData;
	}

	public TreeNode getParent() {
		return m_parent;
	}

	public void setParent(TreeNode parent) {
		m_parent = parent;
	}

	public List<TreeNode> getChildren() {
		return m_listChildren;
	}

	public boolean isLeaf() {
		return m_listChildren.isEmpty();
	}

	public boolean isExpand() {
		return m_bIsExpand;
	}

	public void setExpand(boolean bIsExpand) {
		m_bIsExpand = bIsExpand;
	}

	/** Depth in the tree, 0 for a root. */
	public int getLevel() {
		return m_parent == null ? 0 : m_parent.getLevel() + 1;
	}
}
