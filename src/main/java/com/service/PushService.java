/*
 * Runs one background thread that connects, logs in, then reads length-prefixed XML frames until
 * the service is disabled or destroyed. onStartCommand copies the login values from the intent and
 * starts the thread only when none is alive. stopPush clears m_bIsEnable and closes m_socket,
 * which makes a blocked connect or read throw so that runPush sees the cleared flag and ends. The
 * flag and the socket are shared between the main thread and the push thread, hence volatile.
 */
package com.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.britenex.MaApplication;
import com.tech.util.LogUtil;
import com.tech.xml.XmlDevice;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * The app's own push connection. It connects to the push server (PushIp/PushPort of ServerInfo),
 * logs in with PushLogin and hands every InfoPush document to MaApplication as an
 * ACTION_ALARM_XML broadcast. While enabled it connects again after the connection drops.
 * Frame on the wire, both ways: u32 length (big-endian) | XML bytes (UTF-8).
 */
public class PushService extends Service {

	// 重连间隔
	private static final int RECONNECT_DELAY_MS = 5000;
	/**
	 * Also bounds each connect attempt: a server that does not answer fails the attempt after 5 s
	 * and the loop retries.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private volatile boolean m_bIsEnable;
	/**
	 * Kept in a field so that stopPush, on the main thread, can close the socket the push thread
	 * is blocked on.
	 */
	private volatile Socket m_socket;
	private Thread m_threadPush;

	private String m_strAddress;
	private int m_s32Port;
	private String m_strAccount;
	private String m_strPsw;
	private String m_strIdentityId;
	private int m_s32Pem;
	private String m_strToken;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent (the system restarting a sticky service) or a missing enable extra both
		// turn the push off.
		if (intent == null || !intent.getBooleanExtra(MaApplication.IT_PUSH_ENABLE, false)) {
			LogUtil.d("PushService disable");
			stopPush();
			stopSelf();
			return START_NOT_STICKY;
		}
		// 已在运行: 保持当前连接
		if (m_threadPush != null && m_threadPush.isAlive()) {
			// While the thread lives, extras of later start commands are ignored; new login values
			// take effect only after a stop and a new start.
			return START_STICKY;
		}
		m_strAddress = intent.getStringExtra(MaApplication.IT_PUSH_ADDRESS);
		m_s32Port = intent.getIntExtra(MaApplication.IT_PUSH_PORT, 0);
		m_strAccount = intent.getStringExtra(MaApplication.IT_PUSH_ACCOUNT);
		m_strPsw = intent.getStringExtra(MaApplication.IT_PUSH_PSW);
		m_strIdentityId = intent.getStringExtra(MaApplication.IT_PUSH_IDENTITY_ID);
		// Pem falls back to 7 when the intent has no value.
		m_s32Pem = intent.getIntExtra(MaApplication.IT_PUSH_PEM, 7);
		m_strToken = intent.getStringExtra(MaApplication.IT_PUSH_TOKEN);
		LogUtil.d("PushService start " + m_strAddress + ":" + m_s32Port);

		// Set before the thread starts so that the first check in runPush sees true.
		m_bIsEnable = true;
		m_threadPush = new Thread(new Runnable() {
			@Override
			public void run() {
				runPush();
			}
		}, "PushService");
		m_threadPush.start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LogUtil.d("PushService onDestroy");
		stopPush();
		super.onDestroy();
	}

	/**
	 * Order matters: clearing the flag first makes the loop exit after the close makes its read
	 * throw, instead of reconnecting; interrupt ends a reconnect sleep at once.
	 */
	private void stopPush() {
		m_bIsEnable = false;
		closeSocket();
		if (m_threadPush != null) {
			m_threadPush.interrupt();
			m_threadPush = null;
		}
	}

	private void closeSocket() {
		// Reads the field once so that the null check and the close act on the same socket even if
		// the other thread changes the field in between.
		Socket socket = m_socket;
		m_socket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 连接、登录、接收, 断开后重连
	private void runPush() {
		while (m_bIsEnable) {
			try {
				Socket socket = new Socket();
				// Published before connect so that stopPush can abort a connect still in progress.
				m_socket = socket;
				socket.connect(new InetSocketAddress(m_strAddress, m_s32Port), CONNECT_TIMEOUT_MS);
				LogUtil.d("PushService connected");
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				DataInputStream dis = new DataInputStream(socket.getInputStream());
				sendFrame(dos, getPushLoginXml());
				while (m_bIsEnable) {
					// A frame is a big-endian u32 length, then that many bytes, which readFully
					// waits for in full: 00 00 00 2A then 42 bytes of XML gives s32Length 42.
					int s32Length = dis.readInt();
					byte[] bytesXml = new byte[s32Length];
					dis.readFully(bytesXml);
					processXml(new String(bytesXml, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				LogUtil.d("PushService connection lost: " + e);
			} finally {
				closeSocket();
			}
			// No wait once disabled; an interrupt during the wait leaves the loop without
			// reconnecting.
			if (m_bIsEnable) {
				try {
					Thread.sleep(RECONNECT_DELAY_MS);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		LogUtil.d("PushService thread end");
	}

	/**
	 * The request has root Pat, label PushLogin, and five fields encoded by XmlDevice; only the
	 * password goes through setPwdValue.
	 */
	private byte[] getPushLoginXml() {
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account", XmlDevice.setStrValue(m_strAccount));
		editMapLabel.put("Psw", XmlDevice.setPwdValue(m_strPsw));
		editMapLabel.put("IdentityId", XmlDevice.setStrValue(m_strIdentityId));
		editMapLabel.put("Pem", XmlDevice.setS32Value(m_s32Pem));
		editMapLabel.put("Token", XmlDevice.setStrValue(m_strToken));
		return XmlDevice.setSimplePara("Pat", "PushLogin", editMapLabel, null);
	}

	/**
	 * The length counts the bytes of the encoded XML and is written big-endian, matching how
	 * runPush reads frames; flush sends the frame at once.
	 */
	private void sendFrame(DataOutputStream dos, byte[] bytesXml) throws IOException {
		dos.writeInt(bytesXml.length);
		dos.write(bytesXml);
		dos.flush();
	}

	private void processXml(String strXml) throws IOException {
		Document document = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)));
		if (document == null) {
			return;
		}
		String[] arrayLabels = XmlDevice.getXmlLabel(document);
		if (arrayLabels == null || arrayLabels.length == 0) {
			return;
		}
		// The last label names the message: a PushLogin reply is only logged with its Err value,
		// an InfoPush is forwarded, and anything else is dropped.
		String strLastLabel = arrayLabels[arrayLabels.length - 1];
		if ("PushLogin".equals(strLastLabel)) {
			HashMap<String, String> mapLabel = XmlDevice.parseThird(document);
			LogUtil.d("PushLogin Err=" + XmlDevice.getStrValue(mapLabel.get("Err")));
		} else if ("InfoPush".equals(strLastLabel)) {
			Intent intent = new Intent(MaApplication.ACTION_ALARM_XML);
			// setPackage keeps the broadcast inside this app; the receiver gets the XML string
			// exactly as read.
			intent.setPackage(getPackageName());
			intent.putExtra(MaApplication.IT_ALARM_INFO, strXml);
			sendBroadcast(intent);
		}
	}
}
