package com.activity.panel;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that hold support fragments (main screen, video screens). It sets no content,
 * so a subclass may still request window features after super.onCreate.
 */
public class MaBaseFragmentActivity extends FragmentActivity {
}
