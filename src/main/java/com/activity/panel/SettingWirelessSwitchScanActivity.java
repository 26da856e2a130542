/*
 * Shows the wireless switches a device has learned and lets the user start a new scan. onCreate
 * requests the first SwList page. m_handler appends each accepted page and requests the next one
 * from the returned offset until no pages remain, then fills every row with its switch's MAC and
 * enables the add button. The add button sends a SwScan request and shows a wait dialog. A
 * successful scan clears the rows and reloads the list from offset 0; the final list page or a
 * failure closes the dialog. m_bIsRecvFinished makes a list load that follows a completed one
 * start from an empty list.
 */
package com.activity.panel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterSimpleEdit;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructEditItem;
import com.tech.struct.StructSettingWireless;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 无线开关扫描界面
 * <p>Title: SettingWirelessSwitchScanActivity.java</p>
 */
public class SettingWirelessSwitchScanActivity extends MaBaseActivity {

	/** Constant */
	private static final String GET_NAME = "SwList";
	private static final String SCAN_NAME = "SwScan";

	/** View */
	private LoadingDialog m_dialogWait;
	private ImageView m_ivAdd;
	private ListView m_lvList;

	/**
	 * Set when the last page of a list has arrived. The next accepted page then clears the rows
	 * first, so a reload does not append to old entries.
	 */
	private boolean m_bIsRecvFinished;
	/**
	 * Stays false until the first list load ends or a page is rejected, so the add button ignores
	 * clicks before then.
	 */
	private boolean m_bIsAdd;
	private String m_strDevId;

	/**
	 * Holds the switches gathered across pages and the latest paging state; switch i matches row i
	 * of m_listStructEditItem.
	 */
	private StructSettingWireless m_stSettingWireless;
	private List<StructEditItem> m_listStructEditItem;


	private AdapterSimpleEdit m_adapterSimpleEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		setBackButton();
		setTitle(R.string.wireless_scan_switch);
		
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_ivAdd = (ImageView) findViewById(R.id.iv_more);
		m_ivAdd.setImageDrawable(getResources().getDrawable(R.drawable.all_add));
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		m_listStructEditItem = new ArrayList<StructEditItem>();

		m_adapterSimpleEdit = new AdapterSimpleEdit(this, m_listStructEditItem);
		m_lvList.setAdapter(m_adapterSimpleEdit);
		
		m_ivAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (m_bIsAdd) {
					byte [] bytesXml = XmlDevice.scanWirelessSwitch(m_strDevId);
					NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
					m_dialogWait.setText(getString(R.string.all_please_wait));
					m_dialogWait.show();
				}
			}
		});

		m_stSettingWireless = new StructSettingWireless();
		m_dialogWait = new LoadingDialog(this);

		byte [] bytesXml = XmlDevice.getList(m_strDevId, 0, GET_NAME);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
	}

	/**
	 * 改变状态
	 * <p>Title: changeState</p>
	 */
	private void changeState(int s32State) {
		// State 0 shows the add button and state 1 hides it; other values do nothing.
		switch (s32State) {
		case 0:
			m_ivAdd.setVisibility(View.VISIBLE);
			break;

		case 1:
			m_ivAdd.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void onStop() {
		// Closes the wait dialog when the screen stops, so it is not left showing.
		if (m_dialogWait != null) {
			m_dialogWait.dismiss();
		}
		super.onStop();
	}

	/** Handler对象 */
	private Handler m_handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				// Any 4660 reply makes the add button visible.
				changeState(0);
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String strLabel = arrayLabels[arrayLabels.length - 1];

				if (strLabel.equals(GET_NAME)) {
					StructSettingWireless stSettingWireless = XmlDevice.parseWireless(stDocument.getDocument(), GET_NAME, true);
					
					// A page is accepted when it parsed with no error and either it is the last
					// page or the rows held do not exceed its offset. With 10 rows held, a page at
					// offset 10 is taken but one at offset 5 is rejected.
					if (stSettingWireless != null && stSettingWireless.getErrNo() == 0
							&& (!stSettingWireless.isReqContinue() || m_listStructEditItem.size() <= stSettingWireless.getOffset())) {
						if (m_bIsRecvFinished) {
							m_bIsRecvFinished = false;
							
							m_listStructEditItem.clear();
							m_stSettingWireless.getWifiSwitchList().clear();
							m_adapterSimpleEdit.notifyDataSetChanged();
						}
						
						for (int i = 0; i < stSettingWireless.getWifiSwitchList().size(); i++) {
							// Rows are numbered after the switches already held. Their content
							// stays empty until the last page fills in the MACs.
							StructEditItem structEditItem = new StructEditItem(getString(R.string.wireless_switch) 
									+ String.valueOf(m_stSettingWireless.getWifiSwitchList().size() + 1 + i) + ":", "", 10);
							m_listStructEditItem.add(structEditItem);
						}
						
						m_stSettingWireless.getWifiSwitchList().addAll(stSettingWireless.getWifiSwitchList());
						m_stSettingWireless.setIsReqContinue(stSettingWireless.isReqContinue());
						m_stSettingWireless.setOffset(stSettingWireless.getOffset());
						m_stSettingWireless.setTotal(stSettingWireless.getTotal());
						
						// If the device reports more pages, the next one is requested at once from
						// the returned offset, with no user action.
						if (stSettingWireless.isReqContinue()) {
							// 还有数据，继续请求下一页
							byte [] bytesXml = XmlDevice.getList(m_strDevId, stSettingWireless.getOffset(), GET_NAME);
							NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
							
						} else {
							// Each row i gets the MAC of switch i. They line up because one row
							// was added per switch, in the same order.
							for (int i = 0; i < m_listStructEditItem.size(); i++) {
								m_listStructEditItem.get(i).setContent(m_stSettingWireless.getWifiSwitchList().get(i).getMac());
							}
							
							m_adapterSimpleEdit.notifyDataSetChanged();
							m_bIsAdd = true;
							
							m_bIsRecvFinished = true;
							if (m_dialogWait != null && m_dialogWait.isShowing()) {
								m_dialogWait.dismiss();
							}
						}
					} else {
						// A rejected page with no error shows no tip. It re-enables the add
						// button and ends a scan's wait.
						if (stSettingWireless == null || stSettingWireless.getErrNo() != 0) {
							ToastUtil.showTips(R.string.wireless_not_found);
						}
						m_bIsAdd = true;
						if (m_dialogWait != null && m_dialogWait.isShowing()) {
							m_dialogWait.dismiss();
						}
					}
					
				} else if (strLabel.equals(SCAN_NAME)) {
					// After a successful scan, the list is cleared and reloaded from offset 0. The
					// wait dialog stays open until that load ends.
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						byte [] bytesXml = XmlDevice.getList(m_strDevId, 0, GET_NAME);
						NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
						
						m_stSettingWireless.getWifiSwitchList().clear();
						m_listStructEditItem.clear();
						m_adapterSimpleEdit.notifyDataSetChanged();
					} else {
						if (m_dialogWait != null && m_dialogWait.isShowing()) {
							m_dialogWait.dismiss();
						}
						ToastUtil.showTips(R.string.wireless_not_found);
					}
				} 
			}
			return false;
		}
	});
}
