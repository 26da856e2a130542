/*
 * Wraps one native NM handle in a process-wide singleton. Request methods serialize structs or XML
 * into bytes and pass them with the handle to NetCore. NMCallBack, public for the object
 * registered with NMSetCallBack, decodes incoming buffers either as a binary header plus struct or
 * as XML, then posts the result as a Message to the Handler stored by the latest request. The
 * handle opens lazily: the req methods other than the reqSet ones call init when it is 0, and
 * finalClose or resetManage set it back to 0.
 */
package com.seldeto.manage;

import android.os.Handler;
import android.os.Message;

import com.seldeto.api.NetCore;
import com.tech.io.ReverseDataInput;
import com.tech.struct.StructCameraPara;
import com.tech.struct.StructCameraVdaPara;
import com.tech.struct.StructCmsUserInfo;
import com.tech.struct.StructDeviceInfo;
import com.tech.struct.StructDocument;
import com.tech.struct.StructHeader;
import com.tech.struct.StructNetInfo;
import com.tech.struct.StructNetworkPara;
import com.tech.struct.StructWifiNetworkPara;
import com.tech.util.LogUtil;
import com.tech.util.StreamUtil;
import com.tech.xml.XmlDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;

public class NetManage {
	
	/**
	 * Volatile, so the double-checked locking in getSingleton publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile NetManage m_singleton = null;
	/**
	 * One handler is shared by all requests. Each request overwrites it, so replies to an earlier
	 * request go to whichever handler the latest request supplied.
	 */
	private Handler m_handler;
	
	/**
	 * 0 means no native handle is held. init and the lazy checks in the request methods test for
	 * it.
	 */
	private long m_s64NetManage = 0;

	private NetManage() {
		init();
	}
	
	public static NetManage getSingleton() {
		if (m_singleton == null) {
			synchronized (NetManage.class) {
				if (m_singleton == null) {
					m_singleton = new NetManage();
				}
			}
		}
		return m_singleton;
	}
	
	/**
	 * Opening, registering this object and calling NMStartRun happen only when no handle is held,
	 * so repeat calls do nothing.
	 */
	public void init() {
		if (m_s64NetManage == 0){
			m_s64NetManage = NetCore.NMOpenHandle(NetCore.NET_CORE_TAP);
			NetCore.NMSetCallBack(m_s64NetManage, this);
			NetCore.NMStartRun(m_s64NetManage);
		}
	}
	
	private StructNetInfo m_stNetInfo;
	
