/*
 * Carries the wifi settings in both directions: readObject fills the fields from a 160-byte reply,
 * and getByteArrayOutputStream writes them in the same order. With no setters, the values written
 * are the ones last read, or zeros and empty fields before any read.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * Wifi network parameters (160 bytes, little-endian): s32 enable; char ssid[36]; char psw[64];
 * s32 secure; s32 dhcp; char ip[16]; char mask[16]; char gateway[16].
 */
public class StructWifiNetworkPara {

	private int m_s32Enable;
	private String m_strSsid;
	private String m_strPsw;
	private int m_s32Secure;
	private int m_s32Dhcp;
	private String m_strIp;
	private String m_strMask;
	private String m_strGateway;

	/**
	 * 4 + 36 + 64 + 4 + 4 + 3 × 16 = 160, which is both the bytes readObject consumes and the
	 * bytes getByteArrayOutputStream produces.
	 */
	public static int getSize() {
		return 160;
	}

	/**
	 * Each field reads a fixed byte count, so the input must hold all 160 bytes. If it runs out,
	 * an IOException is raised partway through, and the fields read before that point stay set.
	 */
	public void readObject(DataInput in) throws IOException {
		m_s32Enable = in.readInt();
		m_strSsid = StreamUtil.readStringUtf8(in, 36);
		m_strPsw = StreamUtil.readStringUtf8(in, 64);
		m_s32Secure = in.readInt();
		m_s32Dhcp = in.readInt();
		m_strIp = StreamUtil.readStringUtf8(in, 16);
		m_strMask = StreamUtil.readStringUtf8(in, 16);
		m_strGateway = StreamUtil.readStringUtf8(in, 16);
	}

	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtil.writeInt(baos, m_s32Enable);
		StreamUtil.writeStringUtf8(baos, m_strSsid, 36);
		StreamUtil.writeStringUtf8(baos, m_strPsw, 64);
		StreamUtil.writeInt(baos, m_s32Secure);
		StreamUtil.writeInt(baos, m_s32Dhcp);
		StreamUtil.writeStringUtf8(baos, m_strIp, 16);
		StreamUtil.writeStringUtf8(baos, m_strMask, 16);
		StreamUtil.writeStringUtf8(baos, m_strGateway, 16);
		return baos;
	}
}
