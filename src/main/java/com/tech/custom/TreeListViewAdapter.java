/*
 * Builds the tree once from a flat list, then keeps a flattened list of the rows currently shown.
 * The constructor wraps each bean in a TreeNode, links children to parents by id, keeps parentless
 * nodes as roots and sets the starting fold of each node. updateVisibleNodes walks depth-first
 * from the roots, entering only unfolded nodes, and every row position indexes that list. Clicks
 * toggle folding, rebuild the list and notify the ListView. The item listeners installed here
 * replace any the ListView had before.
 */
package com.tech.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows TreeBeans as a tree in a ListView: an entry hangs under the area whose node id equals its
 * parent id. Devices (node id -1) are always leaves. A click on an area folds or unfolds it; clicks
 * and long clicks are passed on to the listeners with the node.
 */
public class TreeListViewAdapter<T extends TreeBean> extends BaseAdapter {
	private Context m_context;
	/**
	 * Only the nodes whose parent id matched no area node; they keep their order from the input
	 * list.
	 */
	private List<TreeNode> m_listRootNodes = new ArrayList<TreeNode>();
	/**
	 * Rebuilt from scratch after every fold change; getCount, getItem and click positions all
	 * refer to it.
	 */
	private List<TreeNode> m_listVisibleNodes = new ArrayList<TreeNode>();
	private OnTreeNodeClickListener m_onTreeNodeClickListener;
	private OnTreeNodeLongClickListener m_onTreeNodeLongClickListener;
	private int m_s32IndentPx;

	public interface OnTreeNodeClickListener {
		void onClick(TreeNode treeNode, int s32Position);
	}

	public interface OnTreeNodeLongClickListener {
		void onLongClick(TreeNode treeNode, int s32Position);
	}

	/**
	 * @param s32DefaultExpandLevel nodes above this depth start unfolded
	 */
	public TreeListViewAdapter(ListView listView, Context context, List<T> listDatas, int s32DefaultExpandLevel) {
		m_context = context;
		// A 24 dp indent step in pixels; at density 2 it is 48 px.
		m_s32IndentPx = (int) (24 * context.getResources().getDisplayMetrics().density);

		List<TreeNode> listNodes = new ArrayList<TreeNode>();
		for (T bean : listDatas) {
			listNodes.add(new TreeNode(bean));
		}
		// 建立父子关系, 设备节点(-1)不做父节点
		for (TreeNode nodeParent : listNodes) {
			if (nodeParent.getNodeId() == -1) {
				continue;
			}
			for (TreeNode node : listNodes) {
				if (node != nodeParent && node.getParentId() == nodeParent.getNodeId()) {
					node.setParent(nodeParent);
					nodeParent.getChildren().add(node);
				}
			}
		}
		for (TreeNode node : listNodes) {
			if (node.getParent() == null) {
				m_listRootNodes.add(node);
			}
			// Runs after every link exists, because getLevel walks the parent chain. With expand
			// level 1 only roots start unfolded, so level-1 rows show folded; 0 starts all folded.
			node.setExpand(node.getLevel() < s32DefaultExpandLevel);
		}
		updateVisibleNodes();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int s32Position, long s64Id) {
				TreeNode node = m_listVisibleNodes.get(s32Position);
				// Leaves only reach the listener. The position handed on is still the clicked row,
				// since a fold change only adds or removes rows after it.
				if (!node.isLeaf()) {
					node.setExpand(!node.isExpand());
					updateVisibleNodes();
					notifyDataSetChanged();
				}
				if (m_onTreeNodeClickListener != null) {
					m_onTreeNodeClickListener.onClick(node, s32Position);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int s32Position, long s64Id) {
				if (m_onTreeNodeLongClickListener != null) {
					m_onTreeNodeLongClickListener.onLongClick(m_listVisibleNodes.get(s32Position), s32Position);
				}
				// Returns true even with no listener set, so a long click is always consumed and
				// no plain click follows it.
				return true;
			}
		});
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
		m_onTreeNodeClickListener = listener;
	}

	public void setOnTreeNodeLongClickListener(OnTreeNodeLongClickListener listener) {
		m_onTreeNodeLongClickListener = listener;
	}

	private void updateVisibleNodes() {
		m_listVisibleNodes.clear();
		for (TreeNode node : m_listRootNodes) {
			addVisibleNode(node);
		}
	}

	/**
	 * Recursion depth equals tree depth; a folded node is listed but none of its descendants are.
	 */
	private void addVisibleNode(TreeNode node) {
		m_listVisibleNodes.add(node);
		if (node.isExpand()) {
			for (TreeNode nodeChild : node.getChildren()) {
				addVisibleNode(nodeChild);
			}
		}
	}

	@Override
	public int getCount() {
		return m_listVisibleNodes.size();
	}

	@Override
	public Object getItem(int s32Position) {
		return m_listVisibleNodes.get(s32Position);
	}

	@Override
	public long getItemId(int s32Position) {
		// Positions serve as ids, so ids change whenever folding moves rows.
		return s32Position;
	}

	@Override
	public View getView(int s32Position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(m_context, R.layout.item_tree, null);
		}
		TreeNode node = m_listVisibleNodes.get(s32Position);
		TextView tvIcon = (TextView) convertView.findViewById(R.id.tv_tree_icon);
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_tree_name);
		// Device rows get a bullet. An area with no children shows no sign. Any other area shows −
		// when unfolded and + when folded.
		if (node.getHmData() != null) {
			tvIcon.setText("•"); // 设备
		} else if (node.isLeaf()) {
			tvIcon.setText("");
		} else {
			tvIcon.setText(node.isExpand() ? "−" : "+");
		}
		tvName.setText(node.getName());
		// Set on every bind because recycled views keep the last row's padding. Left padding is
		// half a step plus one step per level: at 48 px a level-2 row gets 24 + 96 = 120 px.
		convertView.setPadding(m_s32IndentPx / 2 + m_s32IndentPx * node.getLevel(), convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		return convertView;
	}
}
