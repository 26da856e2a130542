/*
 * Shows the shared VideoView channels one per ViewPager page and keeps only the current one
 * playing. The page can change in two ways. setCurrentPage, called from outside, stores the page
 * first, so the page listener ignores the change. A swipe passes the listener's check, stops the
 * other channels and reports the channel to the MaChFragment given by setChFragment. Starting
 * playback is left to playRealView.
 */
package com.quarevex.defense;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britenex.R;
import com.view.VideoView;

/**
 * One channel at a time, one page per channel. Leaving a page stops its channel; a tap plays it
 * (playRealView). A swipe is reported through the channel fragment like a picked channel.
 */
public class MaRealSingleFragment extends Fragment {

	private VideoView[] m_arrayVideoView;
	private MaChFragment m_chFragment;
	private ViewPager m_viewPager;
	/**
	 * Kept across view rebuilds, so a recreated pager opens on the same channel.
	 */
	private int m_s32CurrentPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fregment_ma_real_single, container, false);
		m_viewPager = (ViewPager) view.findViewById(R.id.vp_video);
		m_viewPager.setAdapter(new VideoPagerAdapter());
		m_viewPager.setCurrentItem(m_s32CurrentPage);
		m_viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int s32Position) {
				// setCurrentPage has already stored its page; only a swipe gets past here
				if (s32Position == m_s32CurrentPage) {
					return;
				}
				m_s32CurrentPage = s32Position;
				stopOthers(s32Position);
				if (m_chFragment != null) {
					m_chFragment.selectCh(s32Position);
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// The views are handed on to the multi fragment, so they must leave this pager
		if (m_viewPager != null) {
			m_viewPager.removeAllViews();
			m_viewPager = null;
		}
		super.onDestroyView();
	}

	public void setReal(VideoView[] arrayVideoView) {
		m_arrayVideoView = arrayVideoView;
		if (m_arrayVideoView != null) {
			for (VideoView videoView : m_arrayVideoView) {
				// The border only marks the selection in the multi view, so it is cleared for
				// single pages.
				videoView.setShowBorder(false);
			}
		}
		if (m_viewPager != null) {
			// A fresh adapter is set because the array itself may have changed; the pager then
			// returns to the stored page.
			m_viewPager.setAdapter(new VideoPagerAdapter());
			m_viewPager.setCurrentItem(m_s32CurrentPage);
		}
	}

	public void setChFragment(MaChFragment chFragment) {
		m_chFragment = chFragment;
	}

	public void setCurrentPage(int s32Page) {
		m_s32CurrentPage = s32Page;
		stopOthers(s32Page);
		if (m_viewPager != null) {
			m_viewPager.setCurrentItem(s32Page);
		}
	}

	public void playRealView(int s32Ch) {
		// An index past the array, or a channel already playing, is left alone.
		if (m_arrayVideoView != null && s32Ch < m_arrayVideoView.length && !m_arrayVideoView[s32Ch].isPlay()) {
			m_arrayVideoView[s32Ch].startRealPlay();
		}
	}

	// 单画面只播放当前通道
	private void stopOthers(int s32Ch) {
		if (m_arrayVideoView == null) {
			return;
		}
		for (int i = 0; i < m_arrayVideoView.length; i++) {
			if (i != s32Ch && m_arrayVideoView[i].isPlay()) {
				m_arrayVideoView[i].stopPlayReal();
			}
		}
	}

	private class VideoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return m_arrayVideoView == null ? 0 : m_arrayVideoView.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the VideoView itself, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int s32Position) {
			VideoView videoView = m_arrayVideoView[s32Position];
			// The view may still sit in the multi fragment's rows, and a view that has a parent
			// cannot be added again.
			if (videoView.getParent() != null) {
				((ViewGroup) videoView.getParent()).removeView(videoView);
			}
			container.addView(videoView);
			return videoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int s32Position, Object object) {
			container.removeView((View) object);
		}
	}
}
