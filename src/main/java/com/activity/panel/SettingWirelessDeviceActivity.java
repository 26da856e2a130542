/*
 * Lists the wireless codes a device holds for remotes, sensors or switches, chosen by the TYPE
 * extra, and lets the user edit one. onCreate picks the Get/Set tag names and the title, then asks
 * the device for the first page. onLoad asks for later pages, starting from the count already
 * loaded. Every reply reaches m_handler, which appends list pages to m_listXmlParam and
 * m_stMuxList, or shows a tip with the result of a set. A tapped row opens SettingEditParaActivity
 * with its position as the request code; onActivityResult checks the returned code and sends it
 * back with that position. Switch codes pass through disposeParaGet on the way in and
 * disposeParaSet on the way out.
 */
package com.activity.panel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMuxList;
import com.tech.struct.StructXmlParam;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>ClassName: SettingWirelessDeviceActivity</p>
 * <p>Description: 无线设备编码设置</p>
 */
public class SettingWirelessDeviceActivity extends MaBaseActivity implements PullableLoadMoreListView.OnLoadListener {
	
	/** 遥控器，门磁，开关的类型 */
	private int m_s32DevType;
	
	/** 下发的标签名 */
	private String m_strThirdLabelSet = "SetRemote";
	
	/** 获取列表的标签 */
	private String m_strGetName = "GetRemote";
	
	/** 获取列表的父标签 */
	private String m_strSecondLabel = "Host";
	
	/** 标题前缀 */
	private String m_strPreTtitle;
	
	/** 数据源 */
	private List<StructXmlParam> m_listXmlParam;
	
	/** 无线列表结构 */
	private StructMuxList m_stMuxList;
	
	/** 适配器 */
	private AdapterXmlParam m_adapterSimpleXml;
	
	/** 下发参数时的标签顺序 */
	private String[] m_arraySendLabel;
	
	/** 设备id */
	private String m_strDevId;
	
	/** 是否正在加载 */
	private boolean m_bIsLoading;
	
	/** 可上拉加载的列表控件 */
	private PullableLoadMoreListView m_lvList;
	
