/*
 * Mutable holder for one login account, filled field by field through its setters; the remember
 * flag and the type are kept as ints.
 */
package com.tech.struct;

/**
 * A login account: shown name, id, password, remember flag and account type.
 */
public class StructAccount {

	private String m_strAccount;
	private String m_strId;
	private String m_strPsw;
	private int m_s32Remember;
	private int m_s32Type;

	public void setAccount(String strAccount) {
		m_strAccount = strAccount;
	}

	public void setId(String strId) {
		m_strId = strId;
	}

	public void setPsw(String strPsw) {
		m_strPsw = strPsw;
	}

	public void setRemember(int s32Remember) {
		m_s32Remember = s32Remember;
	}

	public void setType(int s32Type) {
		m_s32Type = s32Type;
	}
}
