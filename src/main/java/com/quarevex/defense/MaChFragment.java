/*
 * Shows a grid of channel buttons and reports picks to whoever registered a handler. A tap, or a
 * call to selectCh from the video pages, sends an empty message whose what is the channel index.
 * The highlighted channel changes only through setSelectCh, so moving the mark takes a separate
 * call. setChCount and setSelectCh may be called before the view exists, and the stored values are
 * drawn once it does.
 */
package com.quarevex.defense;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.britenex.R;

/**
 * Channel list of a video screen. A picked channel goes to the registered handler as msg.what;
 * setSelectCh only marks one and sends nothing.
 */
public class MaChFragment extends Fragment {

	private Handler m_handler;
	/**
	 * Zero, the starting value, leaves the grid empty.
	 */
	private int m_s32ChCount;
	private int m_s32SelectCh;
	private ChAdapter m_adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fregment_ma_ch, container, false);
		GridView gvChannel = (GridView) view.findViewById(R.id.gv_channel);
		m_adapter = new ChAdapter();
		gvChannel.setAdapter(m_adapter);
		gvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int s32Position, long id) {
				selectCh(s32Position);
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// After the view is gone, the setters only store their values.
		m_adapter = null;
		super.onDestroyView();
	}

	public void registerHandler(Handler handler) {
		m_handler = handler;
	}

	public void setChCount(int s32Count) {
		m_s32ChCount = s32Count;
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
	}

	public void setSelectCh(int s32Ch) {
		m_s32SelectCh = s32Ch;
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The user picked a channel here or on the video pages.
	 */
	public void selectCh(int s32Ch) {
		if (m_handler != null) {
			// With no handler registered, the pick is dropped.
			m_handler.sendEmptyMessage(s32Ch);
		}
	}

	private class ChAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_s32ChCount;
		}

		@Override
		public Object getItem(int s32Position) {
			return s32Position;
		}

		@Override
		public long getItemId(int s32Position) {
			return s32Position;
		}

		@Override
		public View getView(int s32Position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ma_ch, parent, false);
			}
			TextView tvCh = (TextView) convertView.findViewById(R.id.tv_ch);
			// Labels count from 1, so position 0 shows channel 1.
			tvCh.setText(parent.getContext().getString(R.string.video_ch_name, s32Position + 1));
			// Every row sets its background, so a recycled row never keeps another channel's
			// highlight.
			if (s32Position == m_s32SelectCh) {
				tvCh.setBackgroundResource(R.drawable.video_ch_select);
			} else {
				tvCh.setBackgroundResource(R.drawable.video_ch_normal);
			}
			return convertView;
		}
	}
}
