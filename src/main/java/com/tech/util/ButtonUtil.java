/*
 * Attaches click listeners to views found by id under an activity or a parent view, and returns
 * the view for further setup. Each lookup is cast to Button or RelativeLayout, so the id must
 * exist under that root and must name that kind of view. Otherwise the call throws: a missing id
 * yields null, which fails as soon as the listener is set.
 */
package com.tech.util;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Finds a button (or a clickable row) and sets its listener. The Ex forms also keep the button
 * enabled; showButtonAndListenerEx also shows it with the given text.
 */
public class ButtonUtil {

	public static Button setButtonListener(Activity activity, int s32Id, OnClickListener listener) {
		return setListener((Button) activity.findViewById(s32Id), listener);
	}

	public static Button setButtonListener(View parent, int s32Id, OnClickListener listener) {
		return setListener((Button) parent.findViewById(s32Id), listener);
	}

	public static Button setButtonListenerEx(Activity activity, int s32Id, OnClickListener listener) {
		Button button = setButtonListener(activity, s32Id, listener);
		button.setEnabled(true);
		return button;
	}

	public static Button setButtonListenerEx(View parent, int s32Id, OnClickListener listener) {
		Button button = setButtonListener(parent, s32Id, listener);
		button.setEnabled(true);
		return button;
	}

	public static RelativeLayout setRelativeLayoutEx(View parent, int s32Id, OnClickListener listener) {
		RelativeLayout layout = (RelativeLayout) parent.findViewById(s32Id);
		layout.setOnClickListener(listener);
		return layout;
	}

	/**
	 * s32TextId is a string resource id. The button is made visible even when the layout hides it,
	 * and setButtonListenerEx enables it.
	 */
	public static Button showButtonAndListenerEx(Activity activity, int s32Id, int s32TextId, OnClickListener listener) {
		Button button = setButtonListenerEx(activity, s32Id, listener);
		button.setText(s32TextId);
		button.setVisibility(View.VISIBLE);
		return button;
	}

	private static Button setListener(Button button, OnClickListener listener) {
		button.setOnClickListener(listener);
		return button;
	}
}
