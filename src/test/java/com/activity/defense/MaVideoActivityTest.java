/*
 * Tests the live video screen of a 4-channel recorder under Robolectric; the arm tab is tested
 * against a StandInServer. device() builds the HMDATA map the screen is started with, and files()
 * counts what playback, screenshots and recording leave on disk. The first test needs no login;
 * the second logs in, then covers arm state, tabs, the settings link and talkback across a pause
 * and resume.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.activity.panel.b2c.MaB2cIndexNewActivityTest;
import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.quarevex.defense.MaChFragment;
import com.seldeto.manage.NetProcess;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

/**
 * The live video screen of a 4-channel recorder, on the renderer and camera stand-in; its arm tab
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MaVideoActivityTest {

	/**
	 * One server for all tests in the class, started and stopped by JUnit as a ClassRule.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Tears down NetProcess after each test, since a test may log in.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	/**
	 * Public so other tests can open the screen the same way. DevType and Channels are strings,
	 * which the screen turns into the numbers it passes on.
	 */
	public static Intent device(String strDevId, String strDevType, String strChannels) {
		HashMap<String, Object> hmDev = new HashMap<String, Object>();
		hmDev.put("DevId", strDevId);
		hmDev.put("DevAlias", "Shop DVR");
		hmDev.put("DevType", strDevType);
		hmDev.put("Channels", strChannels);
		hmDev.put("AlarmState", "1");
		hmDev.put("P2pId", "BNX-000101-DVRAA");
		hmDev.put("P2pUserPwd", "p2p123");
		return new Intent().putExtra("HMDATA", hmDev);
	}

	private static int files(String strDir) {
		File[] arrayFile = new File(strDir).listFiles();
		// A missing directory counts as 0 files instead of a null array.
		return arrayFile == null ? 0 : arrayFile.length;
	}

	@Test
	public void playScreenshotAndRecording() throws Exception {
		MaVideoActivity activity = Robolectric.buildActivity(MaVideoActivity.class, device("DVR0001", "10", "4")).setup().get();
		final View btnStop = activity.findViewById(R.id.btn_stop);
		// The same button starts and stops playback.
		btnStop.performClick();
		// The renderer reports playing, and the play/stop button shows it.
		assertTrue(StandInServer.waitFor(() -> shadowOf(btnStop.getBackground()).getCreatedFromResId() == R.drawable.video_ctrl_stop));

		activity.findViewById(R.id.btn_screenshot).performClick();
		assertEquals(activity.getString(R.string.vedio_shot_screen_succeed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, files(MaApplication.getPicPath()));
		// A screenshot leaves one file in the picture path and one in the zoom picture path.
		assertEquals(1, files(MaApplication.getZoomPicture()));

		activity.findViewById(R.id.btn_record).performClick();
		assertEquals(activity.getString(R.string.vedio_start_replay_local), ShadowToast.getTextOfLatestToast());
		// The second press on btn_record ends the local recording, which then leaves one file.
		activity.findViewById(R.id.btn_record).performClick();
		assertEquals(activity.getString(R.string.vedio_stop_replay_local), ShadowToast.getTextOfLatestToast());
		assertEquals(1, files(MaApplication.getLocalVideoPath()));

		btnStop.performClick();
		// Runs the queued stop work, so the button shows the start drawable again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.video_ctrl_start, shadowOf(btnStop.getBackground()).getCreatedFromResId());
	}

	@Test
	public void tabsSettingsAndArmStateFromABroadcast() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		ActivityController<MaVideoActivity> controller = Robolectric.buildActivity(MaVideoActivity.class, device("DVR0001", "10", "4")).setup();
		MaVideoActivity activity = controller.get();
		TextView tvAlarmState = (TextView) activity.findViewById(R.id.tv_alarm_state);
		// The screen starts with the disarm label.
		assertEquals(activity.getString(R.string.all_system_disarm), tvAlarmState.getText().toString());
		MaApplication.sendBroadcast("DVR0001", 3);
		// A state broadcast for DVR0001 updates the label once the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.all_system_arm), tvAlarmState.getText().toString());
		// The arm tab sends stay to the recorder: shown, and held by the server.
		activity.findViewById(R.id.btn_stay).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.all_ctrl_success)));
		assertEquals(activity.getString(R.string.all_system_stay), tvAlarmState.getText().toString());
		// Reads the state the server now holds for DVR0001.
		assertEquals(2, MaB2cIndexNewActivityTest.serverState("DVR0001"));

		activity.findViewById(R.id.rb_channel).performClick();
		// Runs the fragment transaction at once, so the lookup below finds the channel fragment.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragmentCtrl) instanceof MaChFragment);

		activity.findViewById(R.id.btn_right).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MaSettingDevActivity.class.getName(), intent.getComponent().getClassName());
		// Taken from HMDATA: Channels "4" becomes int 4, DevType "10" becomes long 10, and P2pId
		// becomes IT_DEV_DID.
		assertEquals(4, intent.getIntExtra("IT_DEV_CH", 0));
		assertEquals(10L, intent.getLongExtra("IT_DEV_TYPE", 0));
		assertEquals("BNX-000101-DVRAA", intent.getStringExtra("IT_DEV_DID"));

		// The talkback tab still talks after the page has been paused and resumed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.findViewById(R.id.rb_talkback).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pauses and resumes the screen, so the talkback below runs after a resume.
		controller.pause().resume();
		activity.findViewById(R.id.btn_talkback).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.video_talkback_open)));

		// Started without HMDATA, the screen finishes itself during create.
		assertTrue(Robolectric.buildActivity(MaVideoActivity.class).create().get().isFinishing());
	}
}
