/*
 * Drives a device's Wi-Fi set-up screens under Robolectric. onNetwork fakes the phone's current
 * Wi-Fi connection, connectivity state and scan results, and must run before a screen is built,
 * because the screen reads the SSID as it opens. apMode walks the AP-mode screen from opening,
 * through the scan and the hotspot join, to the finish text, checking that s_server logged the
 * set-up and reset requests. The AP tests differ only in what the fake WifiManager holds
 * beforehand: a saved home network, none, a failing addNetwork, or no panel in the scan. The last
 * test follows smart config into the sound-wave screen and its play button.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.activity.panel.MaWifiSmartConfigAcitvity;
import com.britenex.R;
import com.britenex.StandInServer;
import com.britenex.StandInServer.Replies;
import com.britenex.host.HostWifiManager;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetProcess;
import com.tech.struct.StructDocument;
import com.tech.struct.StructNetInfo;
import com.tech.xml.XmlDevice;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A device's Wi-Fi set-up: AP mode against the stand-in server answering as the Wi-Fi panel (the
 * device's fixed address is mapped to it by the build) and with no panel in range, smart config,
 * and the sound wave. Robolectric's WifiManager, its scans paced by the host, is the phone's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class MaApConfigActivityTest {

	/**
	 * A fixed port, unlike the other test classes' servers, so the device address the app uses
	 * reaches it; the rule starts one server for every test in the class.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer(18034);

	/**
	 * Fetched from the application on every call, so all callers reach the one shadowed
	 * WifiManager whose state onNetwork and the tests set.
	 */
	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The phone is on this network, and sees the panel's access point.
	 */
	private static void onNetwork(String strSsid) {
		// The shadow's factory gives a WifiInfo whose SSID can be set, and that becomes the
		// connection the app reads.
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(strSsid);
		shadowOf(wifi()).setConnectionInfo(wifiInfo);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks TYPE_WIFI as connected, so the app sees the phone on Wi-Fi as well as reading the
		// SSID.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Each call replaces the whole list: "Home" at -40 dBm on 2412 MHz and the panel's
		// "WIFI_PANEL" at -50 on 2437. apModeWithNoHotspotInRange overwrites it with the home
		// entry alone.
		shadowOf(wifi()).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2]", -40, 2412),
				ShadowScanResult.newInstance("WIFI_PANEL", "00:00:00:00:00:02", "[WPA2]", -50, 2437)));
	}

	/**
	 * Sets the panel up through its hotspot, to the end of the window.
	 */
	private static Activity apMode() throws Exception {
		// setup() runs the screen through create and resume, so its first scan is already
		// requested when the looper is advanced below.
		final Activity activity = Robolectric.buildActivity(MaApConfigActivity.class).setup().get();
		assertEquals("Home", ((EditText) activity.findViewById(R.id.et_ssid)).getText().toString());
		// The scan started on opening finds the panel's access point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostWifiManager.SCAN_MS));

		((EditText) activity.findViewById(R.id.et_psw)).setText("homepass1");
		// The click comes while the phone is still on Home; the join is simulated afterwards by
		// switching the connection and sending the state broadcast by hand.
		activity.findViewById(R.id.btn_config).performClick();
		// The phone joins the panel's access point: the app logs in to the device and sends the
		// home network, then resets it.
		onNetwork("WIFI_PANEL");
		// Sent only after onNetwork has switched the connection, so whatever the screen reads when
		// it gets the broadcast already names the panel.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// awaitLog returns whether the request name reached the server's log in time; SetWifiAp is
		// expected before Reset.
		assertTrue(s_server.awaitLog("Host/SetWifiAp"));
		assertTrue(s_server.awaitLog("Host/Reset"));
		// The panel answered Reset with 00: the window's next tick ends it as done.
		final TextView tvStep = (TextView) activity.findViewById(R.id.btn_step);
		// Resolved before the lambda, so each poll compares the step text against one fixed
		// string.
		final String strFinish = activity.getString(R.string.all_finish);
		// waitFor keeps polling the condition and returns false if it never holds, which fails the
		// assertion.
		assertTrue(StandInServer.waitFor(() -> strFinish.equals(tvStep.getText().toString())));
		// Returned so a test can query the device afterwards and then destroy the network session
		// with it.
		return activity;
	}

	@Test
	public void apModeSendsTheHomeNetworkToTheDevice() throws Exception {
		onNetwork("Home");
		WifiConfiguration wcHome = new WifiConfiguration();
		// The SSID is quoted as Android stores it, so the saved networks hold the home one, unlike
		// apModeWithTheHomeNetworkNotSaved.
		wcHome.SSID = "\"Home\"";
		wifi().addNetwork(wcHome);
		Activity activity = apMode();

		// The panel now holds the home network.
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain("127.0.0.1");
		stNetInfo.setPort(s_server.getPort());
		NetManage.getSingleton().init();
		NetManage.getSingleton().setNetInfo(stNetInfo);
		Replies replies = new Replies();
		// Asks device WIFI0001 for its GetWifiAp settings; replies gathers the answer, which await
		// hands back as a message carrying a StructDocument.
		NetManage.getSingleton().reqTap(replies, XmlDevice.reqSimpleGet("WIFI0001", "Host", "GetWifiAp",
				R.array.GetWifiSettingLabel), 41222);
		// parseThird turns the reply document into a map of fields by name, and getStrValue reads
		// the string out of each field.
		HashMap<String, String> hmWifi = XmlDevice.parseThird(((StructDocument) replies.await(4660, "GetWifiAp").obj).getDocument());
		assertEquals("Home", XmlDevice.getStrValue(hmWifi.get("Ssid")));
		assertEquals("homepass1", XmlDevice.getStrValue(hmWifi.get("Pwd")));
		// Ends the session opened above, so later tests start without it.
		NetProcess.destroy(activity);
	}

	@Test
	public void apModeWithTheHomeNetworkNotSaved() throws Exception {
		// As on mobile data, or where the phone shows the app no saved network: the phone finds
		// its own way back, and the set-up ends as done.
		onNetwork("Home");
		// Only the connection is set and no configuration is saved; apMode's own assertions,
		// ending on the finish text, are the whole test.
		apMode();
	}

	@Test
	public void apModeWhenThePhoneCannotJoinTheHotspot() throws Exception {
		onNetwork("Home");
		// addNetwork now fails, so joining the hotspot fails at the click and the screen toasts at
		// once.
		shadowOf(wifi()).setAddNetworkFailure();
		ActivityController<MaApConfigActivity> controller = Robolectric.buildActivity(MaApConfigActivity.class).setup();
		// The scan is let run so the panel is found; without it the click would give the not-found
		// toast of apModeWithNoHotspotInRange.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostWifiManager.SCAN_MS));
		controller.get().findViewById(R.id.btn_config).performClick();
		assertEquals(controller.get().getString(R.string.ap_config_change_wrong), ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}

	@Test
	public void apModeWithNoHotspotInRange() throws Exception {
		onNetwork("Home");
		// The panel's access point is left out, so no scan ever finds it.
		shadowOf(wifi()).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2]", -40, 2412)));
		Activity activity = Robolectric.buildActivity(MaApConfigActivity.class).setup().get();
		// Ten scans come and go, each starting the next; the screen keeps answering.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostWifiManager.SCAN_MS * 10));
		// Idle means nothing is due at the current fake time, so ten scan periods left no backlog
		// of work.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		activity.findViewById(R.id.btn_config).performClick();
		assertEquals(activity.getString(R.string.ap_config_not_find), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smartConfigLeadsToTheSoundWave() throws Exception {
		onNetwork("Home");
		Activity activity = Robolectric.buildActivity(MaWifiSmartConfigAcitvity.class).setup().get();
		assertEquals("Home", ((EditText) activity.findViewById(R.id.et_smart_ssid)).getText().toString());
		activity.findViewById(R.id.btn_smart_next).performClick();
		// getNextStartedActivity takes the intent off the queue; it is reused below so the
		// sound-wave screen gets its extras.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MaIpcAcousticCommunicationActivity.class.getName(), intent.getComponent().getClassName());

		activity = Robolectric.buildActivity(MaIpcAcousticCommunicationActivity.class, intent).setup().get();
		final TextView tvTips = (TextView) activity.findViewById(R.id.playButtonTips);
		EditText etPsw = (EditText) activity.findViewById(R.id.et_playText_psd);
		// No view has focus yet.
		activity.findViewById(R.id.btn_voicePlay).performClick();
		assertEquals(activity.getString(R.string.sound_recognition_ssid_empty), tvTips.getText().toString());

		// The user is typing in the password field.
		etPsw.requestFocus();
		// requestFocus alone does not set the activity's current focus under Robolectric, so the
		// shadow is told which view has it.
		shadowOf(activity).setCurrentFocus(etPsw);
		etPsw.setText("homepass1");
		activity.findViewById(R.id.btn_voicePlay).performClick();
		final String strPlaying = activity.getString(R.string.sound_recognition_play_in);
		assertTrue(StandInServer.waitFor(() -> strPlaying.equals(tvTips.getText().toString())));
		// The tip stays for the sound's play time, then the button is free again.
		final View btnPlay = activity.findViewById(R.id.btn_voicePlay);
		// Checked straight after the tip appears: the button stays disabled while the sound plays.
		assertFalse(btnPlay.isClickable());
		// Both must hold: the button is clickable again and the tip text is cleared.
		assertTrue(StandInServer.waitFor(() -> btnPlay.isClickable() && tvTips.getText().length() == 0));

		// An open network is sent with no password.
		((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
		etPsw.setText("");
		btnPlay.performClick();
		assertTrue(StandInServer.waitFor(() -> strPlaying.equals(tvTips.getText().toString())));
	}
}
