/*
 * Drives the settings tab, fragment index 3, after logging in as demo. The push switch row flips
 * MaApplication's stored flag and its icon, then sends a Login with PushEn whose success shows a
 * toast. Exit, once confirmed, turns automatic login off, finishes the screen and leaves NetManage
 * with no handle. A screen recreated right after the confirmation keeps automatic login on.
 */
package com.quarevex.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.defense.MaLoginActivityTest;
import com.activity.defense.MaMainActivity;
import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetProcess;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The settings tab: the push switch and exit, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MaSettingFragmentTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Clears the net layer so each test's login opens a fresh handle.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static View openTab(MaMainActivity activity) {
		activity.findViewById(R.id.rb_setting).performClick();
		// The tab button is clicked first; the settings fragment sits at index 3 of the fragment
		// manager.
		return activity.getSupportFragmentManager().getFragments().get(3).getView();
	}

	@Test
	public void pushSwitchIsSavedAndSentWithLogin() throws Exception {
		MaMainActivity activity = MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		View view = openTab(activity);
		assertTrue(((TextView) view.findViewById(R.id.tv_version)).getText().toString().startsWith("V"));
		ImageView ivSwitch = (ImageView) view.findViewById(R.id.iv_push_switch);
		// getCreatedFromResId names the resource the icon was made from; push is on right after
		// login.
		assertEquals(R.drawable.switch_on, shadowOf(ivSwitch.getDrawable()).getCreatedFromResId());

		view.findViewById(R.id.rl_push_switch).performClick();
		// The flag changes at once, before any reply from the server.
		assertFalse(MaApplication.isPushSwitch());
		assertEquals(R.drawable.switch_off, shadowOf(ivSwitch.getDrawable()).getCreatedFromResId());
		// The Login carrying PushEn is answered, and its tip shows.
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));
	}

	@Test
	public void exitTurnsPushOffAndLogsOut() throws Exception {
		MaMainActivity activity = MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		assertTrue(MaApplication.isAutoLogin());
		openTab(activity).findViewById(R.id.btn_exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Polled, because finishing waits for the server's reply, which comes on another thread.
		assertTrue(StandInServer.waitFor(() -> activity.isFinishing()));
		assertFalse(MaApplication.isAutoLogin());
		// A handle of 0 means the session was released.
		assertEquals(0, NetManage.getSingleton().getManage());
	}

	@Test
	public void exitAnsweredAfterTheScreenIsRecreatedKeepsIt() throws Exception {
		MaMainActivity activity = MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		openTab(activity).findViewById(R.id.btn_exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A configuration change right after the confirmation recreates the screen before the
		// reply comes: neither the reply nor the timeout reaches the old fragment.
		activity.recreate();
		// The recreate is run, then 1 second of real time lets the server's reply arrive. Moving
		// the looper clock on 31 seconds runs any delayed timeout.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// Still on: neither the reply nor the timeout turned automatic login off.
		assertTrue(MaApplication.isAutoLogin());
	}
}
