/*
 * Wraps a dialog built from the loading layout and style; the constructor inflates the layout and
 * keeps its one text view, which setText later overwrites.
 */
package com.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.britenex.R;

/**
 * Wait dialog: a progress spinner and a line of text ("Please wait..." until setText).
 */
public class LoadingDialog extends Dialog {

	private TextView m_tvText;

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialogStyle);
		setContentView(R.layout.dialog_loading);
		m_tvText = (TextView) findViewById(R.id.tv_loading_text);
	}

	public void setText(String strText) {
		m_tvText.setText(strText);
	}
}
