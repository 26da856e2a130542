/*
 * Tests the one-key alarm recorder screen under Robolectric against a StandInServer. record() logs
 * in, opens MaRecorderActivity, starts a recording and hands back the controller, so a test can
 * let the recording run out, stop it early, or drive the screen's lifecycle. Outcomes are checked
 * in the file written to MaApplication.getUpLoadPath(), in toasts, in the screen finishing and in
 * the server's log.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetProcess;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The one-key alarm: a recording left to its ten seconds, the alarm sent, the recording uploaded
 * to where the server says; and a refused alarm. Robolectric's camera and microphone stand in for
 * the phone's.
 */
@RunWith(RobolectricTestRunner.class)
public class MaRecorderActivityTest {

	/**
	 * One server for every test in the class, started and stopped by JUnit as a ClassRule.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Tears down NetProcess after each test, since every test logs in again.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static ActivityController<MaRecorderActivity> record() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		ActivityController<MaRecorderActivity> controller = Robolectric.buildActivity(MaRecorderActivity.class).setup();
		// btn_record and then iv_start are pressed in that order to begin recording.
		controller.get().findViewById(R.id.btn_record).performClick();
		controller.get().findViewById(R.id.iv_start).performClick();
		// Runs the main-thread work queued by the clicks, so recording has begun when record()
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void alarmIsSentAndTheRecordingUploaded() throws Exception {
		final Activity activity = record().get();
		// Timed from after the start, so some of the recording has already passed; this is why the
		// bound below is 9500 ms rather than 10000.
		long s64Start = System.nanoTime();
		// Left alone, the recording stops by itself when its ten seconds are up.
		final TextView tvRecord = (TextView) activity.findViewById(R.id.btn_record);
		final String strDone = activity.getString(R.string.recorder_video_recording_success);
		assertTrue(StandInServer.waitFor(() -> strDone.equals(tvRecord.getText().toString()), 20));
		// Dividing the nanoseconds by 1000000 gives milliseconds.
		assertTrue((System.nanoTime() - s64Start) / 1000000 >= 9500);
		File[] arrayFile = new File(MaApplication.getUpLoadPath()).listFiles();
		assertEquals(1, arrayFile.length);
		// About ten seconds of 8000 Hz mono 16-bit sound: 160 KB, and the recorder's block heads.
		long s64Size = arrayFile[0].length();
		// The size is the assertion's message, so a failure reports the number of bytes.
		assertTrue(s64Size + " bytes", s64Size > 150000 && s64Size < 180000);

		activity.findViewById(R.id.btn_upload).performClick();
		assertTrue(s_server.awaitLog("Pat/OneKeyAlarm demo -> 00"));
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.recorder_video_upload_video_success)));
		assertTrue(activity.isFinishing());
		assertTrue(s_server.awaitLog("0x0B01 upload "));
		// The server must log exactly the local file's byte count, which shows the whole recording
		// arrived.
		assertTrue(s_server.awaitLog(" from demo: " + s64Size + " bytes"));
	}

	@Test
	public void refusedAlarmShowsItsTip() throws Exception {
		final Activity activity = record().get();
		// Stopped before its ten seconds are up.
		activity.findViewById(R.id.iv_start).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.recorder_video_recording_success)));
		// The server knows no such account.
		MaApplication.saveAccount("nobody");
		activity.findViewById(R.id.btn_upload).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.recorder_video_upload_video_fail)));
		// The screen finishes even when the alarm is refused.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closingTheScreenEndsTheRecording() throws Exception {
		ActivityController<MaRecorderActivity> controller = record();
		controller.pause().stop().destroy();
		// The recording file is still present after the screen is destroyed.
		File file = new File(MaApplication.getUpLoadPath()).listFiles()[0];
		long s64Size = file.length();
		// No more sound is written to it.
		Thread.sleep(1000);
		// An unchanged size after one second shows that nothing is written once the screen is
		// gone.
		assertEquals(s64Size, file.length());

		// Alarms open their dialog again.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		// setPackage makes the broadcast reach only this app's receivers.
		Intent intent = new Intent(MaApplication.ACTION_ALARM_XML).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(MaApplication.IT_ALARM_INFO, "<Root><Pat><InfoPush>"
				+ "<InfoType>S32|1</InfoType><DevId>STR|PANEL0002</DevId><AlarmEvent>STR|1130</AlarmEvent></InfoPush></Pat></Root>"));
		// Delivers the broadcast and runs whatever its receiver queues.
		shadowOf(Looper.getMainLooper()).idle();
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// After the drain above, the first activity started must be the alarm dialog.
		assertEquals(MaDeviceAlarmDialogActivity.class.getName(), intent.getComponent().getClassName());
	}
}
