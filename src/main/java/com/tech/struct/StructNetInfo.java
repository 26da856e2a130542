/*
 * Holds the connection details for a device and turns them into the fixed 236-byte body described
 * below. The setters fill the fields, then getByteArrayOutputStream writes them in layout order. A
 * string field that was never set goes out as all NULs, because StreamUtil writes null as an empty
 * field, and an int that was never set goes out as 0.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Where and how to connect (236 bytes, little-endian): char name[64]; char domain[64];
 * char did[32]; char id[32]; char psw[32]; s32 port; s32 ch; s32 type.
 */
public class StructNetInfo {

	private String m_strName;
	private String m_strDomain;
	private String m_strDid;
	private String m_strId;
	private String m_strPsw;
	private int m_s32Port;
	private int m_s32Ch;
	private int m_s32Type;

	/**
	 * Every call appends to the same buffer, so the call order is the struct layout: 64 + 64 + 32
	 * + 32 + 32 + 3 × 4 = 236 bytes. A name of 70 UTF-8 bytes keeps its first 63 bytes plus a
	 * closing NUL.
	 */
	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtil.writeStringUtf8(baos, m_strName, 64);
		StreamUtil.writeStringUtf8(baos, m_strDomain, 64);
		StreamUtil.writeStringUtf8(baos, m_strDid, 32);
		StreamUtil.writeStringUtf8(baos, m_strId, 32);
		StreamUtil.writeStringUtf8(baos, m_strPsw, 32);
		StreamUtil.writeInt(baos, m_s32Port);
		StreamUtil.writeInt(baos, m_s32Ch);
		StreamUtil.writeInt(baos, m_s32Type);
		return baos;
	}

	public String getName() {
		return m_strName;
	}

	public void setName(String strName) {
		m_strName = strName;
	}

	public void setDomain(String strDomain) {
		m_strDomain = strDomain;
	}

	public String getDid() {
		return m_strDid;
	}

	public void setDid(String strDid) {
		m_strDid = strDid;
	}

	public String getId() {
		return m_strId;
	}

	public void setId(String strId) {
		m_strId = strId;
	}

	public String getPsw() {
		return m_strPsw;
	}

	public void setPsw(String strPsw) {
		m_strPsw = strPsw;
	}

	public int getPort() {
		return m_s32Port;
	}

	public void setPort(int s32Port) {
		m_s32Port = s32Port;
	}

	public void setCh(int s32Ch) {
		m_s32Ch = s32Ch;
	}

	public int getType() {
		return m_s32Type;
	}

	public void setType(int s32Type) {
		m_s32Type = s32Type;
	}
}
