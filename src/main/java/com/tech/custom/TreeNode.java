/*
 * Adds tree links and fold state to a TreeBean, so the adapter can walk, fold and indent entries
 * without changing the beans it was given.
 */
package com.tech.custom;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree shown by TreeListViewAdapter: the entry's data (TreeBean; device data null
 * for an area node) with its place in the tree.
 */
public class TreeNode extends TreeBean {
	private TreeNode m_parent;
	private List<TreeNode> m_listChildren = new ArrayList<TreeNode>();
	private boolean m_bIsExpand;

	public TreeNode(TreeBean bean) {
		// Copies the bean's fields, and the node holds the same data map object as the bean.
		super(bean.getNodeId(), bean.getParentId(), bean.getName(), bean.getHmData());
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

	/**
	 * An area with no children is a leaf too, so clicking it toggles nothing.
	 */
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
		// Walks up one parent per step: a device under an area that is under a root gets 2. Cost
		// grows with depth on every call.
		return m_parent == null ? 0 : m_parent.getLevel() + 1;
	}
}
