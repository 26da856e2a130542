package com.activity.panel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterSimpleEdit;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.struct.StructDocument;
import com.tech.struct.StructEditItem;
import com.tech.struct.StructMutilList;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 设备日志
 * The panel's event log, paged with Host/GetLog: each record (Time, Event) is one row showing the
 * event with its time.
 */
public class SettingPanelLogActivity extends MaBaseActivity implements PullableLoadMoreListView.OnLoadListener {

	private static final String GET_NAME = "GetLog";

	private String m_strDevId;
	private PullableLoadMoreListView m_lvList;
	private List<StructEditItem> m_listEditItem;
	private AdapterSimpleEdit m_adapterSimpleEdit;
	/** 已收到的记录 */
	private StructMutilList m_stMutilList;
	private boolean m_bIsLoading;

	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				if (arrayLabels[arrayLabels.length - 1].equals(GET_NAME)) {
					processLog(stDocument);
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
		setTitle(R.string.setting_panel_log);

		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_lvList = (PullableLoadMoreListView) findViewById(R.id.lv_list);
		m_listEditItem = new ArrayList<StructEditItem>();
		m_stMutilList = new StructMutilList();
		m_adapterSimpleEdit = new AdapterSimpleEdit(this, m_listEditItem);
		m_lvList.setAdapter(m_adapterSimpleEdit);
		m_lvList.setOnLoadListener(this);

		// 第一页
		byte[] bytesXml = XmlDevice.getList(m_strDevId, 0, GET_NAME);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		m_bIsLoading = true;
	}

	/**
	 * Appends one page of records.
	 */
	private void processLog(StructDocument stDocument) {
		m_bIsLoading = false;
		StructMutilList stMutilList = XmlDevice.parseMultilList(stDocument.getDocument(), GET_NAME);
		if (stMutilList == null) {
			m_lvList.changeState(3);
			return;
		}
		for (int i = 0; i < stMutilList.getList().size(); i++) {
			HashMap<String, String> hmRecord = stMutilList.getList().get(i);
			m_listEditItem.add(new StructEditItem(XmlDevice.getStrValue(hmRecord.get("Event")),
					XmlDevice.getStrValue(hmRecord.get("Time")), 10));
		}
		m_stMutilList.getList().addAll(stMutilList.getList());
		m_stMutilList.setTotal(stMutilList.getTotal());
		m_stMutilList.setOffset(stMutilList.getOffset());
		m_adapterSimpleEdit.notifyDataSetChanged();

		m_lvList.changeState(2);
		if (m_stMutilList.getList().size() >= m_stMutilList.getTotal()) {
			m_lvList.changeState(3);
		}
	}

	@Override
	public void onLoad(PullableLoadMoreListView pullableListView) {
		// 下一页从已收到的条数开始
		int s32Offset = m_stMutilList.getList().size();
		if (!m_bIsLoading && s32Offset < m_stMutilList.getTotal()) {
			byte[] bytesXml = XmlDevice.getList(m_strDevId, s32Offset, GET_NAME);
			NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
			m_bIsLoading = true;
		} else if (m_bIsLoading) {
			m_lvList.changeState(1);
		} else {
			m_lvList.changeState(3);
		}
	}
}
