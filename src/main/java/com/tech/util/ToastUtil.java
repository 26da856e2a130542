/*
 * Shows short toasts from any thread. On the main thread the toast shows at once; on any other
 * thread the same toast is posted to a handler bound to the main looper. A resource id is turned
 * into text first, on the calling thread.
 */
package com.tech.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.britenex.MaApplication;

/**
 * Short tips on the application context. Callable from any thread: the toast is shown on the main
 * thread.
 */
public class ToastUtil {

	private static Handler m_handler = new Handler(Looper.getMainLooper());

	public static void showTips(int s32ResId) {
		showTips(MaApplication.getContext().getString(s32ResId));
	}

	public static void showTips(final String strTips) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(MaApplication.getContext(), strTips, Toast.LENGTH_SHORT).show();
		} else {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MaApplication.getContext(), strTips, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
