/*
 * Serializes a device's CMS user and password into the 64-byte block.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * CMS user of a device (64 bytes): char user[32]; char psw[32].
 */
public class StructCmsUserInfo {

	private String m_strUser;
	private String m_strPsw;

	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// User comes first, then password, each with width 32, which together give the 64-byte
		// layout.
		StreamUtil.writeStringUtf8(baos, m_strUser, 32);
		StreamUtil.writeStringUtf8(baos, m_strPsw, 32);
		return baos;
	}
}
