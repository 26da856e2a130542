/*
 * Builds request documents and reads reply documents for the protocol described below. Every
 * request goes through buildXml, which writes the header, the Root/L1/L2 wrapper and one element
 * per field, and returns UTF-8 bytes. A reply is parsed once with parseInStreamToDoc. The parse
 * methods then find L2 either by fixed names or by walking first child elements, check Err where
 * needed, and turn Total, Offset and the Ln items into maps or result structs. The value helpers
 * add or cut the TAG| prefix, and all state is static and constant.
 */
package com.tech.xml;

import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMuxList;
import com.tech.struct.StructMutilList;
import com.tech.struct.StructSettingListString;
import com.tech.struct.StructSettingWireless;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The app's XML protocol.
 * Request: <?xml version="1.0" encoding="UTF-8"?><Root DevId="id"><L1><L2> fields </L2></L1></Root>
 * (DevId only when a device id is given; a field whose value is null is written as <X/>).
 * Reply: the same L1/L2 with the fields and <Err>00</Err> ("00" success, "98" login needs the
 * security code, other codes failures).
 * Values: TAG[,p1[,p2]]|value, e.g. S32,0,255|3  STR,16|admin  PWD,6|  BOL|T  TYP,ARM|0.
 * Text without '|' is a value on its own.
 * Lists: <Total>S32|n</Total> <Offset>S32|k</Offset> <Ln><Item>..</Item>..</Ln>, Offset = index of
 * the page's first item. An Item holds fields (a record, sub-list <Sn><Item>..</Item></Sn>) or
 * only a value.
 */
public class XmlDevice {

	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/*
	 * ------------------------------------------------------------------------------------------
	 * Requests
	 * ------------------------------------------------------------------------------------------
	 */

	/**
	 * Fields named by the string array resource s32ArrayId, in its order (a label missing from
	 * the map is written empty), then the other keys of the map.
	 */
	public static byte[] setSimplePara(String strFirst, String strSecond, HashMap<String, String> hmLabel,
			int s32ArrayId) {
		return setSimplePara(strFirst, strSecond, hmLabel, getStringArray(s32ArrayId));
	}

	/**
	 * Fields named by arrayLabel in its order, then the other keys of the map. With arrayLabel
	 * null, every key of the map.
	 */
	public static byte[] setSimplePara(String strFirst, String strSecond, HashMap<String, String> hmLabel,
			String[] arrayLabel) {
		return setSimplePara(null, strFirst, strSecond, hmLabel, arrayLabel);
	}

	public static byte[] setSimplePara(String strDevId, String strFirst, String strSecond,
			HashMap<String, String> hmLabel, String[] arrayLabel) {
		return buildXml(strDevId, strFirst, strSecond, hmLabel, arrayLabel, true);
	}

	/**
	 * Exactly the fields named by arrayLabel, in its order; keys of the map not in it are not
	 * sent. With arrayLabel null, every key of the map.
	 */
	public static byte[] setSimpleParaOrderly(String strFirst, String strSecond, HashMap<String, String> hmLabel,
			String[] arrayLabel) {
		return setSimpleParaOrderly(null, strFirst, strSecond, hmLabel, arrayLabel);
	}

	public static byte[] setSimpleParaOrderly(String strDevId, String strFirst, String strSecond,
			HashMap<String, String> hmLabel, String[] arrayLabel) {
		return buildXml(strDevId, strFirst, strSecond, hmLabel, arrayLabel, false);
	}

	/**
	 * Asks for the fields named by the string array resource: each one written empty.
	 */
	public static byte[] reqSimpleGet(String strFirst, String strSecond, int s32ArrayId) {
		return reqSimpleGet(null, strFirst, strSecond, s32ArrayId);
	}

	/**
	 * An empty map makes every label null, so each one is sent as a self-closed element. For
	 * example, labels Name and Port under Host/Info give <Host><Info><Name/><Port/></Info></Host>.
	 */
	public static byte[] reqSimpleGet(String strDevId, String strFirst, String strSecond, int s32ArrayId) {
		return buildXml(strDevId, strFirst, strSecond, new HashMap<String, String>(),
				getStringArray(s32ArrayId), false);
	}

