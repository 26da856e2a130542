/*
 * Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushConfig (only the members this
 * app calls).
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	private static boolean m_bIsDebug;

	public static void enableDebug(Context context, boolean bIsDebug) {
		// The flag is stored but never read, so no debug logging follows.
		m_bIsDebug = bIsDebug;
	}
}
