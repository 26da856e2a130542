/*
 * Calls NetManage and NetManageAll directly, collecting replies in a Replies handler whose await
 * matches a message id and, for XML replies, a third-level label. The test covers a one-shot XML
 * request to a given address, then login and device Set and Get over the session that setServer
 * opens. It also covers binary parameter structs read and written for DVR0001, and P2P login of
 * database devices through NetProcess.setup. Server commands take a device offline and back
 * online.
 */
package com.seldeto.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.britenex.MaApplication;
import com.britenex.R;
import com.britenex.StandInServer;
import com.britenex.StandInServer.Replies;
import com.database.MaDataBase;
import com.tech.struct.StructDeviceInfo;
import com.tech.struct.StructDocument;
import com.tech.struct.StructNetInfo;
import com.tech.struct.StructNetworkPara;
import com.tech.xml.XmlDevice;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The net layer's public calls, through the device SDK stand-in and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetManageTest {

	@ClassRule
	public static StandInServer s_server = new StandInServer();

	@After
	public void tearDown() {
		// Runs even after the P2P test's own destroy, so the next test starts with no handles.
		NetProcess.destroy(RuntimeEnvironment.getApplication());
	}

	private static HashMap<String, String> reply(Message msg) {
		// Fails here when await got no reply, rather than later with a NullPointerException.
		assertNotNull(msg);
		// parseThird maps the labels under the third level, such as Err or RegPort, to their value
		// strings.
		return XmlDevice.parseThird(((StructDocument) msg.obj).getDocument());
	}

	private void setServer(String strDid) {
		// An empty device id talks to the account server; a device id such as DVR0001 to that
		// device.
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain("127.0.0.1");
		stNetInfo.setPort(s_server.getPort());
		stNetInfo.setDid(strDid);
		// As the login screen does: the handle is opened before its net info is set.
		NetManage.getSingleton().init();
		NetManage.getSingleton().setNetInfo(stNetInfo);
	}

	@Test
	public void xmlRequestsAreAnswered() throws Exception {
		Replies replies = new Replies();
		HashMap<String, String> hmLabel = new HashMap<String, String>();
		hmLabel.put("CustomId", XmlDevice.setS32Value(13));
		// A one-shot request carries its own address and port, and needs no open session.
		NetManage.getSingleton().reqOnceTap(replies, "127.0.0.1", s_server.getPort(),
				XmlDevice.setSimplePara("Pat", "ServerInfo", hmLabel, R.array.ServerInfo), 18);
		// The server reports its own port back as RegPort.
		assertEquals(s_server.getPort(), XmlDevice.getS32Value(reply(replies.await(4660, "ServerInfo")).get("RegPort")));

		// reqTap, unlike reqOnceTap, goes over the session opened here.
		setServer("");
		hmLabel.clear();
		hmLabel.put("Account", XmlDevice.setStrValue("demo"));
		hmLabel.put("Psw", XmlDevice.setPwdValue("123456"));
		NetManage.getSingleton().reqTap(replies, XmlDevice.setSimplePara("Pat", "Login", hmLabel, R.array.Login), 4096);
		assertEquals("00", XmlDevice.getStrValue(reply(replies.await(4660, "Login")).get("Err")));
		// The same map is reused with only Psw replaced, so Account still reads demo.
		hmLabel.put("Psw", XmlDevice.setPwdValue("wrong"));
		NetManage.getSingleton().reqTap(replies, XmlDevice.setSimplePara("Pat", "Login", hmLabel, R.array.Login), 4096);
		// "02" is the error the server gives for a wrong password.
		assertEquals("02", XmlDevice.getStrValue(reply(replies.await(4660, "Login")).get("Err")));

		// A device request names its device; Set stores what a later Get returns.
		hmLabel.clear();
		// A hand-written value string with a type and length, sent as it stands.
		hmLabel.put("Tel1", "STR,20|5551234");
		NetManage.getSingleton().reqTap(replies, XmlDevice.setSimpleParaOrderly("PANEL0001", "Host", "SetTel", hmLabel,
				new String[] { "Tel1" }), 41222);
		assertEquals("00", XmlDevice.getStrValue(reply(replies.await(4660, "SetTel")).get("Err")));
		NetManage.getSingleton().reqTap(replies, XmlDevice.reqSimpleGet("PANEL0001", "Host", "GetTel", R.array.GetCenterTelLabel), 41222);
		// getStrValue drops the type prefix the server adds to the stored number.
		assertEquals("5551234", XmlDevice.getStrValue(reply(replies.await(4660, "GetTel")).get("Tel1")));
	}

	@Test
	public void binaryParametersAreReadAndWritten() throws Exception {
		Replies replies = new Replies();
		setServer("DVR0001");
		NetManage.getSingleton().reqGetDevInfo(replies);
		// A null label makes await match by message id alone, as binary replies carry no XML.
		Message msg = replies.await(0x9800, null);
		assertTrue(msg.obj instanceof StructDeviceInfo);
		// arg2 carries the reply's byte length, which must equal the struct's size.
		assertEquals(StructDeviceInfo.getSize(), msg.arg2);

		NetManage.getSingleton().reqGetNetworkPara(replies);
		msg = replies.await(0x9101, null);
		StructNetworkPara stNetworkPara = (StructNetworkPara) msg.obj;
		// Writes back exactly what was read, so the second read below must match byte for byte.
		NetManage.getSingleton().reqSetNetworkPara(replies, stNetworkPara);
		// arg1 of 0 is the success result of a set.
		assertEquals(0, replies.await(0xa101, null).arg1);
		NetManage.getSingleton().reqGetNetworkPara(replies);
		assertArrayEquals(stNetworkPara.getByteArrayOutputStream().toByteArray(),
				((StructNetworkPara) replies.await(0x9101, null).obj).getByteArrayOutputStream().toByteArray());

		NetManage.getSingleton().fromatHdd();
		// Acknowledged under the same message id as the parameter set.
		assertNotNull(replies.await(0xa101, null));
	}

	@Test
	public void p2pDevicesLogInThroughNetProcessAndGoOffline() throws Exception {
		MaApplication.saveRegAddress("127.0.0.1");
		MaApplication.saveRegPort(s_server.getPort());
		MaApplication.saveHaveP2p(true);
		MaApplication.saveP2pAddress("127.0.0.1:" + s_server.getPort());
		MaApplication.saveP2pFlag("BNX");
		List<HashMap<String, Object>> listDev = new ArrayList<HashMap<String, Object>>();
		listDev.add(device("DVR0001", "BNX-000101-DVRAA", "p2p123"));
		// Same server, but a wrong P2P password, so this device's login is refused.
		listDev.add(device("IPC0001", "BNX-000201-IPCAA", "wrong"));
		new MaDataBase(RuntimeEnvironment.getApplication()).insertDeviceInfo(listDev);

		NetProcess.setup(RuntimeEnvironment.getApplication());
		final NetManageAll netManageAll = NetManageAll.getSingleton();
		// Polled because P2P login runs in the background after setup.
		assertTrue(StandInServer.waitFor(() -> netManageAll.getP2pLogin("BNX-000101-DVRAA") == NetManageAll.LOGIN_SUCCESS));
		assertTrue(netManageAll.isConnected("BNX-000101-DVRAA"));
		assertEquals(NetManageAll.MODE_P2P, netManageAll.getP2pMode("BNX-000101-DVRAA"));
		assertEquals(NetManageAll.LOGIN_FAILURE, netManageAll.getP2pLogin("BNX-000201-IPCAA"));
		// A device not added reads as not logged in and relayed.
		assertEquals(NetManageAll.LOGIN_FAILURE, netManageAll.getP2pLogin("BNX-000999-IPCZZ"));
		assertEquals(NetManageAll.MODE_RELAY, netManageAll.getP2pMode("BNX-000999-IPCZZ"));
		// Both devices are on the main list whether or not their login succeeded.
		assertEquals(2, MaApplication.getMainDevList().size());

		s_server.command("offline DVR0001");
		assertTrue(StandInServer.waitFor(() -> netManageAll.getP2pLogin("BNX-000101-DVRAA") == NetManageAll.LOGIN_FAILURE));
		// Put back online because the class-wide server keeps its state between tests.
		s_server.command("online DVR0001");

		NetProcess.destroy(RuntimeEnvironment.getApplication());
		assertEquals(0, NetManage.getSingleton().getManage());
		// destroy releases both the NetManage and the NetManageAll handle.
		assertEquals(0, netManageAll.getManageAll());
	}

	private static HashMap<String, Object> device(String strDevId, String strP2pId, String strPsw) {
		HashMap<String, Object> hmDev = new HashMap<String, Object>();
		hmDev.put("DevId", strDevId);
		// Only the fields setup needs to log a device in over P2P.
		hmDev.put("DevType", "10");
		hmDev.put("P2pId", strP2pId);
		hmDev.put("P2pUserPwd", strPsw);
		return hmDev;
	}
}
