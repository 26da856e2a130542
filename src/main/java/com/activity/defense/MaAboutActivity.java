/*
 * Shows the installed package's versionName after a V, so 1.2 becomes V1.2; if the package lookup
 * fails the version line stays empty.
 */
package com.activity.defense;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.britenex.R;

/**
 * About: the app's name and version.
 */
public class MaAboutActivity extends MaBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_about);
		setTitle(R.string.title_about);
		setBackButton();

		String strVersion = "";
		try {
			strVersion = "V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_version)).setText(strVersion);
	}
}
