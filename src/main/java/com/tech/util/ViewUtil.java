/*
 * Looks up views by id under an activity or a parent view, attaches a click or long-click listener
 * and returns the view. A missing id gives null, and the listener call then throws. getWindowWidth
 * reads the width in pixels of the default display, through the activity's window manager.
 */
package com.tech.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Finds a view and sets its listener in one call.
 */
public class ViewUtil {

	public static View setViewListener(Activity activity, int s32Id, View.OnClickListener listener) {
		View view = activity.findViewById(s32Id);
		view.setOnClickListener(listener);
		return view;
	}

	public static View setViewListener(View parent, int s32Id, View.OnClickListener listener) {
		View view = parent.findViewById(s32Id);
		view.setOnClickListener(listener);
		return view;
	}

	public static View setViewLongListener(Activity activity, int s32Id, View.OnLongClickListener listener) {
		View view = activity.findViewById(s32Id);
		view.setOnLongClickListener(listener);
		return view;
	}

	public static int getWindowWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