	/**
	 * One page of the panel's list strSecond, starting at item s32Offset:
	 * Host/strSecond with Total, Offset and Ln.
	 */
	public static byte[] getList(String strDevId, int s32Offset, String strSecond) {
		// Total and Ln are null, so they go out as empty elements, and only Offset carries a
		// value. For example, getList("7", 20, "Zone") gives <Root
		// DevId="7"><Host><Zone><Total/><Offset>S32|20</Offset><Ln/></Zone></Host></Root> after
		// the header.
		HashMap<String, String> hmLabel = new HashMap<String, String>();
		hmLabel.put("Total", null);
		hmLabel.put("Offset", setS32Value(s32Offset));
		hmLabel.put("Ln", null);
		return setSimpleParaOrderly(strDevId, "Host", strSecond, hmLabel,
				new String[] { "Total", "Offset", "Ln" });
	}

	/**
	 * Bypasses (strEnable "T") or restores (strEnable "F") zone s32Pos:
	 * Host/SetByWay with Pos "S32|pos" and En "BOL|T" / "BOL|F".
	 */
	public static byte[] setByway(String strDevId, int s32Pos, String strEnable) {
		HashMap<String, String> hmLabel = new HashMap<String, String>();
		hmLabel.put("Pos", setS32Value(s32Pos));
		// strEnable is sent exactly as given, so it must already be "T" or "F".
		hmLabel.put("En", "BOL|" + strEnable);
		return setSimpleParaOrderly(strDevId, "Host", "SetByWay", hmLabel, new String[] { "Pos", "En" });
	}

	/**
	 * Starts learning wireless switches: Host/SwScan, no fields.
	 */
	public static byte[] scanWirelessSwitch(String strDevId) {
		// The empty label array and empty map make buildXml write nothing between <SwScan> and
		// </SwScan>.
		return setSimpleParaOrderly(strDevId, "Host", "SwScan", new HashMap<String, String>(), new String[0]);
	}

	private static String[] getStringArray(int s32ArrayId) {
		return MaApplication.getContext().getResources().getStringArray(s32ArrayId);
	}

	/**
	 * With arrayLabel null, fields follow the HashMap's iteration order, which is not insertion
	 * order. With an array, its labels come first in array order, and a label repeated in the
	 * array is written each time; bOtherKeys then adds the map keys not yet written, again in map
	 * order. strFirst, strSecond and the labels are written as given, so they must be valid
	 * element names; only DevId and the values pass through escape.
	 */
	private static byte[] buildXml(String strDevId, String strFirst, String strSecond,
			HashMap<String, String> hmLabel, String[] arrayLabel, boolean bOtherKeys) {
		StringBuilder sb = new StringBuilder(XML_HEAD);
		sb.append("<Root");
		if (strDevId != null) {
			sb.append(" DevId=\"").append(escape(strDevId)).append("\"");
		}
		sb.append("><").append(strFirst).append("><").append(strSecond).append(">");
		if (arrayLabel == null) {
			for (Map.Entry<String, String> entry : hmLabel.entrySet()) {
				appendField(sb, entry.getKey(), entry.getValue());
			}
		} else {
			// Records the labels already written, so the bOtherKeys pass does not send them a
			// second time.
			List<String> listLabel = new ArrayList<String>();
			for (int i = 0; i < arrayLabel.length; i++) {
				appendField(sb, arrayLabel[i], hmLabel.get(arrayLabel[i]));
				listLabel.add(arrayLabel[i]);
			}
			if (bOtherKeys) {
				for (Map.Entry<String, String> entry : hmLabel.entrySet()) {
					if (!listLabel.contains(entry.getKey())) {
						appendField(sb, entry.getKey(), entry.getValue());
					}
				}
			}
		}
		sb.append("</").append(strSecond).append("></").append(strFirst).append("></Root>");
		return sb.toString().getBytes(Charset.forName("UTF-8"));
	}

