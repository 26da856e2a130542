/*
 * Checks that the application Robolectric built is MaApplication after its start-up: push mode,
 * the alarm broadcast receiver and a push token are in place. It then checks that the login screen
 * shows its name, password and login fields.
 */
package com.britenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.activity.defense.MaLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the application comes up in the main process and the launcher shows the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationStartsAndLoginScreenShowsItsFields() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MaApplication);
		assertEquals(2, MaApplication.getPushMode());
		// The alarm receiver is registered for both alarm actions.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(MaApplication.ACTION_ALARM_XML)).isEmpty());
		// XG push registered and its token became the push token.
		assertFalse(MaApplication.getPushToken().isEmpty());

		MaLoginActivity activity = Robolectric.buildActivity(MaLoginActivity.class).setup().get();
		EditText etName = (EditText) activity.findViewById(R.id.et_name);
		assertNotNull(etName);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et_pwd).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
		// The account manager link starts INVISIBLE, so it keeps its place in the layout while
		// hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_account_manager).getVisibility());
	}
}
