/*
 * Checks XmlDevice's value strings of the form type, optional parameters, a bar and then the
 * value. It also checks that requests are built with labels in a set order, that replies parse
 * into maps and list structs, and that success is read from Err. Every document comes from the doc
 * helpers, which parse bytes with no server involved.
 */
package com.tech.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMuxList;
import com.tech.struct.StructMutilList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The rules of the app's XML that every screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlDeviceTest {

	private static Document doc(String strXml) {
		// getBytes uses the platform's default charset; all test strings are ASCII.
		return XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(strXml.getBytes()));
	}

	private static Document doc(byte[] bytesXml) {
		return XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(bytesXml));
	}

	@Test
	public void valueStringsOfEachType() {
		assertEquals("S32|7", XmlDevice.setS32Value(7));
		assertEquals("STR|admin", XmlDevice.setStrValue("admin"));
		// An empty string yields "", with no "STR|" prefix.
		assertEquals("", XmlDevice.setStrValue(""));
		assertEquals("PWD|123", XmlDevice.setPwdValue("123"));
		assertEquals("BOL|T", XmlDevice.setBolValue(true));
		assertEquals("BOL|F", XmlDevice.setBolValue(false));

		// The value is the text after the bar, whatever the type and its parameters;
		// "TYP,ARM/DISARM/STAY|2" gives 2.
		assertEquals(3, XmlDevice.getS32Value("S32,0,255|3"));
		assertEquals(2, XmlDevice.getS32Value("TYP,ARM/DISARM/STAY|2"));
		assertEquals(-1, XmlDevice.getS32Value(null));
		// A null string or an empty value both give -1.
		assertEquals(-1, XmlDevice.getS32Value("S32,0,255|"));
		assertEquals("admin", XmlDevice.getStrValue("STR,16|admin"));
		assertEquals("08:30", XmlDevice.getStrValue("HMA,5|08:30"));
		// Only the first bar splits, so a value may contain bars.
		assertEquals("a|b", XmlDevice.getStrValue("STR,16|a|b"));
		// With no bar the whole string is the value, as Err replies send it.
		assertEquals("00", XmlDevice.getStrValue("00"));
		// Null gives "" here but null from getStrResult, which also gives null for the empty value
		// of "PWD,6|".
		assertEquals("", XmlDevice.getStrValue(null));
		assertNull(XmlDevice.getStrResult("PWD,6|"));
		assertNull(XmlDevice.getStrResult(null));
		assertEquals("192.168.001.168", XmlDevice.getStrResult("IPA,19|192.168.001.168"));
		assertNull(XmlDevice.getLabelResult((String) null));
		assertEquals("T", XmlDevice.getLabelResult((Object) "BOL|T"));

		assertEquals(12, XmlDevice.changeStrToS32("12"));
		// Null gives 0 here, unlike getS32Value, which gives -1.
		assertEquals(0, XmlDevice.changeStrToS32(null));
		assertEquals(20L, XmlDevice.changeStrToS64("20"));
		assertEquals("3", XmlDevice.changeS32ToStr(3));
	}

	@Test
	public void requestsCarryTheirLabelsInOrder() {
		HashMap<String, String> hmLabel = new HashMap<String, String>();
		hmLabel.put("Ip", "IPA,19|192.168.001.002");
		hmLabel.put("Port", XmlDevice.setS32Value(7000));
		hmLabel.put("Err", "00");
		Document document = doc(XmlDevice.setSimpleParaOrderly("PANEL1", "Host", "SetServ", hmLabel,
				new String[] { "Port", "Ip", "Pwd" }));
		// getXmlLabel lists the root, second and third level names.
		assertArrayEquals(new String[] { "Root", "Host", "SetServ" }, XmlDevice.getXmlLabel(document));
		// A request built for a device carries that device as a DevId attribute on the root.
		assertEquals("PANEL1", document.getDocumentElement().getAttribute("DevId"));
		NodeList list = ((Element) document.getElementsByTagName("SetServ").item(0)).getChildNodes();
		// Exactly the ordered labels: a missing one is empty, keys outside the order are not sent.
		assertEquals(3, list.getLength());
		assertEquals("Port", list.item(0).getNodeName());
		assertEquals("S32|7000", list.item(0).getTextContent());
		assertEquals("Ip", list.item(1).getNodeName());
		// Pwd, absent from the map, is sent as an empty element.
		assertEquals("", list.item(2).getTextContent());

		// An array resource orders the labels, and the other keys of the map follow.
		HashMap<String, String> hmPush = new HashMap<String, String>();
		hmPush.put("PushEn", XmlDevice.setBolValue(true));
		hmPush.put("Token", XmlDevice.setStrValue("APP"));
		HashMap<String, String> hmSent = XmlDevice.parseThird(doc(XmlDevice.setSimplePara("Pat", "PushEnable", hmPush, R.array.P2p)));
		assertEquals("BOL|T", hmSent.get("PushEn"));
		assertEquals("STR|APP", hmSent.get("Token"));
		// ReqAccount comes from the array alone, so it is present but empty.
		assertEquals("", hmSent.get("ReqAccount"));
		// With "Pat" as the target and no array, the root gets no DevId attribute.
		assertFalse(new String(XmlDevice.setSimplePara("Pat", "Pos", hmPush, null)).contains("DevId"));
	}

	@Test
	public void repliesAndListsAreParsed() {
		Document document = doc("<Root><Pat><GetDevList><Total>S32|12</Total><Offset>S32|10</Offset><Ln>"
				+ "<Item><DevId>STR,16|PANEL1</DevId><DevType>S32|1</DevType></Item>"
				+ "<Item><DevId>STR,16|DVR1</DevId><DevType>S32|10</DevType></Item>"
				+ "</Ln><Err>00</Err></GetDevList></Pat></Root>");
		String[] arrayLabels = XmlDevice.getXmlLabel(document);
		// The NoType form strips type prefixes: "S32|12" becomes "12".
		HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(document, arrayLabels);
		assertEquals("12", hmData.get("Total"));
		List<HashMap<String, Object>> listItem = (List<HashMap<String, Object>>) hmData.get("Ln");
		assertEquals(2, listItem.size());
		assertEquals("DVR1", listItem.get(1).get("DevId"));
		// The typed form keeps the value strings.
		hmData = XmlDevice.parseLnList(document, arrayLabels);
		assertEquals(12, XmlDevice.getS32Value((String) hmData.get("Total")));
		assertEquals("S32|10", ((List<HashMap<String, Object>>) hmData.get("Ln")).get(1).get("DevType"));

		document = doc("<Root><Host><GetByWay><Total>S32|3</Total><Offset>S32|1</Offset><Ln>"
				+ "<Item>S32,0,255|4</Item><Item>S32,0,255|0</Item></Ln><Err>00</Err></GetByWay></Host></Root>");
		StructMuxList stMuxList = XmlDevice.parseListDataThirdLabel(document, "Host", "GetByWay");
		assertEquals(3, stMuxList.getTotal());
		assertEquals(1, stMuxList.getOffset());
		// Plain Item values are kept with their type prefix.
		assertEquals("S32,0,255|4", stMuxList.getListStringData().get(0));

		document = doc("<Root><Host><GetZone><Total>S32|1</Total><Offset>S32|0</Offset><Ln>"
				+ "<Item><Name>STR,16|Door</Name><Num>1</Num></Item></Ln><Err>00</Err></GetZone></Host></Root>");
		StructMutilList stMutilList = XmlDevice.parseMultilList(document, "GetZone");
		assertEquals("STR,16|Door", stMutilList.getList().get(0).get("Name"));
		// A value sent without a prefix, such as Num, is kept as it is.
		assertEquals("1", stMutilList.getList().get(0).get("Num"));
		// A failed list reply gives no list.
		assertNull(XmlDevice.parseMultilList(doc("<Root><Host><GetZone><Err>04</Err></GetZone></Host></Root>"), "GetZone"));
	}

	@Test
	public void errTellsSuccess() {
		StructDocument stDocument = new StructDocument();
		stDocument.setDocument(doc("<Root><Pat><Login><Err>00</Err><UserType>S32|5</UserType></Login></Pat></Root>"));
		// Err "00" is success; the other labels stay readable through parseThird.
		assertTrue(XmlDevice.parseReqIsSuccess(stDocument));
		HashMap<String, String> hmReply = XmlDevice.parseThird(stDocument.getDocument());
		assertEquals(5, XmlDevice.getS32Value(hmReply.get("UserType")));
		stDocument.setDocument(doc("<Root><Pat><Login><Err>S32|02</Err></Login></Pat></Root>"));
		// A typed Err such as "S32|02" counts as failure.
		assertFalse(XmlDevice.parseReqIsSuccess(stDocument));
		stDocument.setDocument(doc("<Root><Pat><Login/></Pat></Root>"));
		// A reply with no Err at all counts as failure.
		assertFalse(XmlDevice.parseReqIsSuccess(stDocument));
		// Labels are padded to three slots; a broken document gives no document.
		assertArrayEquals(new String[] { "NmxOffline", null, null }, XmlDevice.getXmlLabel(doc("<NmxOffline/>")));
		assertNull(doc("<Root><Pat>"));
	}
}
