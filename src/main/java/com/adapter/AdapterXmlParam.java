/*
 * Shows StructXmlParam rows and turns their typed value strings into row text or controls; getView
 * picks the layout by the row's type and, for other types, by the tag in front of the value. The
 * static helpers getTag, isOn and getTypNames read those strings, and getShowValue combines them
 * to choose the text. Changes made in a row leave the adapter only through the CallBackListener
 * given to setCallBackListener, and nothing is sent while it is unset. setIsNumberPage and
 * setContentEditMode take effect the next time rows are drawn.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.britenex.R;
import com.tech.custom.CallBackListener;
import com.tech.struct.StructXmlParam;
import com.tech.xml.XmlDevice;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of StructXmlParam: option name and the value of its typed string ("TAG,params|value").
 * BOL rows toggle in the row (callback what 0 with the new "BOL|T"/"BOL|F"); switch-status rows
 * (types 12, 14) report the wanted state "T"/"F" (what 0) and keep showing the stored status until
 * the caller sets a new one; type 16 is a button (what 1); type 4 is a blank separator; type 22
 * shows a channel from its map (Ch, Ip).
 */
public class AdapterXmlParam extends BaseAdapter {

	private Context m_context;
	private LayoutInflater m_inflater;
	private List<StructXmlParam> m_list;
	/**
	 * Receives row actions as onVideoCallBack(what, row position, value); it may stay null.
	 */
	private CallBackListener m_callBackListener;
	/** 编号页面：每行名称前加上行号 */
	private boolean m_bIsNumberPage;
	/** false: the value is edited elsewhere only, so the row shows its name alone */
	private boolean m_bIsContentEditMode;

	public AdapterXmlParam(Context context, List<StructXmlParam> list) {
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		m_list = list;
		m_bIsNumberPage = false;
		m_bIsContentEditMode = true;
	}

	public void setCallBackListener(CallBackListener callBackListener) {
		m_callBackListener = callBackListener;
	}

	public void setIsNumberPage(boolean bIsNumberPage) {
		m_bIsNumberPage = bIsNumberPage;
	}

	public void setContentEditMode(boolean bIsContentEditMode) {
		m_bIsContentEditMode = bIsContentEditMode;
	}

	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public StructXmlParam getItem(int s32Position) {
		return m_list.get(s32Position);
	}

	@Override
	public long getItemId(int s32Position) {
		return s32Position;
	}

	@Override
	public boolean isEnabled(int s32Position) {
		// 分隔行和按钮行不响应列表点击
		int s32Type = m_list.get(s32Position).getType();
		return s32Type != 4 && s32Type != 16;
	}

