/*
 * A Dialog in the BaseDialogStyle theme whose contents are filled in by a nested builder. The
 * builder only stores texts, a view and listeners. create inflates dialog_custom, fills each part
 * that was set, and hides each unset part with GONE. An unused title, message, content area or
 * button therefore takes no space.
 */
package com.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenex.R;

/**
 * Dialog of the app's own look: title, message or a custom view, and up to two buttons. Built
 * with CustomDialog.Builder like an AlertDialog; a button's listener gets the dialog and closes
 * it itself (cancel / dismiss).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		// Every instance uses the same theme, which is set here rather than by the caller.
		super(context, R.style.BaseDialogStyle);
	}

	/**
	 * Setters return the builder so calls can be chained, and resource ids are turned into text at
	 * once using the builder's context.
	 */
	public static class Builder {
		private Context m_context;
		private String m_strTitle;
		private String m_strMessage;
		private View m_viewContent;
		private String m_strPositive;
		private String m_strNegative;
		private DialogInterface.OnClickListener m_positiveListener;
		private DialogInterface.OnClickListener m_negativeListener;

		public Builder(Context context) {
			m_context = context;
		}

		public Builder setTitle(int s32ResId) {
			m_strTitle = m_context.getString(s32ResId);
			return this;
		}

		public Builder setMessage(int s32ResId) {
			m_strMessage = m_context.getString(s32ResId);
			return this;
		}

		/**
		 * Replaces a message set by id, and the reverse; the last call wins.
		 */
		public Builder setMessage(String strMessage) {
			m_strMessage = strMessage;
			return this;
		}

		/**
		 * The view is added to the dialog in create, so it must not already have a parent. For the
		 * same reason, create can only be called once while a view is set.
		 */
		public Builder setView(View view) {
			m_viewContent = view;
			return this;
		}

		public Builder setPositiveButton(int s32ResId, DialogInterface.OnClickListener listener) {
			m_strPositive = m_context.getString(s32ResId);
			m_positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int s32ResId, DialogInterface.OnClickListener listener) {
			m_strNegative = m_context.getString(s32ResId);
			m_negativeListener = listener;
			return this;
		}

		/**
		 * Each call makes a new dialog and does not show it.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(m_context);
			dialog.setContentView(R.layout.dialog_custom);
			TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_custom_title);
			TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_custom_message);
			FrameLayout flContent = (FrameLayout) dialog.findViewById(R.id.fl_custom_content);
			Button btnPositive = (Button) dialog.findViewById(R.id.btn_custom_positive);
			Button btnNegative = (Button) dialog.findViewById(R.id.btn_custom_negative);

			if (m_strTitle != null) {
				tvTitle.setText(m_strTitle);
			} else {
				tvTitle.setVisibility(View.GONE);
			}
			if (m_strMessage != null) {
				tvMessage.setText(m_strMessage);
			} else {
				tvMessage.setVisibility(View.GONE);
			}
			if (m_viewContent != null) {
				flContent.addView(m_viewContent);
			} else {
				flContent.setVisibility(View.GONE);
			}
			if (m_strPositive != null) {
				btnPositive.setText(m_strPositive);
				// The button does not close the dialog; the listener receives the dialog and must
				// cancel or dismiss it.
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A button given a null listener is still shown but does nothing when
						// tapped.
						if (m_positiveListener != null) {
							m_positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
			} else {
				btnPositive.setVisibility(View.GONE);
			}
			if (m_strNegative != null) {
				btnNegative.setText(m_strNegative);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (m_negativeListener != null) {
							m_negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
			} else {
				btnNegative.setVisibility(View.GONE);
			}
			return dialog;
		}
	}
}
