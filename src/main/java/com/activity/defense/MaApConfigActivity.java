/*
 * Walks the user through moving a device that broadcasts the WIFI_PANEL access point onto the
 * Wi-Fi network the phone was using when the page opened. onCreate fills in the current SSID and
 * keeps scanning until WIFI_PANEL appears. Pressing config then runs changeWifiToHost, which joins
 * the phone to that network, registers NetworkReceiver and starts ThreadTime's 60-second window.
 * Once the phone is on WIFI_PANEL, TaskChange opens a NetCore handle and logs in, and NMCallBack
 * chains the replies: login, then GetWifiAp, then SetWifiAp with the typed SSID and password, then
 * Reset, then rejoining the original network. Timers, receivers and the handle are shared state,
 * and m_handler moves results back to the UI.
 */
package com.activity.defense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.seldeto.api.NetCore;
import com.britenex.R;
import com.tech.io.ReverseDataInput;
import com.tech.struct.StructDocument;
import com.tech.struct.StructHeader;
import com.tech.struct.StructNetInfo;
import com.tech.util.ButtonUtil;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;

/**
 * 描述：WiFi设置界面
 */

public class MaApConfigActivity extends MaBaseActivity {
	
	/**
	 * NetCore handle. Zero means none is open. TaskChange opens it, and message 3, a failed window
	 * and onDestroy close it and reset it to zero.
	 */
	private long m_64NetManage;
	private EditText m_etSsid;
	private EditText m_etPassword;
	private WifiManager m_wifiManager;
	private LinearLayout m_layoutConfig;
	private Button m_btnStep;
	private CheckBox m_cbShowPsw;
	private ProgressBar m_pbTime;
	/**
	 * SSID the phone was on at start, without quotes. It is shown for editing and used to find the
	 * saved configuration to rejoin after the reset.
	 */
	private String m_strSsid;
	/**
	 * Set in onCreate and cleared when the window ends without success. After that, btn_config
	 * only shows the explanation tip.
	 */
	private boolean m_bIsStartConfig = false;
	/**
	 * Guards against scheduling a second login while the phone stays on WIFI_PANEL. It is set when
	 * a TaskChange is scheduled and cleared when the phone is found on another network.
	 */
	private boolean m_bIsConnectHost = false;
	/**
	 * Set only after a successful Reset reply. It ends ThreadTime early, turns the step button
	 * into a finish button, and stops NetworkReceiver from pulling the phone back.
	 */
	private boolean m_bIsConfigSuccess = false;
	private WifiConfiguration m_wifiConfiguration;
	
	/**
	 * Network id returned by addNetwork, or -1 on failure. It is the network disabled after a
	 * successful reset.
	 */
	private int m_s32WlId;
	private Button m_btnConfig;
	/**
	 * Counts disconnect broadcasts from WIFI_PANEL. The first five are ignored before a reconnect
	 * check is scheduled.
	 */
	private int m_s32NetworkReceiverNum;
	private WifiConfiguration m_wifiHostConfiguration;
	
	/**
	 * One timer is shared by TaskChange and CheckTaskChange. A cancelled java.util.Timer cannot
	 * schedule again, so every scheduling cancels the old timer and creates a new one.
	 */
	private Timer m_timer;
	private TaskChange m_taskChange;
	private NetworkReceiver m_networkReceiver;
	
