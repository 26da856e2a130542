/*
 * Splits sleep by thread: the main thread, or a run with no main looper yet, keeps the paused
 * shadow's behaviour of advancing the shared clock, while any other thread blocks for real time
 * measured with System.nanoTime.
 */
package com.britenex.host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock (robolectric.properties shadows=): off the main thread sleep waits in
 * real time, as on a phone; on the main thread it moves the host's clock, as Robolectric's does.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long s64Ms) {
		Looper looperMain = Looper.getMainLooper();
		if (looperMain == null || looperMain.isCurrentThread()) {
			ShadowPausedSystemClock.sleep(s64Ms);
			return;
		}
		// 与手机相同: 被中断也睡满, 之后再置中断标志
		long s64End = System.nanoTime() + s64Ms * 1000000;
		boolean bInterrupted = false;
		// Looping on the nanoseconds left resumes the wait after each interrupt or early wake-up;
		// 1.5 ms left sleeps as Thread.sleep(1, 500000).
		for (long s64Left; (s64Left = s64End - System.nanoTime()) > 0; ) {
			try {
				Thread.sleep(s64Left / 1000000, (int) (s64Left % 1000000));
			} catch (InterruptedException e) {
				bInterrupted = true;
			}
		}
		if (bInterrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
