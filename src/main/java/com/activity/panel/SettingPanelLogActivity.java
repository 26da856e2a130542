/*
 * Asks for the first page of GetLog at offset 0 on create. processLog appends each reply's records
 * to an in-memory MatrixCursor that backs the adapter, and onLoad asks for the next page starting
 * at the number of rows already held. m_bIsLoading keeps only one request in flight at a time, and
 * m_s32Total, taken from the latest reply, tells when every record has arrived. Replies to other
 * requests are ignored.
 */
package com.activity.panel;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdpaterAlarmLogs;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMutilList;
import com.tech.xml.XmlDevice;

import java.util.HashMap;

/**
 * 设备日志
 * The panel's event log, paged with Host/GetLog: each record (Cid, Time, Zone, ZoneName) is one
 * row of AdpaterAlarmLogs: time, zone, and the event's name.
 */
public class SettingPanelLogActivity extends MaBaseActivity implements PullableLoadMoreListView.OnLoadListener {

	private static final String GET_NAME = "GetLog";
	/**
	 * Columns handed to the adapter; the cursor has an extra "_id" column in front of them.
	 */
	private static final String[] LOG_COLUMNS = { "Cid", "Time", "Zone", "ZoneName" };

	private String m_strDevId;
	private PullableLoadMoreListView m_lvList;
	/** 已收到的记录 */
	private MatrixCursor m_cursorLog;
	private AdpaterAlarmLogs m_adapterLogs;
	/**
	 * Stays 0 until the first reply, so onLoad asks for nothing before then.
	 */
	private int m_s32Total;
	/**
	 * Set whenever a request goes out and cleared by any GetLog reply, including an empty one.
	 */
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
		m_cursorLog = new MatrixCursor(new String[] { "_id", "Cid", "Time", "Zone", "ZoneName" });
		m_adapterLogs = new AdpaterAlarmLogs(this, R.layout.item_panel_log, m_cursorLog, LOG_COLUMNS,
				new int[] { R.id.tv_log_time, R.id.tv_log_title, R.id.tv_log_content });
		m_lvList.setAdapter(m_adapterLogs);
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
		// A reply with no parsable list is treated as the end, and no further pages are asked for.
		if (stMutilList == null) {
			m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
			return;
		}
		for (HashMap<String, String> hmRecord : stMutilList.getList()) {
			// "_id" is the row count before the add, so the ids run 0, 1, 2 and so on.
			m_cursorLog.addRow(new Object[] { m_cursorLog.getCount(), XmlDevice.getStrValue(hmRecord.get("Cid")),
					XmlDevice.getStrValue(hmRecord.get("Time")), XmlDevice.getStrValue(hmRecord.get("Zone")),
					XmlDevice.getStrValue(hmRecord.get("ZoneName")) });
		}
		m_s32Total = stMutilList.getTotal();
		m_adapterLogs.notifyDataSetChanged();
		// With a total of 45, holding 40 rows gives STATE_LOADED (more to fetch) and holding 45
		// gives STATE_ALL_LOADED.
		m_lvList.changeState(m_cursorLog.getCount() >= m_s32Total ? PullableLoadMoreListView.STATE_ALL_LOADED
				: PullableLoadMoreListView.STATE_LOADED);
	}

	@Override
	public void onLoad(PullableLoadMoreListView pullableListView) {
		// 下一页从已收到的条数开始
		int s32Offset = m_cursorLog.getCount();
		// Nothing is sent while a request is still in flight, or once every record is held.
		if (!m_bIsLoading && s32Offset < m_s32Total) {
			byte[] bytesXml = XmlDevice.getList(m_strDevId, s32Offset, GET_NAME);
			NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
			m_bIsLoading = true;
			m_lvList.changeState(PullableLoadMoreListView.STATE_LOADING);
		}
	}
}
