/*
 * Turns the platform long-click on an image into a call on one optional listener. Every
 * constructor runs init, which makes the view long-clickable and installs the handler;
 * SetMyLongTouchListener only swaps the listener that the handler reads at press time.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that reports a long press to its OnMyLongTouchListener.
 */
public class LongTouchImageView extends ImageView {

	public interface OnMyLongTouchListener {
		void onMyLongTouch();
	}

	private OnMyLongTouchListener m_listener;

	public LongTouchImageView(Context context) {
		super(context);
		init();
	}

	public LongTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LongTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setLongClickable(true);
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (m_listener != null) {
					m_listener.onMyLongTouch();
				}
				// Returns true even with no listener set, so the long press is always consumed and
				// no ordinary click follows it.
				return true;
			}
		});
	}

	public void SetMyLongTouchListener(OnMyLongTouchListener listener) {
		m_listener = listener;
	}
}
