/*
 * Tests the alarm centre menu and two of its network pages. The menu test needs no server:
 * clicking each of the three rows must start the matching page with the panel id passed on. The
 * other tests log in, wait for the rows a page loads from the server, and press save. The address
 * test first edits row 0 by handing the page a made-up editor result, and afterwards reopens the
 * page to check that the server returns the new value. The server process lives for the whole
 * class, and the net layer is destroyed after each test.
 */
package com.activity.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.activity.defense.MaLoginActivityTest;
import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetProcess;
import com.tech.struct.StructXmlParam;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The alarm centre menu and its two network pages, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingCenterActivityTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static Intent panel() {
		return new Intent().putExtra("IT_DEV_ID", "PANEL0001");
	}

	/**
	 * Rows come from the server after the page opens, so this polls for up to 10 s before
	 * returning the list.
	 */
	private static ListView awaitRows(Activity activity) throws InterruptedException {
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		assertTrue(StandInServer.waitFor(() -> lvList.getCount() > 0));
		return lvList;
	}

	@Test
	public void menuOpensTheThreeCentrePages() {
		Activity activity = Robolectric.buildActivity(SettingCenterActivity.class, panel()).setup().get();
		ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		Class<?>[] arrayClass = { SettingCenterTelActivity.class, SettingCenterNetActivity.class,
				SettingCenterNetRelayActivity.class };
		for (int i = 0; i < arrayClass.length; i++) {
			shadowOf(lvList).performItemClick(i);
			// getNextStartedActivity takes the intent off the queue, so each pass sees only the
			// activity that its own click started.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(arrayClass[i].getName(), intent.getComponent().getClassName());
			assertEquals("PANEL0001", intent.getStringExtra("IT_DEV_ID"));
		}
	}

	@Test
	public void centreAddressIsReadEditedAndSaved() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Activity activity = Robolectric.buildActivity(SettingCenterNetActivity.class, panel()).setup().get();
		ListView lvList = awaitRows(activity);
		shadowOf(lvList).performItemClick(0);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		String strPara = edit.intent.getStringExtra("PARA");
		final String strNew = strPara.substring(0, strPara.indexOf('|') + 1) + "010.000.000.009";
		// Delivers a result as the editor would, so the edited value reaches the page without
		// running the editor.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("PARA", strNew));
		activity.findViewById(R.id.btn_right).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));

		final ListView lvAgain = awaitRows(Robolectric.buildActivity(SettingCenterNetActivity.class, panel()).setup().get());
		// The reopened page reloads from the server, so it polls. A match with the string that was
		// saved shows the server stored it.
		assertTrue(StandInServer.waitFor(() -> strNew.equals(((StructXmlParam) lvAgain.getItemAtPosition(0)).getXmlVal())));
	}

	@Test
	public void relayIsSavedAndOffersSaveAsAccount() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Activity activity = Robolectric.buildActivity(SettingCenterNetRelayActivity.class, panel()).setup().get();
		ListView lvList = awaitRows(activity);
		activity.findViewById(R.id.btn_right).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));

		// The last row is the platform button: it asks to save the relay as an account.
		ShadowToast.reset();
		shadowOf(lvList).populateItems();
		// The platform button sits in the last laid-out row, which exists only after
		// populateItems.
		lvList.getChildAt(lvList.getChildCount() - 1).findViewById(R.id.btn_item).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_custom_positive).performClick();
		// This is checked at once without waiting, so the confirm has to show its toast within the
		// click itself.
		assertEquals(activity.getString(R.string.all_ctrl_success), ShadowToast.getTextOfLatestToast());
	}
}
