/*
 * Wraps one native P2P handle from NetCore and tracks, per device id, whether login succeeded and
 * whether the link is direct P2P or relayed. openHandle must run first: it stores the handle and
 * registers this object, so native code delivers replies to NACallBack. setServer, setNetInfo,
 * startRun and addDevice then act on that handle. addDevice seeds both state maps and starts a
 * login request on a background thread. NACallBack parses each XML reply, updates the maps for
 * login and offline replies, and posts most other documents to the Handler given to
 * registerHandler.
 */
package com.seldeto.manage;

import android.os.Handler;
import android.os.Message;

import com.seldeto.api.NetCore;
import com.britenex.R;
import com.tech.io.ReverseDataInput;
import com.tech.struct.StructDocument;
import com.tech.struct.StructHeader;
import com.tech.struct.StructNetInfo;
import com.tech.util.LogUtil;
import com.tech.util.StreamUtil;
import com.tech.xml.XmlDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Manage all net function 
 * 管理所有网络操作功能
 */
public class NetManageAll{

	/**
	 * Native handle returned by NAOpenHandle, where 0 means none is open; setNetInfo, startRun,
	 * stopRun, the login branch of NACallBack and reqLogin skip their native calls while it is 0.
	 */
	private long m_s64NetManageBase = 0;
	/**
	 * Per-device state keyed by device id. addDevice seeds both maps with LOGIN_FAILURE and
	 * MODE_RELAY, and NACallBack updates them from login and offline replies on the native
	 * thread, so both are synchronized.
	 */
	private Map<String, Integer> m_hmP2pLogin = Collections.synchronizedMap(new HashMap<String, Integer>());
	private Map<String, Integer> m_hmP2pMode = Collections.synchronizedMap(new HashMap<String, Integer>());
	
	public static final int LOGIN_FAILURE = 0;
	public static final int LOGIN_SUCCESS = 1;
	
	public static final int MODE_RELAY = 0;
	public static final int MODE_P2P = 1;

	/**
	 * volatile so the double-checked locking in getSingleton hands other threads a fully built
	 * instance.
	 */
	private static volatile NetManageAll m_singleton = null;
	
	private Handler m_handler;
	
	private NetManageAll()
	{
		
	}
	
	public static NetManageAll getSingleton()
	{
		// The first check avoids locking once the instance exists; the second, inside the lock,
		// stops two threads that both saw null from each building one.
		if(m_singleton == null){
			synchronized (NetManageAll.class) {
				if(m_singleton == null){
					m_singleton = new NetManageAll();
				}
			}
			
		}
		
		return m_singleton;
	}
	
