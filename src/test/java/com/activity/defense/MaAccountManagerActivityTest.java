package com.activity.defense;

import static org.junit.Assert.assertEquals;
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

/**
 * The saved accounts: add, edit and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MaAccountManagerActivityTest {

	private static void fill(String strAccount, String strPsw, String strCode) {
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
		assertEquals(activity.getString(R.string.register_null_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		fill("demo", "123456", "13");
		assertEquals("demo", MaApplication.getAccount());
		assertEquals(1, lvAccount.getAdapter().getCount());

		shadowOf(lvAccount).performItemClick(0);
		assertEquals("demo", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_phone)).getText().toString());
		fill("demo", "654321", "15");
		assertEquals("654321", MaApplication.getPassword());
		assertEquals(15, MaApplication.getLoginCustomId());
		assertEquals("[demo/654321/15]", MaApplication.getAccountSetInfo().toString());

		shadowOf(lvAccount).populateItems();
		lvAccount.getOnItemLongClickListener().onItemLongClick(lvAccount, lvAccount.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, lvAccount.getAdapter().getCount());
		assertEquals("", MaApplication.getAccount());
	}
}
