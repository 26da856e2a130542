/*
 * A FrameLayout holding a ViewPager, with a row of dots drawn over it. Setting images builds one
 * ImageView per picture, hands the list to a fresh adapter, rebuilds the dots and restarts a
 * self-reposting runnable that moves one page forward every CYCLE_TIME. The page listener keeps
 * the dots in step with both swipes and automatic moves. The runnable only runs while the view is
 * attached to a window.
 */
package com.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture slider: the pictures can be swiped and move on by themselves every few seconds; dots at
 * the bottom show which one is shown. A click on a picture goes to the listener with the picture's
 * position as the view's tag (Integer).
 */
public class CustomSliderView extends FrameLayout {
	private static final int CYCLE_TIME = 4000; // ms

	private ViewPager m_viewPager;
	private LinearLayout m_llDots;
	/**
	 * Replaced as a whole by each set call. The adapter reads it directly, so it must not be
	 * changed in place.
	 */
	private List<ImageView> m_listImageViews = new ArrayList<ImageView>();
	private BitmapUtils m_bitmapUtils;
	/**
	 * Set and cleared by the window attach callbacks; restartCycle posts only while it is true, so
	 * images set before attachment start no timer.
	 */
	private boolean m_bIsAttached;

	private Runnable m_runnableCycle = new Runnable() {
		@Override
		public void run() {
			if (m_listImageViews.size() > 1) {
				// Wraps to the first page, so with 3 pictures, page 2 goes to 0.
				m_viewPager.setCurrentItem((m_viewPager.getCurrentItem() + 1) % m_listImageViews.size());
			}
			// Reposted even when there is only one picture, so the timer keeps ticking.
			postDelayed(this, CYCLE_TIME);
		}
	};

	public CustomSliderView(Context context) {
		this(context, null);
	}

	public CustomSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_viewPager = new ViewPager(context);
		addView(m_viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_llDots = new LinearLayout(context);
		m_llDots.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = dp(8);
		addView(m_llDots, lp);
		m_viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int s32Position) {
				updateDots(s32Position);
			}
		});
		m_bitmapUtils = new BitmapUtils(context);
	}

	public void setImagesRes(int[] arrayImageRes, View.OnClickListener listener) {
		List<ImageView> listImageViews = new ArrayList<ImageView>();
		for (int i = 0; i < arrayImageRes.length; i++) {
			ImageView imageView = newImageView(i, listener);
			imageView.setImageResource(arrayImageRes[i]);
			listImageViews.add(imageView);
		}
		setImageViews(listImageViews);
	}

	public void setImagesUrl(List<String> listUrl, View.OnClickListener listener) {
		List<ImageView> listImageViews = new ArrayList<ImageView>();
		for (int i = 0; i < listUrl.size(); i++) {
			ImageView imageView = newImageView(i, listener);
			m_bitmapUtils.display(imageView, listUrl.get(i));
			listImageViews.add(imageView);
		}
		setImageViews(listImageViews);
	}

	private ImageView newImageView(int s32Position, View.OnClickListener listener) {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The tag holds the position, which a click listener reads to know which picture was
		// tapped.
		imageView.setTag(s32Position);
		if (listener != null) {
			imageView.setOnClickListener(listener);
		}
		return imageView;
	}

	private void setImageViews(List<ImageView> listImageViews) {
		m_listImageViews = listImageViews;
		m_viewPager.setAdapter(new SliderAdapter());
		m_llDots.removeAllViews();
		// A single picture gets no dots, and updateDots then has nothing to paint.
		if (m_listImageViews.size() > 1) {
			for (int i = 0; i < m_listImageViews.size(); i++) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
				lp.leftMargin = dp(4);
				lp.rightMargin = dp(4);
				m_llDots.addView(new View(getContext()), lp);
			}
		}
		updateDots(0);
		// A new list waits a full period before its first automatic move.
		restartCycle();
	}

	private void updateDots(int s32Selected) {
		for (int i = 0; i < m_llDots.getChildCount(); i++) {
			// A new drawable per dot: white for the selected one, half-transparent white for the
			// others, both with a thin grey outline.
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setColor(i == s32Selected ? Color.WHITE : Color.argb(128, 255, 255, 255));
			drawable.setStroke(1, Color.GRAY);
			m_llDots.getChildAt(i).setBackground(drawable);
		}
	}

	private void restartCycle() {
		// Removing first ensures at most one copy of the runnable is queued.
		removeCallbacks(m_runnableCycle);
		if (m_bIsAttached) {
			postDelayed(m_runnableCycle, CYCLE_TIME);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		m_bIsAttached = true;
		restartCycle();
	}

	@Override
	protected void onDetachedFromWindow() {
		m_bIsAttached = false;
		// Stops the timer so nothing stays posted for a detached view.
		removeCallbacks(m_runnableCycle);
		super.onDetachedFromWindow();
	}

	private int dp(int s32Dp) {
		// Truncates to whole pixels, so at density 1.5, 8 dp gives 12 px and 3 dp gives 4 px.
		return (int) (s32Dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Pages are the ImageViews themselves, so each view serves as its own key object.
	 */
	class SliderAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return m_listImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int s32Position) {
			ImageView imageView = m_listImageViews.get(s32Position);
			// The same ImageView is added whenever its page comes into range; destroyItem removes
			// it so it can be added again later.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int s32Position, Object object) {
			container.removeView((View) object);
		}
	}
}