	private String[] m_arrayLabel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_ap_config);
		setTitle(R.string.setting_ap_set);
		setBackButton();
		
		//layout_config
		m_layoutConfig = (LinearLayout) findViewById(R.id.layout_config);
		m_pbTime = (ProgressBar) findViewById(R.id.pb_time);
		m_cbShowPsw = (CheckBox) findViewById(R.id.cb_showPsw);
		
		//获得WIFI的SSID
		m_wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		String strSsid = m_wifiManager.getConnectionInfo().getSSID();
		
		//去除引号
		String[] arraySsid = strSsid.split("\"");
		LogUtil.d("strSsid = " + strSsid + ", len arraySsid = " + arraySsid.length);		
		if (arraySsid.length == 1) {			
			m_strSsid = arraySsid[0];
		}else {
			m_strSsid = arraySsid[1];
		}
		
		m_etSsid = (EditText) findViewById(R.id.et_ssid);		
		m_etPassword = (EditText) findViewById(R.id.et_psw);
		m_etSsid.setText(m_strSsid);
		// This timer is only ever cancelled, in NetworkReceiver and onDestroy.
		m_timerFinish = new Timer();
				
		//关联密码是否显示
		m_cbShowPsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked) {
				if (bIsChecked) {
					m_etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
				}else {
					m_etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		
		m_btnStep = ButtonUtil.setButtonListenerEx(this, R.id.btn_step, m_onClickListener);
		m_btnConfig = ButtonUtil.setButtonListenerEx(this, R.id.btn_config, m_onClickListener);
		
		// This scan receiver stays registered for the life of the page and is unregistered in
		// onDestroy.
		m_receiverWifi = new WifiReceiver();
		//注册广播
		registerReceiver(m_receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		//开始扫描
		m_wifiManager.startScan();
		
		m_bIsStartConfig = true;
		m_s32NetworkReceiverNum = 0;
	}

	public View.OnClickListener m_onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_step:
				// After success the step button closes the page. Otherwise it hides the progress
				// layout and unlocks the inputs so the user can edit them and press config again.
				if (m_bIsConfigSuccess) {
					finish();
				}else {
					m_btnStep.setText(R.string.all_please_wait);
					//layout_config
					m_layoutConfig.setVisibility(View.GONE);
					m_btnConfig.setEnabled(true);  //控制按钮
					m_etSsid.setEnabled(true);
					m_etPassword.setEnabled(true);
				}
				break;
			case R.id.btn_config:
				// Config needs the window still open and WIFI_PANEL already seen by WifiReceiver.
				// Otherwise the user gets a tip instead.
				if (m_bIsStartConfig) {
					if (m_bIsHadHost) {
						changeWifiToHost();
					}else {
						ToastUtil.showTips(R.string.ap_config_not_find);
					}
				}else {
					ToastUtil.showTips(R.string.ap_config_explain);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor on the activity's thread, this handler receives
	 * messages from ThreadTime and NMCallBack. Message 1 updates progress, message 2 ends the
	 * window, and message 3 closes the handle.
	 */
	Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 1) {
				// arg1 is the elapsed seconds, from 1 to 60, sent by ThreadTime.
				m_pbTime.setProgress(msg.arg1);
			}else if (msg.what == 2) {
				if (m_bIsConfigSuccess) {
					m_btnStep.setText(getString(R.string.all_finish));
				}else {
					// Failure stops and closes the handle and stops pulling the phone back to
					// WIFI_PANEL. Clearing m_bIsStartConfig blocks further config attempts.
					m_btnStep.setText(getString(R.string.all_ctrl_fail));
					//初始化标志
					m_bIsStartConfig = false;
					NetCore.NMStopRun(m_64NetManage);
					NetCore.NMCloseHandle(m_64NetManage);
					m_64NetManage = 0;
					// The window is over: the phone is no longer pulled back to the host.
					if (m_networkReceiver != null) {
						unregisterReceiver(m_networkReceiver);
						m_networkReceiver = null;
					}
					if (m_timer != null) {
						m_timer.cancel();
					}
				}
			}else if (msg.what == 3) {
				//关闭接口句柄
				NetCore.NMCloseHandle(m_64NetManage);
				m_64NetManage = 0;
			}
		}
	};
	
	/**
	 * Set once a scan shows WIFI_PANEL and never cleared, so config stays available for the rest
	 * of the page.
	 */
	private boolean m_bIsHadHost;
	private WifiReceiver m_receiverWifi;
	private Timer m_timerFinish;
	/**
	 * Handles each scan result by looking for WIFI_PANEL, ignoring case. If it is not found,
	 * another scan is started, so scanning repeats until it appears or the page is destroyed.
	 */
	class WifiReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			m_wifiList = m_wifiManager.getScanResults();
			for (int i = 0; i < m_wifiList.size(); i++) {
				if (m_wifiList.get(i).SSID.trim().equalsIgnoreCase("wifi_panel")) {
					LogUtil.d("wifiList.get(i).SSID = " + m_wifiList.get(i).SSID);
					m_bIsHadHost = true;
					break;
				}
			}
			if (!m_bIsHadHost) {
				m_wifiManager.startScan();
			}
		}
	}
	
	private List<ScanResult> m_wifiList;
	/**
	 * NetCore calls this with each reply after TaskChange registers the activity through
	 * NMSetCallBack. The header is read first, and the same stream then carries the XML body, so
	 * the read order matters. Each successful reply sends the next request, so a failure or
	 * timeout anywhere ends the chain.
	 */
	public void NMCallBack(byte[] bufData)
	{
		InputStream is = new ByteArrayInputStream(bufData);
		DataInput di = new ReverseDataInput(new DataInputStream(is));
		
		StructHeader stHeader = new StructHeader();
		Message msg = new Message();
		try {
			stHeader.readObject(di);
			int s32Len = stHeader.getLength();
			//超时处理
			if (s32Len == 0xFFFF) {
				LogUtil.i("CMD 0x" + Integer.toHexString(stHeader.getCommand()) + "timeout");
			} else {
				switch (stHeader.getCommand()) {
				// The login reply starts the chain by asking the device for its current GetWifiAp
				// settings.
				case 0x9A00:
					LogUtil.d("CMD_REQ_LOGIN");
					byte[] bytesXmlGet = XmlDevice.reqSimpleGet("Host", "GetWifiAp", R.array.GetWifiSettingLabel);
					NetCore.NMReqDeviceXml(m_64NetManage, bytesXmlGet, bytesXmlGet.length);
					break;
				case 0xA106:					
					LogUtil.d("CMD_CMS_SMART_CMD");
					// The XML body follows the header in the same stream that stHeader just read
					// from.
					Document documentDO = XmlDevice.parseInStreamToDoc(is);
					if (documentDO == null) {
						break;
					}
						
					String[] arrayLabels = XmlDevice.getXmlLabel(documentDO);
					if (arrayLabels == null) {
						return;
					}
					// The last label names the request being answered. Replies with fewer than
					// three labels are ignored.
					if (arrayLabels.length >= 3) {
						StructDocument stDocument = new StructDocument();
						stDocument.setDocument(documentDO);				
						String lastLabel = arrayLabels[arrayLabels.length - 1];
						
						if (lastLabel.equals("GetWifiAp")) {
							LogUtil.d("GetWifiAp");
							// The device's reply map keeps its other fields. Only Ssid, Secure and
							// Pwd are replaced with the user's entries, and the set request is
							// written in the order of GetWifiSettingLabel.
							HashMap<String, String> mapLabel = XmlDevice.parseThird(documentDO);
							if (XmlDevice.parseReqIsSuccess(stDocument)) {
								m_arrayLabel = getResources().getStringArray(R.array.GetWifiSettingLabel);
								mapLabel.put("Ssid", XmlDevice.setStrValue(m_etSsid.getText().toString()));
								mapLabel.put("Secure", "TYP,WAP/WAP2|2");
								mapLabel.put("Pwd", XmlDevice.setPwdValue(m_etPassword.getText().toString()));
								byte[] bytesXmlSet = XmlDevice.setSimpleParaOrderly("Host", "SetWifiAp", mapLabel, m_arrayLabel);
								NetCore.NMReqDeviceXml(m_64NetManage, bytesXmlSet, bytesXmlSet.length);
							}else {
								LogUtil.d("GetWifiAp fail");
							}
						}else if (lastLabel.equals("SetWifiAp")) {
							LogUtil.d("SetWifiAp");
							// Once the new settings are accepted, the device is asked to reset.
							if (XmlDevice.parseReqIsSuccess(stDocument)) {
								//重启设备
								byte[] bytes = XmlDevice.reqSimpleGet("Host", "Reset", R.array.ResetLabel);
								NetCore.NMReqDeviceXml(m_64NetManage, bytes, bytes.length);
							}else {
								LogUtil.d("SetWifiAp fail");
							}
						}else if (lastLabel.equals("Reset")) {
							LogUtil.d("Reset");
							if (XmlDevice.parseReqIsSuccess(stDocument)) {
								LogUtil.d("CMD_S_REBOOT");
								// After a successful reset, the loop stops, the host network is
								// disabled and the phone rejoins the network it used at the start.
								// m_wifiConfiguration is set only when changeWifiToHost found a
								// saved configuration matching m_strSsid; without one the phone is
								// left to join whatever network it would join on its own.
								NetCore.NMStopRun(m_64NetManage);
								WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
								wifiMgr.disableNetwork(m_s32WlId);
								wifiMgr.disconnect();
								if (m_wifiConfiguration != null) {
									boolean bIsOk = wifiMgr.enableNetwork(m_wifiConfiguration.networkId, true);							
									LogUtil.d("enableNetwork returned " + bIsOk);
									
									LogUtil.i("wifi ssid=  " + m_wifiConfiguration.SSID);
									LogUtil.i("wifi =  " + m_wifiConfiguration.toString());
								}
								
								m_bIsConfigSuccess = true;
							}else {
								LogUtil.d("Reset fail");
							}
							
							msg.what = 3;
							m_handler.sendMessage(msg);
						}
					}	
					break;
				default:
					break;
				}	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LogUtil.d("NMCallBack finish");
	}
	
	/**
	 * Runs only from btn_config. It locks the form so the typed values stay fixed and registers
	 * NetworkReceiver to follow connection changes. It then records the saved configurations, adds
	 * and enables WIFI_PANEL, shows the progress layout and starts the 60-second ThreadTime
	 * window.
	 */
	public void changeWifiToHost() {
		LogUtil.d("changeWifiToHost");
		
		m_btnConfig.setEnabled(false);  //控制按钮不可操作
		m_etSsid.setEnabled(false);
		m_etPassword.setEnabled(false);
		
		m_networkReceiver = new NetworkReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);  
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(m_networkReceiver, filter);//注册
		
		List<WifiConfiguration> listWifiConfiguration = m_wifiManager.getConfiguredNetworks();
		// The list is null while Wi-Fi is off (it is turned on below); nothing saved is found then.
		if (listWifiConfiguration == null) {
			listWifiConfiguration = Collections.emptyList();
		}
		for(WifiConfiguration wifiConfiguration : listWifiConfiguration) {
			LogUtil.d("wifiConfiguration = " + wifiConfiguration);
			// Saved SSIDs are normally stored in quotes, so both the quoted and the bare form of
			// m_strSsid are compared. The last match wins.
			String strSsid = "\"" + m_strSsid + "\"";
			if (m_strSsid.equals(wifiConfiguration.SSID) || strSsid.equals(wifiConfiguration.SSID)) {
				m_wifiConfiguration = wifiConfiguration;
			}
			// Unlike the scan check, this comparison is case-sensitive.
			if (wifiConfiguration.SSID.equals("WIFI_PANEL") || wifiConfiguration.SSID.equals("\"WIFI_PANEL\"") ) {
				m_wifiHostConfiguration = wifiConfiguration;
			}
		}
		
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (!wifiMgr.isWifiEnabled()) {
			wifiMgr.setWifiEnabled(true);
		}
				
		m_s32WlId = wifiConnectHost();
		LogUtil.d("add Network returned " + m_s32WlId);
		
		// addNetwork returns -1 on failure. In that case the host network saved earlier is enabled
		// instead, if the loop above found one; without it the phone cannot join the host.
		if (m_s32WlId < 0 ) {
			
			boolean bIsOk = m_wifiHostConfiguration != null
					&& wifiMgr.enableNetwork(m_wifiHostConfiguration.networkId, true);
			LogUtil.d("enableNetwork returned " + bIsOk);	
			
			if (!bIsOk) {
				ToastUtil.showTips(R.string.ap_config_change_wrong);
				m_layoutConfig.setVisibility(View.GONE);
			}else {
				
				//通过ConnectivityManager类
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
				// This state is only logged. NetworkReceiver reacts to the actual connection.
				NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
				//判断网络是否已经连接
				boolean isConnected = info.isConnected();
				if (isConnected) {
					LogUtil.d("Connecting1");
				}else {
					LogUtil.d("No connecting2");
				}
			}
		}else {
			// Passing true disables the other saved networks, so the phone is pushed onto
			// WIFI_PANEL rather than staying where it was.
			boolean bIsOk = wifiMgr.enableNetwork(m_s32WlId, true);
			LogUtil.d("enableNetwork returned " + bIsOk);
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
			//判断网络是否已经连接
			boolean isConnected = info.isConnected();
			if (isConnected) {
				LogUtil.d("Connecting");
			}else {
				LogUtil.d("No Connecting");
			}
		}
		
		// The layout is shown and the timer started on every path, including the one where
		// enabling failed.
		m_layoutConfig.setVisibility(View.VISIBLE);	
		
		//启动时间线程
		ThreadTime threadTime = new ThreadTime();
		threadTime.start();
	}
	/**
	 * Sends message 1 every second with the elapsed count, then message 2. On success the count
	 * jumps to 60. For example, success after 12 ticks sends progress 60 and ends the loop, so
	 * message 2 then reports the success.
	 */
	public class ThreadTime extends Thread {
		@Override
		public void run() {
			int s32Time = 0;
			while (s32Time < 60) {
				++s32Time;
				SystemClock.sleep(1000);
				Message msg = new Message();
				msg.what = 1;
				if (m_bIsConfigSuccess) {
					s32Time = 60;
				}
				msg.arg1 = s32Time;
				m_handler.sendMessage(msg);
			}
			
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = s32Time;
			m_handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onDestroy() {
		// m_networkReceiver exists only from changeWifiToHost until the window ends, so it is
		// unregistered only while it is registered.
		if (m_networkReceiver != null) {
			unregisterReceiver(m_networkReceiver);
			m_networkReceiver = null;
		}
		if(m_receiverWifi != null)
		{
			unregisterReceiver(m_receiverWifi);
		}
		// Pending logins and checks end with the page, and so does a handle still open.
		if (m_timer != null) {
			m_timer.cancel();
		}
		m_timerFinish.cancel();
		// The handle is stopped and closed only if one is still open, which avoids closing a
		// handle that is already zero.
		if (m_64NetManage != 0) {
			NetCore.NMStopRun(m_64NetManage);
			NetCore.NMCloseHandle(m_64NetManage);
			m_64NetManage = 0;
		}
		super.onDestroy();
		LogUtil.d("onDestory()");
	}
	
	/**
	 * Handles Wi-Fi broadcasts during the window. When the phone is on WIFI_PANEL, it schedules
	 * one TaskChange a second later. When the phone is on another network, it either stops after
	 * success or adds WIFI_PANEL again and enables it. Repeated disconnects from WIFI_PANEL lead
	 * to a delayed CheckTaskChange.
	 */
	public class NetworkReceiver extends BroadcastReceiver{  
		@Override
		public void onReceive(Context context, Intent intent) {  
			ConnectivityManager connectivityManager = (ConnectivityManager) context  
					.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo.State state = connectivityManager.getNetworkInfo(  
					ConnectivityManager.TYPE_WIFI).getState();  
			
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			// Trimmed but still possibly quoted, so both the quoted and the bare name are compared
			// below.
			String strSsid = wifiInfo.getSSID().trim();
			if (state == NetworkInfo.State.CONNECTING  
					|| state == NetworkInfo.State.CONNECTED  ) { 
				if (state == NetworkInfo.State.CONNECTING) {
					LogUtil.i("State.CONNECTING SSID:" + wifiInfo.getSSID() );  
				}else {
					LogUtil.i("State.CONNECTED SSID:" + wifiInfo.getSSID() );
				}
				 
				if (strSsid != null) {  
					if (strSsid.equals("WIFI_PANEL") || strSsid.equals("\"WIFI_PANEL\"") ) 
					{   
						LogUtil.d("WIFI_PANEL " + "connecting");
						if (!m_bIsConnectHost) {
							if (m_taskChange != null) {
								m_taskChange.cancel();
							}
							
							m_taskChange = new TaskChange();
							if (m_timer != null) {
								m_timer.cancel();
							}
							
							m_timer = new Timer();
							m_timer.schedule(m_taskChange, 1000);
							m_bIsConnectHost = true;
						}
					} else {  
						LogUtil.d(wifiInfo.getSSID() + "connecting");
						// The phone leaving WIFI_PANEL after a successful reset is expected, so
						// the pending timers are cancelled instead of reconnecting.
						if (m_bIsConnectHost && m_bIsConfigSuccess) {
							m_bIsConnectHost = false;
							if (m_timerFinish != null) {
								m_timerFinish.cancel();
							}
							if (m_timer != null) {
								m_timer.cancel();
							}
						} else {
							m_bIsConnectHost = false;
							m_s32WlId = wifiConnectHost();
							LogUtil.d("add Network returned " + m_s32WlId);
							
							boolean bIsOk = wifiMgr.enableNetwork(m_s32WlId, true);
							LogUtil.d("enableNetwork returned " + bIsOk);		
						}
					}  
				}  
			} else if (state == NetworkInfo.State.DISCONNECTED || state == NetworkInfo.State.DISCONNECTING ) {  
				
				LogUtil.i("State.DISCONNECTED SSID:" + wifiInfo.getSSID() );  
				if (strSsid.equals("WIFI_PANEL") || strSsid.equals("\"WIFI_PANEL\"") ) {
					// The counter goes from 0 to 5 over the first five disconnects. The sixth and
					// every later one schedules a check in 3 s, replacing any pending task.
					if (m_s32NetworkReceiverNum >= 5) {
						CheckTaskChange checkTaskChange = new CheckTaskChange();
						if (m_timer != null) {
							m_timer.cancel();
						}						
						m_timer = new Timer();
						m_timer.schedule(checkTaskChange, 3000);	
					}else {
						++m_s32NetworkReceiverNum;
					}
				} 
			}else{  
				LogUtil.i("State = " + state );  
			}  
		}  
	}	
	
	/**
	 * Runs 3 s after repeated disconnects. If the phone is back on WIFI_PANEL and no login is
	 * pending, it schedules TaskChange the same way NetworkReceiver does.
	 */
	class CheckTaskChange extends TimerTask {
		public void run() {
			LogUtil.d("CheckTaskChange");
			//获得手机的wifi管理者对象
			WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			//获得当前连接Wifi的相关信息
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			String strSsid= wifiInfo.getSSID().trim();
			
			if (strSsid.equals("WIFI_PANEL") || strSsid.equals("\"WIFI_PANEL\"") ) 
			{   					
				//判断标志
				if (!m_bIsConnectHost) {
					if (m_taskChange != null) {
						m_taskChange.cancel();
					}
										
					m_taskChange = new TaskChange();
					if (m_timer != null) {
						m_timer.cancel();
					}
					
					m_timer = new Timer();
					m_timer.schedule(m_taskChange, 1000);
					m_bIsConnectHost = true;
				}
			}
		}
	}
	
	/**
	 * Runs on the timer thread. If the phone is on WIFI_PANEL, it builds the local connection info
	 * for the device, replaces any open handle, registers this activity for replies, then starts
	 * and logs in. The login reply then reaches NMCallBack. Otherwise it clears the guard and
	 * enables WIFI_PANEL again.
	 */
	class TaskChange extends TimerTask {
		public void run() {
			int s32Index = 0;
			LogUtil.d("TaskChange()=" + s32Index);
			//获得手机的wifi管理者对象
			WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			//获得当前连接Wifi的相关信息
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			String strSsid = wifiInfo.getSSID().trim();
			
			if (strSsid != null) {  
				LogUtil.d("TaskChange()=" + s32Index);
				if (strSsid.equals("WIFI_PANEL") || strSsid.equals("\"WIFI_PANEL\"") ) 
				{   					
					LogUtil.d("TaskChange()=" + s32Index);
					//得到WiFi参数
					StructNetInfo stNetInfo = new StructNetInfo();
					stNetInfo.setName("");
					stNetInfo.setDomain("192.168.1.1");
					stNetInfo.setPort(18034);
					stNetInfo.setCh(0);
					stNetInfo.setId("admin");
					stNetInfo.setPsw("12345");
					stNetInfo.setType(0);
					// Any earlier handle is closed first, so only the newest handle is kept in
					// m_64NetManage.
					if(m_64NetManage != 0)
					{
						NetCore.NMCloseHandle(m_64NetManage);
					}
					
					LogUtil.d("TaskChange()=" + s32Index);
					m_64NetManage = NetCore.NMOpenHandle(NetCore.NET_CORE_LOCAL);
					LogUtil.d("TaskChange()=" + s32Index);
					// The callback and the connection info are set before NMStartRun and NMLogin
					// are called.
					NetCore.NMSetCallBack(m_64NetManage, MaApConfigActivity.this);
					LogUtil.d("TaskChange()=" + s32Index);
					try {
						ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
						
						NetCore.NMSetNetInfo(m_64NetManage, baos.toByteArray(), baos.size());
					} catch (IOException e) {
						e.printStackTrace();
					}
					LogUtil.d("TaskChange()=" + s32Index);
					NetCore.NMStartRun(m_64NetManage);
					NetCore.NMLogin(m_64NetManage);
					LogUtil.d("TaskChange()=" + s32Index);
				}else {
					m_bIsConnectHost = false;
					m_s32WlId = wifiConnectHost();
					LogUtil.d("add Network returned " + m_s32WlId);
					
					boolean bIsOk = wifiMgr.enableNetwork(m_s32WlId, true);
					LogUtil.d("enableNetwork returned " + bIsOk);		
				}
			} else {
				m_bIsConnectHost = false;
				m_s32WlId = wifiConnectHost();
				LogUtil.d("add Network returned " + m_s32WlId);
				
				boolean bIsOk = wifiMgr.enableNetwork(m_s32WlId, true);
				LogUtil.d("enableNetwork returned " + bIsOk);	
			}
		}
	}
	
	/**
	 * Builds a WPA-PSK configuration for the WIFI_PANEL network and adds it. It returns the id
	 * from addNetwork, which is -1 on failure. Each call builds a new configuration.
	 */
	private int wifiConnectHost() {
		LogUtil.d("wifiConnectHost()");
		WifiManager wifiMgr =(WifiManager)getSystemService(Context.WIFI_SERVICE);   
		WifiConfiguration wc = new WifiConfiguration();
		// On Lollipop and later the SSID is given without quotes, and on earlier versions it is
		// quoted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wc.SSID = "WIFI_PANEL";	
		}else {
			wc.SSID = "\"WIFI_PANEL\"";

		}
		// A preSharedKey in quotes is read by WifiConfiguration as an ASCII passphrase rather than
		// a hex key.
		wc.preSharedKey = "\"wf012345\"";
	    // Marked hidden so the phone probes for the network by name even if it is not broadcast.
	    wc.hiddenSSID = true;   
	    wc.status = WifiConfiguration.Status.ENABLED;       
	    wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);  
	    wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);  
	    wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  
	    wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);  
	    wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);   
	    wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);  
	    
	    int s32Res = wifiMgr.addNetwork(wc); 
	    return s32Res;
	}
}
