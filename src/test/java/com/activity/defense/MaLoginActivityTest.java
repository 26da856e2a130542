/*
 * Logs in against s_server as a user would. logIn is the shared entry point other test classes
 * use: it sets the server address through the logo's long-press dialog, fills the account fields
 * and clicks login without waiting. awaitMainScreen and awaitToast poll for the results of that
 * asynchronous login, and logInToMain chains them and builds the main screen. tearDown destroys
 * the network session, so each test starts logged out.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.database.MaDataBase;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetManageAll;
import com.seldeto.manage.NetProcess;
import com.util.DeviceUtil;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Logging in against the stand-in server, as a user does it on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MaLoginActivityTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	/**
	 * Opens the login screen, points it at the stand-in server through the logo's long-press dialog
	 * and logs in.
	 */
	public static MaLoginActivity logIn(int s32Port, String strAccount, String strPsw) {
		MaLoginActivity activity = Robolectric.buildActivity(MaLoginActivity.class).setup().get();
		activity.findViewById(R.id.iv_logo).performLongClick();
		// The latest dialog is the server dialog opened by the long press just above.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_ip)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.et_port)).setText("" + s32Port);
		dialog.findViewById(R.id.btn_save).performClick();
		((EditText) activity.findViewById(R.id.et_name)).setText(strAccount);
		((EditText) activity.findViewById(R.id.et_pwd)).setText(strPsw);
		// The login runs asynchronously, so this returns at once and callers poll for the outcome.
		activity.findViewById(R.id.btn_login).performClick();
		return activity;
	}

	public static boolean awaitMainScreen(final MaLoginActivity activity) throws InterruptedException {
		return StandInServer.waitFor(() -> {
			// peek leaves the intent queued, so the test can still inspect it after the wait.
			Intent intent = shadowOf(activity).peekNextStartedActivity();
			return intent != null && intent.getComponent().getClassName().equals(MaMainActivity.class.getName());
		});
	}

	public static boolean awaitToast(final String strText) throws InterruptedException {
		// Only the most recent toast is compared, so a matching toast that a later one replaced is
		// missed.
		return StandInServer.waitFor(() -> strText.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Logs in and opens the main screen that the login screen started.
	 */
	public static MaMainActivity logInToMain(int s32Port, String strAccount, String strPsw) throws Exception {
		assertTrue(awaitMainScreen(logIn(s32Port, strAccount, strPsw)));
		// Robolectric does not launch started intents, so the main screen is built here by hand.
		return Robolectric.buildActivity(MaMainActivity.class).setup().get();
	}

	@Test
	public void logInLoadsEveryPageAndOpensTheMainScreen() throws Exception {
		// installer has 12 devices (two pages) in its main list and a sub list.
		MaLoginActivity activity = logIn(s_server.getPort(), "installer", "install1");
		assertEquals("127.0.0.1", MaApplication.getLoginAddress());
		assertTrue(awaitMainScreen(activity));
		assertTrue(activity.isFinishing());
		// Two pages hold 12 devices, found both in memory and in the database.
		assertEquals(12, MaApplication.getMainDevList().size());
		assertEquals(12, new MaDataBase(activity).fetchDeviceAllData().size());
		assertEquals(2, MaApplication.getMainAreaList().size());
		assertFalse(MaApplication.getSubDevList().isEmpty());
		// The registration port matches s_server's port, taken from the login.
		assertEquals(s_server.getPort(), MaApplication.getRegPort());
		// The login of an account with a sub list is saved as any other.
		assertEquals(10, MaApplication.getAreaId());
		assertTrue(MaApplication.isAutoLogin());
		// The P2P devices were added and log in.
		assertTrue(MaApplication.isHaveP2p());
		// P2P login ends asynchronously, so the device's state is polled until LOGIN_SUCCESS.
		assertTrue(StandInServer.waitFor(() -> NetManageAll.getSingleton()
				.getP2pLogin("BNX-000111-NVRAA") == NetManageAll.LOGIN_SUCCESS));
	}

	@Test
	public void serverDialogWithAnEmptyPortSavesNothing() {
		MaLoginActivity activity = Robolectric.buildActivity(MaLoginActivity.class).setup().get();
		// The saved port is read first, so the test can show the empty entry left it unchanged.
		int s32Port = MaApplication.getLoginPort();
		activity.findViewById(R.id.iv_logo).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_port)).setText("");
		dialog.findViewById(R.id.btn_save).performClick();
		assertEquals(activity.getString(R.string.all_set_format_err), ShadowToast.getTextOfLatestToast());
		// The format error keeps the dialog open, so the user can correct the entry.
		assertTrue(dialog.isShowing());
		assertEquals(s32Port, MaApplication.getLoginPort());
	}

	@Test
	public void wrongPasswordNoNetworkAndBack() throws Exception {
		MaLoginActivity activity = logIn(s_server.getPort(), "demo", "wrong");
		// The server's result code for the wrong password arrives as a toast; no main screen
		// follows.
		assertTrue(awaitToast(DeviceUtil.getCmdResultString("02")));
		assertNull(shadowOf(activity).peekNextStartedActivity());

		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the second click is refused on the screen with no server request,
		// and the toast is read directly.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals(activity.getString(R.string.alert_network_connect_fail), ShadowToast.getTextOfLatestToast());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// Back finishes the screen and leaves NetManage's getManage at 0.
		assertEquals(0, NetManage.getSingleton().getManage());
	}

	@Test
	public void securityCodeIsAskedAndChecked() throws Exception {
		MaLoginActivity activity = logIn(s_server.getPort(), "guard", "654321");
		// The guard account gets a security code dialog after login; the wait needs it both built
		// with et_code and showing.
		assertTrue(StandInServer.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_code) != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_code)).setText("1111");
		dialog.findViewById(R.id.btn_sure).performClick();
		// The rejected code 1111 keeps the same dialog open, and the next code is typed into it.
		assertTrue(awaitToast(activity.getString(R.string.register_security_code_error)));
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.et_code)).setText("8888");
		dialog.findViewById(R.id.btn_sure).performClick();
		assertTrue(awaitMainScreen(activity));
	}

	@Test
	public void accountDropDownFillsTheFieldsAndDeletesAfterConfirm() {
		// Saved accounts are strings joined by slashes: account, password, then a number.
		MaApplication.saveAccountSetInfo(new TreeSet<String>(Arrays.asList("demo/123456/13", "guard/654321/13")));
		MaLoginActivity activity = Robolectric.buildActivity(MaLoginActivity.class).setup().get();
		activity.findViewById(R.id.iv_spinner).performClick();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		ListView lvAccount = (ListView) popup.getContentView().findViewById(R.id.lv_account);
		// populateItems lays out the rows, so getCount and getChildAt see them.
		shadowOf(lvAccount).populateItems();
		assertEquals(2, lvAccount.getCount());
		// The saved set comes back in no fixed order.
		int s32Guard = ((String) lvAccount.getItemAtPosition(0)).startsWith("guard/") ? 0 : 1;
		shadowOf(lvAccount).performItemClick(s32Guard);
		assertEquals("guard", ((EditText) activity.findViewById(R.id.et_name)).getText().toString());
		assertEquals("654321", ((EditText) activity.findViewById(R.id.et_pwd)).getText().toString());

		activity.findViewById(R.id.iv_spinner).performClick();
		lvAccount = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_account);
		shadowOf(lvAccount).populateItems();
		// 1 - s32Guard is the other row, demo, whose delete button opens the confirm dialog.
		lvAccount.getChildAt(1 - s32Guard).findViewById(R.id.ibtn_delete).performClick();
		AlertDialog alertDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion is posted, so the looper is run before the saved set is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MaApplication.getAccountSetInfo().size());
		// The one left is shown and saved as the current account.
		assertEquals("guard", MaApplication.getAccount());
	}
}
