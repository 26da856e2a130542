/*
 * Lays out a shared array of VideoView channels in rows of two and controls their playback. The
 * same views move between this fragment and the single-channel pager, so each side detaches a view
 * from its old parent before adding it and takes its own views out when its view is destroyed.
 * setReal swaps in a new array and rebuilds the rows. setSelect marks and starts one channel
 * without stopping the others.
 */
package com.quarevex.defense;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.britenex.R;
import com.view.VideoView;

/**
 * All channels at once, two a row. The selected channel has a border and is played; setStop
 * stops every channel.
 */
public class MaRealMultiFragment extends Fragment {

	private static final int COLUMNS = 2;

	private VideoView[] m_arrayVideoView;
	private LinearLayout m_llVideo;
	/**
	 * -1 means no channel is selected, so no view gets a border.
	 */
	private int m_s32Select = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fregment_ma_real_multi, container, false);
		m_llVideo = (LinearLayout) view.findViewById(R.id.ll_video);
		addVideoViews();
		return view;
	}

	@Override
	public void onDestroyView() {
		// The views are handed on to the single fragment, so they must leave these rows
		removeVideoViews();
		m_llVideo = null;
		super.onDestroyView();
	}

	public void setReal(VideoView[] arrayVideoView) {
		removeVideoViews();
		m_arrayVideoView = arrayVideoView;
		addVideoViews();
	}

	public void setStop() {
		if (m_arrayVideoView == null) {
			return;
		}
		for (VideoView videoView : m_arrayVideoView) {
			if (videoView.isPlay()) {
				videoView.stopPlayReal();
			}
		}
	}

	public void setSelect(int s32Ch) {
		m_s32Select = s32Ch;
		// The choice is kept even when no views are set or it is out of range, so the next
		// addVideoViews still borders it.
		if (m_arrayVideoView == null || s32Ch >= m_arrayVideoView.length) {
			return;
		}
		for (int i = 0; i < m_arrayVideoView.length; i++) {
			m_arrayVideoView[i].setShowBorder(i == s32Ch);
		}
		if (!m_arrayVideoView[s32Ch].isPlay()) {
			m_arrayVideoView[s32Ch].startRealPlay();
		}
	}

	private void addVideoViews() {
		if (m_llVideo == null || m_arrayVideoView == null) {
			return;
		}
		int s32Height = getResources().getDimensionPixelSize(R.dimen.video_multi_height);
		LinearLayout llRow = null;
		for (int i = 0; i < m_arrayVideoView.length; i++) {
			if (i % COLUMNS == 0) {
				llRow = new LinearLayout(getActivity());
				llRow.setOrientation(LinearLayout.HORIZONTAL);
				m_llVideo.addView(llRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, s32Height));
			}
			VideoView videoView = m_arrayVideoView[i];
			// A view can have only one parent, so it is taken out of wherever it sits, such as the
			// pager, before joining a row.
			if (videoView.getParent() != null) {
				((ViewGroup) videoView.getParent()).removeView(videoView);
			}
			videoView.setShowBorder(i == m_s32Select);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params.setMargins(1, 1, 1, 1);
			llRow.addView(videoView, params);
		}
		// 最后一行补空位
		if (m_arrayVideoView.length % COLUMNS != 0) {
			// With 5 channels the third row holds one view, so a blank view of equal weight keeps
			// that view at half width.
			llRow.addView(new View(getActivity()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
	}

	private void removeVideoViews() {
		if (m_llVideo == null || m_arrayVideoView == null) {
			return;
		}
		// Only from these rows: a view may already sit in the single fragment's pager
		for (VideoView videoView : m_arrayVideoView) {
			if (videoView != null && videoView.getParent() != null && videoView.getParent().getParent() == m_llVideo) {
				((ViewGroup) videoView.getParent()).removeView(videoView);
			}
		}
		m_llVideo.removeAllViews();
	}
}
