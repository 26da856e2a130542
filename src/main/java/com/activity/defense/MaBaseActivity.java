/*
 * Copies the activity title into the layout's tv_title whenever the title changes or content is
 * set, and skips this for layouts without tv_title. setBackButton looks up tv_back, so it needs
 * setContentView to have run first.
 */
package com.activity.defense;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.britenex.R;

/**
 * Base of the screens with the common title bar (layout_title): the title goes into tv_title and
 * tv_back closes the screen.
 */
public class MaBaseActivity extends Activity {

	@Override
	protected void onTitleChanged(CharSequence title, int s32Color) {
		super.onTitleChanged(title, s32Color);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// A title set before the content view reaches the title bar here.
		onTitleChanged(getTitle(), 0);
	}

	public void setBackButton() {
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
