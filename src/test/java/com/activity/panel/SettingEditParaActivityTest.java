/*
 * Exercises the parameter editor, whose PARA extra is a type header and a value split by '|'. The
 * edit helper opens the editor with one PARA, types a value, presses save, and returns the PARA
 * from the result. It returns null when the editor stayed open because the value was refused. BOL
 * is edited through a check box. TYP and BIT make the editor start another activity for a result
 * as soon as it opens; the TYP case is followed through the list screen and back.
 */
package com.activity.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.activity.defense.SimpleBitSettingActivity;
import com.britenex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The typed-value editor: each type against its limits, and the choice and bit editors it hands
 * TYP and BIT to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingEditParaActivityTest {

	/**
	 * Types the value and saves: the PARA returned, or null when the editor refused it.
	 */
	private static String edit(String strPara, String strInput) {
		Activity activity = Robolectric.buildActivity(SettingEditParaActivity.class,
				new Intent().putExtra("TITLE", "T").putExtra("PARA", strPara)).setup().get();
		((EditText) activity.findViewById(R.id.et_para)).setText(strInput);
		activity.findViewById(R.id.btn_right).performClick();
		// A refused value leaves the editor open. Only a finishing editor has accepted the value
		// and set a result.
		if (!activity.isFinishing()) {
			return null;
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("PARA");
	}

	@Test
	public void eachTypeKeepsItsLimits() {
		// For S32,0,255, the value 7 lies in range and is kept. The value 256 and the non-digit
		// "x" are refused.
		assertEquals("S32,0,255|7", edit("S32,0,255|3", "7"));
		assertNull(edit("S32,0,255|3", "256"));
		// A refusal also shows a toast with some text.
		assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
		assertNull(edit("S32,0,255|3", "x"));
		// STR,4 caps the length: four characters pass and five are refused.
		assertEquals("STR,4|abcd", edit("STR,4|ab", "abcd"));
		assertNull(edit("STR,4|ab", "abcde"));
		// An accepted address comes back with each part padded to three digits, so 1 becomes 001.
		// An address with only three parts is refused.
		assertEquals("IPA,19|192.168.001.005", edit("IPA,19|010.000.000.001", "192.168.1.5"));
		assertNull(edit("IPA,19|010.000.000.001", "192.168.1"));
		// "8:5" is padded to "08:05", and an hour of 24 is refused.
		assertEquals("HMA,5|08:05", edit("HMA,5|00:00", "8:5"));
		assertNull(edit("HMA,5|00:00", "24:00"));
	}

	@Test
	public void booleanChoiceAndBitsComeBackInTheirForm() {
		Activity activity = Robolectric.buildActivity(SettingEditParaActivity.class,
				new Intent().putExtra("PARA", "BOL|F")).setup().get();
		((CheckBox) activity.findViewById(R.id.cb_para)).setChecked(true);
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals("BOL|T", shadowOf(activity).getResultIntent().getStringExtra("PARA"));

		// TYP: the choice list, with the names after the tag, returns the picked index.
		activity = Robolectric.buildActivity(SettingEditParaActivity.class,
				new Intent().putExtra("PARA", "TYP,OFF/LOW/HIGH|1")).setup().get();
		ShadowActivity.IntentForResult choice = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SimpleListActivity.class.getName(), choice.intent.getComponent().getClassName());
		Activity listActivity = Robolectric.buildActivity(SimpleListActivity.class, choice.intent).setup().get();
		ListView lvList = (ListView) listActivity.findViewById(R.id.lv_setting_system);
		// The names after TYP's comma, split on '/', become the three rows. Clicking row 2 returns
		// the same header with the value 2.
		assertEquals(3, lvList.getCount());
		shadowOf(lvList).performItemClick(2);
		Intent result = shadowOf(listActivity).getResultIntent();
		assertEquals("TYP,OFF/LOW/HIGH|2", result.getStringExtra("PARA"));
		// Feeding the list's result back makes the editor pass the result on unchanged as its own.
		shadowOf(activity).receiveResult(choice.intent, Activity.RESULT_OK, result);
		assertEquals("TYP,OFF/LOW/HIGH|2", shadowOf(activity).getResultIntent().getStringExtra("PARA"));

		// BIT goes to the bit editor.
		activity = Robolectric.buildActivity(SettingEditParaActivity.class,
				new Intent().putExtra("PARA", "BIT,4,0|5")).setup().get();
		assertEquals(SimpleBitSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The editor stays open while the bit editor runs.
		assertFalse(activity.isFinishing());
	}
}
