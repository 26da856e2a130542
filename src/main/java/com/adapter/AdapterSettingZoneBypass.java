/*
 * Shows a shared list of zone status words and never changes that list on a tap. A tap only
 * reports the wanted state through the callback. The screen then calls updateCheckStatus once the
 * change is applied; that method only updates the list, so the screen must also call
 * notifyDataSetChanged for getView to redraw.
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
import com.tech.custom.CallBackListener;

import java.util.List;

/**
 * 防区旁路列表：one row per zone status; bit 0x04 of a status = the zone is bypassed.
 * A tap on the box asks for the other state (callback what 0, position, "T" bypass / "F"
 * restore); the box keeps the stored state until updateCheckStatus changes it.
 */
public class AdapterSettingZoneBypass extends BaseAdapter {

	private static final int BIT_BYPASS = 0x04;

	private Context m_context;
	private LayoutInflater m_inflater;
	/**
	 * The list passed in is stored as is, so the screen and the adapter share it, and getList
	 * returns that same list.
	 */
	private List<Integer> m_list;
	private CallBackListener m_callBackListener;

	public AdapterSettingZoneBypass(Context context, List<Integer> list) {
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		m_list = list;
	}

	public void setCallBackListener(CallBackListener callBackListener) {
		m_callBackListener = callBackListener;
	}

	public List<Integer> getList() {
		return m_list;
	}

	/**
	 * 设置旁路状态
	 */
	public void updateCheckStatus(int s32Position, boolean bIsCheck) {
		// Only bit 0x04 changes: status 0x01 set becomes 0x05, and 0x05 cleared becomes 0x01.
		int s32Status = m_list.get(s32Position);
		if (bIsCheck) {
			s32Status = s32Status | BIT_BYPASS;
		} else {
			s32Status = s32Status & ~BIT_BYPASS;
		}
		m_list.set(s32Position, s32Status);
	}

	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public Integer getItem(int s32Position) {
		return m_list.get(s32Position);
	}

	@Override
	public long getItemId(int s32Position) {
		return s32Position;
	}

	@Override
	public View getView(final int s32Position, View view, ViewGroup parent) {
		if (view == null) {
			view = m_inflater.inflate(R.layout.item_setting_bypass, null);
		}
		TextView tvZone = (TextView) view.findViewById(R.id.tv_zone);
		final CheckBox cbBypass = (CheckBox) view.findViewById(R.id.cb_bypass);

		// Zones are numbered from 1, so position 0 reads as zone 1.
		tvZone.setText(m_context.getString(R.string.all_zone) + (s32Position + 1));
		// The state is captured when the row is bound, and the click uses that captured value
		// rather than the list's current one.
		final boolean bIsBypass = (m_list.get(s32Position) & BIT_BYPASS) == BIT_BYPASS;
		cbBypass.setChecked(bIsBypass);
		cbBypass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox toggles itself before its click listener runs, so here it is put back
				// to the bound state until the list changes.
				cbBypass.setChecked(bIsBypass);
				if (m_callBackListener != null) {
					// With no listener set, a tap changes nothing.
					m_callBackListener.onVideoCallBack(0, s32Position, bIsBypass ? "F" : "T");
				}
			}
		});
		return view;
	}
}
