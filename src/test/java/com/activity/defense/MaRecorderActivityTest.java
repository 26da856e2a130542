package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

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

import java.io.File;

/**
 * The one-key alarm: a short recording, the alarm sent, the recording uploaded to where the server
 * says; and a refused alarm. Robolectric's camera and microphone stand in for the phone's.
 */
@RunWith(RobolectricTestRunner.class)
public class MaRecorderActivityTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static Activity record() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		final Activity activity = Robolectric.buildActivity(MaRecorderActivity.class).setup().get();
		activity.findViewById(R.id.btn_record).performClick();
		activity.findViewById(R.id.iv_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Stopped before its ten seconds are up.
		activity.findViewById(R.id.iv_start).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.recorder_video_recording_success)));
		return activity;
	}

	@Test
	public void alarmIsSentAndTheRecordingUploaded() throws Exception {
		final Activity activity = record();
		File[] arrayFile = new File(MaApplication.getUpLoadPath()).listFiles();
		assertEquals(1, arrayFile.length);
		long s64Size = arrayFile[0].length();

		activity.findViewById(R.id.btn_upload).performClick();
		assertTrue(s_server.awaitLog("Pat/OneKeyAlarm demo -> 00"));
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.recorder_video_upload_video_success)));
		assertTrue(activity.isFinishing());
		assertTrue(s_server.awaitLog("0x0B01 upload "));
		assertTrue(s_server.awaitLog(" from demo: " + s64Size + " bytes"));
	}

	@Test
	public void refusedAlarmShowsItsTip() throws Exception {
		final Activity activity = record();
		// The server knows no such account.
		MaApplication.saveAccount("nobody");
		activity.findViewById(R.id.btn_upload).performClick();
		assertTrue(MaLoginActivityTest.awaitToast(activity.getString(R.string.recorder_video_upload_video_fail)));
		assertTrue(activity.isFinishing());
	}
}
