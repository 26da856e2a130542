/*
 * Sends alarms in through both entry points and checks which ones open the alarm dialog. The first
 * test stores a device in the database and sets up Firebase push, then hands a data message to the
 * service directly. The second test broadcasts an XML alarm for a device id that was never stored.
 */
package com.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.activity.defense.MaDeviceAlarmDialogActivity;
import com.britenex.MaApplication;
import com.database.MaDataBase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON alarm path through the Firebase service, and the rules every alarm passes: a known
 * device, and each alarm id once.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

	private static Intent nextActivity() {
		// Runs whatever is posted to the main looper first, so a dialog started from a post is
		// seen. Taking the intent off the queue means a null result shows that nothing new
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void jsonAlarmOfAKnownDeviceOpensTheDialogOnce() {
		List<HashMap<String, Object>> listDev = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hmDev = new HashMap<String, Object>();
		hmDev.put("DevId", "PANEL0002");
		hmDev.put("DevAlias", "Garden panel");
		listDev.add(hmDev);
		new MaDataBase(RuntimeEnvironment.getApplication()).insertDeviceInfo(listDev);
		FcmPush.init(RuntimeEnvironment.getApplication());
		FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();

		Map<String, String> mapData = new HashMap<String, String>();
		mapData.put("aid", "A1");
		mapData.put("id", "PANEL0002");
		mapData.put("s", "1130");
		mapData.put("vid", "");
		mapData.put("c", "-1");
		service.onMessageReceived(new RemoteMessage(mapData));
		Intent intent = nextActivity();
		assertEquals(MaDeviceAlarmDialogActivity.class.getName(), intent.getComponent().getClassName());
		// The alias comes from the database row stored above, found through the id in the message.
		assertEquals("Garden panel", intent.getStringExtra("ALARM_DEV_ALIAS"));

		// The same alarm id again is dropped.
		service.onMessageReceived(new RemoteMessage(mapData));
		assertNull(nextActivity());
	}

	@Test
	public void alarmOfAnUnknownDeviceIsDropped() {
		Intent intent = new Intent(MaApplication.ACTION_ALARM_XML);
		// Setting the package keeps the broadcast to this app's receivers.
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra(MaApplication.IT_ALARM_INFO, "<Root><Pat><InfoPush><InfoType>S32|1</InfoType>"
				+ "<DevId>STR|NOSUCH01</DevId><AlarmEvent>STR|1130</AlarmEvent></InfoPush></Pat></Root>");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		assertNull(nextActivity());
	}
}
