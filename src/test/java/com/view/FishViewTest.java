/*
 * Builds MaFishEyeActivity for device FISH0001 using MaVideoActivityTest.device, and finds its
 * FishView by walking the view tree. The picture width is read from NetCore through the view's
 * m_s64Handle, before and after a synthetic two-finger pinch. A second test opens the talkback
 * tab, pauses and resumes the activity, and expects the talkback-open toast.
 */
package com.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.activity.defense.MaFishEyeActivity;
import com.activity.defense.MaLoginActivityTest;
import com.activity.defense.MaVideoActivityTest;
import com.britenex.R;
import com.seldeto.api.NetCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The fish-eye screen: a pinch on its view reaches the renderer stand-in, whose picture grows;
 * its talkback tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FishViewTest {

	/**
	 * Depth-first walk that returns the first FishView found, or null if the tree holds none.
	 */
	private static FishView find(View view) {
		if (view instanceof FishView) {
			return (FishView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				FishView fishView = find(((ViewGroup) view).getChildAt(i));
				if (fishView != null) {
					return fishView;
				}
			}
		}
		return null;
	}

	private static MotionEvent pinch(long s64Down, int s32Action, float fSpan) {
		MotionEvent.PointerProperties[] arrayProps = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] arrayCoords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			arrayProps[i] = new MotionEvent.PointerProperties();
			arrayProps[i].id = i;
			arrayCoords[i] = new MotionEvent.PointerCoords();
			// Both fingers sit at y 200, centred on x 240 and fSpan apart: a span of 200 puts them
			// at 140 and 340.
			arrayCoords[i].x = 240 + (i == 0 ? -fSpan : fSpan) / 2;
			arrayCoords[i].y = 200;
		}
		// Every event keeps the first touch's down time, so they read as one gesture.
		return MotionEvent.obtain(s64Down, SystemClock.uptimeMillis(), s32Action, 2, arrayProps, arrayCoords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsTheRenderedPicture() {
		MaFishEyeActivity activity = Robolectric.buildActivity(MaFishEyeActivity.class,
				MaVideoActivityTest.device("FISH0001", "21", "1")).setup().get();
		FishView fishView = find(activity.getWindow().getDecorView());
		int s32Width = NetCore.VSGetWidth(fishView.m_s64Handle);

		long s64Down = SystemClock.uptimeMillis();
		// The first finger goes down at 140, where pointer 0 of a 200 pinch sits.
		MotionEvent event = MotionEvent.obtain(s64Down, s64Down, MotionEvent.ACTION_DOWN, 140, 200, 0);
		fishView.dispatchTouchEvent(event);
		// The pointer index is shifted into the action, so index 1 is the second finger going
		// down.
		fishView.dispatchTouchEvent(pinch(s64Down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
		// Five moves widen the span from 260 to 500, 20 ms apart so event times advance.
		for (int i = 1; i <= 5; i++) {
			SystemClock.sleep(20);
			fishView.dispatchTouchEvent(pinch(s64Down, MotionEvent.ACTION_MOVE, 200 + i * 60));
		}
		assertTrue(NetCore.VSGetWidth(fishView.m_s64Handle) > s32Width);
	}

	@Test
	public void talkbackTabWorksAfterThePageComesBack() throws Exception {
		ActivityController<MaFishEyeActivity> controller = Robolectric.buildActivity(MaFishEyeActivity.class,
				MaVideoActivityTest.device("FISH0001", "21", "1")).setup();
		MaFishEyeActivity activity = controller.get();
		activity.findViewById(R.id.rb_talkback).performClick();
		// Runs what the tab switch posted before the activity is paused.
		shadowOf(Looper.getMainLooper()).idle();
		// Another screen comes over it and goes: the talkback is made anew.
		controller.pause().resume();
		// Pressed after resume, so it acts on the talkback made anew by the resume.
		activity.findViewById(R.id.btn_talkback).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.video_talkback_open)));
	}
}
