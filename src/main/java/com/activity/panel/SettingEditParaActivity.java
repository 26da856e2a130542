/*
 * Splits the PARA extra at its first '|' into a head (the tag and its comma-separated params) and
 * a value. For TYP or BIT the screen hands off to a picker sub-screen; for any other tag it sets
 * up one editor field. saveValue checks the edited value by tag and joins it back onto the
 * untouched head, so the caller gets the same head back. Without a '|' there is no head and the
 * tag is empty, so the raw value is edited and returned unchecked.
 */
package com.activity.panel;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.activity.defense.MaBaseActivity;
import com.activity.defense.SimpleBitSettingActivity;
import com.adapter.AdapterXmlParam;
import com.britenex.R;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;

/**
 * 参数编辑
 * Edits one typed value "TAG,params|value" (extra PARA) and returns it in the same form as PARA
 * with RESULT_OK. S32,min,max: a number within min..max; STR,len / PWD,len: at most len
 * characters; BOL: on/off; IPA: an address a.b.c.d; HMA: hh:mm. TYP goes to SimpleListActivity
 * and BIT to SimpleBitSettingActivity, whose result is handed back as it is. TYPE (a wireless
 * device type) means the value is a device code, typed as digits.
 */
public class SettingEditParaActivity extends MaBaseActivity {

	/**
	 * Both sub-screens use this one code, because each instance starts at most one of them.
	 */
	private static final int REQ_SUB_EDIT = 1;
	/**
	 * Used when BIT has no positive first param: both "BIT|…" and "BIT,0|…" give 8.
	 */
	private static final int BIT_LENGTH_DEFAULT = 8;

	private String m_strTitle;
	private String m_strTag;
	private String[] m_arrayParams;
	private String m_strHead;
	private String m_strValue;

