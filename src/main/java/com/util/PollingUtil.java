/*
 * Schedules and cancels repeated starts of a service with AlarmManager. Both methods build a
 * PendingIntent for the service class with request code 0. stopPollingService cancels only a
 * matching intent, so its class and action must equal those used when polling started.
 */
package com.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts a service again and again with AlarmManager, so that it comes back when it was stopped.
 */
public class PollingUtil {

	/**
	 * Starts the service with the given intent every s32Seconds seconds, the first time after one
	 * period.
	 */
	public static void startPollingService(Context context, Intent intent, int s32Seconds, Class<?> cls) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent.setClass(context, cls);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The 1000L keeps the product in long, so 60 seconds gives 60000 ms.
		long s64Interval = s32Seconds * 1000L;
		// Elapsed time ignores wall-clock changes, and this alarm type does not wake a sleeping
		// device.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + s64Interval,
				s64Interval, pendingIntent);
	}

	/**
	 * Cancels the polling of the service. strAction is the intent's action, "" for none.
	 */
	public static void stopPollingService(Context context, Class<?> cls, String strAction) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		// strAction must not be null; "" leaves the action unset, to match an intent that had
		// none.
		if (strAction.length() > 0) {
			intent.setAction(strAction);
		}
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		manager.cancel(pendingIntent);
		// Cancels the PendingIntent as well, so the next start builds a fresh one.
		pendingIntent.cancel();
	}
}
