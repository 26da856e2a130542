/*
 * Wraps one inflated layout as an in-place menu that the caller shows or hides by toggling
 * visibility. m_bIsShow mirrors the last show or dismiss call, and the optional listener is told
 * after each one.
 */
package com.tech.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 弹出菜单
 * Holds the given layout and is hidden until show(); the caller adds it where the menu should
 * appear. The status listener hears each show and dismiss.
 */
public class PopupView extends LinearLayout {

	private View m_view;
	private boolean m_bIsShow;
	private onStatusListener m_onStatusListener;

	public interface onStatusListener {
		void onShow();

		void onDismiss();
	}

	public PopupView(Context context, int s32LayoutId) {
		super(context);
		setOrientation(VERTICAL);
		// Inflating with this as parent but attachToRoot false gives the layout's root
		// LayoutParams suited to this view; addView then attaches it.
		m_view = LayoutInflater.from(context).inflate(s32LayoutId, this, false);
		addView(m_view);
		setVisibility(View.GONE);
		m_bIsShow = false;
	}

	public View getView() {
		return m_view;
	}

	public void setOnStatusListener(onStatusListener listener) {
		m_onStatusListener = listener;
	}

	public boolean isShow() {
		return m_bIsShow;
	}

	/**
	 * Does not check the current state, so two calls in a row report onShow twice.
	 */
	public void show() {
		m_bIsShow = true;
		setVisibility(View.VISIBLE);
		if (m_onStatusListener != null) {
			m_onStatusListener.onShow();
		}
	}

	/**
	 * Like show, it always calls the listener, even when the menu is already hidden.
	 */
	public void dismiss() {
		m_bIsShow = false;
		setVisibility(View.GONE);
		if (m_onStatusListener != null) {
			m_onStatusListener.onDismiss();
		}
	}
}
