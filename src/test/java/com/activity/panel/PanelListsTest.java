/*
 * Tests the panel's zone, zone-group, switch and wireless-device screens for PANEL0001 under
 * Robolectric against a StandInServer. open() logs in and starts a screen with the panel's id.
 * rows() leaves out footer views, and rowsShown() lays the list out again first so paged loading
 * can go on. openRow() and editRow() click a row and take or answer the screen it starts. Edits
 * are checked in the lists' XML values, in result intents, in a fresh screen or in the server's
 * log.
 */
package com.activity.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.defense.MaLoginActivityTest;
import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetProcess;
import com.tech.struct.StructXmlParam;
import com.tech.xml.XmlDevice;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/**
 * The panel's zones, zone groups, switches and wireless devices, against the stand-in server (12
 * zones, 24 zone groups, 4 switches, 8 sensors, 1 learnt wireless switch for PANEL0001).
 */
@RunWith(RobolectricTestRunner.class)
public class PanelListsTest {

	/**
	 * One server for all tests in the class, started and stopped by JUnit as a ClassRule.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Tears down NetProcess after each test, since every test logs in again.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static <T extends Activity> T open(Class<T> clazz, Intent intent) throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		return Robolectric.buildActivity(clazz, intent.putExtra("IT_DEV_ID", "PANEL0001")).setup().get();
	}

	private static int rows(ListView lvList) {
		// The load-more footer is an adapter item too, so it is subtracted.
		return lvList.getCount() - lvList.getFooterViewsCount();
	}

	/**
	 * The rows after a layout pass that keeps the list's last measure, as when the screen around
	 * the list moves it while it loads.
	 */
	private static int rowsShown(ListView lvList) {
		// The new height makes each call a real layout pass. Because it adds a pixel each time,
		// the height grows by one per call; fifty polls make it 50 pixels taller.
		lvList.layout(0, 0, lvList.getWidth(), lvList.getHeight() + 1);
		return rows(lvList);
	}

	private static String name(ShadowActivity.IntentForResult row) {
		// HM_DATA is a HashMap serializable extra; Name comes back in XML value form.
		return ((HashMap<String, String>) row.intent.getSerializableExtra("HM_DATA")).get("Name");
	}

	/**
	 * Opens row s32Row's screen for a result, as the list does, and builds it.
	 */
	private static ShadowActivity.IntentForResult openRow(Activity activity, ListView lvList, int s32Row) {
		shadowOf(lvList).performItemClick(s32Row);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * The edited row's value, as the value editor would hand it back.
	 */
	private static void editRow(Activity activity, int s32Row, String strPara) {
		// Uses lv_setting_system, so it fits the single-item screens, not the paged lists.
		ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		ShadowActivity.IntentForResult edit = openRow(activity, lvList, s32Row);
		// The editor's result is fed back under the same intent the row started.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("PARA", strPara));
	}

	@Test
	public void zonesArePagedAndOneIsRenamed() throws Exception {
		final Activity activity = open(SettingZoneAreaActivity.class, new Intent());
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_list);
		// Two pages: the list asks for the next while its end is in view. Zone 11 has no name.
		assertTrue(StandInServer.waitFor(() -> rowsShown(lvList) == 12));
		// The unnamed zone at position 11 is listed as Zone 12.
		assertEquals("STR,16|Zone 12", name(openRow(activity, lvList, 11)));

		ShadowActivity.IntentForResult zone = openRow(activity, lvList, 0);
		final Activity zoneActivity = Robolectric.buildActivity(SettingSingleZoneAreaActivity.class, zone.intent).setup().get();
		editRow(zoneActivity, 0, "STR,16|Garage door");
		zoneActivity.findViewById(R.id.btn_right).performClick();
		assertTrue(StandInServer.waitFor(() -> zoneActivity.isFinishing()));
		// The zone screen's result intent is handed back to the list, as the system would.
		shadowOf(activity).receiveResult(zone.intent, Activity.RESULT_OK, shadowOf(zoneActivity).getResultIntent());
		assertEquals("Garage door", XmlDevice.getStrValue(((StructXmlParam) lvList.getItemAtPosition(0)).getXmlVal()));

		// The server keeps it.
		final ListView lvAgain = (ListView) Robolectric.buildActivity(SettingZoneAreaActivity.class,
				new Intent().putExtra("IT_DEV_ID", "PANEL0001")).setup().get().findViewById(R.id.lv_list);
		// rows(lvAgain) > 0 guards the read of position 0 while the list is still empty.
		assertTrue(StandInServer.waitFor(() -> rows(lvAgain) > 0
				&& ((StructXmlParam) lvAgain.getItemAtPosition(0)).getXmlVal().endsWith("|Garage door")));
	}

	@Test
	public void zoneGroupsLoadEveryPageAndOneIsSaved() throws Exception {
		Activity activity = open(SettingZoneGroupActivity.class, new Intent());
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_list);
		// 24 groups: the first page and the two after it, in one go.
		assertTrue(StandInServer.waitFor(() -> rowsShown(lvList) == 24));

