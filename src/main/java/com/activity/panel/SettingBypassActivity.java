/*
 * Shows a device's zone bypass list, loaded page by page, and lets the user toggle bypass per
 * zone. Each pull-to-load calls onLoad, which sends a GetByWay request starting at the number of
 * entries already received. processXmlGetData appends each reply to both a raw string list, which
 * sets the next offset, and a parsed status list, which the adapter displays. A tap in the adapter
 * sends SetByWay for that row. When the reply reports success, the row's checked state is flipped
 * locally. Both request kinds share m_handler, which routes each reply by the last label of its
 * document.
 */
package com.activity.panel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterSettingZoneBypass;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.CallBackListener;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMuxList;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 防区旁路控制
 * 
 */
public class SettingBypassActivity extends MaBaseActivity implements
		PullableLoadMoreListView.OnLoadListener {

	/**
	 * Label order for the GetByWay request, read from a string-array resource.
	 */
	private String[] m_arrayLabel;
	/**
	 * Stays false until the first page request is sent, so the first onLoad always requests.
	 */
	private boolean m_bIsFirstLoad;
	/**
	 * True while a page request is awaiting its reply; further loads then only show the loading
	 * state.
	 */
	private boolean m_bIsLoading;
	/**
	 * Set when SetByWay is sent and cleared by its reply, so only one toggle is in flight at a
	 * time.
	 */
	private boolean m_bIsSetting;
	private LinearLayout m_layoutPullHeadView;
	private PullableLoadMoreListView m_lvList;
	private String m_strDevId;
	private List<Integer> m_listByway;
	/**
	 * Keeps every raw entry received plus the device's total; its raw count is the offset for the
	 * next page.
	 */
	private StructMuxList m_stMuxData;
	private AdapterSettingZoneBypass m_adapterZoneBypass;

	private Handler m_handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabel = stDocument.getArrayLabels();
				String strLabel = arrayLabel[arrayLabel.length - 1];

				if (strLabel.equals("GetByWay")) {

					processXmlGetData(stDocument);

				} else if (strLabel.equals("SetByWay")) {

					// SetByWay replies that arrive when no toggle is pending are ignored.
					if (m_bIsSetting) {

						m_bIsSetting = false;
						HashMap<String, String> mapSetByway = XmlDevice
								.parseThird(stDocument.getDocument());
						String strSetByway = XmlDevice.getStrValue(mapSetByway
								.get("Err"));

						if (strSetByway.equals("00")) {

							if (mapSetByway.containsKey("Pos")
									&& mapSetByway.get("Pos") != null) {

								int s32Pos = XmlDevice.getS32Value(mapSetByway
										.get("Pos"));
								// Bit 0x04 of the row's status is read as its current checked
								// state, and the opposite value is stored instead of reloading the
								// list.
								boolean bIsCheck = (m_adapterZoneBypass.getList().get(s32Pos) & 0x04) == 0x04;

								m_adapterZoneBypass.updateCheckStatus(s32Pos,
										!bIsCheck);
								m_adapterZoneBypass.notifyDataSetChanged();

							}

						} else {

							ToastUtil.showTips(R.string.all_ctrl_fail);

						}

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
		m_bIsSetting = false;
		m_stMuxData = new StructMuxList();
		m_listByway = new ArrayList<Integer>();
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");

		m_layoutPullHeadView = (LinearLayout) findViewById(R.id.ll_pull_head);
		View viewHead = LayoutInflater.from(this).inflate(
				R.layout.item_setting_bypass_head, null);
		m_layoutPullHeadView.addView(viewHead, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setTitle(R.string.setting_bypass_ctrl_zone_bypass);
		setBackButton();

		m_arrayLabel = getResources()
				.getStringArray(R.array.GetByWay);
		m_lvList = (PullableLoadMoreListView) findViewById(R.id.lv_list);
		m_adapterZoneBypass = new AdapterSettingZoneBypass(this, m_listByway);
		m_lvList.setAdapter(m_adapterZoneBypass);
		m_lvList.setOnLoadListener(this);

		m_adapterZoneBypass.setCallBackListener(new CallBackListener() {

			@Override
			public void onVideoCallBack(int s32What, int s32Position, String str) {
				switch (s32What) {

				case 0:

					// Taps made while an earlier set request is pending are dropped.
					if (!m_bIsSetting) {
						byte[] bytesSetByway = XmlDevice.setByway(
								m_strDevId, s32Position, str);
						NetManage.getSingleton().reqTap(m_handler,
								bytesSetByway, 0xA106);
						m_bIsSetting = true;
					}

					break;
				}
			}
		});

		// With m_bIsLoading true but m_bIsFirstLoad false, the guard in onLoad fails the first
		// time, so the initial page is still requested.
		m_bIsLoading = true;
		m_bIsFirstLoad = false;
	}

	/**
	 * 加载更多旁路数据
	 */
	@Override
	public void onLoad(PullableLoadMoreListView pullableListView) {

		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {

				// The offset is the count of raw entries so far: after a first page of 4 out of
				// 10, the next request asks from offset 4.
				int s32NextOffset = m_stMuxData.getListStringData().size();

				if (m_bIsFirstLoad
						&& (m_bIsLoading || s32NextOffset >= m_stMuxData
								.getTotal())) {
					if (m_bIsLoading) {
						m_lvList.changeState(PullableLoadMoreListView.STATE_LOADING);
					} else {
						m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
						m_bIsLoading = false;
					}
				} else {

					HashMap<String, String> mapLabelValue = new HashMap<String, String>();
					mapLabelValue.put("Total", null);
					mapLabelValue.put("Offset",
							XmlDevice.setS32Value(s32NextOffset));
					mapLabelValue.put("Ln", null);

					byte[] bytesXml = XmlDevice.setSimpleParaOrderly(
							m_strDevId, "Host", "GetByWay", mapLabelValue,
							m_arrayLabel);
					NetManage.getSingleton().reqTap(m_handler, bytesXml,
							0xA106);

					m_bIsLoading = true;
					m_bIsFirstLoad = true;

				}
			}
		};
		// The check runs from a handler message 1 ms later rather than directly inside the
		// listener call.
		handler.sendEmptyMessageDelayed(0, 1);
	}

	/**
	 * 解析请求数据
	 * 
	 * @param document
	 */
	private void processXmlGetData(StructDocument document) {

		StructMuxList stMuxList = XmlDevice.parseListDataThirdLabel(
				document.getDocument(), "Host", "GetByWay");

		// A reply that cannot be parsed ends paging.
		if (stMuxList == null) {

			m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
		} else {

			// A page at offset 0 starts the list over, so earlier rows are dropped before
			// appending.
			if (stMuxList.getOffset() == 0) {
				m_listByway.clear();
				m_adapterZoneBypass.notifyDataSetChanged();
			}

			if (stMuxList.getListStringData() != null) {

				List<String> listByway = stMuxList.getListStringData();
				for (int i = 0; i < listByway.size(); i++) {

					// An entry that fails to parse is left out of the displayed list but kept in
					// the raw list, so the offset still counts it.
					try {
						int s32Status = XmlDevice.getS32Value(listByway.get(i));
						m_listByway.add(s32Status);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			m_stMuxData.getListStringData().addAll(
					stMuxList.getListStringData());
			m_stMuxData.setTotal(stMuxList.getTotal());
			m_stMuxData.setOffset(stMuxList.getOffset());

			m_bIsLoading = false;
			m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
			m_adapterZoneBypass.notifyDataSetChanged();

			// Paging stops once the raw count reaches the total: with a total of 10, after pages
			// of 4, 4 and 2 the list is marked all loaded.
			if (m_stMuxData.getTotal() == m_stMuxData.getListStringData()
					.size()) {
				m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
			}

		}

	}

}
