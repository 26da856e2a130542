/*
 * Shows a list of StructEditItem rows in one layout, where each row's type decides which of the
 * content text, arrow and check box are visible. getView reuses the recycled row and resets it
 * every time before applying the item's type. A toggle row writes its new state straight back into
 * the item in the list, so the caller reads the edited values from the same list it passed in.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.britenex.R;
import com.tech.struct.StructEditItem;

import java.util.List;

/**
 * Rows of StructEditItem. Type 2: toggle (the row's selected state); 7 and 9: a row that opens
 * another screen; 8: a choice, marked when selected; 10: title with its content.
 */
public class AdapterSimpleEdit extends BaseAdapter {

	private LayoutInflater m_inflater;
	private List<StructEditItem> m_list;

	public AdapterSimpleEdit(Context context, List<StructEditItem> list) {
		m_inflater = LayoutInflater.from(context);
		m_list = list;
	}

	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public StructEditItem getItem(int s32Position) {
		return m_list.get(s32Position);
	}

	@Override
	public long getItemId(int s32Position) {
		return s32Position;
	}

	@Override
	public View getView(int s32Position, View view, ViewGroup parent) {
		if (view == null) {
			view = m_inflater.inflate(R.layout.item_simple_edit, null);
		}
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		TextView tvArrow = (TextView) view.findViewById(R.id.tv_arrow);
		final CheckBox cbCheck = (CheckBox) view.findViewById(R.id.cb_check);
		final StructEditItem item = m_list.get(s32Position);

		tvTitle.setText(item.getTitle());
		String strContent = item.getContent();
		// Null or empty content hides the text so the title stays alone; any type without its own
		// case, such as 10, shows only the title and content.
		if (strContent != null && strContent.length() > 0) {
			tvContent.setText(strContent);
			tvContent.setVisibility(View.VISIBLE);
		} else {
			tvContent.setVisibility(View.GONE);
		}
		// A recycled row may still show the arrow, check box or click listener of the item it held
		// before, so all three are cleared here and only the current type turns them back on.
		tvArrow.setVisibility(View.GONE);
		cbCheck.setVisibility(View.GONE);
		cbCheck.setOnClickListener(null);
		cbCheck.setClickable(false);

		switch (item.getType()) {
		case 2:
			// 开关：点击即改变选中状态
			cbCheck.setVisibility(View.VISIBLE);
			cbCheck.setChecked(item.isSelected());
			cbCheck.setClickable(true);
			cbCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.setSelected(cbCheck.isChecked());
				}
			});
			break;
		case 7:
		case 9:
			tvArrow.setVisibility(View.VISIBLE);
			break;
		case 8:
			// 单选：只显示，选择由列表的点击处理
			cbCheck.setVisibility(View.VISIBLE);
			cbCheck.setChecked(item.isSelected());
			break;
		default:
			break;
		}
		return view;
	}
}
