/*
 * Static helper around Firebase Cloud Messaging: init stores the given context in a shared static
 * field and saves the current token through MaApplication, and unRegister deletes the token and
 * saves an empty one in its place.
 */
package com.google;

import android.content.Context;

import com.britenex.MaApplication;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tech.util.LogUtil;

/**
 * FCM registration. init keeps the context for FcmMessagingService and saves the FCM token,
 * which MaApplication then takes as the push token; unRegister drops the token.
 */
public class FcmPush {

	public static Context context;

	public static void init(Context ctx) {
		context = ctx;
		String strToken = FirebaseMessaging.getInstance().getToken();
		LogUtil.d("FcmPush token=" + strToken);
		MaApplication.saveFcmToken(strToken);
	}

	public static void unRegister() {
		FirebaseMessaging.getInstance().deleteToken();
		MaApplication.saveFcmToken("");
	}
}
