/*
 * Runs the peripheral-device screens of recorder DVR0001 under Robolectric against a StandInServer
 * shared by the whole class. Every test logs in, then opens the list through open(), which returns
 * only once the server's device list has been shown. Rows are found by name with row(); actions on
 * a row go either straight to its views or through operate(), which long-presses the row and picks
 * an entry from the popup. Each outcome is checked in the list's own data as server replies
 * refresh it, or in the server's log. tearDown destroys NetProcess after each test, since every
 * test logs in again.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetProcess;
import com.tech.struct.StructDeviceClassify;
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

/**
 * A recorder's peripherals against the stand-in server (DVR0001's area 1: a switch, a door sensor
 * and a smoke detector).
 */
@RunWith(RobolectricTestRunner.class)
public class MaPeripheralDevActivityTest {

	/**
	 * Static, so one server instance serves every test here; as a ClassRule it is started before
	 * the first test and stopped after the last.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed, so no NetProcess state from one
		// test's login is left for the next.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	/**
	 * Logs in, opens the list for DVR0001 and waits for the Smoke valve row as the sign that the
	 * list has loaded. Tests then use other rows such as Hall light without waiting, so they rely
	 * on those rows arriving in the same load.
	 */
	private static ListView open() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Activity activity = Robolectric.buildActivity(MaPeripheralDevActivity.class,
				new Intent().putExtra("IT_DEV_ID", "DVR0001")).setup().get();
		final ListView lvDevice = (ListView) activity.findViewById(R.id.lv_device);
		// Fails the test if the row never appears within waitFor's bound.
		assertTrue(StandInServer.waitFor(() -> row(lvDevice, "Smoke valve") >= 0));
		return lvDevice;
	}

	/**
	 * The device row of that name, -1 when there is none.
	 */
	private static int row(ListView lvDevice, String strName) {
		// Walks every adapter position and returns the first match, so with duplicate names the
		// earlier row wins. Head rows are skipped because they carry a type title, not a device.
		for (int i = 0; i < lvDevice.getCount(); i++) {
			StructDeviceClassify stDev = (StructDeviceClassify) lvDevice.getItemAtPosition(i);
			// Names are held in the XML value form, so they go through XmlDevice.getStrValue
			// before being compared.
			if (!stDev.isHeadName() && strName.equals(XmlDevice.getStrValue((String) stDev.getDevMap().get("Name")))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Long-presses the row and picks the popup's item (0 edit, 1 delete).
	 */
	private static void operate(ListView lvDevice, int s32Row, int s32Item) {
		// Without populateItems the ListView has no child views under Robolectric. Child index and
		// adapter position agree only while the first visible position is 0.
		shadowOf(lvDevice).populateItems();
		// The long press goes to the row's layout_smart_device view, not to the row view itself.
		lvDevice.getChildAt(s32Row).findViewById(R.id.layout_smart_device).performLongClick();
		Activity activity = (Activity) lvDevice.getContext();
		// The popup list is looked up inside layout_popup in the activity's own view tree, not in
		// a separate window.
		ListView lvPopup = (ListView) activity.findViewById(R.id.layout_popup).findViewById(R.id.lv_list);
		shadowOf(lvPopup).performItemClick(s32Item);
	}

	@Test
	public void devicesAreGroupedByType() throws Exception {
		ListView lvDevice = open();
		// A head row before each type's devices.
		java.util.Set<String> setType = new java.util.HashSet<String>();
		// Counts head rows, so the count can be compared with the number of distinct types.
		int s32Heads = 0;
		for (int i = 0; i < lvDevice.getCount(); i++) {
			StructDeviceClassify stDev = (StructDeviceClassify) lvDevice.getItemAtPosition(i);
			if (stDev.isHeadName()) {
				s32Heads++;
			} else {
				// A device must follow a head or a device of the same DevType. Reading position i
				// - 1 assumes the list begins with a head; a device at position 0 would read
				// position -1.
				assertTrue(((StructDeviceClassify) lvDevice.getItemAtPosition(i - 1)).isHeadName()
						|| ((StructDeviceClassify) lvDevice.getItemAtPosition(i - 1)).getDevMap().get("DevType")
								.equals(stDev.getDevMap().get("DevType")));
				setType.add((String) stDev.getDevMap().get("DevType"));
			}
		}
		// Together with the check above, this makes each type one unbroken block under one head.
		// Heads H, A, A, H, B give 2 heads and 2 types and pass. H, A, H, B, H, A give 3 heads but
		// only 2 types and fail.
		assertEquals(setType.size(), s32Heads);
		assertTrue(row(lvDevice, "Hall light") >= 0);
	}

	@Test
	public void switchIsTurnedOn() throws Exception {
		ListView lvDevice = open();
		shadowOf(lvDevice).populateItems();
		// The row's position doubles as its child index, which holds after populateItems while the
		// list starts at position 0.
		View viewRow = lvDevice.getChildAt(row(lvDevice, "Hall light"));
		viewRow.findViewById(R.id.sbtn_smart_swith).performClick();
		// Passes only once the server has logged the control command for DVR0001 with result 00.
		assertTrue(s_server.awaitLog("Home/CtrlDev DVR0001 -> 00"));
	}

	@Test
	public void deviceIsRenamedThenDeleted() throws Exception {
		final ListView lvDevice = open();
		operate(lvDevice, row(lvDevice, "Front door"), 0);
		// The latest dialog is the rename dialog that the edit entry opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_areaName)).setText("Back gate");
		dialog.findViewById(R.id.btn_custom_positive).performClick();
		// The new name appears only after the list has been refreshed from the server.
		assertTrue(StandInServer.waitFor(() -> row(lvDevice, "Back gate") >= 0));

		operate(lvDevice, row(lvDevice, "Back gate"), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_positive).performClick();
		// Also requires Smoke valve to be present, so a list that is empty in the middle of
		// reloading can't pass as a deletion.
		assertTrue(StandInServer.waitFor(() -> row(lvDevice, "Back gate") < 0 && row(lvDevice, "Smoke valve") >= 0));
	}

	@Test
	public void deviceIsAddedWithItsDetails() throws Exception {
		ListView lvDevice = open();
		Activity activity = (Activity) lvDevice.getContext();
		// iv_more starts the add screen; the intent is taken from the shadow and built by hand
		// below.
		activity.findViewById(R.id.iv_more).performClick();
		Intent intentAdd = shadowOf(activity).getNextStartedActivity();
		assertEquals("DVR0001", intentAdd.getStringExtra("IT_DEV_ID"));

		final Activity addActivity = Robolectric.buildActivity(MaPeripheralDevAddActivity.class, intentAdd).setup().get();
		ListView lvPara = (ListView) addActivity.findViewById(R.id.lv_setting_system);
		// Row 1's edit is answered as the value editor would, with the new name in XML value form.
		shadowOf(lvPara).performItemClick(1);
		ShadowActivity.IntentForResult edit = shadowOf(addActivity).getNextStartedActivityForResult();
		shadowOf(addActivity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("PARA", "STR,16|Garage sensor"));
		// Submits the add. The details screen is started only after the server replies, hence the
		// wait below.
		addActivity.findViewById(R.id.btn_right).performClick();
		// The list's own start of this screen is still queued: the wait is for the details screen.
		assertTrue(StandInServer.waitFor(() -> shadowOf(addActivity).peekNextStartedActivityForResult().intent.getComponent()
				.getClassName().equals(MaEditAddPeripheralDevInfoActivity.class.getName())));

		ShadowActivity.IntentForResult info = shadowOf(addActivity).getNextStartedActivityForResult();
		assertEquals(MaEditAddPeripheralDevInfoActivity.class.getName(), info.intent.getComponent().getClassName());
		final Activity infoActivity = Robolectric.buildActivity(MaEditAddPeripheralDevInfoActivity.class, info.intent).setup().get();
		infoActivity.findViewById(R.id.btn_right).performClick();
		// The details screen finishes itself once its save has been answered.
		assertTrue(StandInServer.waitFor(() -> infoActivity.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(infoActivity).getResultCode());
		// The add screen closes when the details screen reports RESULT_OK.
		shadowOf(addActivity).receiveResult(info.intent, Activity.RESULT_OK, null);
		assertTrue(addActivity.isFinishing());

		// Logs in and opens the list again, so the new row comes from the server, not from the
		// earlier screen.
		assertTrue(row(open(), "Garage sensor") >= 0);
	}

	@Test
	public void alarmDetailsAreEditedByClass() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		// The add screen also shows the recorder's devices in an lv_device list, so row() and
		// operate() work on it unchanged.
		Activity activity = Robolectric.buildActivity(MaAddPeripheralDevActivity.class,
				new Intent().putExtra("IT_DEV_ID", "DVR0001").putExtra("IT_DEV_CH", 4)).setup().get();
		final ListView lvDevice = (ListView) activity.findViewById(R.id.lv_device);
		assertTrue(StandInServer.waitFor(() -> row(lvDevice, "Siren") >= 0));
		operate(lvDevice, row(lvDevice, "Siren"), 0);
		// Here the edit entry opens the details screen for a result rather than a dialog.
		ShadowActivity.IntentForResult info = shadowOf(activity).getNextStartedActivityForResult();
		final Activity infoActivity = Robolectric.buildActivity(MaEditAddPeripheralDevInfoActivity.class, info.intent).setup().get();

		// The alarm type row shows its choice by name; 24 hours picked and saved.
		final ListView lvPara = (ListView) infoActivity.findViewById(R.id.lv_setting_system);
		shadowOf(lvPara).populateItems();
		// The alarm type sits at row 1 of the details list.
		assertEquals("Instant", ((TextView) lvPara.getChildAt(1).findViewById(R.id.tv_value)).getText().toString());
		shadowOf(lvPara).performItemClick(1);
		ShadowActivity.IntentForResult edit = shadowOf(infoActivity).getNextStartedActivityForResult();
		String strPara = edit.intent.getStringExtra("PARA");
		shadowOf(infoActivity).receiveResult(edit.intent, Activity.RESULT_OK,
				new Intent().putExtra("PARA", strPara.substring(0, strPara.indexOf('|') + 1) + "2"));
		// Populated again so the row views show the updated value.
		shadowOf(lvPara).populateItems();
		assertEquals("24 hours", ((TextView) lvPara.getChildAt(1).findViewById(R.id.tv_value)).getText().toString());
		infoActivity.findViewById(R.id.btn_right).performClick();
		assertTrue(StandInServer.waitFor(() -> infoActivity.isFinishing()));
		shadowOf(activity).receiveResult(info.intent, Activity.RESULT_OK, null);
		// Waits for the refreshed list, read through XmlDevice.getS32Value, to hold AlarmType 2
		// for Siren.
		assertTrue(StandInServer.waitFor(() -> row(lvDevice, "Siren") >= 0 && XmlDevice.getS32Value((String)
				((StructDeviceClassify) lvDevice.getItemAtPosition(row(lvDevice, "Siren"))).getDevMap().get("AlarmType")) == 2));
	}
}
