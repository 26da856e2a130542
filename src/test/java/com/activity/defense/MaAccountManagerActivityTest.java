/*
 * Exercises the account manager activity under Robolectric: adding an account through the edit
 * dialog, refusing an empty password, editing and reading back an entry, deleting by long press,
 * and checking the stored preferences file after deleting an account that is not the current one.
 * The helper fill writes the three fields of the latest dialog and presses save; results are read
 * back through MaApplication getters and the list adapter.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.britenex.MaApplication;
import com.britenex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * The saved accounts: add, edit and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MaAccountManagerActivityTest {

	private static void fill(String strAccount, String strPsw, String strCode) {
		// Acts on the most recent dialog, so callers must open it first by a click.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_phone)).setText(strAccount);
		((EditText) dialog.findViewById(R.id.et_pass)).setText(strPsw);
		((EditText) dialog.findViewById(R.id.et_service_code)).setText(strCode);
		dialog.findViewById(R.id.btn_save).performClick();
	}

	@Test
	public void accountsAreAddedEditedAndDeleted() {
		MaAccountManagerActivity activity = Robolectric.buildActivity(MaAccountManagerActivity.class).setup().get();
		ListView lvAccount = (ListView) activity.findViewById(R.id.lv_account);

		activity.findViewById(R.id.iv_more).performClick();
		fill("demo", "", "13");
		// An empty password is refused with the hint toast and the dialog stays open for a second
		// try.
		assertEquals(activity.getString(R.string.register_null_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		fill("demo", "123456", "13");
		assertEquals("demo", MaApplication.getAccount());
		assertEquals(1, lvAccount.getAdapter().getCount());

		shadowOf(lvAccount).performItemClick(0);
		assertEquals("demo", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_phone)).getText().toString());
		fill("demo", "654/321", "15");
		assertEquals("654/321", MaApplication.getPassword());
		assertEquals(15, MaApplication.getLoginCustomId());
		// The stored entry joins account, password and code with slashes, so this password adds
		// one more slash inside the entry.
		assertEquals("[demo/654/321/15]", MaApplication.getAccountSetInfo().toString());
		// A password with a slash comes back whole, and the code after it.
		shadowOf(lvAccount).performItemClick(0);
		assertEquals("654/321", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_pass)).getText().toString());
		assertEquals("15", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_service_code)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// Rows must exist before getChildAt can hand one to the long-click listener.
		shadowOf(lvAccount).populateItems();
		lvAccount.getOnItemLongClickListener().onItemLongClick(lvAccount, lvAccount.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so any queued work from the confirm click finishes before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, lvAccount.getAdapter().getCount());
		// Deleting the current account also clears the saved account name.
		assertEquals("", MaApplication.getAccount());
	}

	@Test
	public void deletingAnotherAccountReachesTheSavedFile() throws Exception {
		// Seeds the preferences before the activity starts so its list loads two entries.
		MaApplication.saveAccount("demo");
		MaApplication.savePassword("123456");
		MaApplication.saveLoginCustomId(13);
		MaApplication.saveAccountSetInfo(new TreeSet<String>(Arrays.asList("demo/123456/13", "guard/654321/13")));
		MaAccountManagerActivity activity = Robolectric.buildActivity(MaAccountManagerActivity.class).setup().get();
		ListView lvAccount = (ListView) activity.findViewById(R.id.lv_account);
		shadowOf(lvAccount).populateItems();
		// The row order is not assumed: the guard entry's row is found by its prefix.
		int s32Guard = ((String) lvAccount.getItemAtPosition(0)).startsWith("guard/") ? 0 : 1;
		lvAccount.getOnItemLongClickListener().onItemLongClick(lvAccount, lvAccount.getChildAt(s32Guard), s32Guard, s32Guard);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// demo stays the current account, so only the set's change writes the file.
		File file = new File(activity.getDataDir(), "shared_prefs/" + MaApplication.getPreferencesName() + ".xml");
		// The raw XML is read so the check covers what reached disk, not only the in-memory
		// values.
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains("guard/"));
	}
}
