/*
 * Builds a title-less dialog from the talkback layout; setText replaces its one text view's
 * content with a string resource given by id.
 */
package com.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.britenex.R;

/**
 * Shown while the talk button is held.
 */
public class TalkBackDialog extends Dialog {

	private TextView m_tvText;

	public TalkBackDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_talkback);
		m_tvText = (TextView) findViewById(R.id.tv_talkback_text);
	}

	public void setText(int s32ResId) {
		m_tvText.setText(s32ResId);
	}
}
