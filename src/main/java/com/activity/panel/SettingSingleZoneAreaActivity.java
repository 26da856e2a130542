/*
 * Edits one zone's settings, which arrive as a label-to-value map in the launching intent, and
 * returns the saved map to the caller. onCreate builds a list row for each display label that has
 * a value in the map, and gives the Type and Voice rows the selector names passed in the intent.
 * Clicking a row opens a text editor or a list picker, and onActivityResult writes the chosen
 * value back into the row and the map by row index. Saving sends the map as a SetZone request and
 * shows a loading animation until m_handler receives the SetZone reply; on success the activity
 * finishes and returns the map.
 */
package com.activity.panel;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingSingleZoneAreaActivity extends MaBaseActivity {

	/**
	 * Filled from the intent's ZONE_TYPES and ALARM_TYPES extras and attached to the Type and
	 * Voice rows respectively.
	 */
	private String[] m_arrayZoneTypeSelectors;
	private String[] m_arrayAlarmTypeSelectors;
	
	private String m_strDevId;
	private String m_strTitle;
	private int m_s32Position;//通道号
	
	private ListView m_lvList;
	private String[] m_arrayLabel;
	private String[] m_arraySendLabel;
	private String[] m_arrayOption;
	
	/**
	 * Shared by the rows, the SetZone request and the result intent, so every edit is written to
	 * both a row and this map.
	 */
	private HashMap<String , String> m_hmLabel;
	private List<StructXmlParam> m_listXmlParam;
	private AdapterXmlParam m_simpleTextAdapter;
	
	private AnimationDrawable m_loadAnim;
	private ImageView m_ivLoading;
	
	private Button m_btnSave;
	/**
	 * True from a save click until the SetZone reply arrives, and blocks repeat saves in between.
	 */
	private boolean m_bIsSaving;
	
	private Handler m_handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Only what-4660 replies whose label path ends in SetZone are acted on; any other
			// reply leaves the loading state unchanged.
			if (msg.what == 4660)
			{
				StructDocument stDocument = (StructDocument)msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String lastLabel = arrayLabels[arrayLabels.length-1];
				if (lastLabel.equals("SetZone")){
					changeState(0);
					// Cleared on both outcomes, so a failed save can be retried.
					m_bIsSaving = false;
					
					if (XmlDevice.parseReqIsSuccess(stDocument))
					{
						ToastUtil.showTips(R.string.all_ctrl_success);
						
						Intent intent = new Intent();
						intent.putExtra("POSITION", m_s32Position);
						intent.putExtra("HM_DATA", m_hmLabel);
						SettingSingleZoneAreaActivity.this.setResult(RESULT_OK, intent);
						SettingSingleZoneAreaActivity.this.finish();
									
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
		setContentView(R.layout.activity_setting_system);
		
		setBackButton();
		Intent intent = getIntent();
		m_strDevId = intent.getStringExtra("IT_DEV_ID");
		m_strTitle = intent.getStringExtra("TITLE");
		
		//通道号
		m_s32Position = intent.getIntExtra("POSITION" , 0);
		
		m_ivLoading = (ImageView) findViewById(R.id.iv_more);
		// The image is cleared and the animation is set as the background, so getBackground
		// returns the AnimationDrawable that changeState starts and stops.
		m_ivLoading.setImageResource(android.R.color.transparent);
		m_ivLoading.setBackgroundResource(R.anim.loading_anim);
		m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();
		
		m_arrayZoneTypeSelectors = intent.getStringArrayExtra("ZONE_TYPES");
		m_arrayAlarmTypeSelectors = intent.getStringArrayExtra("ALARM_TYPES");
		// Unchecked cast; if the HM_DATA extra is missing the activity finishes right away.
		m_hmLabel = (HashMap<String, String>) intent.getSerializableExtra("HM_DATA");
		if (m_hmLabel != null)
		{
			setTitle(m_strTitle);
			
			m_lvList = (ListView) findViewById(R.id.lv_setting_system);
			m_arraySendLabel = getResources().getStringArray(R.array.SingleZoneAreaLabel);
			m_arrayLabel = getResources().getStringArray(R.array.DisplaySingleZoneAreaLabel);
			m_arrayOption = getResources().getStringArray(R.array.SingleZoneAreaOption);
			
			m_listXmlParam = new ArrayList<StructXmlParam>();
			
			for (int i=0; i < m_arrayLabel.length; ++i)
			{
				// Rows exist only for labels with non-null values, so an index into m_arrayLabel
				// and m_arrayOption, both read with the same i, need not match a row index.
				if (m_hmLabel.containsKey(m_arrayLabel[i]) && m_hmLabel.get(m_arrayLabel[i]) != null )
				{
					StructXmlParam structEditItem = new StructXmlParam();
					structEditItem.setXmlVal(m_hmLabel.get(m_arrayLabel[i]));
					structEditItem.setOptionName(m_arrayOption[i]);
					structEditItem.setLabel(m_arrayLabel[i]);
					
					// Only these two rows get selector names, which the type-3 click branch passes
					// on as STRING_LIST.
					if (m_arrayLabel[i].equals("Type")) {
						structEditItem.setSelectorNames(m_arrayZoneTypeSelectors);
					}
					else if (m_arrayLabel[i].equals("Voice")) {
						structEditItem.setSelectorNames(m_arrayAlarmTypeSelectors);
					}
					m_listXmlParam.add(structEditItem);
				}
			}
			
			m_simpleTextAdapter = new AdapterXmlParam(this, m_listXmlParam);
			m_lvList.setAdapter(m_simpleTextAdapter);
			
			//设置item点击响应事件
			m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					if (m_listXmlParam.get(position).getType() == 1)
					{
						Intent intent = new Intent();
						intent.putExtra("TITLE", m_listXmlParam.get(position).getOptionName());
						intent.putExtra("PARA", m_listXmlParam.get(position).getXmlVal());
						intent.setClass(SettingSingleZoneAreaActivity.this, SettingEditParaActivity.class);
						// The row index is the request code, so onActivityResult can update the
						// clicked row.
						startActivityForResult(intent, position);
					}
					else if (m_listXmlParam.get(position).getType() == 3){
						Intent intent = new Intent();
						// The list picker also receives the row index as POSITION and the current
						// value as PARA.
						intent.putExtra("POSITION", position);
						intent.putExtra("TITLE", m_listXmlParam.get(position).getOptionName());
						intent.putExtra("STRING_LIST", m_listXmlParam.get(position).getSelectorNames());
						intent.putExtra("PARA", m_listXmlParam.get(position).getXmlVal());
						intent.setClass(SettingSingleZoneAreaActivity.this, SimpleListActivity.class);
						startActivityForResult(intent, position);
					}
				}
			});
			
			m_btnSave = (Button) findViewById(R.id.btn_right);
			m_btnSave.setText(R.string.all_save);
			m_btnSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (!m_bIsSaving && m_hmLabel != null){
						// Err is dropped from the map before sending and is not restored
						// afterwards.
						if (m_hmLabel.containsKey("Err")){
							m_hmLabel.remove("Err");
						}
						// Pos exists only while the request is built, e.g. "S32,0,255|2" for
						// channel 2, and is removed right after, so the returned map has no Pos
						// entry.
						m_hmLabel.put("Pos", "S32,0,255|"+m_s32Position);
						byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId , "Host", "SetZone", m_hmLabel, m_arraySendLabel);
						NetManage.getSingleton().reqTap(m_handler, bytesXml , 41222);
						
						m_hmLabel.remove("Pos");
						m_bIsSaving = true;
						// Records on the application that a parameter was set, then swaps the save
						// button for the loading animation.
						MaApplication.setIsSetPara(true);
						changeState(1);
					}
				}
			});
			m_bIsSaving = false;
			// Starts in the normal state, with the animation stopped, the loading view hidden and
			// the save button visible.
			changeState(0);
		}
		else
		{
			finish();
		}
	}
	
	
	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent) {
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		if(s32ResultCode == RESULT_OK)
		{
			// Only RESULT_OK results are applied, and they must carry a PARA extra that is stored
			// under the row's label.
			String strPara = intent.getExtras().getString("PARA");
			m_listXmlParam.get(s32RequestCode).setXmlVal(strPara);
			m_hmLabel.put(m_listXmlParam.get(s32RequestCode).getLabel(), strPara);
			m_simpleTextAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * State 0 stops and hides the loading animation and shows save; state 1 does the reverse;
	 * other values are ignored.
	 */
	private void changeState(int s32State){
		switch (s32State) {
		case 0: //0-正常状态
			m_loadAnim.stop();
			m_ivLoading.setVisibility(View.INVISIBLE);
			m_btnSave.setVisibility(View.VISIBLE);
			break;
		case 1: //1-等待状态
			m_ivLoading.setVisibility(View.VISIBLE);
			m_btnSave.setVisibility(View.INVISIBLE);
			m_loadAnim.start();
			break;
		default:
			break;
		}
	}
}
