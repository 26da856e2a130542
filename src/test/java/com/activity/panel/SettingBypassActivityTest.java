/*
 * Drives the zone bypass screen through Robolectric against a server process that the class rule
 * starts once for the whole class. open builds the screen for one panel and waits for the first
 * rows to load, and bypass lays the rows out and returns one row's check box. The test logs in,
 * ticks zone 0, pages on until all 12 zones are listed, and reopens the screen to read the change
 * back from the server. The net layer is destroyed after each test, so every login starts fresh.
 */
package com.activity.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.activity.defense.MaLoginActivityTest;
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

/**
 * Zone bypass: the zones listed page by page, one bypassed, against the stand-in server (zone 2 of
 * 12 is bypassed in its data).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingBypassActivityTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static ListView open() throws Exception {
		Activity activity = Robolectric.buildActivity(SettingBypassActivity.class,
				new Intent().putExtra("IT_DEV_ID", "PANEL0001")).setup().get();
		final ListView lvList = (ListView) activity.findViewById(R.id.lv_list);
		assertTrue(StandInServer.waitFor(() -> lvList.getCount() - lvList.getFooterViewsCount() >= 10));
		return lvList;
	}

	private static CheckBox bypass(ListView lvList, int s32Zone) {
		// Child views exist only once populateItems has laid the rows out. getChildAt indexes the
		// laid-out rows, so with the list at its top, index 1 is the second zone.
		shadowOf(lvList).populateItems();
		return (CheckBox) lvList.getChildAt(s32Zone).findViewById(R.id.cb_bypass);
	}

	@Test
	public void zonesAreListedAndOneIsBypassed() throws Exception {
		MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		final ListView lvList = open();
		assertTrue(bypass(lvList, 1).isChecked());
		assertFalse(bypass(lvList, 0).isChecked());

		bypass(lvList, 0).performClick();
		// The tick is sent to the server and the box reflects it later, so this polls instead of
		// checking at once.
		assertTrue(StandInServer.waitFor(() -> bypass(lvList, 0).isChecked()));

		// The next page, and the server keeps the change.
		assertTrue(StandInServer.waitFor(() -> {
			StandInServer.scrollToEnd(lvList);
			return lvList.getCount() - lvList.getFooterViewsCount() == 12;
		}));
		// A freshly opened screen reloads from the server, so a ticked zone 0 here shows that the
		// server kept the bypass.
		assertTrue(bypass(open(), 0).isChecked());
	}
}
