/*
 * Row model for AdapterSimpleEdit: title, content, row type and one boolean state.
 */
package com.tech.struct;

/**
 * One row of a simple list (AdapterSimpleEdit). Types: 2 switch row, 7 menu row, 8 single-choice
 * row, 9 zone group row, 10 row showing its content. One flag holds the row's state: a choice row
 * is selected, a switch row is on (setEnable).
 */
public class StructEditItem {

	private String m_strTitle;
	private String m_strContent;
	private int m_s32Type;
	/**
	 * Starts false, so a new choice row is unselected and a new switch row is off.
	 */
	private boolean m_bSelected;

	public StructEditItem(String strTitle, String strContent, int s32Type) {
		m_strTitle = strTitle;
		m_strContent = strContent;
		m_s32Type = s32Type;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public int getType() {
		return m_s32Type;
	}

	public String getContent() {
		return m_strContent;
	}

	/**
	 * Only the content and the state change after construction; the title and the type stay fixed.
	 */
	public void setContent(String strContent) {
		m_strContent = strContent;
	}

	public boolean isSelected() {
		return m_bSelected;
	}

	public void setSelected(boolean bSelected) {
		m_bSelected = bSelected;
	}

	/**
	 * Switch state of a type 2 row; read back with isSelected.
	 */
	public void setEnable(boolean bEnable) {
		m_bSelected = bEnable;
	}
}
