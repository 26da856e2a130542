/*
 * Reports whether audio recording permission is granted, using the context's own permission check.
 */
package com.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app may record audio (talkback). It checks only; it requests nothing.
 */
public class PermissionUtil {

	public static boolean isHasPermission(Context context) {
		// Checks the calling process of an IPC, or this process when there is none.
		return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
	}
}
