/*
 * Logs in as demo through MaLoginActivityTest's helpers, then submits the change-password form
 * several times. An empty new password and a mismatched confirmation are refused on the screen
 * itself, and a wrong old password is refused by the server. A valid change finishes the screen,
 * stores the new password and works for a fresh login. tearDown destroys the network session after
 * each test, so no login state carries over.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetProcess;
import com.util.DeviceUtil;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing the account's password on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MaChangePasswordActivityTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	/**
	 * Sets all three fields before clicking, so every call overwrites the text left by the
	 * previous submission.
	 */
	private static void submit(Activity activity, String strOld, String strNew, String strConfirm) {
		((EditText) activity.findViewById(R.id.et_old_psw)).setText(strOld);
		((EditText) activity.findViewById(R.id.et_new_psw)).setText(strNew);
		((EditText) activity.findViewById(R.id.et_confirm_psw)).setText(strConfirm);
		activity.findViewById(R.id.btn_right).performClick();
	}

	@Test
	public void passwordIsChangedAndSaved() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Activity activity = Robolectric.buildActivity(MaChangePasswordActivity.class).setup().get();
		// The empty and mismatch checks toast at once, so the latest toast is read directly rather
		// than awaited.
		submit(activity, "123456", "", "");
		assertEquals(activity.getString(R.string.change_pwd_null_hint), ShadowToast.getTextOfLatestToast());
		submit(activity, "123456", "abc123", "abc124");
		assertEquals(activity.getString(R.string.change_pwd_not_same), ShadowToast.getTextOfLatestToast());
		// The wrong old password goes to the server, and its result code comes back later as a
		// toast through getCmdResultString, so it is awaited.
		submit(activity, "999999", "abc123", "abc123");
		assertTrue(MaLoginActivityTest.awaitToast(DeviceUtil.getCmdResultString("02")));

		submit(activity, "123456", "abc123", "abc123");
		// On success the screen finishes asynchronously, and MaApplication then holds the new
		// password.
		assertTrue(StandInServer.waitFor(() -> activity.isFinishing()));
		assertEquals("abc123", MaApplication.getPassword());
		// A fresh login with abc123 reaching the main screen shows the server kept the change.
		assertTrue(MaLoginActivityTest.awaitMainScreen(MaLoginActivityTest.logIn(s_server.getPort(), "demo", "abc123")));
	}
}
