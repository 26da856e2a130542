/*
 * Edits one switch channel's settings, which arrive as a label-to-value map in the launching
 * intent, and returns the edited map to the caller. onCreate turns each display label that has a
 * value in the map into a list row, then appends a type-4 row and a switch-status row. Row clicks
 * open a text editor or a time picker, and each writes its result into both the row and the map.
 * The save button sends the whole map as a SetSwitchInfo request, and the adapter callback sends
 * an OpSwitch request carrying an enable flag. Replies come back through m_handler, which tells
 * the two requests apart by the last label of the reply document.
 */
package com.activity.panel;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.custom.CallBackListener;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.util.WheelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingSingleSwitchActivity extends MaBaseActivity{

	private String m_strTitle;
	/**
	 * When the device type is 1, onCreate replaces this with the map's Num value.
	 */
	private int m_s32Position;//通道号
	
	private ListView m_lvList;
	/**
	 * Values keyed by XML label, shared by the rows, the save request and the result intent, so
	 * every edit must be written both to a row and to this map.
	 */
	private HashMap<String , String> m_hmLabel;
	private AdapterXmlParam m_adapterSimpleXml;
	/**
	 * Click handling and onActivityResult look rows up by index, and the OpSwitch reply handler
	 * expects the status row to stay last.
	 */
	private List<StructXmlParam> m_list;
	
	/**
	 * m_arrayLabel and m_arrayOption are read with the same index, so the two resource arrays must
	 * be the same length and in the same order.
	 */
	private String[] m_arrayLabel;
	private String[] m_arrayOption;
	private String[] m_arraySendLabel;
	
	private Button m_btnSave;
	/**
	 * Set when a save request is sent and cleared when its reply arrives, so save clicks in
	 * between are ignored.
	 */
	private boolean m_bIsSaving;

	private String m_strDevId;
	private String[] m_arrayOpSendLabel;
	/**
	 * Holds the Pos value fixed in onCreate plus the latest En value, and is reused for every
	 * OpSwitch request.
	 */
	private HashMap<String , String> m_hmOpSend;
	
	private Dialog m_dialogWin;
	private WheelUtil m_wheelUtil;
	
	private Handler m_handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Only messages whose what is 4660 are handled, and msg.obj is cast to a
			// StructDocument reply; the last entry of its label path names the request being
			// answered.
			if (msg.what == 4660)
			{
				changeState(0);
				StructDocument stDocument = (StructDocument)msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String lastLabel = arrayLabels[arrayLabels.length-1];
				if (lastLabel.equals("SetSwitchInfo")){ //保存数据
					// The flag is cleared on success and on failure alike, so a failed save can be
					// retried.
					m_bIsSaving = false;
					if (XmlDevice.parseReqIsSuccess(stDocument))
					{
						ToastUtil.showTips(R.string.all_ctrl_success);
						
						// On success the activity returns the saved map and the channel number,
						// the same extras the back key sends.
						Intent intent = new Intent();
						intent.putExtra("POSITION", m_s32Position);
						intent.putExtra("HM_DATA", m_hmLabel);
						SettingSingleSwitchActivity.this.setResult(RESULT_OK, intent);
						SettingSingleSwitchActivity.this.finish();
						
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);	
					}
				}
				else if (lastLabel.equals("OpSwitch")){ //打开和关闭
					
					HashMap<String , String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
					if (XmlDevice.parseReqIsSuccess(stDocument))
					{
						// The status is applied only when the reply's Pos resolves to this
						// activity's channel and a Status value is present, so a reply for another
						// channel leaves the row and the map unchanged.
						if ((XmlDevice.getLabelResult(mapLabel.get("Pos")) != null 
								&& XmlDevice.getLabelResult(mapLabel.get("Pos")).equals(String.valueOf(m_s32Position)))
								&& (mapLabel.get("Status") != null))
						{
							// The status row is appended last, after the display labels and the
							// type-4 row.
							m_list.get(m_list.size() - 1).setSwitchStatusXmlVal(mapLabel.get("Status"));
							m_hmLabel.put("Status", mapLabel.get("Status"));
						}
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
					// The list refreshes after a successful reply and after a failed one.
					m_adapterSimpleXml.notifyDataSetChanged();
				}
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		
		Intent intent = getIntent();
		m_strTitle = intent.getStringExtra("TITLE");
		
		//通道号
		m_s32Position = intent.getIntExtra("POSITION" , 0);
		// Unchecked cast; if the HM_DATA extra is missing the map is null and the activity
		// finishes without building its views.
		m_hmLabel = (HashMap<String, String>) intent.getSerializableExtra("HM_DATA");
		if (m_hmLabel != null)
		{
			if (MaApplication.getDevType() == 1)
			{
				try {
					// For example, Num "3" makes the channel 3; a missing or non-numeric Num
					// throws, the exception is caught, and the POSITION extra is kept.
					m_s32Position = Integer.parseInt(m_hmLabel.get("Num"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			setBackButton();
			setTitle(m_strTitle);
		
			m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
			
			m_lvList = (ListView) findViewById(R.id.lv_setting_system);
			m_arrayOpSendLabel = getResources().getStringArray(R.array.SingleSwitchOperateLabel);
			m_arraySendLabel = getResources().getStringArray(R.array.SingleSwitchInfoLabel);
			m_arrayLabel = getResources().getStringArray(R.array.DisplaySingleSwitchInfoLabel);
			m_arrayOption = getResources().getStringArray(R.array.SingleSwitchInfoOption);
			
			m_list = new ArrayList<StructXmlParam>();
		
			for (int i=0; i < m_arrayLabel.length; ++i)
			{
				// A label gets a row only when the map holds a non-null value for it, so there can
				// be fewer rows than labels and a row's index need not match its label's index.
				if (m_hmLabel.containsKey(m_arrayLabel[i]) && m_hmLabel.get(m_arrayLabel[i]) != null )
				{
					StructXmlParam structEditItem = new StructXmlParam();
					structEditItem.setXmlVal(m_hmLabel.get(m_arrayLabel[i]));
					structEditItem.setOptionName(m_arrayOption[i]);
					structEditItem.setLabel(m_arrayLabel[i]);
					m_list.add(structEditItem);
				}
			}
			
			StructXmlParam structEditItem = new StructXmlParam();
			structEditItem.setType(4);
			m_list.add(structEditItem);
			
			// The status row takes its initial value from the map's Status entry, and the OpSwitch
			// reply handler later updates it through the last list index.
			StructXmlParam structEditItem1 = new StructXmlParam();
			structEditItem1.setType(12);
			structEditItem1.setSwitchStatusXmlVal(m_hmLabel.get("Status"));
			structEditItem1.setOptionName(getString(R.string.smart_switch_status));
			m_list.add(structEditItem1);
			
			m_lvList = (ListView) findViewById(R.id.lv_setting_system);
			
			m_adapterSimpleXml = new AdapterXmlParam(this, m_list);
			m_lvList.setAdapter(m_adapterSimpleXml);
			
			//设置item点击响应事件
			m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Row 0 opens the text editor only when its type is 1; rows 1 and 2 open the
					// time picker when they hold a label (not the status row).
					if (position == 0 && m_list.get(position).getType() == 1)
					{
						Intent intent = new Intent();
						intent.putExtra("TITLE", m_list.get(position).getOptionName());
						intent.putExtra("PARA", m_list.get(position).getXmlVal());
						intent.setClass(SettingSingleSwitchActivity.this, SettingEditParaActivity.class);
						// The row index is passed as the request code, so onActivityResult can
						// write the edited text back to this row.
						startActivityForResult(intent, position);
					}
					else if ((position == 2 || position == 1) && m_list.get(position).getLabel() != null) {
						// For example, with only two labelled rows, row 2 is the type-4 row; no
						// label is set on it here, so the check keeps it from opening the picker.
						showSelectTimeDialog(m_list.get(position).getOptionName() , position);
					}
				}
			});
			
			m_hmOpSend = new HashMap<String , String>();
			// Pos is formatted as "S32,0,255|" followed by the channel, e.g. "S32,0,255|3" for
			// channel 3.
			m_hmOpSend.put("Pos", "S32,0,255|"+m_s32Position);
			m_adapterSimpleXml.setCallBackListener(new CallBackListener() {
				
				@Override
				public void onVideoCallBack(int s32What, int s32Num, String strEnable) {
					//使能
					m_hmOpSend.put("En", "BOL|"+strEnable);
					
					byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId , "Host", "OpSwitch", m_hmOpSend, m_arrayOpSendLabel);
					NetManage.getSingleton().reqTap(m_handler, bytesXml , 41222);
				}
			});
			
			m_btnSave = (Button) findViewById(R.id.btn_right);
			m_btnSave.setVisibility(View.VISIBLE);
			m_btnSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (!m_bIsSaving && m_hmLabel != null){
						// Err is dropped from the map before sending and is not restored
						// afterwards.
						if (m_hmLabel.containsKey("Err")){
							m_hmLabel.remove("Err");
						}
						// Pos is present only while the request bytes are built and is removed
						// right after, so the map returned to the caller has no Pos entry.
						m_hmLabel.put("Pos", "S32,0,255|"+m_s32Position);
						byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId , "Host", "SetSwitchInfo", m_hmLabel, m_arraySendLabel);
						NetManage.getSingleton().reqTap(m_handler, bytesXml , 41222);
						
						m_hmLabel.remove("Pos");
						m_bIsSaving = true;
					}
				}
			});
			m_bIsSaving = false;
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent) {
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		if (s32ResultCode == RESULT_OK)
		{
			// Only RESULT_OK results are applied, and they must carry a PARA extra; the request
			// code is the index of the clicked row.
			String strPara = intent.getExtras().getString("PARA");
			m_list.get(s32RequestCode).setXmlVal(strPara);
			m_hmLabel.put(m_list.get(s32RequestCode).getLabel(), strPara);
			m_adapterSimpleXml.notifyDataSetChanged();
		}
	}

	/**
	 * State 0 shows the save button, state 1 hides it, and any other value does nothing.
	 */
	private void changeState(int s32State){
		switch (s32State) {
		case 0: //0-正常状态
			m_btnSave.setVisibility(View.VISIBLE);
			break;
		case 1: //1-等待状态
			m_btnSave.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the current map with RESULT_OK, including edits that were never saved to
		// the device.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			backToActivity();
		}
		return false;
	}
	
	/**
	 * 回退Activity
	 */
	private void backToActivity(){
		
		Intent intent = new Intent();
		intent.putExtra("POSITION", m_s32Position);
		intent.putExtra("HM_DATA", m_hmLabel);
		SettingSingleSwitchActivity.this.setResult(RESULT_OK, intent);
		SettingSingleSwitchActivity.this.finish();
	}
	
	/**
	 * 时间选择弹窗
	 */
	
	private void showSelectTimeDialog(String title , final int s32Position){
		
		View view = getLayoutInflater().inflate(R.layout.dialog_hour_minute, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_channel);
		tvTitle.setText(title);
		
		m_wheelUtil = new WheelUtil(view);
		// The wheels always start at 00:00, not at the row's current value.
		m_wheelUtil.setCurrentHour(0);
		m_wheelUtil.setCurrentMinute(0);
		m_wheelUtil.initHourMinute();
		
		Button btnOk = (Button)view.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				m_dialogWin.dismiss();
				int u8Hour = m_wheelUtil.gethours();
				int u8Min = m_wheelUtil.getmins();
				
				//时间
				String txtContent = String.format("HMA,5|%02d:%02d", u8Hour , u8Min);
				
				m_list.get(s32Position).setXmlVal(txtContent);
				m_hmLabel.put(m_list.get(s32Position).getLabel(), txtContent);
				m_adapterSimpleXml.notifyDataSetChanged();
			}
		});
		Button btnNo = (Button) view.findViewById(R.id.btn_no);
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_dialogWin.dismiss();
			}
		});
		// A new dialog is created on each call and kept in m_dialogWin so the buttons and onStop
		// can dismiss it.
		m_dialogWin = new Dialog(this, R.style.myDialogTheme);
		m_dialogWin.setContentView(view);
		m_dialogWin.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes an open time dialog when the activity stops.
		if (m_dialogWin != null && m_dialogWin.isShowing())
		{
			m_dialogWin.dismiss();
		}
	}

}
