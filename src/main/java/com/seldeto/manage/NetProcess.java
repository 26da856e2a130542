/*
 * Starts and stops networking from stored data. setup loads areas and devices from the database
 * into MaApplication and configures NetManage with the registration domain and port. When P2P is
 * enabled, it also opens, points and starts the NetManageAll handle before adding each matching
 * device. destroy and exit take both native handles, clear them in the singletons, and stop and
 * close them on a ThreadDestroy thread.
 */
package com.seldeto.manage;

import android.content.Context;

import com.database.MaDataBase;
import com.seldeto.api.NetCore;
import com.britenex.MaApplication;
import com.tech.struct.StructNetInfo;
import com.tech.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class NetProcess {
	
	/**
	 * Setup process core code
	 * 核心代码
	 * @param context
	 */
	public static void setup(Context context)
	{
		LogUtil.d("setup()");
		MaDataBase db = new MaDataBase(context);
		List<HashMap<String, Object>> listMapMainArea = db.fetchAreaAllData();
		List<HashMap<String, Object>> listMapMainDevice = db.fetchDeviceAllData();
		
		MaApplication.setMainAreaList(listMapMainArea);
		MaApplication.setMainDevList(listMapMainDevice);
		
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain(MaApplication.getRegAddress());
		stNetInfo.setPort(MaApplication.getRegPort());
		//init
		NetManage.getSingleton().init();
		//serial information
		NetManage.getSingleton().setNetInfo(stNetInfo);

		// P2P is opened, given its server and started before the device loop, because addDevice
		// and its login use the stored handle.
		if(MaApplication.isHaveP2p()){
			//open
			NetManageAll.getSingleton().openHandle(NetCore.NET_CORE_XML);
			//set server
			NetManageAll.getSingleton().setServer(MaApplication.getP2pAddress());
			//start
			NetManageAll.getSingleton().startRun();
		}
		
		String strFlag = MaApplication.getP2pFlag();
		
		for(int i = 0; i < listMapMainDevice.size(); i++){
			HashMap<String, Object> hmSingle = listMapMainDevice.get(i);
			String strDid = (String) hmSingle.get("P2pId");
			if(strDid != null){
				//密码
				String strPsw = (String) hmSingle.get("P2pUserPwd");
				// A missing password becomes an empty string rather than skipping the device.
				if(strPsw == null){
					strPsw = "";
				}
				// A device is added only when P2P is on and its P2pId is longer than 8 characters
				// and starts with the P2P flag.
				if(strDid.length() > 8 && MaApplication.isHaveP2p() && strDid.startsWith(strFlag)){
					NetManageAll.getSingleton().addDevice(strDid, strPsw);
				}
			}
			
		}
		LogUtil.d("setup() finish");

	}
	
	/**
	 * Destroy process core code
	 * 核心代码
	 * @param context
	 */
	public static void destroy(Context context)
	{
		LogUtil.d("destroy()");
		// Handles are read and cleared on the calling thread so nothing new uses them, while the
		// stop and close run on ThreadDestroy.
		long s64NetManage = NetManage.getSingleton().getManage();
		NetManage.getSingleton().resetManage();
		
		if(MaApplication.isHaveP2p()){
			long s64NetManageAll = NetManageAll.getSingleton().getManageAll();
			NetManageAll.getSingleton().resetManageAll();
			new ThreadDestroy(s64NetManage, s64NetManageAll).start();
		}else{
			// Passing 0 for the P2P handle makes ThreadDestroy skip it.
			new ThreadDestroy(s64NetManage, 0).start();
		}
		
		LogUtil.d("destroy() finish");
	}
	
	/**
	 * Exit process core code
	 * 核心代码
	 * @param context
	 */
	public static void exit(Context context)
	{
		// Same handover as destroy.
		LogUtil.d("exit()");
		long s64NetManage = NetManage.getSingleton().getManage();
		NetManage.getSingleton().resetManage();
		  
		if(MaApplication.isHaveP2p()){
			long s64NetManageAll = NetManageAll.getSingleton().getManageAll();
			NetManageAll.getSingleton().resetManageAll();
			new ThreadDestroy(s64NetManage, s64NetManageAll).start();
		}else{
			new ThreadDestroy(s64NetManage, 0).start();
		}
		
	}
	
	static class ThreadDestroy extends Thread
	{
		long m_s64NetManage = 0;
		long m_s64NetManageAll = 0;
		
		public ThreadDestroy(long s64NetManage, long s64NetManageAll)
		{
			m_s64NetManage = s64NetManage;
			m_s64NetManageAll = s64NetManageAll;
		}
		
		@Override
		public void run() {
			// Each handle is stopped before it is closed, and a 0 handle is skipped.
			if(m_s64NetManage != 0){
				NetCore.NMStopRun(m_s64NetManage);
				NetCore.NMCloseHandle(m_s64NetManage);
			}
			// The P2P handle was taken only while P2P was on; 0 means there is none.
			if(m_s64NetManageAll != 0){
				NetCore.NAStopRun(m_s64NetManageAll);
				NetCore.NACloseHandle(m_s64NetManageAll);
			}
		}
	}
	
}
