/*
 * Checks the main screen after logging in through MaLoginActivityTest: its four tab fragments and
 * titles, including after recreation, and the device tree. The tree tests open a device's screen
 * by its type, delete a device, rename one and add one through the capture and add-device screens.
 * row finds a tree row by name and hasDevice checks MaApplication's device list; both are polled
 * with waitFor because deletes, renames and reloads come back asynchronously.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.panel.b2c.MaB2cIndexNewActivity;
import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetProcess;
import com.tech.custom.TreeNode;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/**
 * The main screen and its device tab, after logging in to the stand-in server as demo.
 */
@RunWith(RobolectricTestRunner.class)
public class MaMainActivityTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static MaMainActivity logIn() throws Exception {
		return MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
	}

	/**
	 * The tree row showing this name.
	 */
	private static int row(ListView lvTree, String strName) {
		// The rows are laid out again on every call so the adapter's latest data is read; -1 means
		// no row has the name.
		shadowOf(lvTree).populateItems();
		for (int i = 0; i < lvTree.getCount(); i++) {
			if (strName.equals(((TreeNode) lvTree.getItemAtPosition(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	private static boolean hasDevice(String strDevId) {
		// Matches on the DevId key of the device list kept in memory.
		for (HashMap<String, Object> hmDev : MaApplication.getMainDevList()) {
			if (strDevId.equals(hmDev.get("DevId"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void fourTabsWithTheirTitles() throws Exception {
		MaMainActivity activity = logIn();
		List<Fragment> listFragment = activity.getSupportFragmentManager().getFragments();
		// Four fragments exist from the start; switching tabs only hides or shows them.
		assertEquals(4, listFragment.size());
		TextView tvTitle = (TextView) activity.findViewById(R.id.tv_title);
		assertEquals("demo", tvTitle.getText().toString());
		assertFalse(listFragment.get(0).isHidden());
		assertTrue(listFragment.get(1).isHidden());
		// Only user type 5 has the one-key alarm.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_one_key_alarm).getVisibility());

		// The fragment change is applied at once, so the hidden flags are current for the asserts.
		activity.findViewById(R.id.rb_alarm).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals(activity.getString(R.string.title_alarm_info), tvTitle.getText().toString());
		assertTrue(listFragment.get(0).isHidden());
		assertFalse(listFragment.get(1).isHidden());
		activity.findViewById(R.id.rb_setting).performClick();
		assertEquals("", tvTitle.getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_more).getVisibility());

		// Back is consumed by the screen, which does not finish.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		// Recreated from its saved state, the screen keeps four tabs and shows the chosen one alone.
		ActivityController<MaMainActivity> controller = Robolectric.buildActivity(MaMainActivity.class).setup();
		controller.get().findViewById(R.id.rb_setting).performClick();
		listFragment = controller.recreate().get().getSupportFragmentManager().getFragments();
		assertEquals(4, listFragment.size());
		assertTrue(listFragment.get(0).isHidden());
		assertFalse(listFragment.get(3).isHidden());
	}

	@Test
	public void treeOpensTheScreenOfTheDeviceType() throws Exception {
		MaMainActivity activity = logIn();
		ListView lvTree = (ListView) activity.findViewById(R.id.lv_tree);
		// Every area and device that login stored.
		shadowOf(lvTree).populateItems();
		// The tree shows one row for each area plus one for each device.
		assertEquals(MaApplication.getMainAreaList().size() + MaApplication.getMainDevList().size(), lvTree.getCount());

		shadowOf(lvTree).performItemClick(row(lvTree, "Home panel"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MaB2cIndexNewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("PANEL0001", ((HashMap<String, Object>) intent.getSerializableExtra("HMDATA")).get("DevId"));

		// The tree takes one tap a second; the Wi-Fi panel is offline.
		Thread.sleep(1100);
		shadowOf(lvTree).performItemClick(row(lvTree, "Wi-Fi panel"));
		// The offline Wi-Fi panel opens a dialog holding tv_ap instead of a screen.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ap) != null);
	}

	@Test
	public void deviceIsDeleted() throws Exception {
		// installer keeps 11 devices: the reload comes in two pages.
		MaMainActivity activity = MaLoginActivityTest.logInToMain(s_server.getPort(), "installer", "install1");
		ListView lvTree = (ListView) activity.findViewById(R.id.lv_tree);
		int s32Row = row(lvTree, "Shop camera 1");
		// The long-click listener is called directly with the row's view, and the row number
		// serves as both position and id.
		lvTree.getOnItemLongClickListener().onItemLongClick(lvTree, lvTree.getChildAt(s32Row), s32Row, s32Row);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_dev).performClick();
		// Polls until IPC0101 leaves the list; the reload leaves 11 devices and no Shop camera 1
		// row.
		assertTrue(StandInServer.waitFor(() -> !hasDevice("IPC0101")));
		assertEquals(11, MaApplication.getMainDevList().size());
		assertEquals(-1, row(lvTree, "Shop camera 1"));
	}

	@Test
	public void deviceIsRenamed() throws Exception {
		MaMainActivity activity = logIn();
		final ListView lvTree = (ListView) activity.findViewById(R.id.lv_tree);
		int s32Row = row(lvTree, "Garden panel");
		lvTree.getOnItemLongClickListener().onItemLongClick(lvTree, lvTree.getChildAt(s32Row), s32Row, s32Row);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit_dev).performClick();
		// The rename dialog appears only after an asynchronous step, so the wait is for
		// et_edit_name to exist.
		assertTrue(StandInServer.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_edit_name) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_edit_name)).setText("Pool panel");
		dialog.findViewById(R.id.tv_sure).performClick();
		// The renamed row shows once the list reloads; the old name's row is gone.
		assertTrue(StandInServer.waitFor(() -> row(lvTree, "Pool panel") >= 0));
		assertEquals(-1, row(lvTree, "Garden panel"));
	}

	@Test
	public void deviceIsAdded() throws Exception {
		MaMainActivity activity = logIn();
		activity.findViewById(R.id.iv_more).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		// The more button starts the capture screen for a result, with ACTIVITY_CLASS 1.
		assertEquals(1, capture.intent.getIntExtra("ACTIVITY_CLASS", 0));

		// The capture screen: the Wi-Fi panel type, then the device's details.
		Activity captureActivity = Robolectric.buildActivity(MaCaptureActivity.class, capture.intent).setup().get();
		((ListView) captureActivity.findViewById(R.id.lv_dev_type)).setItemChecked(2, true);
		captureActivity.findViewById(R.id.btn_right).performClick();
		assertEquals(MaAddDeviceActivity.class.getName(),
				shadowOf(captureActivity).getNextStartedActivity().getComponent().getClassName());
		Intent result = shadowOf(captureActivity).getResultIntent();
		assertEquals(3L, result.getLongExtra(MaApplication.IT_DEV_TYPE, 0));

		// Built fresh, since Robolectric does not start MaAddDeviceActivity by itself; empty
		// fields are refused first.
		Activity addActivity = Robolectric.buildActivity(MaAddDeviceActivity.class).setup().get();
		addActivity.findViewById(R.id.btn_right).performClick();
		assertEquals(addActivity.getString(R.string.add_device_null_hint), ShadowToast.getTextOfLatestToast());
		((EditText) addActivity.findViewById(R.id.et_dev_id)).setText("PANEL0009");
		((EditText) addActivity.findViewById(R.id.et_dev_psw)).setText("888888");
		((EditText) addActivity.findViewById(R.id.et_dev_alias)).setText("Spare panel");
		addActivity.findViewById(R.id.btn_right).performClick();
		assertTrue(StandInServer.waitFor(() -> addActivity.isFinishing()));
		assertTrue(hasDevice("PANEL0009"));

		// Back on the main screen the list is reloaded and a Wi-Fi panel is offered its set-up.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, result);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_smart) != null);
		ListView lvTree = (ListView) activity.findViewById(R.id.lv_tree);
		assertTrue(StandInServer.waitFor(() -> row(lvTree, "Spare panel") >= 0));
	}
}
