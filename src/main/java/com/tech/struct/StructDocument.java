/*
 * Bundles one parsed XML reply with its label path and the label that identifies it, so a screen
 * can dispatch on the label before touching the document.
 */
package com.tech.struct;

import org.w3c.dom.Document;

/**
 * One XML reply as handed to the screens (msg.what 4660): the document, its labels
 * [Root, L1, L2] and the label it is known by.
 */
public class StructDocument {

	private Document m_document;
	private String[] m_arrayLabels;
	private String m_strLabel;

	public void setDocument(Document document) {
		m_document = document;
	}

	/**
	 * The document, typed as the caller's variable or parameter (a Document).
	 */
	@SuppressWarnings("unchecked")
	public <T> T getDocument() {
		return (T) m_document;
	}

	public void setArrayLabels(String[] arrayLabels) {
		m_arrayLabels = arrayLabels;
	}

	public String[] getArrayLabels() {
		return m_arrayLabels;
	}

	public void setLabel(String strLabel) {
		m_strLabel = strLabel;
	}

	public String getLabel() {
		return m_strLabel;
	}
}