	@Override
	public View getView(final int s32Position, View view, ViewGroup parent) {
		if (view == null) {
			view = m_inflater.inflate(R.layout.item_xml_param, null);
		}
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		TextView tvValue = (TextView) view.findViewById(R.id.tv_value);
		final CheckBox cbSwitch = (CheckBox) view.findViewById(R.id.cb_switch);
		Button btnItem = (Button) view.findViewById(R.id.btn_item);
		final StructXmlParam param = m_list.get(s32Position);

		// Every widget is reset because the row may be recycled from another type; the value text
		// is cleared so a row that sets none does not show an old value.
		tvName.setVisibility(View.VISIBLE);
		tvValue.setVisibility(m_bIsContentEditMode ? View.VISIBLE : View.GONE);
		tvValue.setText("");
		cbSwitch.setVisibility(View.GONE);
		cbSwitch.setOnClickListener(null);
		btnItem.setVisibility(View.GONE);
		btnItem.setOnClickListener(null);

		String strName = param.getOptionName();
		if (strName == null) {
			strName = "";
		}
		// Position 0 with the name Zone becomes "1. Zone"; type 22 rows set their own name below,
		// so they get no number.
		if (m_bIsNumberPage && param.getType() != 22) {
			strName = (s32Position + 1) + ". " + strName;
		}
		tvName.setText(strName);

		switch (param.getType()) {
		case 4:
			tvName.setText("");
			tvValue.setVisibility(View.GONE);
			break;
		case 12:
		case 14:
			// Only a missing name is replaced, and the replacement drops any number prefix: the
			// row at position 2 then reads the wireless_switch text followed by 3.
			if (param.getOptionName() == null) {
				tvName.setText(m_context.getString(R.string.wireless_switch) + (s32Position + 1));
			}
			tvValue.setVisibility(View.GONE);
			cbSwitch.setVisibility(View.VISIBLE);
			cbSwitch.setChecked(isOn(param.getSwitchStatusXmlVal()));
			cbSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The check box has already flipped itself, so bEnable is the wanted state:
					// tapping an off switch gives true, the box is set back to off and "T" is
					// sent.
					boolean bEnable = cbSwitch.isChecked();
					// The row shows the stored status again until the reply sets the new one.
					cbSwitch.setChecked(!bEnable);
					if (m_callBackListener != null) {
						m_callBackListener.onVideoCallBack(0, s32Position, bEnable ? "T" : "F");
					}
				}
			});
			break;
		case 16:
			tvName.setVisibility(View.GONE);
			tvValue.setVisibility(View.GONE);
			btnItem.setVisibility(View.VISIBLE);
			btnItem.setText(param.getOptionName());
			btnItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_callBackListener != null) {
						m_callBackListener.onVideoCallBack(1, s32Position, null);
					}
				}
			});
			break;
		case 22:
			HashMap<String, String> hmLabel = param.getMapLabel();
			if (hmLabel != null) {
				int s32Ch = 0;
				try {
					// A non-numeric Ch falls back to 0, and the shown channel is one higher, so Ch
					// "0" shows channel 1.
					s32Ch = Integer.parseInt(XmlDevice.getStrValue(hmLabel.get("Ch")).trim());
				} catch (NumberFormatException e) {
					s32Ch = 0;
				}
				tvName.setText(m_context.getString(R.string.panel_channel, s32Ch + 1));
				tvValue.setText(XmlDevice.getStrValue(hmLabel.get("Ip")));
			}
			break;
		default:
			String strXmlVal = param.getXmlVal();
			if ("BOL".equals(getTag(strXmlVal))) {
				// 使能在行内切换
				tvValue.setVisibility(View.GONE);
				cbSwitch.setVisibility(View.VISIBLE);
				cbSwitch.setChecked(isOn(strXmlVal));
				cbSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the switch rows, the new value is written into the item at once,
						// so a redraw keeps the new state even before any reply.
						String strVal = "BOL|" + (cbSwitch.isChecked() ? "T" : "F");
						param.setXmlVal(strVal);
						if (m_callBackListener != null) {
							m_callBackListener.onVideoCallBack(0, s32Position, strVal);
						}
					}
				});
			} else {
				tvValue.setText(getShowValue(param));
			}
			break;
		}
		return view;
	}

	/**
	 * Text shown for a typed value: PWD as stars, TYP as its choice name, others as the value.
	 */
	private String getShowValue(StructXmlParam param) {
		String strXmlVal = param.getXmlVal();
		String strTag = getTag(strXmlVal);
		String strValue = XmlDevice.getStrValue(strXmlVal);
		if ("PWD".equals(strTag)) {
			StringBuilder sb = new StringBuilder();
			// One star per character, so "PWD|abc" shows "***" and an empty password shows
			// nothing.
			for (int i = 0; i < strValue.length(); i++) {
				sb.append('*');
			}
			return sb.toString();
		} else if ("TYP".equals(strTag)) {
			int s32Index;
			try {
				// With "TYP,OFF/ON|1" the index 1 picks "ON"; a value that is not a number is
				// shown as it stands, and so is an index outside the names.
				s32Index = Integer.parseInt(strValue.trim());
			} catch (NumberFormatException e) {
				return strValue;
			}
			// Names already stored in the item take precedence over names parsed from the string.
			String[] arrayNames = param.getSelectorNames();
			if (arrayNames == null) {
				arrayNames = getTypNames(strXmlVal);
			}
			if (s32Index >= 0 && s32Index < arrayNames.length) {
				return arrayNames[s32Index];
			}
		}
		return strValue;
	}

	/**
	 * Choice names of a TYP value: "TYP,OFF/ON|1" gives {OFF, ON}; a single number after TYP is a
	 * count, "TYP,3|2" gives {1, 2, 3}.
	 */
	public static String[] getTypNames(String strXmlVal) {
		String strHead = strXmlVal;
		// Only the text before the first '|' is read; without a '|' the whole string counts as the
		// head.
		int s32Index = strXmlVal.indexOf('|');
		if (s32Index >= 0) {
			strHead = strXmlVal.substring(0, s32Index);
		}
		// Splitting at the first comma only keeps any later commas in the parameter part; "TYP|1"
		// has no parameters and gives an empty array.
		String[] arrayHead = strHead.split(",", 2);
		if (arrayHead.length == 2) {
			try {
				int s32Count = Integer.parseInt(arrayHead[1]);
				String[] arrayNames = new String[s32Count];
				for (int i = 0; i < s32Count; i++) {
					arrayNames[i] = String.valueOf(i + 1);
				}
				return arrayNames;
			} catch (NumberFormatException e) {
				// 不是个数，就是名称
				return arrayHead[1].split("/");
			}
		}
		return new String[0];
	}

	/** "S32,0,255|3" gives "S32"; text without '|' has no tag */
	private static String getTag(String strXmlVal) {
		// Null and untagged text give "", so callers can compare the tag with equals without a
		// null check.
		if (strXmlVal == null || strXmlVal.indexOf('|') < 0) {
			return "";
		}
		// Only the first comma-separated field before the '|' is the tag.
		return strXmlVal.substring(0, strXmlVal.indexOf('|')).split(",")[0];
	}

	/** T, true or a number above 0 mean on */
	private static boolean isOn(String strXmlVal) {
		// Only the value part counts: "BOL|T" and "S32|5" are on, while "BOL|F", "S32|0" and
		// "BOL|t" are off, since "T" is matched exactly and anything unparsable counts as off.
		String strValue = XmlDevice.getStrValue(strXmlVal).trim();
		if (strValue.equals("T") || strValue.equalsIgnoreCase("true")) {
			return true;
		}
		try {
			return Integer.parseInt(strValue) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
