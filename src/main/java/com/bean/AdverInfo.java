/*
 * Holds one advertisement, set once through the constructor with no setters. m_s32ModelType gives
 * the layout kind by the codes beside it. getPicUrlList hands back the same list that was passed
 * in, so a change on either side shows on both.
 */
package com.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One advertisement of the "function introduction" list.
 */
public class AdverInfo {
	private int m_s32ModelType; // 0-大图;1-无背景图;2-两张小图;3-三张小图
	private String m_strPublisher;
	private String m_strAdverType;
	private String m_strTitle;
	private String m_strPushTime;
	private String m_strAdverCon;
	private ArrayList<String> m_listPicUrl;

	public AdverInfo(int s32ModelType, String strPublisher, String strAdverType, String strTitle,
			String strPushTime, String strAdverCon, ArrayList<String> listPicUrl) {
		m_s32ModelType = s32ModelType;
		m_strPublisher = strPublisher;
		m_strAdverType = strAdverType;
		m_strTitle = strTitle;
		m_strPushTime = strPushTime;
		m_strAdverCon = strAdverCon;
		m_listPicUrl = listPicUrl;
	}

	public int getModelType() {
		return m_s32ModelType;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public String getPushTime() {
		return m_strPushTime;
	}

	public String getAdverCon() {
		return m_strAdverCon;
	}

	public List<String> getPicUrlList() {
		return m_listPicUrl;
	}
}
