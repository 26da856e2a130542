package com.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.activity.defense.MaDeviceAlarmDialogActivity;
import com.activity.defense.MaLoginActivityTest;
import com.britenex.MaApplication;
import com.britenex.StandInServer;
import com.database.MaDataBase;
import com.seldeto.manage.NetProcess;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;

/**
 * Pushes from the stand-in server through PushService to MaApplication, after demo logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Clears the net layer the login opened, so each test logs in anew.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	/**
	 * Logs in, and runs the push service that login started, as the system would.
	 */
	private static ServiceController<PushService> logInAndRunPush() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		Application app = RuntimeEnvironment.getApplication();
		// Taking the intent removes it from the queue of started services.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
		assertEquals(s_server.getPort(), intent.getIntExtra(MaApplication.IT_PUSH_PORT, 0));
		// The polling restarts it periodically.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class, intent).create()
				.startCommand(0, 1);
		// Waits until the server has logged the service's push login, so commands sent next reach
		// it.
		assertTrue(s_server.awaitLog("PushLogin demo"));
		return controller;
	}

	private static Intent awaitStartedActivity(Class<?> clazz) throws InterruptedException {
		final Intent[] intentFound = new Intent[1];
		// On each poll the queue of started activities is drained, dropping others such as the
		// main screen. If waitFor times out, its result is ignored and the method returns null.
		StandInServer.waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent().getClassName().equals(clazz.getName())) {
					intentFound[0] = intent;
					return true;
				}
			}
			return false;
		});
		return intentFound[0];
	}

	/**
	 * Reads the device table afresh on each call; gives null for an unknown device or a missing
	 * key.
	 */
	private static String stored(String strDevId, String strKey) {
		for (HashMap<String, Object> hmDev : new MaDataBase(RuntimeEnvironment.getApplication()).fetchDeviceAllData()) {
			if (strDevId.equals(hmDev.get("DevId"))) {
				return (String) hmDev.get(strKey);
			}
		}
		return null;
	}

	@Test
	public void alarmFromTheServerOpensTheAlarmDialog() throws Exception {
		ServiceController<PushService> controller = logInAndRunPush();
		// The alias "Garden panel" asserted below comes from the server's device data, not from
		// the command.
		s_server.command("alarm PANEL0002 1130");
		Intent intent = awaitStartedActivity(MaDeviceAlarmDialogActivity.class);
		assertNotNull(intent);
		assertEquals("Garden panel", intent.getStringExtra("ALARM_DEV_ALIAS"));

		MaApplication.stopMeianPush();
		controller.destroy();
		Application app = RuntimeEnvironment.getApplication();
		// Stopping push and destroying the service cancels the periodic restart.
		assertEquals(null, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void disarmOfflineAndLocateAreActedOn() throws Exception {
		ServiceController<PushService> controller = logInAndRunPush();
		// Garden panel is armed in the server's data.
		assertEquals("3", stored("PANEL0002", "AlarmState"));
		s_server.command("disarm PANEL0002");
		// Polled, since the push is handled off the test thread before the database changes.
		assertTrue(StandInServer.waitFor(() -> "1".equals(stored("PANEL0002", "AlarmState"))));
		s_server.command("offline DVR0001");
		assertTrue(StandInServer.waitFor(() -> "0".equals(stored("DVR0001", "DevState"))));
		// The server asks for the position: the app answers with Pat/Pos.
		s_server.command("locate demo");
		// The answer is seen in the server's log, not in the app.
		assertTrue(s_server.awaitLog("Pat/Pos demo"));
		controller.destroy();
	}
}