	/** Handler对象 */
	private Handler m_handler = new Handler(new Handler.Callback() {
		
		// Only replies with what 4660 are handled, and the last entry of the document's label path
		// tells a list page from a set reply. Returning false lets the Handler's own handleMessage
		// run as well.
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				
				StructDocument stDocument = (StructDocument) msg.obj;
				String [] arrayLabels = stDocument.getArrayLabels();
				String strLabel = arrayLabels[arrayLabels.length - 1];
				
				if (strLabel.equals(m_strGetName)) {
					StructMuxList muxData = XmlDevice.parseListDataThirdLabel(stDocument.getDocument(), m_strSecondLabel, m_strGetName);
					
					// A page that fails to parse marks the list as fully loaded.
					if (null == muxData) {
						m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
					} else {

						List<String> listCode = muxData.getListStringData();
						
						if (null != listCode) {
							for (int i = 0; i < listCode.size(); i++) {
								StructXmlParam structEditItem = new StructXmlParam();

								// Switch codes are shown with 112 added to their middle three
								// digits. If the code is not nine characters long, disposeParaGet
								// returns an empty string and the row gets no value.
								if (m_s32DevType == 2) {
									String strLocalPara = disposeParaGet(XmlDevice.getLabelResult(listCode.get(i)));
									
									if (!TextUtils.isEmpty(strLocalPara)) {
										structEditItem.setXmlVal(XmlDevice.setStrValue(strLocalPara));
									}
								} else {
									structEditItem.setXmlVal(listCode.get(i));
								}
								// Rows are numbered after the codes already held. With 20 codes
								// held, the third code of this page becomes prefix + 23. This has
								// to run before the page is added to m_stMuxList below.
								structEditItem.setOptionName(m_strPreTtitle + (m_stMuxList.getListStringData().size() + 1 + i) + ":");
								structEditItem.setLabel("Code");
								
								m_listXmlParam.add(structEditItem);
							}
						}

						// m_stMuxList keeps every code received so far. Its size is the next
						// page's offset in onLoad, and it is compared with the device's total to
						// detect the last page.
						m_stMuxList.getListStringData().addAll(muxData.getListStringData());
						m_stMuxList.setTotal(muxData.getTotal());
						m_stMuxList.setOffset(muxData.getOffset());

						m_adapterSimpleXml.notifyDataSetChanged();
						
						m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
						m_bIsLoading = false;
						
						// Example: a total of 25 with 25 codes held switches the footer to
						// all-loaded, replacing the STATE_LOADED set just above.
						if (m_stMuxList.getTotal() == m_stMuxList.getListStringData().size()) {
							m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
						}
					}
				} else if (strLabel.equals(m_strThirdLabelSet)) {
					// A set reply only shows a success or failure tip; the row was already updated
					// in onActivityResult.
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						ToastUtil.showTips(R.string.all_ctrl_success);
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_bypass);
		
		setBackButton();
		setTitle(R.string.wireless_remote);
		
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_lvList = (PullableLoadMoreListView) findViewById(R.id.lv_list);
		m_s32DevType = getIntent().getIntExtra("TYPE", 0);

		// Type 0 is remotes, 1 is sensors and 2 is switches. Any other value keeps the remote tag
		// names from the field defaults and leaves the title prefix unset.
		if (m_s32DevType == 0) {
			m_strGetName = "GetRemote";
			
			m_strThirdLabelSet = "SetRemote";
			
			setTitle(R.string.wireless_title_remote);
			m_strPreTtitle = getString(R.string.wireless_remote);

		} else if (m_s32DevType == 1) {
			m_strGetName = "GetSensor";
			
			m_strThirdLabelSet = "SetSensor";
			
			setTitle(R.string.wireless_title_sensor);
			m_strPreTtitle = getString(R.string.wireless_sensor);
			
		} else if (m_s32DevType == 2) {
			m_strGetName = "GetSwitch";

			m_strThirdLabelSet = "SetSwitch";
			
			setTitle(R.string.wireless_title_switch);
			m_strPreTtitle = getString(R.string.wireless_switch);
		}

		m_arraySendLabel = getResources().getStringArray(R.array.SetWirelessLabel);
		m_lvList.setOnLoadListener(this);

		m_listXmlParam = new ArrayList<StructXmlParam>();
		m_stMuxList = new StructMuxList();

		m_adapterSimpleXml = new AdapterXmlParam(this, m_listXmlParam);
		m_lvList.setAdapter(m_adapterSimpleXml);
		
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int s32Position, long id) {
				// Only rows whose type is 1 open the editor. The row position is used as the
				// request code, so onActivityResult knows which row to update and which Pos to
				// send.
				if (m_listXmlParam.get(s32Position).getType() == 1) {
					Intent intent = new Intent();
					
					intent.putExtra("TITLE", m_listXmlParam.get(s32Position).getOptionName());
					intent.putExtra("PARA", m_listXmlParam.get(s32Position).getXmlVal());
					intent.putExtra("TYPE", m_s32DevType);
					intent.setClass(SettingWirelessDeviceActivity.this, SettingEditParaActivity.class);
					startActivityForResult(intent, s32Position);
				}
			}
		});
		
		// The first page starts at offset 0. m_bIsLoading keeps onLoad from asking again until a
		// reply arrives.
		byte[] bytesXml = XmlDevice.getList(m_strDevId, 0, m_strGetName);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		m_bIsLoading = true;
	}
	
	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent data) {
		super.onActivityResult(s32RequestCode, s32ResultCode, data);

		// A cancelled editor changes nothing. The inner value of PARA is extracted for
		// StringUtil's format check, and a bad format only shows a tip.
		if (s32ResultCode == RESULT_OK) {
			String strPara = data.getExtras().getString("PARA");
			
			// strPara 返回的是<Code>
			if (!StringUtil.isWirelessCodeCorrect(XmlDevice.getLabelResult(strPara))) {
				ToastUtil.showTips(R.string.all_set_format_err);
				
			} else {
				// The row shows the value exactly as edited; for switches, only the copy that is
				// sent is converted.
				m_listXmlParam.get(s32RequestCode).setXmlVal(strPara);
				m_adapterSimpleXml.notifyDataSetChanged();

				HashMap<String, String> editMapLabel = new HashMap<String, String>();

				// Switch codes get 112 subtracted from their middle digits before sending, which
				// reverses disposeParaGet. disposeParaSet returns an empty string for a code that
				// is not nine characters long.
				if (m_s32DevType == 2) {
					strPara = XmlDevice.setStrValue(disposeParaSet(XmlDevice.getLabelResult(strPara)));
				}
				
				if (!TextUtils.isEmpty(strPara)) {
					// Pos is the row position, which is also the request code. Both entries are
					// written in the tag order given by m_arraySendLabel.
					editMapLabel.put("Pos", "S32,0,255|" + s32RequestCode);
					editMapLabel.put("Code", strPara);

					byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, m_strSecondLabel, m_strThirdLabelSet, editMapLabel, m_arraySendLabel);
					NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
				}
			}
		}
	}

	/**
	 * 下发开关编码前，将9位编码的中间三位减去112（最小为0，补足三位）
	 * @param strPara 界面上的编码
	 * @return 处理后的编码，长度不为9时返回空串
	 */
	private String disposeParaSet(String strPara) {
		String strEndPara = "";
		// Example: "123456789" splits into 123, 456 and 789, and 456 − 112 = 344 gives
		// "123344789".
		if (strPara.length() == 9) {
			String strPreCode = strPara.substring(0, 3);
			String strCode = strPara.substring(3, 6);
			String strSuffixCode = strPara.substring(6, 9);
			
			// Integer.parseInt throws NumberFormatException if the middle three characters are not
			// a number.
			int s32Code = Integer.parseInt(strCode);
			s32Code = s32Code - 112;
			
			// A middle below 112 is clamped to 0, so "123050789" becomes "123000789". The middle
			// is at most 999 − 112 = 887, so it never needs more than three digits.
			if (s32Code < 0) {
				s32Code = 0;
			}
			
			// Left-pads back to three digits, so 8 becomes "008" and 45 becomes "045".
			if (s32Code > 99) {
				strEndPara = strPreCode + String.valueOf(s32Code) + strSuffixCode;
				
			} else if (s32Code > 9) {
				strEndPara = strPreCode + "0" + String.valueOf(s32Code) + strSuffixCode;
				
			} else {
				strEndPara = strPreCode + "00" + String.valueOf(s32Code) + strSuffixCode;
			}
		}
		
		return strEndPara;
	}
	
	/**
	 * 获取开关编码后，将9位编码的中间三位加上112再展示
	 * @param strPara 设备返回的编码
	 * @return 处理后的编码，长度不为9时返回空串
	 */
	private String disposeParaGet(String strPara) {
		String strEndPara = "";
		if (strPara.length() == 9) {
			String strPreCode = strPara.substring(0, 3);
			String strCode = strPara.substring(3, 6);
			String strSuffixCode = strPara.substring(6, 9);
			
			int s32Code = Integer.parseInt(strCode);
			// Example: "123456789" gives 456 + 112 = 568 and "123568789". The sum is at least 112,
			// so no padding is needed. A middle of 888 or more gives four digits and a
			// ten-character string.
			s32Code = s32Code + 112;
			
			strEndPara = strPreCode + String.valueOf(s32Code) + strSuffixCode;
		}
		
		return strEndPara;
	}

	@Override
	public void onLoad(PullableLoadMoreListView pullableListView) {
		// The number of codes held is both the next page's offset and the loaded count compared
		// with the device total.
		int s32Offset = m_stMuxList.getListStringData().size();
		
		if (!m_bIsLoading && s32Offset < m_stMuxList.getTotal()) {
			byte[] bytesXml = XmlDevice.getList(m_strDevId, s32Offset, m_strGetName);
			NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
			m_bIsLoading = true;
			
		} else {
			// If a request is in flight, the footer shows loading. Otherwise every code is already
			// held and the footer returns to loaded.
			if (m_bIsLoading) {
				m_lvList.changeState(PullableLoadMoreListView.STATE_LOADING);
			} else {
				m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
				m_bIsLoading = false;
			}
		}
	}
}
