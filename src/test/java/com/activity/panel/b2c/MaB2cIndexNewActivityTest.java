/*
 * Runs the alarm panel screen, a phone parameter page and the panel log against the server
 * process, after logging in. panel finds the device in the application's main device list, which
 * login fills, and builds the intent from that entry. serverState asks the server for a panel's
 * status directly through the net layer, so each screen action is checked both on screen and at
 * the server. The arm test also sends commands on the server's standard input to take a panel
 * offline and back, which makes a command fail. Each test destroys the net layer afterwards.
 */
package com.activity.panel.b2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.defense.MaLoginActivityTest;
import com.activity.panel.SettingEditParaActivity;
import com.activity.panel.SettingPanelLogActivity;
import com.activity.panel.SettingPhoneActivity;
import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.britenex.StandInServer.Replies;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetProcess;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.xml.XmlDevice;
import com.util.AlarmUtil;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * The alarm panel screen, one of its parameter pages and its log, after demo logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class MaB2cIndexNewActivityTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns null when the id is not in the list, for example when no login has filled it.
	 */
	private static Intent panel(String strDevId) {
		for (HashMap<String, Object> hmDev : MaApplication.getMainDevList()) {
			if (strDevId.equals(hmDev.get("DevId"))) {
				return new Intent().putExtra("HMDATA", hmDev).putExtra("IT_DEV_ID", strDevId);
			}
		}
		return null;
	}

	/**
	 * A device's state as the server reports it (Host/GetAlarmStatus).
	 */
	public static int serverState(String strDevId) throws Exception {
		Replies replies = new Replies();
		NetManage.getSingleton().reqTap(replies, XmlDevice.setSimplePara(strDevId, "Host", "GetAlarmStatus",
				new HashMap<String, String>(), new String[] { "DevStatus" }), 41222);
		Message msg = replies.await(4660, "GetAlarmStatus");
		HashMap<String, String> hmReply = XmlDevice.parseThird(((StructDocument) msg.obj).getDocument());
		return XmlDevice.getS32Value(hmReply.get("DevStatus"));
	}

	@Test
	public void armThenDisarm() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Activity activity = Robolectric.buildActivity(MaB2cIndexNewActivity.class, panel("PANEL0001")).setup().get();
		TextView tvDefense = (TextView) activity.findViewById(R.id.tv_defense);

		activity.findViewById(R.id.ll_leaveDefense).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));
		assertEquals(activity.getString(R.string.all_system_arm), tvDefense.getText().toString());
		assertEquals(3, serverState("PANEL0001"));

		// Resets the toasts so the next awaitToast cannot match the arm's success toast.
		ShadowToast.reset();
		activity.findViewById(R.id.ll_cancelDefense).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));
		assertEquals(activity.getString(R.string.all_system_disarm), tvDefense.getText().toString());
		assertEquals(1, serverState("PANEL0001"));

		// An arm that fails while the panel is offline leaves disarm shown after a clear.
		s_server.command("offline PANEL0001");
		// Waiting for the server's "done" line makes sure the panel is offline before the arm is
		// tried.
		assertTrue(s_server.awaitLog("stdin: offline PANEL0001 done"));
		activity.findViewById(R.id.ll_leaveDefense).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_fail)));
		s_server.command("online PANEL0001");
		assertTrue(s_server.awaitLog("stdin: online PANEL0001 done"));
		ShadowToast.reset();
		// The clear is pressed once the panel is online again, and the screen then has to show
		// disarm.
		activity.findViewById(R.id.btn_clear).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));
		assertEquals(activity.getString(R.string.all_system_disarm), tvDefense.getText().toString());

		// Without a device the screen closes.
		assertTrue(Robolectric.buildActivity(MaB2cIndexNewActivity.class).create().destroy().get().isFinishing());
	}

	@Test
	public void parameterPageIsReadEditedAndSaved() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Activity activity = Robolectric.buildActivity(SettingPhoneActivity.class, panel("PANEL0001")).setup().get();
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_setting_system);
		assertTrue(StandInServer.waitFor(() -> lvList.getCount() > 0));

		shadowOf(lvList).performItemClick(0);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingEditParaActivity.class.getName(), edit.intent.getComponent().getClassName());
		String strPara = edit.intent.getStringExtra("PARA");
		// Keeps the header up to and including '|' and replaces the value with a new number before
		// row 0 is saved.
		String strNew = strPara.substring(0, strPara.indexOf('|') + 1) + "5550000";
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("PARA", strNew));
		activity.findViewById(R.id.btn_right).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));

		// Read again: the page shows what was saved.
		activity = Robolectric.buildActivity(SettingPhoneActivity.class, panel("PANEL0001")).setup().get();
		final ListView lvAgain = (ListView) activity.findViewById(R.id.lv_setting_system);
		// The page reloads from the server, so this polls until row 0 carries the saved string.
		assertTrue(StandInServer.waitFor(() -> lvAgain.getCount() > 0
				&& strNew.equals(((StructXmlParam) lvAgain.getItemAtPosition(0)).getXmlVal())));
	}

	@Test
	public void logIsListedPageByPage() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Activity activity = Robolectric.buildActivity(SettingPanelLogActivity.class, panel("PANEL0002")).setup().get();
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_list);
		assertTrue(StandInServer.waitFor(() -> lvList.getCount() - lvList.getFooterViewsCount() >= 10));
		shadowOf(lvList).populateItems();
		assertEquals("2024-05-01 07:02:11", ((TextView) lvList.getChildAt(0).findViewById(R.id.tv_log_time)).getText().toString());
		// The content of row 0 must be the text AlarmUtil gives for the event code, so the screen
		// runs log codes through the same lookup.
		assertEquals(AlarmUtil.getAlarmtString("1401"),
				((TextView) lvList.getChildAt(0).findViewById(R.id.tv_log_content)).getText().toString());
		assertTrue(StandInServer.waitFor(() -> {
			StandInServer.scrollToEnd(lvList);
			return lvList.getCount() - lvList.getFooterViewsCount() == 12;
		}));
	}
}
