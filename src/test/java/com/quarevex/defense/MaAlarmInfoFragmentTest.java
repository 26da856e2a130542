/*
 * Drives the alarm records tab of the main screen after logging in as demo. openTab switches to
 * the tab, waits for the server's reply to reach the main looper, and then gives the list a fixed
 * size so it can build rows. The tests check the newest-first listing, paging when the list is
 * scrolled to its end, and that a click opens MaSingleAlarmInfoActivity with the record. They also
 * check the time-range dialog's two refusals and its reload, and that a refused query swaps the
 * progress bar for the timeout icon.
 */
package com.quarevex.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.activity.defense.MaLoginActivityTest;
import com.activity.defense.MaMainActivity;
import com.activity.defense.MaSingleAlarmInfoActivity;
import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.seldeto.manage.NetProcess;
import com.tech.custom.PullableLoadMoreListView;
import com.util.AlarmUtil;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * The alarm records tab against the stand-in server, whose data has 11 records of demo's devices in
 * the last 24 hours and 3 older ones.
 */
@RunWith(RobolectricTestRunner.class)
public class MaAlarmInfoFragmentTest {

	/**
	 * A ClassRule, so one server serves every test of the class; these tests only read its alarm
	 * data.
	 */
	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// After destroy, NetManage's handle reads 0 (NetManageTest checks this), so the next
		// test's login starts from no session.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static PullableLoadMoreListView openTab(MaMainActivity activity) throws InterruptedException {
		// The list is fetched before the tab is clicked, so the fragment at index 1 must already
		// have its view.
		PullableLoadMoreListView lvList = (PullableLoadMoreListView) activity.getSupportFragmentManager().getFragments()
				.get(1).getView().findViewById(R.id.lv_list);
		activity.findViewById(R.id.rb_alarm).performClick();
		// The shown tab's list is first laid out once the server's reply to the tab's total request
		// has come: its first load then comes after the page request that the reply sends.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// Up to 500 waits of 20 ms, about 10 seconds in all; the loop stops as soon as the
			// main looper holds a queued message. On timeout it falls through, and the later
			// waitFor is what fails.
			Thread.sleep(20);
		}
		// An exact 480 by 700 size gives the list room to create row views when laid out; without
		// it getChildAt below would find none.
		lvList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		lvList.layout(0, 0, 480, 700);
		return lvList;
	}

	private static int rows(PullableLoadMoreListView lvList) {
		// The load-more footer is not a record: 10 records plus one footer give getCount 11 and
		// rows 10.
		return lvList.getCount() - lvList.getFooterViewsCount();
	}

	@Test
	public void recordsOfTheLastDayAreListedAndPaged() throws Exception {
		MaMainActivity activity = MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		final PullableLoadMoreListView lvList = openTab(activity);
		// Waits for the first page; the full 11 only arrive after the scroll below.
		assertTrue(StandInServer.waitFor(() -> rows(lvList) >= 10));
		// Makes the shadow build a view for every item, so getChildAt(0) is the first record's
		// row.
		shadowOf(lvList).populateItems();
		// Newest first: row, device id and alarm name.
		assertEquals("IPC0001", ((TextView) lvList.getChildAt(0).findViewById(R.id.tv_dev_id)).getText().toString());
		// The expected name is whatever text AlarmUtil gives for code 1602, so the check follows
		// that table.
		assertEquals(AlarmUtil.getAlarmtString("1602"),
				((TextView) lvList.getChildAt(0).findViewById(R.id.tv_alarm_dev_alias)).getText().toString());

		// Scrolled to its end, the list loads the next page.
		assertTrue(StandInServer.waitFor(() -> {
			// The scroll is repeated on every poll, so one that lands before the list has settled
			// is retried. Rows must then be exactly 11, the recent records only and none of the 3
			// older ones.
			StandInServer.scrollToEnd(lvList);
			return rows(lvList) == 11;
		}));

		shadowOf(lvList).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MaSingleAlarmInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The record travels as a serializable map whose values keep their type prefix, hence
		// "STR|IPC0001".
		assertEquals("STR|IPC0001", ((HashMap<String, Object>) intent.getSerializableExtra("IT_HMDATA")).get("DevId"));
	}

	@Test
	public void timeRangeIsCheckedThenReloads() throws Exception {
		MaMainActivity activity = MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		final PullableLoadMoreListView lvList = openTab(activity);
		assertTrue(StandInServer.waitFor(() -> rows(lvList) >= 10));

		activity.findViewById(R.id.iv_more).performClick();
		// Confirming with both times empty only shows the empty-time toast and starts no query.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertEquals(activity.getString(R.string.alarm_info_time_isempty), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.iv_more).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_start_time)).setText("2024-04-30 00:00:00");
		((EditText) dialog.findViewById(R.id.et_end_time)).setText("2024-04-28 00:00:00");
		// A start later than the end is refused with its own toast.
		dialog.findViewById(R.id.btn_confirm).performClick();
		assertEquals(activity.getString(R.string.alarm_info_time_error), ShadowToast.getTextOfLatestToast());

		// The start picked with the date and time pickers, the end typed: the 3 older records.
		activity.findViewById(R.id.iv_more).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// btn_set_start_time opens a second dialog holding the pickers.
		dialog.findViewById(R.id.btn_set_start_time).performClick();
		Dialog dialogSetTime = ShadowDialog.getLatestDialog();
		((DatePicker) dialogSetTime.findViewById(R.id.datepicker)).updateDate(2024, 3, 28);
		dialogSetTime.findViewById(R.id.btn_confirm_time).performClick();
		assertTrue(((EditText) dialog.findViewById(R.id.et_start_time)).getText().toString().startsWith("2024-04-28 "));
		((EditText) dialog.findViewById(R.id.et_start_time)).setText("2024-04-28 00:00:00");
		((EditText) dialog.findViewById(R.id.et_end_time)).setText("2024-04-29 23:59:59");
		// The range 28 April 00:00:00 to 29 April 23:59:59 holds only the 3 older records.
		dialog.findViewById(R.id.btn_confirm).performClick();
		// Exactly 3 rows: the new query replaces the list rather than adding to it.
		assertTrue(StandInServer.waitFor(() -> rows(lvList) == 3));
	}

	@Test
	public void failedQueryEndsTheLoading() throws Exception {
		MaMainActivity activity = MaLoginActivityTest.logInToMain(s_server.getPort(), "demo", "123456");
		// An account that the server no longer knows: its queries are refused.
		MaApplication.saveAccount("gone");
		// The view is taken before openTab because openTab returns only the list.
		final View view = activity.getSupportFragmentManager().getFragments().get(1).getView();
		openTab(activity);
		assertTrue(StandInServer.waitFor(() -> view.findViewById(R.id.iv_request_timeout).getVisibility() == View.VISIBLE));
		// INVISIBLE rather than GONE is what the fragment sets when a load ends.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.pb_progress).getVisibility());
	}
}
