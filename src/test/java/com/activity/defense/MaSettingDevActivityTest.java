/*
 * Tests recorder DVR0001's settings screens under Robolectric against a StandInServer. Every
 * screen is opened with the extras from dvr(); open() logs in first for the screens that talk to
 * the server. edit() stands in for the value editor: it clicks a row, checks the request code and
 * returns a value. Results are checked in the lists' XML values, in toasts and in the server's
 * log.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
 * A recorder's settings: the menu, its channels' cameras, the special IO password and the smoke
 * switches, against the stand-in server (DVR0001: 4 channels, 2 with a camera; IO password 123456).
 */
@RunWith(RobolectricTestRunner.class)
public class MaSettingDevActivityTest {

	/**
	 * One server for all tests in the class, started and stopped by JUnit as a ClassRule.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	/**
	 * The extras the settings screens read: device id, 4 channels, device type as a long and the
	 * DID.
	 */
	private static Intent dvr() {
		return new Intent().putExtra("IT_DEV_ID", "DVR0001").putExtra("IT_DEV_CH", 4).putExtra("IT_DEV_TYPE", 10L)
				.putExtra("IT_DEV_DID", "BNX-000101-DVRAA");
	}

	private static <T extends Activity> T open(Class<T> clazz) throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		return Robolectric.buildActivity(clazz, dvr()).setup().get();
	}

	/**
	 * Row s32Row edited: the editor's result as the screen reads it.
	 */
	private static void edit(Activity activity, ListView lvList, int s32Row, String strPara) {
		shadowOf(lvList).performItemClick(s32Row);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(s32Row, edit.requestCode);
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
				new Intent().putExtra("PARA", strPara).putExtra("PARA_SAVE", strPara));
	}

	@Test
	public void menuReachesTheDeviceScreens() {
		// Built without logging in, because only the intents it starts are checked.
		Activity activity = Robolectric.buildActivity(MaSettingDevActivity.class, dvr()).setup().get();
		ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		// Listed in menu order, so position i must start arrayClass[i].
		Class<?>[] arrayClass = { SettingVideoChannelActivity.class, SettingSpecialIoPswActivity.class,
				SettingSmokeSwichActivity.class, MaPeripheralDevActivity.class, MaAddPeripheralDevActivity.class };
		for (int i = 0; i < arrayClass.length; i++) {
			shadowOf(lvList).performItemClick(i);
			// getNextStartedActivity consumes the intent, so each click is checked on its own.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(arrayClass[i].getName(), intent.getComponent().getClassName());
			assertEquals("DVR0001", intent.getStringExtra("IT_DEV_ID"));
		}
	}

	@Test
	public void channelCameraIsFoundEditedAndSaved() throws Exception {
		final Activity activity = open(SettingVideoChannelActivity.class);
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		// Waits for one row per channel of the four.
		assertTrue(StandInServer.waitFor(() -> lvList.getCount() == 4));
		shadowOf(lvList).performItemClick(0);
		ShadowActivity.IntentForResult channel = shadowOf(activity).getNextStartedActivityForResult();

		final Activity ipcActivity = Robolectric.buildActivity(SettingVideoChannelIpcActivity.class, channel.intent).setup().get();
		ListView lvIpc = (ListView) ipcActivity.findViewById(R.id.lv_setting_system);
		// The search lists what the device finds; the one picked fills the address row.
		ipcActivity.findViewById(R.id.iv_more).performClick();
		ShadowActivity.IntentForResult search = shadowOf(ipcActivity).getNextStartedActivityForResult();
		Activity searchActivity = Robolectric.buildActivity(SettingChOnvifSearchActivity.class, search.intent).setup().get();
		final ListView lvSearch = (ListView) searchActivity.findViewById(R.id.lv_setting_system);
		// Waits until the search has results from the device.
		assertTrue(StandInServer.waitFor(() -> lvSearch.getCount() > 0));
		shadowOf(lvSearch).performItemClick(0);
		// Hands the search screen's own result intent back, as the system would.
		shadowOf(ipcActivity).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(searchActivity).getResultIntent());
		// Row 2 holds the address, stored in XML value form.
		assertEquals("IPA,19|192.168.001.070", ((StructXmlParam) lvIpc.getItemAtPosition(2)).getXmlVal());

		// A row's edit comes back to its row; an address typed after the search keeps the search's camera.
		edit(ipcActivity, lvIpc, 2, "IPA,19|192.168.001.071");
		assertEquals("IPA,19|192.168.001.071", ((StructXmlParam) lvIpc.getItemAtPosition(2)).getXmlVal());
		shadowOf(lvIpc).populateItems();
		// The last child's btn_item saves the camera; this needs every row laid out as a child.
		lvIpc.getChildAt(lvIpc.getChildCount() - 1).findViewById(R.id.btn_item).performClick();
		// The server must log the edit for DVR0001 with result 00.
		assertTrue(s_server.awaitLog("Client/OnvifEdit DVR0001 -> 00"));
	}

	@Test
	public void specialIoPasswordsMustMatch() throws Exception {
		Activity activity = open(SettingSpecialIoPswActivity.class);
		ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		// Row 0 gets the current IO password, 123456; rows 1 and 2 then get two values that
		// differ.
		edit(activity, lvList, 0, "PWD,6|123456");
		edit(activity, lvList, 1, "PWD,6|654321");
		edit(activity, lvList, 2, "PWD,6|654320");
		activity.findViewById(R.id.btn_right).performClick();
		// The mismatch is rejected on the screen itself, so the latest toast is read at once
		// without waiting.
		assertEquals(activity.getString(R.string.all_input_pwd_diff), ShadowToast.getTextOfLatestToast());

		edit(activity, lvList, 2, "PWD,6|654321");
		activity.findViewById(R.id.btn_right).performClick();
		// The save goes to the server, so the toast is awaited.
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));
	}

	@Test
	public void smokeSwitchIsRenamedAndSwitched() throws Exception {
		final Activity activity = open(SettingSmokeSwichActivity.class);
		final TextView tvSwitch = (TextView) activity.findViewById(R.id.tv_swich_0);
		// The first switch's name arrives from the server.
		assertTrue(StandInServer.waitFor(() -> "Smoke valve".equals(tvSwitch.getText().toString())));

		activity.findViewById(R.id.ll_swich_0).performLongClick();
		// The long press opens a choice dialog; tv_edit_dev leads to the rename dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit_dev).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_edit_name)).setText("Kitchen valve");
		dialog.findViewById(R.id.tv_sure).performClick();
		assertTrue(StandInServer.waitFor(() -> "Kitchen valve".equals(tvSwitch.getText().toString())));

		// Cleared so that no toast left over from the rename can satisfy the success check below.
		ShadowToast.reset();
		activity.findViewById(R.id.ll_swich_0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ctrl_dev).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the confirmation before the toast and log are awaited.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));
		assertTrue(s_server.awaitLog("Home/CtrlDev DVR0001 -> 00"));
	}
}
