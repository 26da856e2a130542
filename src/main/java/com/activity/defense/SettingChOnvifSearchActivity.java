/*
 * Pages through the device's ONVIF search results. Each reply is appended to two parallel lists,
 * and the next page is requested from the new offset until Total is reached or a page comes back
 * empty. Only then is the list refreshed and the wait dialog closed. A tap returns the camera at
 * that position.
 */
package com.activity.defense;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.britenex.R;
import com.seldeto.manage.NetManage;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMuxList;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ONVIF搜索
 * Lists the cameras the device finds on its network (Client/OnvifSearch: items Ip, Port, Uuid,
 * SvrUrl, paged by Offset/Total). A tapped camera goes back with RESULT_OK: PARA = its typed Ip,
 * HM_DATA = the whole item (HashMap<String, String>, typed values).
 */
public class SettingChOnvifSearchActivity extends MaBaseActivity {

	private final String LABEL_SEARCH = "OnvifSearch";
	private String m_strDevId;
	private ListView m_lvList;
	private SimpleAdapter m_adapter;
	private List<Map<String, Object>> m_listItem;
	/**
	 * Kept at the same index as m_listItem: m_listItem holds the row text and this list the raw
	 * item returned on a tap.
	 */
	private List<HashMap<String, String>> m_listCamera;
	private LoadingDialog m_dialogWait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_list_para);
		setBackButton();
		setTitle(R.string.onvif_search);
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		m_listItem = new ArrayList<Map<String, Object>>();
		m_listCamera = new ArrayList<HashMap<String, String>>();
		m_lvList = (ListView) findViewById(R.id.lv_setting_system);
		m_adapter = new SimpleAdapter(this, m_listItem, R.layout.item_simple_text, new String[] { "name" },
				new int[] { R.id.tv_name });
		m_lvList.setAdapter(m_adapter);
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int s32Position, long id) {
				HashMap<String, String> hmCamera = m_listCamera.get(s32Position);
				Intent intent = new Intent();
				intent.putExtra("PARA", hmCamera.get("Ip"));
				intent.putExtra("HM_DATA", hmCamera);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		m_dialogWait = new LoadingDialog(this);
		// The first request starts at offset 0 and processSearch chains the following pages.
		reqSearch(0);
	}

	/**
	 * 请求搜索结果，从 s32Offset 开始
	 */
	private void reqSearch(int s32Offset) {
		HashMap<String, String> hmLabel = new HashMap<String, String>();
		hmLabel.put("Offset", XmlDevice.setS32Value(s32Offset));
		byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, "Client", LABEL_SEARCH, hmLabel,
				new String[] { "Total", "Offset", "Ln" });
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		// Shown once for the whole chain of page requests, not once per page.
		if (!m_dialogWait.isShowing()) {
			m_dialogWait.show();
		}
	}

	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				if (arrayLabels[arrayLabels.length - 1].equals(LABEL_SEARCH)) {
					processSearch(stDocument);
				}
			}
			return false;
		}
	});

	private void processSearch(StructDocument stDocument) {
		// Null means the reply could not be read as a list, so the search stops with the rows
		// gathered so far still unshown.
		StructMuxList stMuxList = XmlDevice.parseListDataFourLabel(stDocument.getDocument(), "Client", LABEL_SEARCH);
		if (stMuxList == null) {
			m_dialogWait.dismiss();
			ToastUtil.showTips(R.string.all_ctrl_fail);
			return;
		}
		for (HashMap<String, String> hmCamera : stMuxList.getListMapLabelData()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", XmlDevice.getStrValue(hmCamera.get("Ip")) + ":" + XmlDevice.getStrValue(hmCamera.get("Port")));
			m_listItem.add(map);
			m_listCamera.add(hmCamera);
		}
		// With Offset 0, 10 items and Total 25 the next request starts at 10, then at 20. That
		// page brings 5 items, reaching 25, so the chain stops.
		int s32NextOffset = stMuxList.getOffset() + stMuxList.getListMapLabelData().size();
		// An empty page also ends the chain, so a Total the device never reaches cannot cause
		// endless requests.
		if (stMuxList.getListMapLabelData().size() > 0 && s32NextOffset < stMuxList.getTotal()) {
			reqSearch(s32NextOffset);
			return;
		}
		m_dialogWait.dismiss();
		// The adapter is told only once, after the last page, so the list fills in one step.
		m_adapter.notifyDataSetChanged();
		if (m_listCamera.size() == 0) {
			ToastUtil.showTips(R.string.onvif_search_none);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the dialog when the screen stops, even while a page request is still outstanding.
		if (m_dialogWait.isShowing()) {
			m_dialogWait.dismiss();
		}
	}
}
