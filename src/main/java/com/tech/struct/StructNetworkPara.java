/*
 * Carries the wired network settings in both directions: readObject fills the fields from a
 * 92-byte reply, and getByteArrayOutputStream writes them back in the same field order. The class
 * has no setters, so the values written are the ones last read. Before any read they are zeros and
 * empty fields.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * Wired network parameters (92 bytes, little-endian): s32 dhcp; char ip[16]; char mask[16];
 * char gateway[16]; char dns1[16]; char dns2[16]; s32 port; s32 httpPort.
 */
public class StructNetworkPara {

	private int m_s32Dhcp;
	private String m_strIp;
	private String m_strMask;
	private String m_strGateway;
	private String m_strDns1;
	private String m_strDns2;
	private int m_s32Port;
	private int m_s32HttpPort;

	/**
	 * Bytes in one struct: 4 + 5 × 16 + 4 + 4 = 92. This is both the count readObject consumes and
	 * the count getByteArrayOutputStream produces.
	 */
	public static int getSize() {
		return 92;
	}

	public void readObject(DataInput in) throws IOException {
		m_s32Dhcp = in.readInt();
		m_strIp = StreamUtil.readStringUtf8(in, 16);
		m_strMask = StreamUtil.readStringUtf8(in, 16);
		m_strGateway = StreamUtil.readStringUtf8(in, 16);
		m_strDns1 = StreamUtil.readStringUtf8(in, 16);
		m_strDns2 = StreamUtil.readStringUtf8(in, 16);
		m_s32Port = in.readInt();
		m_s32HttpPort = in.readInt();
	}

	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtil.writeInt(baos, m_s32Dhcp);
		StreamUtil.writeStringUtf8(baos, m_strIp, 16);
		StreamUtil.writeStringUtf8(baos, m_strMask, 16);
		StreamUtil.writeStringUtf8(baos, m_strGateway, 16);
		StreamUtil.writeStringUtf8(baos, m_strDns1, 16);
		StreamUtil.writeStringUtf8(baos, m_strDns2, 16);
		StreamUtil.writeInt(baos, m_s32Port);
		StreamUtil.writeInt(baos, m_s32HttpPort);
		return baos;
	}
}
