/*
 * Shows the device's video channels in a list that is fetched page by page, and opens a channel
 * for editing when its mode allows it. onCreate sends the first request and starts the loading
 * animation. Each reply arrives on m_handler, which stops the animation and passes documents whose
 * last label is GetChInfo to processGetChannel. That method appends the page to the adapter rows
 * and to m_stMuxList, then either requests the next offset or refreshes the list once the reported
 * total is reached. A successful return from the channel editor sends the first-page request
 * again.
 */
package com.activity.defense;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMuxList;
import com.tech.struct.StructXmlParam;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingVideoChannelActivity extends MaBaseActivity {
	private Context m_context;
	private ListView m_lvSettingSystem;
	private List<StructXmlParam> m_listStructXmlParam;
	private AdapterXmlParam m_adapterXmlParam;
	/**
	 * Label values sent with each request: empty for the first page, and holding only Offset for
	 * the later pages.
	 */
	private HashMap<String, String> m_hmEditLabel;
	/**
	 * Collects every label map received so far across pages; row clicks read their channel data
	 * from it by list position.
	 */
	private StructMuxList m_stMuxList;
	private String m_strDevId;
	private String m_strSecondLabel = "Client";
	private String m_strThirdLabelGet = "GetChInfo";
	/** 加载动画 */
	private AnimationDrawable m_loadAnim;
	private ImageView m_ivLoading;
	/**
	 * 消息中心
	 */
	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 4660:
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				// The last label of a reply names the operation it answers, so only replies ending
				// in GetChInfo are processed here.
				String lastLabel = arrayLabels[arrayLabels.length - 1];
				changeState(0);
				if (lastLabel.equals(m_strThirdLabelGet)) {
					processGetChannel(stDocument);
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		m_context = this;
		setTitle(R.string.setting_video_channel);
		setBackButton();
		// 初始化视图
		m_ivLoading = (ImageView) findViewById(R.id.iv_more);
		m_ivLoading.setImageResource(android.R.color.transparent);
		m_ivLoading.setBackgroundResource(R.anim.loading_anim);
		m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();
		// 获得设备id
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_listStructXmlParam = new ArrayList<StructXmlParam>();
		m_lvSettingSystem = (ListView) findViewById(R.id.lv_setting_system);
		m_hmEditLabel = new HashMap<String, String>();
		m_stMuxList = new StructMuxList();
		m_adapterXmlParam = new AdapterXmlParam(this, m_listStructXmlParam);
		m_adapterXmlParam.setIsNumberPage(true);
		m_lvSettingSystem.setAdapter(m_adapterXmlParam);
		m_lvSettingSystem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int s32Position, long id) {
				// Only entries whose Mode parses to 1 open the IP camera editor; the row position
				// is passed as the request code, but onActivityResult reloads the whole list
				// whatever the code is.
				HashMap<String, String> hmData = m_stMuxList
						.getListMapLabelData().get(s32Position);
				if (hmData.containsKey("Mode") && hmData.get("Mode") != null) {
					if (XmlDevice
							.getS32Value(hmData.get("Mode")) == 1) {
						Intent intent = new Intent();
						intent.putExtra("CH", hmData.get("Ch"));
						intent.putExtra("IP", hmData.get("Ip"));
						intent.putExtra("IT_DEV_ID", m_strDevId);
						intent.setClass(m_context,
								SettingVideoChannelIpcActivity.class);
						startActivityForResult(intent, s32Position);
					}
				}
			}
		});
		// The first page request is built from the empty label map, with the field order Total,
		// Offset, Ln.
		byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId,
				m_strSecondLabel, m_strThirdLabelGet, m_hmEditLabel, new String[] {
						"Total", "Offset", "Ln" });
		NetManage.getSingleton().reqTap(m_handler, bytesXml,
				41222);
		changeState(1);
	}

	/**
	 * 处理获得通道
	 */
	private void processGetChannel(StructDocument stDocument) {
		StructMuxList stMuxList = XmlDevice.parseListDataFourLabel(
				stDocument.getDocument(), "Client", m_strThirdLabelGet);
		if (stMuxList != null) {
			// A page that arrives while the row count already equals the reported total is treated
			// as a fresh reload, so old rows and label maps are dropped before the new ones are
			// added.
			if (m_listStructXmlParam != null
					&& m_listStructXmlParam.size() == stMuxList.getTotal()) {
				m_listStructXmlParam.clear();
				m_stMuxList.getListMapLabelData().clear();
			}
			for (int i = 0; i < stMuxList.getListMapLabelData().size(); i++) {
				HashMap<String, String> hmLabel = stMuxList
						.getListMapLabelData().get(i);
				StructXmlParam structEditItem = new StructXmlParam();
				// Only entries carrying a Ch value become rows, with display type 22; all entries,
				// with or without Ch, are still appended to m_stMuxList below.
				if (hmLabel.containsKey("Ch") && hmLabel.get("Ch") != null) {
					structEditItem.setType(22);
					structEditItem.setMapLabel(hmLabel);
					m_listStructXmlParam.add(structEditItem);
				}
			}
			m_stMuxList.getListMapLabelData().addAll(
					stMuxList.getListMapLabelData());
			m_stMuxList.setTotal(stMuxList.getTotal());
			m_stMuxList.setOffset(stMuxList.getOffset());
			// For example, a page at offset 0 with 10 entries and a total of 25 gives 10, so
			// Offset S32,0,65535|10 is requested next; the following page gives 20, and a last
			// page of 5 gives 25, which stops the paging.
			int nextOffset = stMuxList.getListMapLabelData().size()
					+ stMuxList.getOffset();
			if (nextOffset < stMuxList.getTotal()) {
				m_hmEditLabel.clear();
				m_hmEditLabel.put("Offset", "S32,0,65535|" + nextOffset);
				byte[] bytesXml = XmlDevice.setSimpleParaOrderly(
						m_strDevId, m_strSecondLabel, m_strThirdLabelGet,
						m_hmEditLabel, new String[] { "Offset" });
				NetManage.getSingleton().reqTap(m_handler, bytesXml,
						41222);
				return;
			} else {
				// The adapter is notified only after the final page, so rows added by earlier
				// pages are not shown until then.
				m_adapterXmlParam.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 响应返回事件
	 */
	protected void onActivityResult(int s32RequestCode, int s32ResultCode,
			Intent intent) {
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		if (s32ResultCode == RESULT_OK) {
			// Clearing the label map drops the Offset left over from paging, so the reload sends
			// the same request as onCreate.
			m_hmEditLabel.clear();
			byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId,
					m_strSecondLabel, m_strThirdLabelGet, m_hmEditLabel,
					new String[] { "Total", "Offset", "Ln" });
			NetManage.getSingleton().reqTap(m_handler, bytesXml,
					41222);
			changeState(1);
		}
	}

	/**
	 * 改变界面
	 * 
	 * @param s32State
	 *            1:加载 0:加载完成
	 */
	private void changeState(int s32State) {
		switch (s32State) {
		case 0:
			m_loadAnim.stop();
			m_ivLoading.setVisibility(View.INVISIBLE);
			break;
		case 1:
			m_ivLoading.setVisibility(View.VISIBLE);
			m_loadAnim.start();
			break;
		default:
			break;
		}
	}
}