	private TextView m_tvTips;
	private EditText m_etPara;
	private CheckBox m_cbPara;
	private Button m_btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_para);
		setBackButton();

		Intent intent = getIntent();
		m_strTitle = intent.getStringExtra("TITLE");
		String strPara = intent.getStringExtra("PARA");
		// -1 when the caller sends no TYPE; any value of 0 or more makes the field digits-only
		// further down.
		int s32DevType = intent.getIntExtra("TYPE", -1);
		setTitle(m_strTitle == null ? "" : m_strTitle);
		if (strPara == null) {
			strPara = "";
		}
		LogUtil.d("edit para = " + strPara);

		// "S32,0,255|3": head "S32,0,255", tag "S32", params {0, 255}, value "3"
		int s32Index = strPara.indexOf('|');
		// Only the first '|' splits, so the value may itself contain '|': "STR,8|a|b" gives the
		// value "a|b".
		if (s32Index >= 0) {
			m_strHead = strPara.substring(0, s32Index);
			m_strValue = strPara.substring(s32Index + 1);
			String[] arrayHead = m_strHead.split(",");
			m_strTag = arrayHead[0];
			// A head with no commas, such as "S32", gives an empty params array, so getParam
			// returns its default and the range check is skipped.
			m_arrayParams = new String[arrayHead.length - 1];
			System.arraycopy(arrayHead, 1, m_arrayParams, 0, m_arrayParams.length);
		} else {
			// A null head makes saveValue return the bare value with no "|" prefix.
			m_strHead = null;
			m_strValue = strPara;
			m_strTag = "";
			m_arrayParams = new String[0];
		}

		// Both branches return before the views are looked up, so the editor fields stay null and
		// the screen only waits for the sub-screen's result.
		if (m_strTag.equals("TYP")) {
			Intent it = new Intent(this, SimpleListActivity.class);
			it.putExtra("TITLE", m_strTitle);
			it.putExtra("PARA", strPara);
			it.putExtra("STRING_LIST", AdapterXmlParam.getTypNames(strPara));
			startActivityForResult(it, REQ_SUB_EDIT);
			return;
		} else if (m_strTag.equals("BIT")) {
			Intent it = new Intent(this, SimpleBitSettingActivity.class);
			// The first param is the bit count: "BIT,16|…" gives 16.
			int s32Length = getParam(0, 0);
			it.putExtra("TITLE", m_strTitle);
			it.putExtra("PARA", strPara);
			it.putExtra("BIT_LENGTH", s32Length > 0 ? s32Length : BIT_LENGTH_DEFAULT);
			it.putExtra("PRE_NAME", getString(R.string.edit_para_bit));
			startActivityForResult(it, REQ_SUB_EDIT);
			return;
		}

		m_tvTips = (TextView) findViewById(R.id.tv_tips);
		m_etPara = (EditText) findViewById(R.id.et_para);
		m_cbPara = (CheckBox) findViewById(R.id.cb_para);
		m_btnSave = (Button) findViewById(R.id.btn_right);
		m_btnSave.setText(R.string.all_save);
		m_btnSave.setVisibility(View.VISIBLE);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveValue();
			}
		});

		m_etPara.setText(m_strValue);
		m_cbPara.setVisibility(View.GONE);
		m_tvTips.setText("");
		if (m_strTag.equals("BOL")) {
			m_etPara.setVisibility(View.GONE);
			m_cbPara.setVisibility(View.VISIBLE);
			// Any value other than "T", including an empty one, shows as unchecked.
			m_cbPara.setChecked(m_strValue.equals("T"));
		} else if (m_strTag.equals("S32")) {
			// The signed flag lets the user type a minus sign for negative ranges.
			m_etPara.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			if (m_arrayParams.length >= 2) {
				m_tvTips.setText(getString(R.string.edit_para_range, m_arrayParams[0], m_arrayParams[1]));
			}
		} else if (m_strTag.equals("STR") || m_strTag.equals("PWD")) {
			if (m_strTag.equals("PWD")) {
				m_etPara.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// A length of 0, or a missing or non-numeric param, means no limit and no tip.
			if (getParam(0, 0) > 0) {
				m_tvTips.setText(getString(R.string.edit_para_length, getParam(0, 0)));
			}
		} else if (m_strTag.equals("IPA")) {
			m_tvTips.setText(R.string.edit_para_ip);
		} else if (m_strTag.equals("HMA")) {
			m_tvTips.setText(R.string.edit_para_time);
		}
		// This runs after the tag branches, so it replaces a password or signed input type set
		// above.
		if (s32DevType >= 0) {
			// 无线设备编码只有数字
			m_etPara.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		m_etPara.setSelection(m_etPara.getText().length());
	}

	/**
	 * Checks the value against its tag and returns it; a value out of its limits gets a tip.
	 */
	private void saveValue() {
		String strValue = m_etPara.getText().toString();
		// BOL ignores the text field and sends "T" or "F" from the box.
		if (m_strTag.equals("BOL")) {
			strValue = m_cbPara.isChecked() ? "T" : "F";
		} else if (m_strTag.equals("S32")) {
			long s64Value;
			try {
				// A number too large for a long also throws here, so it gets the format tip.
				s64Value = Long.parseLong(strValue.trim());
			} catch (NumberFormatException e) {
				ToastUtil.showTips(R.string.all_set_format_err);
				return;
			}
			if (m_arrayParams.length >= 2) {
				long s64Min = Long.parseLong(m_arrayParams[0].trim());
				long s64Max = Long.parseLong(m_arrayParams[1].trim());
				// The bounds are inclusive: with 0,255 both 0 and 255 pass and 256 is refused.
				if (s64Value < s64Min || s64Value > s64Max) {
					ToastUtil.showTips(getString(R.string.edit_para_range, m_arrayParams[0], m_arrayParams[1]));
					return;
				}
			}
			// The value is rebuilt from the parsed number, so " 007 " is sent as "7".
			strValue = String.valueOf(s64Value);
		} else if (m_strTag.equals("STR") || m_strTag.equals("PWD")) {
			int s32Length = getParam(0, 0);
			// With STR,4, "abcd" passes and "abcde" is refused.
			if (s32Length > 0 && strValue.length() > s32Length) {
				ToastUtil.showTips(getString(R.string.edit_para_length, s32Length));
				return;
			}
		} else if (m_strTag.equals("IPA")) {
			strValue = formatIp(strValue.trim());
			if (strValue == null) {
				ToastUtil.showTips(R.string.edit_para_ip);
				return;
			}
		} else if (m_strTag.equals("HMA")) {
			strValue = formatTime(strValue.trim());
			if (strValue == null) {
				ToastUtil.showTips(R.string.edit_para_time);
				return;
			}
		}

		Intent intent = new Intent();
		// For example, head "S32,0,255" and value 7 return "S32,0,255|7".
		intent.putExtra("PARA", m_strHead == null ? strValue : m_strHead + "|" + strValue);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent) {
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		// 列表或位选择的结果原样返回
		if (s32RequestCode == REQ_SUB_EDIT) {
			if (s32ResultCode == RESULT_OK && intent != null) {
				Intent it = new Intent();
				it.putExtra("PARA", intent.getStringExtra("PARA"));
				setResult(RESULT_OK, it);
			}
			// The screen finishes in every case, because for TYP and BIT it has no editor of its
			// own.
			finish();
		}
	}

	/** the number at params[index], or s32Default */
	private int getParam(int s32Index, int s32Default) {
		// An index past the end or a non-numeric param both give the default.
		if (s32Index < m_arrayParams.length) {
			try {
				return Integer.parseInt(m_arrayParams[s32Index].trim());
			} catch (NumberFormatException e) {
				return s32Default;
			}
		}
		return s32Default;
	}

	/** "192.168.1.5" gives "192.168.001.005" (the form the device sends); null when not an address */
	private String formatIp(String strIp) {
		String[] arrayPart = strIp.split("\\.");
		// "1.2.3" has three parts and is refused, and so is "1..2.3.4", which has five.
		if (arrayPart.length != 4) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			int s32Part;
			try {
				s32Part = Integer.parseInt(arrayPart[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			if (s32Part < 0 || s32Part > 255) {
				return null;
			}
			if (i > 0) {
				sb.append('.');
			}
			// %03d pads each part to three digits, which is how 1 becomes 001.
			sb.append(String.format("%03d", s32Part));
		}
		return sb.toString();
	}

	/** "8:5" gives "08:05"; null when not a time of day */
	private String formatTime(String strTime) {
		String[] arrayPart = strTime.split(":");
		// "8:05:00" splits into three parts and is refused.
		if (arrayPart.length != 2) {
			return null;
		}
		int s32Hour;
		int s32Min;
		try {
			s32Hour = Integer.parseInt(arrayPart[0]);
			s32Min = Integer.parseInt(arrayPart[1]);
		} catch (NumberFormatException e) {
			return null;
		}
		// "24:00" and "12:60" are refused.
		if (s32Hour < 0 || s32Hour > 23 || s32Min < 0 || s32Min > 59) {
			return null;
		}
		return String.format("%02d:%02d", s32Hour, s32Min);
	}
}