	/**
	 * The struct is stored before serialization, so getNetInfo returns it even if serializing
	 * throws and nothing reaches the native side.
	 */
	public void setNetInfo(StructNetInfo stNetInfo){
		m_stNetInfo = stNetInfo;
		try {
			ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
			NetCore.NMSetNetInfo(m_s64NetManage, baos.toByteArray(), baos.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void startRun(){
		NetCore.NMStartRun(m_s64NetManage);
	}
	
	public void stopRun(){
		NetCore.NMStopRun(m_s64NetManage);
	}
	
	/**
	 * Zeroing the handle after the close lets the next lazy init open a fresh handle instead of
	 * reusing the closed one.
	 */
	public void finalClose(){
		NetCore.NMCloseHandle(m_s64NetManage);
		m_s64NetManage = 0;
	}
	
	public long getManage(){
		return m_s64NetManage;
	}
	
	/**
	 * Forgets the handle without calling NMCloseHandle. The next request that checks for 0 opens a
	 * new one.
	 */
	public void resetManage(){
		m_s64NetManage = 0;
	}
	
	/**
	 * bufXml must be non-null, since its length is read, and its full length is sent.
	 */
	public void reqTap(Handler handlerActivity, byte[] bufXml, int s32Command){
		m_handler = handlerActivity;
		if (m_s64NetManage == 0){
			init();
		}
		NetCore.NMReqTap(m_s64NetManage, bufXml, bufXml.length, s32Command);
	}
	
	public void reqOnceTap(Handler handler, String strIp, int s32Port, byte[] bufXml, int s32Command) {
		m_handler = handler;
		if (m_s64NetManage == 0){
			init();
		}
		NetCore.NMReqOnceTap(m_s64NetManage, strIp, s32Port, bufXml, bufXml.length, s32Command);
	}
	
	/**
	 * Buffers shorter than 34 bytes are rejected, because the bytes at offsets 32 and 33 hold the
	 * marker read below.
	 */
	public void NMCallBack(byte[] bufData){
		if (bufData == null || bufData.length < 34){
			LogUtil.e("NMCallBack invalid length");
			return;
		}
		LogUtil.e("NMCallBack length = " + bufData.length);
		// Byte 33 is the high byte and byte 32 the low byte. For 0xAA at 33 and 0x55 at 32: 170 <<
		// 8 = 43520, plus 85 gives 43605.
		int s32Header = bufData[33] & 0xff;
		s32Header <<= 8;
		s32Header += bufData[32];
		// 0xAA55 marks a binary struct packet, anything else is XML
		if (s32Header == 43605){
			InputStream inData = new ByteArrayInputStream(bufData);
			DataInput dis = new ReverseDataInput(new DataInputStream(inData));
			try {
				// Skips the 32-byte prefix. The StructHeader read next supplies the command and
				// length that choose the payload decoder.
				StreamUtil.readStringGbk(dis, 32);
				Message msg = new Message();
				StructHeader stHeader = new StructHeader();
				stHeader.readObject(dis);
				// Commands without a case send no message.
				switch (stHeader.getCommand()) {
					case 0xa101:
						if (m_handler != null){
							// For 0xa101 the payload is one int, which is delivered in arg1.
							msg.arg1 = dis.readInt();
							msg.what = stHeader.getCommand();
							m_handler.sendMessage(msg);
						}
						break;
					case 0x9800:/** Get device info */
						
						// The struct is decoded only when the header length equals its fixed size.
						// Otherwise the message is still sent, with obj null and arg1 0.
						if (stHeader.getLength() == StructDeviceInfo.getSize()){
							StructDeviceInfo stDevInfo = new StructDeviceInfo();
							stDevInfo.readObject(dis, StructDeviceInfo.getSize());
							msg.obj = stDevInfo;
							msg.arg1 = 0;
							msg.arg2 = stHeader.getLength();
						} else {
							LogUtil.e("Some unknow CMD_R_DEV_INFO len = " + stHeader.getLength());
						}
						
						if (m_handler != null){
							msg.what = stHeader.getCommand();
							m_handler.sendMessage(msg);
						}
						break;
					case 0x9101:/** Get part of the device parameters */
						
						// Replies are told apart only by payload length. A 4-byte payload is an
						// int result in arg1, and otherwise the branches are tried in order and
						// the first struct whose size matches is used.
						if (stHeader.getLength() == 4){
							msg.arg1 = dis.readInt();
							msg.arg2 = stHeader.getLength();
						} 
						else if (stHeader.getLength() == StructWifiNetworkPara.getSize()){
							StructWifiNetworkPara stWifiNetworkPara = new StructWifiNetworkPara();
							stWifiNetworkPara.readObject(dis);
							msg.obj = stWifiNetworkPara;
							msg.arg1 = 0;
							msg.arg2 = stHeader.getLength();
						} 
						else if (stHeader.getLength() == StructNetworkPara.getSize()){
							StructNetworkPara stNetworkPara = new StructNetworkPara();
							stNetworkPara.readObject(dis);
							msg.obj = stNetworkPara;
							msg.arg1 = 0;
							msg.arg2 = stHeader.getLength();
						} 
						else if (stHeader.getLength() == StructCameraVdaPara.getSize()){
							StructCameraVdaPara stCameraVdaPara = new StructCameraVdaPara();
							stCameraVdaPara.readObject(dis);
							msg.obj = stCameraVdaPara;
							msg.arg1 = 0;
							msg.arg2 = stHeader.getLength();
						} 
						else if (stHeader.getLength() == StructCameraPara.getSize()){
							StructCameraPara stCameraPara = new StructCameraPara();
							stCameraPara.readObject(dis);
							msg.obj = stCameraPara;
							msg.arg1 = 0;
							msg.arg2 = stHeader.getLength();
						} 
						else {
							// An unmatched length still sends a message, with obj null and both
							// arg fields 0.
							LogUtil.e("Some unknow CMD_R_DEV_PART_PARA len = " + stHeader.getLength());
						}
						
						if (m_handler != null){
							msg.what = stHeader.getCommand();
							m_handler.sendMessage(msg);
						}
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			InputStream inData = new ByteArrayInputStream(bufData);
			DataInput dis = new ReverseDataInput(new DataInputStream(inData));
			try {
				// dis and the XML parser share inData, so this read must consume the 32-byte
				// prefix from it for the parse to start at the XML text.
				StreamUtil.readStringGbk(dis, 32);
				Document xmlDoc = XmlDevice.parseInStreamToDoc(inData);
				if (xmlDoc != null){
					String[] arrayLabels = XmlDevice.getXmlLabel(xmlDoc);
					if (arrayLabels == null){
						return;
					}
					// Documents with fewer than three labels are dropped without notifying the
					// handler.
					if (arrayLabels.length >= 3){
						Message msg = new Message();
						StructDocument stDoc = new StructDocument();
						stDoc.setDocument(xmlDoc);
						stDoc.setArrayLabels(arrayLabels);
						msg.obj = stDoc;
						// 4660 is 0x1234, the what code used for every XML reply.
						msg.what = 4660;
						if (m_handler != null){
							m_handler.sendMessage(msg);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LogUtil.d("NMCallBack End");
	}
	
	/**
	 * Builds the request XML with XmlDevice.setSimplePara and sends it over the NM handle. The
	 * next overload also passes a device id.
	 */
	public void reqSimpleSet(Handler handler, String str1stLabel, String str2ndLabel,
			HashMap<String, String> mapLabels, String[] arrayLabel) {
		m_handler = handler;
		if (m_s64NetManage == 0) {
			init();
		}
		byte[] bufXml = XmlDevice.setSimplePara(str1stLabel, str2ndLabel, mapLabels, arrayLabel);
		NetCore.NMReqDeviceXml(m_s64NetManage, bufXml, bufXml.length);
	}
	
	public void reqSimpleSet(Handler handler, String strDid, String str1stLabel, String str2ndLabel,
			HashMap<String, String> mapLabels, String[] arrayLabel) {
		m_handler = handler;
		if (m_s64NetManage == 0) {
			init();
		}
		byte[] bufXml = XmlDevice.setSimplePara(strDid, str1stLabel, str2ndLabel, mapLabels, arrayLabel);
		NetCore.NMReqDeviceXml(m_s64NetManage, bufXml, bufXml.length);
	}
	
	public StructNetInfo getNetInfo(){
		return m_stNetInfo;
	}
	
	public void reqGetNetworkPara(Handler handlerActivity) {
		m_handler = handlerActivity;
		if (m_s64NetManage == 0){
			init();
		}
		NetCore.NMGetNetworkPara(m_s64NetManage);
	}
	
	/**
	 * Unlike the get requests, this method does not call init, so the handle must already be open.
	 */
	public void reqSetNetworkPara(Handler handler, StructNetworkPara networkPara) {
		m_handler = handler;
		ByteArrayOutputStream baos = null;
		try {
			baos = networkPara.getByteArrayOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		NetCore.NMSetNetworkPara(m_s64NetManage, baos.toByteArray(), baos.size());
	}
	
	public void reqGetWifiNetworkPara(Handler handlerActivity) {
		m_handler = handlerActivity;
		if (m_s64NetManage == 0){
			init();
		}
		NetCore.NMGetWifiNetworkPara(m_s64NetManage);
	}
	
	public void reqSetWifiNetworkPara(Handler handler, StructWifiNetworkPara wifiNetworkPara) {
		m_handler = handler;
		ByteArrayOutputStream baos = null;
		try {
			baos = wifiNetworkPara.getByteArrayOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		NetCore.NMSetWifiNetworkPara(m_s64NetManage, baos.toByteArray(), baos.size());
	}
	
	public void reqGetCameraVdaPara(Handler handlerActivity) {
		m_handler = handlerActivity;
		if (m_s64NetManage == 0){
			init();
		}
		NetCore.NMGetCameraVdaPara(m_s64NetManage);
	}
	
	public void reqSetCameraVdaPara(Handler handler, StructCameraVdaPara cameraVdaPara) {
		m_handler = handler;
		ByteArrayOutputStream baos = null;
		try {
			baos = cameraVdaPara.getByteArrayOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		NetCore.NMSetCameraVdaPara(m_s64NetManage, baos.toByteArray(), baos.size());
	}
	
	public void reqGetCameraPara(Handler handlerActivity) {
		m_handler = handlerActivity;
		if (m_s64NetManage == 0){
			init();
		}
		NetCore.NMGetCameraPara(m_s64NetManage);
	}
	
	public void reqSetCameraPara(Handler handler, StructCameraPara cameraPara) {
		m_handler = handler;
		ByteArrayOutputStream baos = null;
		try {
			baos = cameraPara.getByteArrayOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		NetCore.NMSetCameraPara(m_s64NetManage, baos.toByteArray(), baos.size());
	}
	
	public void setCmsUserInfo(StructCmsUserInfo stCmsUserInfo){
		try {
			ByteArrayOutputStream baos = stCmsUserInfo.getByteArrayOutputStream();
			NetCore.NMSetCmsUserInfo(m_s64NetManage, baos.toByteArray(), baos.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the user id to NMSetDeviceInfo with the current handle, whether or not one is open.
	 */
	public void setDeviceInfo(String strUserId){
		NetCore.NMSetDeviceInfo(m_s64NetManage, strUserId);
	}
	
	public void reqGetDevInfo(Handler handlerActivity) {
		m_handler = handlerActivity;
		if (m_s64NetManage == 0){
			init();
		}
		NetCore.NMGetDevInfo(m_s64NetManage);
	}
	
	/**
	 * Uses whatever handle is held and leaves m_handler unchanged.
	 */
	public void fromatHdd(){
		NetCore.NMFromatHdd(m_s64NetManage);
	}
}
