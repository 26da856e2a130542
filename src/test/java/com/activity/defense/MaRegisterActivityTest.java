/*
 * Tests registering and resetting a password against a StandInServer. submit() points the app at
 * the local server, opens MaRegisterActivity or a subclass such as MaForgetActivity, fills
 * account, password and confirmation, and presses btn_register. Results are read from toasts; a
 * success is also checked by logging in with the new credentials.
 */
package com.activity.defense;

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

/**
 * Register and forgotten password, through the stand-in server, which keeps what they change.
 */
@RunWith(RobolectricTestRunner.class)
public class MaRegisterActivityTest {

	/**
	 * Shared by both tests as a ClassRule, so both run against one server instance.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Tears down NetProcess after each test, since a test may log in.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static Activity submit(Class<? extends MaRegisterActivity> clazz, String strAccount, String strPsw,
			String strConfirm) {
		// The address and port are saved before the screen is built, so its request goes to this
		// server.
		MaApplication.saveLoginAddress("127.0.0.1");
		MaApplication.saveLoginPort(s_server.getPort());
		Activity activity = Robolectric.buildActivity(clazz).setup().get();
		((EditText) activity.findViewById(R.id.et_account)).setText(strAccount);
		((EditText) activity.findViewById(R.id.et_psw)).setText(strPsw);
		((EditText) activity.findViewById(R.id.et_psw_confirm)).setText(strConfirm);
		activity.findViewById(R.id.btn_register).performClick();
		return activity;
	}

	@Test
	public void registeredAccountLogsIn() throws Exception {
		Activity activity = submit(MaRegisterActivity.class, "newuser", "pw1234", "pw1234");
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.register_success)));
		assertTrue(activity.isFinishing());
		// Logging in with the new account must reach the main screen.
		assertTrue(MaLoginActivityTest.awaitMainScreen(MaLoginActivityTest.logIn(s_server.getPort(), "newuser", "pw1234")));

		submit(MaRegisterActivity.class, "newuser", "pw1234", "pw1234");
		// A second registration of the same account yields the result text for code 03.
		assertTrue(MaLoginActivityTest.awaitToast(DeviceUtil.getCmdResultString("03")));
		activity = submit(MaRegisterActivity.class, "other", "pw1234", "pw9999");
		// Mismatched passwords produce their own hint.
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.register_psw_not_same)));
		submit(MaRegisterActivity.class, "", "pw1234", "pw1234");
		// An empty account produces the empty-field hint.
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.register_null_hint)));
	}

	@Test
	public void resetPasswordLogsInWithTheNewOne() throws Exception {
		Activity activity = submit(MaForgetActivity.class, "demo", "reset99", "reset99");
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.forget_success)));
		// Only the new password is used to log in, and it must succeed.
		assertTrue(MaLoginActivityTest.awaitMainScreen(MaLoginActivityTest.logIn(s_server.getPort(), "demo", "reset99")));

		submit(MaForgetActivity.class, "nobody", "reset99", "reset99");
		// An unknown account yields the result text for code 01.
		assertTrue(MaLoginActivityTest.awaitToast(DeviceUtil.getCmdResultString("01")));
	}
}