	public int getP2pLogin(String strDid)
	{
		int s32Result = 0;
		try {
			// For an id never added, get returns null and unboxing it throws; the exception is
			// caught and 0, which equals LOGIN_FAILURE, is returned.
			s32Result = m_hmP2pLogin.get(strDid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s32Result;
	}
	
	/**
	 * A device that was never added reads as relayed (MODE_RELAY), as addDevice first sets it.
	 */
	public int getP2pMode(String strDid)
	{
		Integer s32Mode = m_hmP2pMode.get(strDid);
		return s32Mode == null ? MODE_RELAY : s32Mode;
	}
	
	/**
	 * Only one handler is kept; a later call replaces it, and NACallBack reads this field when
	 * posting documents.
	 */
	public void registerHandler(Handler handler){
		m_handler = handler;
	}
	
	void sendMessage(Handler handler, Message message){
		if(handler != null){
			handler.sendMessage(message);
		}
	}
	
	public void openHandle(int s32Type)
	{
		// Opens only once: a second call while a handle is held logs an error and keeps the old
		// handle, so the field must be cleared by resetManageAll or finalClose before reopening.
		if(m_s64NetManageBase == 0){
			m_s64NetManageBase = NetCore.NAOpenHandle(s32Type);
			// Registers this object as the native callback target, so replies arrive in NACallBack
			// on the native thread.
			NetCore.NASetCallBack(m_s64NetManageBase, this);
		}else{
			LogUtil.e("openHandle() wrong");
		}
	}
	
	public void setServer(String strP2pAddress)
	{
		NetCore.NASetServer(m_s64NetManageBase, strP2pAddress);
	}
	
	//serial information
	public void setNetInfo(StructNetInfo stNetInfo){
		if(m_s64NetManageBase != 0){
			try {
				// The struct serializes itself to a byte stream, and the array and its length go
				// to native code together.
				ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
				NetCore.NASetNetInfo(m_s64NetManageBase, baos.toByteArray(), baos.size());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			LogUtil.e("setNetInfo() wrong");
		}
	}
	
	//start up
	public void startRun()
	{
		if(m_s64NetManageBase != 0){
			NetCore.NAStartRun(m_s64NetManageBase);
		}
	}
	
	//stop
	public void stopRun()
	{
		if(m_s64NetManageBase != 0){
			NetCore.NAStopRun(m_s64NetManageBase);
		}
	}
	
	//UnInit
	public void unInit()
	{
		NetCore.NAStopRun(m_s64NetManageBase);
		NetCore.NAUnInit(m_s64NetManageBase);
	}
	
	public long getManageAll()
	{
		return m_s64NetManageBase;
	}
	
	public void resetManageAll()
	{
		// Forgets the handle without closing it; whoever read it through getManageAll takes over
		// stopping and closing it, as NetProcess does on a background thread.
		m_s64NetManageBase = 0;
	}
	
	public boolean isConnected(String strDid)
	{
		return NetCore.NAIsConnected(m_s64NetManageBase, strDid);
	}
	
	/**
	 * Add a P2P device and request its login
	 * @param strXmlP2pId P2p id
	 * @param strXmlP2pPwd device password
	 */
	public void addDevice(String strXmlP2pId, String strXmlP2pPwd)
	{
		LogUtil.d("addDevice strXmlP2pId = " + strXmlP2pId);
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDid(strXmlP2pId);
		// Every device is added under the fixed user id "admin"; only the password comes from the
		// caller.
		stNetInfo.setId("admin");
		stNetInfo.setPsw(strXmlP2pPwd);
		
		try {
			ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
			LogUtil.d("addDevice baos = " + baos.size());
			// If serializing throws, the native add is skipped, but the maps are still seeded and
			// login is still requested.
			NetCore.NAAddDev(m_s64NetManageBase, baos.toByteArray(), baos.size());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Seeding runs before reqLogin, so a later login reply handled in NACallBack is not
		// overwritten by these defaults; adding the same id again resets it to failed and relayed.
		m_hmP2pLogin.put(stNetInfo.getDid(), LOGIN_FAILURE);
		m_hmP2pMode.put(stNetInfo.getDid(), MODE_RELAY);
		
		reqLogin(stNetInfo.getDid(), stNetInfo.getId(), stNetInfo.getPsw());
	}
	
	public void delDevice(String strDid)
	{
		NetCore.NADelDev(m_s64NetManageBase, strDid);
	}

	//close the P2P handle
	public void finalClose()
	{
		// Closes the native handle and zeroes the field, after which openHandle can open a new
		// one.
		NetCore.NACloseHandle(m_s64NetManageBase);
		m_s64NetManageBase = 0;
		
	}
	
	public void NACallBack(byte[] data){
		
		LogUtil.d("data = " + data.length);
		
		// Frames of 8 bytes or fewer are ignored. A frame starting 0x55 0xAA is a binary header;
		// any other frame begins with a 32-byte GBK device id followed by an XML document.
		if(data.length > 8){
			InputStream inStream = new ByteArrayInputStream(data);
			// Both readers sit on inStream, which the XML parser below reads after the id bytes.
			DataInput in = new ReverseDataInput(new DataInputStream(inStream));
	        try {
			if((data[0] == (byte) 0x55) && (data[1] == (byte) 0xaa)){
				StructHeader stHeader = new StructHeader();
				try {
					stHeader.readObject(in);
					// A length field of 0xffff marks a command timeout; it is only logged, and
					// header frames never reach the handler.
					if(stHeader.getLength() == 0xffff){
						LogUtil.i("CMD 0x" + Integer.toHexString(stHeader.getCommand()) 
								+ "timeout");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}else{
		        	// devcie's address
		        	String strDid = StreamUtil.readStringGbk(in, 32);
		        	Message message = new Message();
		        	// Frames carrying this fixed id are dropped without parsing.
		        	if(!strDid.equals("0000-000000-00000")){
			        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    	    DocumentBuilder builder = factory.newDocumentBuilder();
			    	    //never resolve external entities
			    	    builder.setEntityResolver(new EntityResolver() {
			    	    	@Override
			    	    	public InputSource resolveEntity(String publicId, String systemId) {
			    	    		// Returning an empty source rather than null keeps the parser from
			    	    		// falling back to its default lookup for external entities.
			    	    		return new InputSource(new StringReader(""));
			    	    	}
			    	    });
			    	    //Resolution xml
			    	    Document document = builder.parse(inStream);
			    	    //tag names
		    	    	String[] arrayLabels = XmlDevice.getXmlLabel(document);
		    	    	
		    	    	// Null labels end the callback with no state change and no message.
		    	    	if(arrayLabels == null || document == null){
		    	    		LogUtil.e("Wrong null document arrayLabels");
		    	    		return;
		    	    	}
			    	    
		    	    	//online state
		    	    	if((arrayLabels[0] != null && arrayLabels[0].equals("Alive"))
		    	    			|| (arrayLabels[0] != null && arrayLabels[0].equals("NmxOnline"))){
		    	    		//keep alive
		    	    		
		    	    	}else if(arrayLabels[0] != null && arrayLabels[0].equals("NmxOffline")){
		    	    		//offline sate
		    	    		m_hmP2pLogin.put(strDid, LOGIN_FAILURE);
		    	    		// An offline notice resets the device to failed and relayed, the same
		    	    		// defaults that addDevice sets.
		    	    		m_hmP2pMode.put(strDid, MODE_RELAY);
		    	    	}else if(arrayLabels[0] != null && arrayLabels[0].equals("Root")
		    	    			&& arrayLabels[1] == null){
		    	    		
		    	    	}else if(((arrayLabels[1] != null && arrayLabels[1].equals("Alarm")) 
		    	    			&& (arrayLabels[2] != null && arrayLabels[2].equals("Info"))) 
		    	    			|| arrayLabels.length < 3){
		    	    		
		    	    		
		    	    	}else{
		    	    	    // Only this branch posts to the handler; alive, online, offline,
		    	    	    // root-only and Alarm/Info notices stop above.
		    	    	    StructDocument stDocument = new StructDocument();
		    	    	    stDocument.setDocument(document);
		    	    	    if(arrayLabels[2] != null){
		    	    	    	stDocument.setLabel(arrayLabels[2]);
		    			    	stDocument.setArrayLabels(arrayLabels);
			    	    		// Labels other than Login need no local work here and are only
			    	    		// posted below.
			    	    		LogUtil.i("strLabel = " + arrayLabels[2]);
			    	    		if(arrayLabels[2].equals("Login")){
			    	    			//keep alive
			    	    			if(m_s64NetManageBase != 0){
				    	        		// Keep-alive is switched on for any Login reply, whether
				    	        		// or not it reports success.
				    	        		NetCore.NAKeepAlive(m_s64NetManageBase, strDid, true);
				    	        	}
				    	        	
			    	    			//success
			    	    			String strErrId = XmlDevice.getLabelResult(
			    	    					XmlDevice.parseThird(stDocument.getDocument()).get("Err"));
			    	    			 // An Err value of "00" means success and any other value
			    	    			 // means failure; for example, Err "01" stores LOGIN_FAILURE
			    	    			 // and MODE_RELAY.
			    	    			 if(strErrId.equals("00")){ //Login success
			    	    				//成功
				    	    			m_hmP2pLogin.put(strDid, LOGIN_SUCCESS);
				    	    			// After a successful login, the native layer reports
				    	    			// whether the link is direct, which picks MODE_P2P or
				    	    			// MODE_RELAY.
				    	    			if(NetCore.NAIsP2pMode(m_s64NetManageBase, strDid)){ //p2p mode
				    	    				m_hmP2pMode.put(strDid, MODE_P2P);
				    	    			}else{ //relay mode
				    	    				m_hmP2pMode.put(strDid, MODE_RELAY);
				    	    			}
			    	    			 }else{
			    	    				//失败 
			    	    				m_hmP2pLogin.put(strDid, LOGIN_FAILURE);
			    	    				m_hmP2pMode.put(strDid, MODE_RELAY);
			    	    			 }
		    	    		    
			    	    		}else if((arrayLabels[2] != null && arrayLabels[2].equals("CurrentStatus"))
			    	    				|| (arrayLabels[2] != null && arrayLabels[2].equals("SetAlarmStatus"))
			    	    				|| (arrayLabels[2] != null && arrayLabels[2].equals("AreaList"))
			    	    				|| stDocument.getLabel().equals("AddArea")
			    	    				|| stDocument.getLabel().equals("DevList")//设备列表
	    	    			    		|| stDocument.getLabel().equals("AddDev")
	    	    			    		|| stDocument.getLabel().equals("UpdateDevStatus")
	    	    			    		){

			    	    			
			    	    		}else if(stDocument.getLabel().equals("GetDoorBell")){
	    	    			    		
			    	    		}
		    	    	    }else if(arrayLabels[1] != null){
		    	    	    	// Without a label at index 2, the document is still posted, tagged
		    	    	    	// with the index 1 label or, failing that, the index 0 label.
		    	    	    	stDocument.setLabel(arrayLabels[1]);
		    	    	    }else if(arrayLabels[0] != null){
		    	    	    	stDocument.setLabel(arrayLabels[0]);
		    	    	    }
		    	    			    	    			    		
		    	    			    	    	
		    		        // Documents post with what 4660 and the StructDocument as obj; with no
		    		        // registered handler they are dropped.
		    		        message.what = 4660;
		    		    	message.obj = stDocument;
		    		    	
		    		    	if(m_handler != null){
		    			    	m_handler.sendMessage(message);
		    		    	}
			        	}
		        	}//end if(!strDid.equals("0000-000000-00000"))
		       }
			}catch (IOException e) {
	    		// Read, parser-setup and parse failures are only printed, and the frame is
	    		// dropped.
	    		e.printStackTrace();
			}catch(ParserConfigurationException e){
				e.printStackTrace();
			}catch(SAXException e){
				e.printStackTrace();
			}
		}//end if(data.length > 8)
	}
	
	// login
	public void reqLogin(final String strDid, 
			final String strUserId, final String strPsw)
	{
		// Each call starts its own thread, so building and sending the request never blocks the
		// caller.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String, String> mapLabel = new HashMap<String, String>();
				// UserId is optional; the password is always included, encoded by setPwdValue.
				if(strUserId != null){
					mapLabel.put("UserId", XmlDevice.setStrValue(strUserId));
				}
				mapLabel.put("UserPsw", XmlDevice.setPwdValue(strPsw));
			    byte[] bytesXml = XmlDevice.setSimplePara("Client", "Login", 
			    		mapLabel, R.array.ClientLogin);
			    // Checked on the worker thread, so a handle cleared between the call and this
			    // point skips the send.
			    if(m_s64NetManageBase != 0){
			    	NetCore.NAReqDeviceXmlLogin(m_s64NetManageBase, strDid, 
			    			bytesXml, bytesXml.length);
			    }
			}
		}).start();
		
	}
}