	private static void appendField(StringBuilder sb, String strLabel, String strValue) {
		// A null value becomes a self-closed element, and so does a label absent from the map,
		// whose get returns null. An empty string becomes <X></X>.
		if (strValue == null) {
			sb.append("<").append(strLabel).append("/>");
		} else {
			sb.append("<").append(strLabel).append(">").append(escape(strValue))
				.append("</").append(strLabel).append(">");
		}
	}

	private static String escape(String str) {
		// & must be replaced first; if it came later, it would turn the &lt; and the other
		// entities produced here into &amp;lt; and so on. Example: a<b&c becomes a&lt;b&amp;c.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/*
	 * ------------------------------------------------------------------------------------------
	 * Values
	 * ------------------------------------------------------------------------------------------
	 */

	/**
	 * "STR|str"; an empty (or null) string gives "".
	 */
	public static String setStrValue(String str) {
		// Returning "" rather than "STR|" means an empty text field goes out as <X></X>, with no
		// tag.
		if (str == null || str.length() == 0) {
			return "";
		}
		return "STR|" + str;
	}

	public static String setS32Value(int s32Value) {
		return "S32|" + s32Value;
	}

	public static String setPwdValue(String strPwd) {
		// null becomes an empty password, "PWD|", so the field is never sent self-closed.
		return "PWD|" + (strPwd == null ? "" : strPwd);
	}

	public static String setBolValue(boolean bValue) {
		return bValue ? "BOL|T" : "BOL|F";
	}

	/**
	 * The value after the first '|' (the whole text when there is none); null gives null.
	 */
	public static String getLabelResult(String strXmlVal) {
		if (strXmlVal == null) {
			return null;
		}
		// Cuts at the first '|' only: "STR,16|a|b" gives "a|b", and "BOL|" gives "".
		int s32Index = strXmlVal.indexOf('|');
		return s32Index < 0 ? strXmlVal : strXmlVal.substring(s32Index + 1);
	}

	/**
	 * For values taken from a raw map (parseThird).
	 */
	public static String getLabelResult(Object objXmlVal) {
		// The cast throws when the map holds something other than a String, such as the Sn list
		// that parseLnSnList stores.
		return getLabelResult((String) objXmlVal);
	}

	/**
	 * Like getLabelResult, but never null: null gives "".
	 */
	public static String getStrValue(String strXmlVal) {
		String strValue = getLabelResult(strXmlVal);
		return strValue == null ? "" : strValue;
	}

	/**
	 * Like getLabelResult, but an empty value gives null too.
	 */
	public static String getStrResult(String strXmlVal) {
		String strValue = getLabelResult(strXmlVal);
		return (strValue == null || strValue.length() == 0) ? null : strValue;
	}

	/**
	 * The value as an int; null or not a number gives -1.
	 */
	public static int getS32Value(String strXmlVal) {
		// Any failure gives -1, including the NullPointerException from a null value and text such
		// as "BOL|T". "S32,0,255| 3 " gives 3 after the trim.
		try {
			return Integer.parseInt(getLabelResult(strXmlVal).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * A plain number (no tag); null or not a number gives 0.
	 */
	public static int changeStrToS32(String str) {
		try {
			// The tag is not cut, so "S32|12" gives 0; getS32Value is the method for tagged
			// values.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The same rule as changeStrToS32, for longs: null, tagged or non-numeric text gives 0.
	 */
	public static long changeStrToS64(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String changeS32ToStr(int s32Value) {
		return String.valueOf(s32Value);
	}

	/*
	 * ------------------------------------------------------------------------------------------
	 * Replies
	 * ------------------------------------------------------------------------------------------
	 */

	/**
	 * Parses the rest of the stream; null when it is no XML document. External entities and
	 * DTDs resolve to nothing.
	 */
	public static Document parseInStreamToDoc(InputStream inStream) {
		try {
			// The factory keeps its defaults, so namespaces are not processed, and tag names are
			// compared as written, prefix included.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String strPublicId, String strSystemId) {
					// Every DTD or external entity the document refers to is read as empty text,
					// instead of being loaded from its system id.
					return new InputSource(new StringReader(""));
				}
			});
			return builder.parse(inStream);
		} catch (Exception e) {
			// Any parse or configuration failure is logged and turned into null, including a null
			// stream. Every parse method below accepts a null document.
			LogUtil.e("parseInStreamToDoc " + e);
			return null;
		}
	}

	/**
	 * [Root, L1, L2]: the names along the first child elements, null where there is none.
	 * null for no document.
	 */
	public static String[] getXmlLabel(Document document) {
		if (document == null || document.getDocumentElement() == null) {
			return null;
		}
		String[] arrayLabels = new String[3];
		Element element = document.getDocumentElement();
		// Walks at most three levels through first child elements. A reply like
		// <Root><Host/></Root> gives [Root, Host, null].
		for (int i = 0; i < 3 && element != null; i++) {
			arrayLabels[i] = element.getTagName();
			element = getFirstChild(element);
		}
		return arrayLabels;
	}

	/**
	 * Fields of the L2 element: name -> raw value (element text, "" when empty). Lists
	 * (elements with child elements) are left out.
	 */
	@SuppressWarnings("rawtypes")
	public static HashMap parseThird(Object objDocument) {
		HashMap<String, String> hmLabel = new HashMap<String, String>();
		Element elementThird = getThirdElement((Document) objDocument);
		if (elementThird != null) {
			for (Element element : getChildren(elementThird)) {
				// An element with a child element is a list such as Ln and is skipped. A leaf
				// keeps its whole text, "" when empty, so "S32|3" stays tagged.
				if (getFirstChild(element) == null) {
					hmLabel.put(element.getTagName(), element.getTextContent());
				}
			}
		}
		return hmLabel;
	}

	/**
	 * True when the reply's Err is "00".
	 */
	public static boolean parseReqIsSuccess(StructDocument stDocument) {
		Document document = stDocument.getDocument();
		// A missing document, a missing L2 or a missing Err all give false, because getStrValue
		// turns the absent text into "", which is not "00".
		return isErrSuccess(getThirdElement(document));
	}

	public static void showXmlResultToastTips(StructDocument stDocument) {
		if (parseReqIsSuccess(stDocument)) {
			ToastUtil.showTips(R.string.all_ctrl_success);
		} else {
			ToastUtil.showTips(R.string.all_ctrl_fail);
		}
	}

	/**
	 * List under arrayLabels [Root, L1, L2] with plain values (tags cut off): "Total" and
	 * "Offset" -> String (null when absent), "Ln" -> List<HashMap<String, Object>>.
	 */
	public static HashMap<String, Object> parseLnListNoType(Document document, String[] arrayLabels) {
		// Example: <Total>S32|45</Total> gives "45", and an item field "STR,16|Hall" gives "Hall".
		// A field without '|' is kept as it is.
		return parseLn(document, arrayLabels, true);
	}

	/**
	 * Same as parseLnListNoType with raw values.
	 */
	public static HashMap<String, Object> parseLnList(Document document, String[] arrayLabels) {
		return parseLn(document, arrayLabels, false);
	}

	/**
	 * Only "Ln" -> the records with raw values.
	 */
	public static HashMap<String, Object> parseLnListNoLabel(Document document, String[] arrayLabels) {
		HashMap<String, Object> hmData = new HashMap<String, Object>();
		// Total and Offset are dropped. Ln is an empty list when the L2 element is missing.
		hmData.put("Ln", parseLn(document, arrayLabels, false).get("Ln"));
		return hmData;
	}

	/**
	 * Records of the list keyed by the value of their field strKeyLabel; each record keeps raw
	 * values and has "Sn" -> List<HashMap<String, Object>> (empty when it has no sub-list).
	 */
	public static HashMap<String, Object> parseLnSnList(Document document, String[] arrayLabels, String strKeyLabel) {
		HashMap<String, Object> hmDev = new HashMap<String, Object>();
		// arrayLabels needs at least three entries. Only [1] and [2] are used, and the name of
		// Root itself is not checked.
		Element elementThird = getLabelElement(document, arrayLabels[1], arrayLabels[2]);
		for (Element elementItem : getItems(elementThird)) {
			HashMap<String, Object> hmItem = new HashMap<String, Object>();
			List<HashMap<String, Object>> listSn = new ArrayList<HashMap<String, Object>>();
			for (Element element : getChildren(elementItem)) {
				// Each child of Sn becomes one sub-record with raw values. All other fields of the
				// record also keep their raw text.
				if (element.getTagName().equals("Sn")) {
					for (Element elementSn : getChildren(element)) {
						listSn.add(new HashMap<String, Object>(getItemMap(elementSn, false)));
					}
				} else {
					hmItem.put(element.getTagName(), element.getTextContent());
				}
			}
			hmItem.put("Sn", listSn);
			// Records are keyed by the tag-less value of strKeyLabel. A later record with the same
			// key replaces an earlier one, and records without that field all share the key "".
			hmDev.put(getStrValue((String) hmItem.get(strKeyLabel)), hmItem);
		}
		return hmDev;
	}

	/**
	 * Plain items (raw value strings) of the list L1/L2; null when the reply has no such
	 * element or its Err is not "00".
	 */
	public static StructMuxList parseListDataThirdLabel(Document document, String strFirst, String strSecond) {
		Element elementThird = getLabelElement(document, strFirst, strSecond);
		// A reply without Err is accepted. An Err other than "00", or a missing L1/L2, gives null,
		// so callers can tell a failure from an empty page.
		if (elementThird == null || !isErrAbsentOrSuccess(elementThird)) {
			return null;
		}
		StructMuxList stMuxList = new StructMuxList();
		for (Element elementItem : getItems(elementThird)) {
			// Item text is kept raw, tag included, for example "STR,16|Hall".
			stMuxList.getListStringData().add(elementItem.getTextContent());
		}
		// A missing Total or Offset gives 0, and present but non-numeric text gives -1, through
		// getChildS32.
		stMuxList.setTotal(getChildS32(elementThird, "Total"));
		stMuxList.setOffset(getChildS32(elementThird, "Offset"));
		return stMuxList;
	}

	/**
	 * Record items (raw field maps) of the list L1/L2; null as parseListDataThirdLabel.
	 */
	public static StructMuxList parseListDataFourLabel(Document document, String strFirst, String strSecond) {
		Element elementThird = getLabelElement(document, strFirst, strSecond);
		if (elementThird == null || !isErrAbsentOrSuccess(elementThird)) {
			return null;
		}
		StructMuxList stMuxList = new StructMuxList();
		for (Element elementItem : getItems(elementThird)) {
			stMuxList.getListMapLabelData().add(getItemMap(elementItem, false));
		}
		stMuxList.setTotal(getChildS32(elementThird, "Total"));
		stMuxList.setOffset(getChildS32(elementThird, "Offset"));
		return stMuxList;
	}

	/**
	 * Record items (raw field maps) of the list strSecond under any L1; null as
	 * parseListDataThirdLabel.
	 */
	public static StructMutilList parseMultilList(Document document, String strSecond) {
		// L1 is not matched by name; the first element under Root is used, so a reply whose first
		// child is a different element finds no list.
		Element elementThird = getSecondLabelElement(document, strSecond);
		if (elementThird == null || !isErrAbsentOrSuccess(elementThird)) {
			return null;
		}
		StructMutilList stMutilList = new StructMutilList();
		for (Element elementItem : getItems(elementThird)) {
			stMutilList.getList().add(getItemMap(elementItem, false));
		}
		stMutilList.setTotal(getChildS32(elementThird, "Total"));
		stMutilList.setOffset(getChildS32(elementThird, "Offset"));
		return stMutilList;
	}

	/**
	 * Plain names (tags cut off) of the list strSecond; getOffset is where the next page starts.
	 * null as parseListDataThirdLabel.
	 */
	public static StructSettingListString parseGetListType(Document document, String strSecond) {
		Element elementThird = getSecondLabelElement(document, strSecond);
		if (elementThird == null || !isErrAbsentOrSuccess(elementThird)) {
			return null;
		}
		StructSettingListString stListString = new StructSettingListString();
		for (Element elementItem : getItems(elementThird)) {
			stListString.getM_list().add(getStrValue(elementItem.getTextContent()));
		}
		// The next offset is this page's Offset plus the number of items received. With Offset
		// "S32|20" and 10 names it is 30, and with Total "S32|45" more pages remain. With 25 names
		// it is 45, which is not below 45, so paging stops.
		int s32NextOffset = getChildS32(elementThird, "Offset") + stListString.getM_list().size();
		stListString.setOffset(s32NextOffset);
		stListString.setM_bReqContinue(s32NextOffset < getChildS32(elementThird, "Total"));
		return stListString;
	}

	/**
	 * Wireless switches of the list strSecond (records with a Mac field, tag cut off); getOffset
	 * is where the next page starts. With bIsCheckErr the reply's Err gives getErrNo ("00" -> 0,
	 * missing or not a number -> -1), otherwise getErrNo is 0. null when the reply has no such
	 * element.
	 */
	public static StructSettingWireless parseWireless(Document document, String strSecond, boolean bIsCheckErr) {
		Element elementThird = getSecondLabelElement(document, strSecond);
		if (elementThird == null) {
			return null;
		}
		StructSettingWireless stSettingWireless = new StructSettingWireless();
		if (bIsCheckErr) {
			// An Err of "00" parses to 0. A missing Err reaches getS32Value as null and becomes
			// -1, and so does any non-numeric code.
			stSettingWireless.setErrNo(getS32Value(getChildText(elementThird, "Err")));
		}
		for (Element elementItem : getItems(elementThird)) {
			// Only the Mac field is kept, with its tag cut off; an item without Mac gives "".
			String strMac = getStrValue(getItemMap(elementItem, false).get("Mac"));
			stSettingWireless.getWifiSwitchList().add(new StructSettingWireless.WifiSwitch(strMac));
		}
		int s32Total = getChildS32(elementThird, "Total");
		// The same paging rule as parseGetListType: Offset 0 with 8 switches and Total 8 gives a
		// next offset of 8 and no further page.
		int s32NextOffset = getChildS32(elementThird, "Offset") + stSettingWireless.getWifiSwitchList().size();
		stSettingWireless.setTotal(s32Total);
		stSettingWireless.setOffset(s32NextOffset);
		stSettingWireless.setIsReqContinue(s32NextOffset < s32Total);
		return stSettingWireless;
	}

	/*
	 * ------------------------------------------------------------------------------------------
	 * Helpers
	 * ------------------------------------------------------------------------------------------
	 */

	private static HashMap<String, Object> parseLn(Document document, String[] arrayLabels, boolean bNoType) {
		HashMap<String, Object> hmData = new HashMap<String, Object>();
		List<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		// Total and Offset read as null in two cases: when L2 is missing (the keys are absent) and
		// when the child element is missing (the keys map to null).
		Element elementThird = getLabelElement(document, arrayLabels[1], arrayLabels[2]);
		if (elementThird != null) {
			String strTotal = getChildText(elementThird, "Total");
			String strOffset = getChildText(elementThird, "Offset");
			hmData.put("Total", bNoType ? getLabelResult(strTotal) : strTotal);
			hmData.put("Offset", bNoType ? getLabelResult(strOffset) : strOffset);
			for (Element elementItem : getItems(elementThird)) {
				// Copies each item into a HashMap<String, Object> so the records match the
				// declared list type.
				listItem.add(new HashMap<String, Object>(getItemMap(elementItem, bNoType)));
			}
		}
		hmData.put("Ln", listItem);
		return hmData;
	}

	/**
	 * Fields of a record item: name -> text (tag cut off with bNoType).
	 */
	private static HashMap<String, String> getItemMap(Element elementItem, boolean bNoType) {
		HashMap<String, String> hmItem = new HashMap<String, String>();
		for (Element element : getChildren(elementItem)) {
			String strText = element.getTextContent();
			// With bNoType the value is tag-less and never null; for example, "PWD,6|" gives "".
			hmItem.put(element.getTagName(), bNoType ? getStrValue(strText) : strText);
		}
		return hmItem;
	}

	/**
	 * The Item elements under the Ln child of elementThird (none when it has no Ln).
	 */
	private static List<Element> getItems(Element elementThird) {
		// A null elementThird reaches getChild, which returns null, so the result is an empty
		// list. This lets parseLnSnList and the list parsers run over a missing L2.
		Element elementLn = getChild(elementThird, "Ln");
		if (elementLn == null) {
			return new ArrayList<Element>();
		}
		return getChildren(elementLn);
	}

	private static boolean isErrSuccess(Element elementThird) {
		// The comparison is made after any tag is cut, so both "00" and "STR|00" count as success,
		// but "0" does not.
		return getStrValue(getChildText(elementThird, "Err")).equals("00");
	}

	private static boolean isErrAbsentOrSuccess(Element elementThird) {
		return getChild(elementThird, "Err") == null || isErrSuccess(elementThird);
	}

	/**
	 * Int value of a child (Total, Offset); 0 when the child is missing.
	 */
	private static int getChildS32(Element element, String strName) {
		String strText = getChildText(element, strName);
		// A missing child gives 0. Present text goes through getS32Value, so "S32|45" gives 45 and
		// unreadable text gives -1.
		return strText == null ? 0 : getS32Value(strText);
	}

	private static String getChildText(Element element, String strName) {
		Element elementChild = getChild(element, strName);
		return elementChild == null ? null : elementChild.getTextContent();
	}

	/**
	 * L2 along the first child elements of the document.
	 */
	private static Element getThirdElement(Document document) {
		if (document == null || document.getDocumentElement() == null) {
			return null;
		}
		// Takes the first element at each level whatever its name, so it depends on the reply
		// putting L1 and L2 first.
		return getFirstChild(getFirstChild(document.getDocumentElement()));
	}

	/**
	 * The element Root/strFirst/strSecond.
	 */
	private static Element getLabelElement(Document document, String strFirst, String strSecond) {
		if (document == null || document.getDocumentElement() == null) {
			return null;
		}
		// Matches by name one level at a time. If Root has no child named strFirst, the second
		// getChild receives null and returns null.
		return getChild(getChild(document.getDocumentElement(), strFirst), strSecond);
	}

	/**
	 * The element strSecond under the first L1 element.
	 */
	private static Element getSecondLabelElement(Document document, String strSecond) {
		if (document == null || document.getDocumentElement() == null) {
			return null;
		}
		return getChild(getFirstChild(document.getDocumentElement()), strSecond);
	}

	private static Element getFirstChild(Element element) {
		if (element == null) {
			return null;
		}
		// Text and comment nodes are skipped, so whitespace between tags in an indented reply does
		// not hide the first element.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) node;
			}
		}
		return null;
	}

	private static Element getChild(Element element, String strName) {
		if (element == null) {
			return null;
		}
		for (Element elementChild : getChildren(element)) {
			// When names repeat, the first match in document order wins.
			if (elementChild.getTagName().equals(strName)) {
				return elementChild;
			}
		}
		return null;
	}

	private static List<Element> getChildren(Element element) {
		List<Element> listElement = new ArrayList<Element>();
		// Collects direct children only. The element must not be null; every caller checks for
		// null before calling.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				listElement.add((Element) node);
			}
		}
		return listElement;
	}
}
