/*
 * Fills one alarm-log row from a cursor: a reformatted time, a title, and text derived from the
 * alarm code. Columns are taken by their index in the from array and views by their index in the
 * to array. So from needs at least four entries and to at least three, in the order bindView reads
 * them.
 */
package com.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.util.AlarmUtil;
import com.util.StringUtil;

public class AdpaterAlarmLogs extends SimpleCursorAdapter {

	private String m_from[];
	private int m_s32LayoutId;
	private int m_arrayToLayoutIds[];
	private LayoutInflater m_layoutInflater;
	private Context m_context;

	public AdpaterAlarmLogs(Context context, int s32LayoutId,
			Cursor dataCursor, String[] from, int[] to) {
		super(context, s32LayoutId, dataCursor, from, to);
		m_from = from;
		m_s32LayoutId = s32LayoutId;
		m_arrayToLayoutIds = to;
		m_context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LinearLayout ll;
		if (view == null) {
			ll = (LinearLayout) m_layoutInflater.inflate(
					m_s32LayoutId, null);
		} else {
			ll = (LinearLayout) view;
		}
		

		// from[1] is the time column, passed through StringUtil.formatDateTime before display in
		// to[0].
		String strAlarmTime = cursor.getString(cursor.getColumnIndex(m_from[1]));
		TextView tvAlarmTime = (TextView) ll
				.findViewById(m_arrayToLayoutIds[0]);
		strAlarmTime = StringUtil.formatDateTime(strAlarmTime);
		tvAlarmTime.setText(strAlarmTime);

		TextView tvAlarmTitle = (TextView) ll
				.findViewById(m_arrayToLayoutIds[1]);
		String strAlarmZone = cursor.getString(cursor.getColumnIndex(m_from[2]));
		String strAlarmZoneName = cursor.getString(cursor.getColumnIndex(m_from[3]));
		// A null or empty zone name falls back to the from[2] value. For example, name "" and zone
		// "3" shows 3.
		if (strAlarmZoneName != null && !strAlarmZoneName.equals("")) {
			tvAlarmTitle.setText(strAlarmZoneName);
		} else {
			tvAlarmTitle.setText(strAlarmZone);
		}

		TextView tvAlarmContent = (TextView) ll
				.findViewById(m_arrayToLayoutIds[2]);
		// from[0] holds the alarm code, which AlarmUtil.getAlarmtString turns into the text shown
		// in to[2].
		String strAlarmCid = cursor.getString(cursor.getColumnIndex(m_from[0]));
		tvAlarmContent.setText(AlarmUtil.getAlarmtString(strAlarmCid));
	
	}
}
