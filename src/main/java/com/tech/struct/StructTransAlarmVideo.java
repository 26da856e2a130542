/*
 * Builds the 132-byte request body that names an alarm video's account, alarm number and storage
 * host and port. The setters fill the fields and getByteArrayOutputStream writes them; there is no
 * reader, so this struct is only ever sent.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Where an alarm video is filed (132 bytes, little-endian): char account[32];
 * char alarmNumber[32]; char dbIp[64]; s32 dbPort.
 */
public class StructTransAlarmVideo {

	private String m_strAccount;
	private String m_strAlarmNumber;
	private String m_strDbIp;
	private int m_s32DbPort;

	public void setAccount(String strAccount) {
		m_strAccount = strAccount;
	}

	public void setAlarmNumber(String strAlarmNumber) {
		m_strAlarmNumber = strAlarmNumber;
	}

	public void setDbIp(String strDbIp) {
		m_strDbIp = strDbIp;
	}

	public void setDbPort(int s32DbPort) {
		m_s32DbPort = s32DbPort;
	}

	/**
	 * The write order is the layout: 32 + 32 + 64 + 4 = 132 bytes. A port that was never set goes
	 * out as 0.
	 */
	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtil.writeStringUtf8(baos, m_strAccount, 32);
		StreamUtil.writeStringUtf8(baos, m_strAlarmNumber, 32);
		StreamUtil.writeStringUtf8(baos, m_strDbIp, 64);
		StreamUtil.writeInt(baos, m_s32DbPort);
		return baos;
	}
}