		ShadowActivity.IntentForResult group = openRow(activity, lvList, 2);
		final Activity groupActivity = Robolectric.buildActivity(SettingSingleZoneGroupActivity.class, group.intent).setup().get();
		// Row 2 of the group screen holds Time, which is why the result's Time is checked below.
		editRow(groupActivity, 2, "S32,0,255|90");
		groupActivity.findViewById(R.id.btn_right).performClick();
		assertTrue(StandInServer.waitFor(() -> groupActivity.isFinishing()));
		assertEquals("S32,0,255|90",
				((HashMap<String, String>) shadowOf(groupActivity).getResultIntent().getSerializableExtra("HM_DATA")).get("Time"));

		// A panel without groups: all loaded.
		final ListView lvNone = (ListView) Robolectric.buildActivity(SettingZoneGroupActivity.class,
				new Intent().putExtra("IT_DEV_ID", "PANEL0002")).setup().get().findViewById(R.id.lv_list);
		// The first footer view is the list's load status text.
		final TextView tvFooter = (TextView) shadowOf(lvNone).getFooterViews().get(0);
		assertTrue(StandInServer.waitFor(() -> tvFooter.getText().toString().equals(activity.getString(R.string.list_load_all))));
	}

	@Test
	public void switchesAreTurnedOnAndOff() throws Exception {
		Activity activity = open(SettingSmartSwtichActivity.class, new Intent());
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_list);
		// Pump has no status.
		assertTrue(StandInServer.waitFor(() -> rows(lvList) == 4));
		shadowOf(lvList).populateItems();
		// Clicks the first switch's checkbox, which needs populated child views.
		lvList.getChildAt(0).findViewById(R.id.cb_switch).performClick();
		// The status value ends in T once the server's reply is shown.
		assertTrue(StandInServer.waitFor(() -> ((StructXmlParam) lvList.getItemAtPosition(0)).getSwitchStatusXmlVal().endsWith("|T")));

		// One switch's own screen, Gate's without an off time: its status row is the last one.
		ShadowActivity.IntentForResult sw = openRow(activity, lvList, 3);
		assertEquals("STR,16|Gate", name(sw));
		Activity switchActivity = Robolectric.buildActivity(SettingSingleSwitchActivity.class, sw.intent).setup().get();
		final ListView lvSwitch = (ListView) switchActivity.findViewById(R.id.lv_setting_system);
		shadowOf(lvSwitch).populateItems();
		// Gate's status row is the last child, so the last child's checkbox is clicked.
		lvSwitch.getChildAt(lvSwitch.getChildCount() - 1).findViewById(R.id.cb_switch).performClick();
		assertTrue(StandInServer.waitFor(() -> ((StructXmlParam) lvSwitch.getItemAtPosition(lvSwitch.getCount() - 1))
				.getSwitchStatusXmlVal().endsWith("|T")));
	}

	@Test
	public void wirelessCodesOfNineDigitsAreSent() throws Exception {
		// TYPE 1 is passed to the wireless screen and on to its editor.
		final Activity activity = open(SettingWirelessDeviceActivity.class, new Intent().putExtra("TYPE", 1));
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_list);
		assertTrue(StandInServer.waitFor(() -> rows(lvList) == 8));

		ShadowActivity.IntentForResult edit = openRow(activity, lvList, 0);
		assertEquals(1, edit.intent.getIntExtra("TYPE", -1));
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("PARA", "STR,9|12345"));
		// A five-digit code must not reach the server, so no Host/SetSensor line appears.
		assertFalse(s_server.awaitLog("Host/SetSensor"));
		// The same editor intent is answered again, now with nine digits.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("PARA", "STR,9|123456789"));
		assertTrue(s_server.awaitLog("Host/SetSensor PANEL0001 -> 00"));
	}

	@Test
	public void scanLearnsAWirelessSwitch() throws Exception {
		Activity activity = open(SettingWirelessSwitchScanActivity.class, new Intent());
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		// The one learnt switch is the only row before the scan.
		assertTrue(StandInServer.waitFor(() -> lvList.getCount() == 1));
		activity.findViewById(R.id.iv_more).performClick();
		assertTrue(s_server.awaitLogHeld("Host/SwScan"));
		// Laid out after each message, so also between the scan's reply and the list's.
		for (int i = 0; i < 500 && rowsShown(lvList) != 2; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(20);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertEquals(2, rows(lvList));

		// The panel goes offline after the next scan: the list it asks for fails, and the wait ends.
		activity.findViewById(R.id.iv_more).performClick();
		assertTrue(s_server.awaitLogHeld("Host/SwScan"));
		// The panel goes offline while the second scan waits for the list it asks for.
		s_server.command("offline PANEL0001");
		assertTrue(s_server.awaitLogHeld("stdin: offline PANEL0001 done"));
		// The wait dialog must close once that request fails.
		assertTrue(StandInServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// Brought back online, since the server is shared with the class's other tests.
		s_server.command("online PANEL0001");
		assertTrue(s_server.awaitLog("stdin: online PANEL0001 done"));
	}
}
