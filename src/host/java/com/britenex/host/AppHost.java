/*
 * Runs as a plain Java program: main hands the class to JUnit, whose Robolectric runner boots the
 * manifest's application before start runs, and the exit status is 0 only if start passed. start
 * finds the app's own MAIN/LAUNCHER activity, takes it through creation to resume with setup, and
 * print then walks the decor view tree depth first.
 */
package com.britenex.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The host's part only: Robolectric creates the application from the manifest, this class starts
 * the launcher activity and prints what its screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> list = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		// The first match is used; with no launcher activity list.get(0) throws, the test fails
		// and the exit status is 1.
		Class<? extends Activity> clazz = Class.forName(list.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(clazz, intent).setup().get();
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Screen: " + clazz.getName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String strIndent) {
		// An invisible or gone view hides its whole subtree, so nothing beneath it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String strId = view.getId() > 0 && view.getResources() != null ? idName(view) : "";
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Empty text falls back to the hint in brackets: hint Name prints [Name], and no hint
			// prints [null].
			String strText = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
			System.out.println(strIndent + view.getClass().getSimpleName() + " " + strId + ": " + strText);
		} else if (!strId.isEmpty()) {
			System.out.println(strIndent + view.getClass().getSimpleName() + " " + strId);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), strIndent);
			}
		}
	}

	private static String idName(View view) {
		// An id with no resource entry throws here; the empty name then makes a non-text view
		// print nothing.
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "";
		}
	}
}
