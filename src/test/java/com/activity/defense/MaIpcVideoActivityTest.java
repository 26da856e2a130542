/*
 * Checks that the IP camera screen plays, and that an alarm push broadcast naming a related IPC
 * starts MaAlarmVideoActivity on that camera's channel. The device rows go into MaDataBase before
 * the broadcast, because the alarm screen shows the camera's alias and the panel's alias.
 * videoView reads the player out of either screen's layout_video container.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.database.MaDataBase;
import com.util.AlarmUtil;
import com.view.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The IP camera view, and the alarm video screen that an alarm with a related camera opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MaIpcVideoActivityTest {

	private static VideoView videoView(MaIpcVideoActivity activity) {
		// The player is taken by position, as the first child of layout_video.
		return (VideoView) ((android.view.ViewGroup) activity.findViewById(R.id.layout_video)).getChildAt(0);
	}

	@Test
	public void cameraViewPlays() {
		// The intent comes from MaVideoActivityTest.device with id IPC0001 and the values "20" and
		// "1".
		MaIpcVideoActivity activity = Robolectric.buildActivity(MaIpcVideoActivity.class,
				MaVideoActivityTest.device("IPC0001", "20", "1")).setup().get();
		assertTrue(videoView(activity).isPlay());
	}

	@Test
	public void alarmWithARelatedCameraOpensItsChannel() {
		List<HashMap<String, Object>> listDev = new ArrayList<HashMap<String, Object>>();
		// Two rows, a panel of type "1" and a camera of type "20", each with two channels, keyed
		// as the database insert expects.
		for (String[] arrayDev : new String[][] { { "PANEL0001", "Home panel", "1" }, { "IPC0001", "Door camera", "20" } }) {
			HashMap<String, Object> hmDev = new HashMap<String, Object>();
			hmDev.put("DevId", arrayDev[0]);
			hmDev.put("DevAlias", arrayDev[1]);
			hmDev.put("DevType", arrayDev[2]);
			hmDev.put("Channels", "2");
			listDev.add(hmDev);
		}
		new MaDataBase(RuntimeEnvironment.getApplication()).insertDeviceInfo(listDev);

		// setPackage limits the broadcast to the app's own receivers.
		Intent intent = new Intent(MaApplication.ACTION_ALARM_XML);
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Fields carry STR| or S32| prefixes; RelateIpc and RelateChannel pick the camera and the
		// channel 1 asserted below.
		intent.putExtra(MaApplication.IT_ALARM_INFO, "<Root><Pat><InfoPush><InfoType>S32|1</InfoType>"
				+ "<DevId>STR|PANEL0001</DevId><Alias>STR|Home panel</Alias><AlarmEvent>STR|1130</AlarmEvent>"
				+ "<RelateIpc>STR|IPC0001</RelateIpc><RelateChannel>S32|1</RelateChannel></InfoPush></Pat></Root>");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Runs the receiver and the work it posts on the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Read from the application, since the receiver starts the screen outside any activity.
		Intent intentVideo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MaAlarmVideoActivity.class.getName(), intentVideo.getComponent().getClassName());

		MaAlarmVideoActivity activity = Robolectric.buildActivity(MaAlarmVideoActivity.class, intentVideo).setup().get();
		assertEquals("IPC0001", activity.m_strDevId);
		assertEquals(1, activity.m_s32Ch);
		assertEquals("Door camera", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// The alarm line begins with the panel's alias, two spaces, then the text AlarmUtil gives
		// for event 1130.
		assertTrue(((TextView) activity.findViewById(R.id.tv_alarm_info)).getText().toString()
				.startsWith("Home panel  " + AlarmUtil.getAlarmtString("1130")));
		assertTrue(videoView(activity).isPlay());
	}
}
