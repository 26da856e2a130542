/*
 * Wraps two NumberPickers used to pick a time. The setters store a starting hour and minute;
 * initHourMinute then applies the ranges, the two-digit labels and those starting values; the
 * getters read what the wheels show now. The setters must be called before initHourMinute to take
 * effect.
 */
package com.util;

import android.view.View;
import android.widget.NumberPicker;

import com.britenex.R;

import java.util.Locale;

/**
 * Hour and minute wheels of a time dialog: two NumberPickers, R.id.np_hour and R.id.np_minute,
 * in the given view.
 */
public class WheelUtil {

	private NumberPicker m_npHour;
	private NumberPicker m_npMinute;
	private int m_s32Hour;
	private int m_s32Minute;

	public WheelUtil(View view) {
		m_npHour = (NumberPicker) view.findViewById(R.id.np_hour);
		m_npMinute = (NumberPicker) view.findViewById(R.id.np_minute);
	}

	/**
	 * Only stored here; the wheel shows this value after initHourMinute runs.
	 */
	public void setCurrentHour(int s32Hour) {
		m_s32Hour = s32Hour;
	}

	public void setCurrentMinute(int s32Minute) {
		m_s32Minute = s32Minute;
	}

	// 0-23时, 0-59分, 两位显示
	public void initHourMinute() {
		NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
			@Override
			public String format(int s32Value) {
				// Locale.US keeps ASCII digits, so 5 shows as "05".
				return String.format(Locale.US, "%02d", s32Value);
			}
		};
		m_npHour.setMinValue(0);
		m_npHour.setMaxValue(23);
		m_npHour.setFormatter(formatter);
		m_npHour.setValue(m_s32Hour);
		m_npMinute.setMinValue(0);
		m_npMinute.setMaxValue(59);
		m_npMinute.setFormatter(formatter);
		m_npMinute.setValue(m_s32Minute);
	}

	/**
	 * Reads the wheel itself, not the value given to setCurrentHour.
	 */
	public int gethours() {
		return m_npHour.getValue();
	}

	public int getmins() {
		return m_npMinute.getValue();
	}
}
