/*
 * Stand-in for the alarm server, the panels and cameras behind it, and its push server.
 * Plain JDK 17, no dependencies:   java stubs/server/AlarmServer.java PORT DATAFILE
 * It loads accounts, areas, devices, their parameter documents and alarm records from DATAFILE
 * (format at the top of stubs/server/data.txt) and keeps every change in memory.
 *
 * One TCP port for every kind of connection. Each frame starts with u32 length (big-endian, the
 * bytes that follow); the first byte after it tells the kind:
 *   '<'   push connection (com.service.PushService): the rest is one XML document. The client
 *         sends Pat/PushLogin (Account, Psw); the reply carries Err, then Pat/InfoPush documents
 *         follow for the events of the account's devices.
 *   else  u32 command (big-endian) | char did[32] (NUL-padded UTF-8) | body:
 *         XML requests: the app's command (Pat/* 4096, 8, ...; device requests 41222 = 0xA106),
 *           body = XML; the replies carry the request's command and did. Pat/GetAreaList and
 *           GetDevList answer with one frame per page of 10; device lists give the page at the
 *           request's Offset. Command 18 (the app's one-shot requests) closes the connection
 *           after. Pat/P2p uses 2561 = 0x0A01 too: a 0x0A01 body starting with '<' is XML.
 *         Binary, little-endian structs: 0x9A00 login (StructNetInfo -> s32, 0 ok), 0x9800
 *           device info, 0x9101 get part (s32 part 1..4 -> struct), 0x9102 set part, 0x9103
 *           format, 0x9104 CMS user (the last three answer 0xA101 + s32 0).
 *         P2P (did = the device's P2pId): 0x0A01 add, 0x0A02 Client/Login, 0x0A03 request,
 *           0x0A04 delete; replies, <NmxOffline/> and <NmxOnline/> go as 0x0A03 with the did.
 *         0x0B01 upload: did = alarm number, body = StructTransAlarmVideo (132) + the file; it is
 *           stored under java.io.tmpdir/alarmserver-uploads and raises an alarm push.
 * XML: <Root DevId="id"><L1><L2> fields </L2></L1></Root>, values TAG[,params]|value; replies
 * repeat L1/L2 and add <Err> ("00" ok, codes as com.util.DeviceUtil). A device request names its
 * device by Root's DevId, else by the frame's did (DevId or P2pId); a frame naming no known device
 * addresses the device marked Local (the Wi-Fi panel that MaApConfigActivity reaches directly).
 * Standard input: alarm DEVID EVENT | offline DEVID | online DEVID | arm|stay|disarm DEVID |
 * locate ACCOUNT. One log line per request on standard output.
 */

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AlarmServer {

	// Err codes (com.util.DeviceUtil)
	static final String OK = "00", NO_ACCOUNT = "01", BAD_PSW = "02", EXISTS = "03", NO_DEV = "04",
			DEV_ADDED = "05", BAD_DEV_PSW = "06", BAD_REQ = "07", NO_RIGHT = "08", OFFLINE = "09",
			BAD_CODE = "10", NEED_CODE = "98";

	static final int PAGE = 10;
	static final int MAX_FRAME = 64 * 1024 * 1024;
	static final int CMD_ONCE = 18;
	static final int CMD_LOGIN = 0x9A00, CMD_DEV_INFO = 0x9800, CMD_GET_PART = 0x9101, CMD_SET_PART = 0x9102,
			CMD_FORMAT = 0x9103, CMD_CMS_USER = 0x9104, CMD_SET_REPLY = 0xA101;
	static final int CMD_NA_ADD = 0x0A01, CMD_NA_LOGIN = 0x0A02, CMD_NA_XML = 0x0A03, CMD_NA_DEL = 0x0A04;
	static final int CMD_UPLOAD = 0x0B01;
	static final int TRANS_SIZE = 132;

	// Binary parameter parts 1..4: field layout (i = s32, sN = char[N]) and the device key with defaults
	static final String[] PART_SPEC = { null, "i,s16,s16,s16,s16,s16,i,i", "i,s36,s64,i,i,s16,s16,s16",
			"i,i,i,i,i", "i,i,i,i,i,i,i" };
	static final String[] PART_KEY = { null, "Net", "Wifi", "Vda", "Camera" };

	// Fields of a Pat/GetDevList item (plain values); the defaults of the fields a device may leave out
	static final String[] DEV_ITEM = { "DevId", "DevAlias", "DevType", "DevState", "AlarmState", "Channels",
			"P2pId", "P2pUserPwd", "NodeId", "ParentId" };
	static final String DEV_DEFAULTS = "DevAlias=; DevState=1; AlarmState=1; Channels=1; P2pId=; P2pUserPwd=; "
			+ "NodeId=0; ParentId=0; User=admin; Psw=; Accounts=";
	// A peripheral added by Home/AddDev before the request's own fields
	static final String NEW_PERIPHERAL = "DevNo=S32,0,255|0; Name=STR,16|; DevType=S32,0,8|0; DevSubType=S32,0,255|0; "
			+ "AreaNo=S32,0,255|1; CtlType=S32,0,255|0; WlId=STR,16|; AlarmType=TYP,INSTANT/DELAY/24H|0; "
			+ "AlarmTone=BOL|F; UploadRd=BOL|F; RecordCh=S32,0,16|0";
	// Request fields that are never stored by a Set
	static final Set<String> NOT_STORED = new HashSet<>(Arrays.asList("Err", "Total", "Offset", "Ln", "Pos"));

	/**
	 * A parameter document, a list item or a device's own fields: typed values by name, a list (of
	 * a document; the Sn sub-list of an item), or for a plain item one value.
	 */
	static class Rec {
		LinkedHashMap<String, String> f = new LinkedHashMap<>();
		List<Rec> ln;
		String val;

		Rec copy() {
			Rec rec = new Rec();
			rec.f.putAll(f);
			rec.val = val;
			if (ln != null) {
				rec.ln = new ArrayList<>();
				for (Rec item : ln) {
					rec.ln.add(item.copy());
				}
			}
			return rec;
		}

		String get(String strKey) {
			return f.getOrDefault(strKey, "");
		}
	}

	static class Account {
		String name, psw, code;
		int type, dbId, areaId;
		boolean pushEn = true;
		String lon = "", lat = "";
		Set<String> verified = new HashSet<>();	// IdentityIds that passed the security code
	}

	static class Area {
		String nodeId, parentId, name;
		List<String> owners;
	}

	static class Device {
		String id;
		Rec info = new Rec();
		Map<String, Rec> docs = new HashMap<>();
		Map<Integer, byte[]> parts = new HashMap<>();
		byte[] cms;

		String get(String strKey) {
			return info.get(strKey);
		}

		boolean online() {
			return !get("DevState").equals("0");
		}

		List<String> owners() {
			return split(get("Accounts"));
		}
	}

	static class Alarm {
		String devId, time, code, pic = "", number = "";
		int state;
	}

	/** One client connection; its kind shows in the log: app, p2p or push */
	static class Conn {
		Socket socket;
		OutputStream out;
		int id;
		String kind = "app", localIp, pushAccount;
		Set<String> p2pAdded = new HashSet<>(), p2pLogin = new HashSet<>();

		synchronized void send(int s32Cmd, String strDid, byte[] body) {
			try {
				ByteBuffer bb = ByteBuffer.allocate(40 + body.length);
				bb.putInt(36 + body.length).putInt(s32Cmd).put(Arrays.copyOf(utf8(strDid), 32)).put(body);
				out.write(bb.array());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		synchronized void sendPush(String strXml) {
			try {
				byte[] bytes = utf8(strXml);
				out.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	static final Object LOCK = new Object();
	static int s32Port;
	static String strFlag = "";
	static final Set<String> setCustomId = new HashSet<>();
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final List<Area> areas = new ArrayList<>();
	static final Map<String, Device> devices = new LinkedHashMap<>();
	static final List<Alarm> alarms = new ArrayList<>();
	static final List<Conn> conns = new CopyOnWriteArrayList<>();
	static Device localDev;
	static int s32ConnSeq, s32AlarmSeq, s32ScanSeq;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("usage: java AlarmServer.java PORT DATAFILE");
			System.exit(2);
		}
		s32Port = Integer.parseInt(args[0]);
		load(Paths.get(args[1]));
		ServerSocket server = new ServerSocket(s32Port);
		log("listening on port " + s32Port + ": " + accounts.size() + " accounts, " + areas.size() + " areas, "
				+ devices.size() + " devices, " + alarms.size() + " alarm records"
				+ (localDev != null ? ", local device " + localDev.id : ""));
		Thread threadInput = new Thread(AlarmServer::readCommands, "stdin");
		threadInput.setDaemon(true);
		threadInput.start();
		while (true) {
			Socket socket = server.accept();
			Conn c = new Conn();
			c.socket = socket;
			c.out = socket.getOutputStream();
			// the address the client reached, given out as RegIp, PushIp and the P2P address
			c.localIp = socket.getLocalAddress().isLoopbackAddress() ? "127.0.0.1"
					: socket.getLocalAddress().getHostAddress();
			synchronized (LOCK) {
				c.id = ++s32ConnSeq;
			}
			conns.add(c);
			new Thread(() -> serve(c), "conn-" + c.id).start();
		}
	}

	// ------------------------------------------------------------------------------------ data file

	static void load(Path path) throws IOException {
		List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
		Rec cur = null, lastItem = null;
		List<Object[]> listDocs = new ArrayList<>();	// {"ID,ID", name, doc}: copied to each device at the end
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			String strTrim = line.trim();
			if (strTrim.isEmpty() || strTrim.startsWith("#")) {
				continue;
			}
			try {
				if (!Character.isWhitespace(line.charAt(0))) {
					String[] w = strTrim.split("\\s+");
					lastItem = null;
					cur = null;
					switch (w[0]) {
					case "custom":
						setCustomId.addAll(Arrays.asList(w).subList(1, w.length));
						break;
					case "p2p":
						strFlag = w[1];
						break;
					case "account": {
						Account a = new Account();
						a.name = w[1];
						a.psw = w[2];
						a.type = Integer.parseInt(w[3]);
						a.dbId = Integer.parseInt(w[4]);
						a.areaId = Integer.parseInt(w[5]);
						a.code = w[6].equals("-") ? "" : w[6];
						accounts.put(a.name, a);
						break;
					}
					case "area": {
						Area area = new Area();
						area.nodeId = w[1];
						area.parentId = w[2];
						area.owners = split(w[3]);
						area.name = rest(strTrim, 4);
						areas.add(area);
						break;
					}
					case "device": {
						Device d = new Device();
						d.id = w[1];
						d.info = parseItem(DEV_DEFAULTS);
						d.info.f.putAll(parseItem(rest(strTrim, 2)).f);
						devices.put(d.id, d);
						cur = d.info;
						break;
					}
					case "doc":
						cur = new Rec();
						if (w.length > 3 && w[3].equals("list")) {
							cur.ln = new ArrayList<>();
						}
						listDocs.add(new Object[] { w[1], w[2], cur });
						break;
					case "alarm": {
						Alarm al = new Alarm();
						al.devId = w[1];
						al.time = w[2].equals("ago") ? ago(w[3]) : w[2] + " " + w[3];
						al.code = w[4];
						// A picture named in the data file lies in the data file's folder.
						al.pic = w.length > 5 ? path.toAbsolutePath().resolveSibling(w[5]).toString() : "";
						alarms.add(al);
						break;
					}
					default:
						throw new IllegalArgumentException("unknown keyword " + w[0]);
					}
				} else if (cur == null) {
					throw new IllegalArgumentException("indented line outside a device or doc");
				} else if (strTrim.startsWith("- ") || strTrim.equals("-")) {
					lastItem = parseItem(strTrim.substring(1).trim());
					if (cur.ln == null) {
						cur.ln = new ArrayList<>();
					}
					cur.ln.add(lastItem);
				} else if (strTrim.startsWith("+ ")) {
					if (lastItem == null) {
						throw new IllegalArgumentException("sub-list item without an item above");
					}
					if (lastItem.ln == null) {
						lastItem.ln = new ArrayList<>();
					}
					lastItem.ln.add(parseItem(strTrim.substring(2).trim()));
				} else {
					String[] kv = strTrim.split("\\s+", 2);
					cur.f.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
			} catch (RuntimeException e) {
				throw new IOException(path + ":" + (i + 1) + ": " + e.getMessage() + ": " + line, e);
			}
		}
		for (Object[] doc : listDocs) {
			for (String strId : split((String) doc[0])) {
				Device d = devices.get(strId);
				if (d == null) {
					throw new IOException(path + ": doc " + doc[1] + " for unknown device " + strId);
				}
				d.docs.put((String) doc[1], ((Rec) doc[2]).copy());
			}
		}
		for (Device d : devices.values()) {
			if (isYes(d.get("Local")) && localDev == null) {
				localDev = d;
			}
		}
		for (Alarm al : alarms) {
			Device d = devices.get(al.devId);
			al.state = d != null ? num(d.get("AlarmState"), 1) : 0;
		}
	}

	/** "Key=value; Key=value" -> a record; anything else (e.g. S32,0,255|4) -> a plain item */
	static Rec parseItem(String str) {
		Rec rec = new Rec();
		int s32Eq = str.indexOf('='), s32Bar = str.indexOf('|');
		if (str.isEmpty() || s32Eq < 0 || (s32Bar >= 0 && s32Bar < s32Eq)) {
			rec.val = str;
			return rec;
		}
		for (String strPair : str.split(";\\s*")) {
			int s32Index = strPair.indexOf('=');
			if (s32Index > 0) {
				rec.f.put(strPair.substring(0, s32Index).trim(), strPair.substring(s32Index + 1).trim());
			}
		}
		return rec;
	}

	// ------------------------------------------------------------------------------------ connections

	static void serve(Conn c) {
		try (DataInputStream in = new DataInputStream(c.socket.getInputStream())) {
			while (true) {
				int s32Len = in.readInt();
				if (s32Len < 0 || s32Len > MAX_FRAME) {
					log(c, "bad frame length " + s32Len);
					break;
				}
				byte[] bytes = new byte[s32Len];
				in.readFully(bytes);
				if (s32Len > 0 && bytes[0] == '<') {
					pushFrame(c, bytes);
					continue;
				}
				if (s32Len < 36) {
					log(c, "short frame of " + s32Len + " bytes");
					break;
				}
				int s32Cmd = ByteBuffer.wrap(bytes).getInt();
				String strDid = cstr(bytes, 4, 32);
				frame(c, s32Cmd, strDid, Arrays.copyOfRange(bytes, 36, s32Len));
				if (s32Cmd == CMD_ONCE) {
					break;
				}
			}
		} catch (EOFException e) {
			// the client closed
		} catch (IOException e) {
			// connection lost
		}
		c.close();
		conns.remove(c);
		if (!c.kind.equals("app")) {
			log(c, "closed");
		}
	}

	static void frame(Conn c, int s32Cmd, String strDid, byte[] body) {
		// the app's Pat/P2p request has the number of the P2P add (2561 = 0x0A01), but an XML body
		if (s32Cmd == CMD_NA_ADD && body.length > 0 && body[0] == '<') {
			xmlRequest(c, s32Cmd, strDid, body);
			return;
		}
		switch (s32Cmd) {
		case CMD_LOGIN:
		case CMD_DEV_INFO:
		case CMD_GET_PART:
		case CMD_SET_PART:
		case CMD_FORMAT:
		case CMD_CMS_USER:
			binary(c, s32Cmd, strDid, body);
			break;
		case CMD_NA_ADD:
		case CMD_NA_LOGIN:
		case CMD_NA_XML:
		case CMD_NA_DEL:
			c.kind = "p2p";
			p2p(c, s32Cmd, strDid, body);
			break;
		case CMD_UPLOAD:
			upload(c, strDid, body);
			break;
		default:
			xmlRequest(c, s32Cmd, strDid, body);
		}
	}

	static void xmlRequest(Conn c, int s32Cmd, String strDid, byte[] body) {
		Req q = parse(body);
		if (q == null) {
			log(c, s32Cmd + " unreadable XML from did '" + strDid + "'");
			return;
		}
		List<String> listDoc;
		synchronized (LOCK) {
			listDoc = q.l1.equals("Pat") ? pat(c, q) : device(c, q, strDid, false);
		}
		for (String strDoc : listDoc) {
			c.send(s32Cmd, strDid, utf8(strDoc));
		}
		logReq(c, s32Cmd, q, strDid, listDoc);
	}

	static void pushFrame(Conn c, byte[] bytes) {
		Req q = parse(bytes);
		if (q == null) {
			log(c, "unreadable push XML");
			return;
		}
		String strErr = BAD_REQ;
		synchronized (LOCK) {
			if (q.l2.equals("PushLogin")) {
				Account a = accounts.get(val(q.get("Account")));
				strErr = a == null ? NO_ACCOUNT : !a.psw.equals(val(q.get("Psw"))) ? BAD_PSW : OK;
				if (strErr.equals(OK)) {
					c.kind = "push";
					c.pushAccount = a.name;
				}
			}
		}
		String strDoc = doc(q.l1, q.l2, fields() + el("Err", strErr));
		c.sendPush(strDoc);
		logReq(c, 0, q, "", List.of(strDoc));
	}

	// ------------------------------------------------------------------------------------ Pat requests

	static List<String> pat(Conn c, Req q) {
		Account a;
		String strAddr = "STR,64|" + c.localIp, strPort = "S32,0,65535|" + s32Port;
		switch (q.l2) {
		case "ServerInfo": {
			// an unknown customer id gets an empty address
			boolean bKnown = setCustomId.isEmpty() || setCustomId.contains(String.valueOf(s32(q.get("CustomId"), -1)));
			return reply(q, OK, "RegIp", bKnown ? strAddr : "STR,64|", "RegPort", bKnown ? strPort : "S32,0,65535|0",
					"PushIp", bKnown ? strAddr : "STR,64|", "PushPort", bKnown ? strPort : "S32,0,65535|0");
		}
		case "Login": {
			a = accounts.get(val(q.get("Account")));
			if (a == null) {
				return reply(q, NO_ACCOUNT);
			}
			if (!a.psw.equals(val(q.get("Psw")))) {
				return reply(q, BAD_PSW);
			}
			if (!q.get("PushEn").isEmpty()) {
				a.pushEn = !val(q.get("PushEn")).equals("F");
			}
			String strErr = a.code.isEmpty() || a.verified.contains(val(q.get("IdentityId"))) ? OK : NEED_CODE;
			return reply(q, strErr, "UserType", "S32|" + a.type, "UserDbId", "S32|" + a.dbId, "AreaId", "S32|" + a.areaId);
		}
		case "WeChatSecurityCode":
			a = accounts.get(val(q.get("ReqAccount")));
			if (a == null) {
				return reply(q, NO_ACCOUNT);
			}
			if (a.code.isEmpty() || !a.code.equals(val(q.get("SecurityCode")))) {
				return reply(q, BAD_CODE);
			}
			a.verified.add(val(q.get("IdentityId")));
			return reply(q, OK);
		case "P2p":
			if (!accounts.containsKey(val(q.get("ReqAccount")))) {
				return reply(q, NO_ACCOUNT);
			}
			return reply(q, OK, "Addr", "STR,64|" + c.localIp + ":" + s32Port, "Flag", "STR,16|" + strFlag);
		case "GetAreaList":
		case "GetDevList": {
			String strAcc = val(q.get("Account"));
			if (!accounts.containsKey(strAcc)) {
				return reply(q, NO_ACCOUNT);
			}
			// ReqMark 3 and 4 ask for the sub list: entries owned as ~account
			int s32Mark = s32(q.get("ReqMark"), 0);
			String strWho = s32Mark == 3 || s32Mark == 4 ? "~" + strAcc : strAcc;
			List<Rec> list = new ArrayList<>();
			if (q.l2.equals("GetAreaList")) {
				for (Area area : areas) {
					if (area.owners.contains(strWho)) {
						list.add(parseItem("NodeId=" + area.nodeId + "; ParentId=" + area.parentId));
						list.get(list.size() - 1).f.put("NodeName", area.name);
					}
				}
			} else {
				for (Device d : devices.values()) {
					if (d.owners().contains(strWho)) {
						Rec item = new Rec();
						for (String strKey : DEV_ITEM) {
							item.f.put(strKey, strKey.equals("DevId") ? d.id : d.get(strKey));
						}
						list.add(item);
					}
				}
			}
			// every page is a reply of its own, with plain values (the app reads them untyped)
			List<String> listDoc = new ArrayList<>();
			for (int s32Off = 0; s32Off == 0 || s32Off < list.size(); s32Off += PAGE) {
				listDoc.add(doc(q.l1, q.l2, page(list, s32Off, PAGE, true) + el("Err", OK)));
			}
			return listDoc;
		}
		case "PushEnable":
			a = accounts.get(val(q.get("Account")));
			if (a == null) {
				return reply(q, NO_ACCOUNT);
			}
			a.pushEn = !val(q.get("PushEn")).equals("F");
			return reply(q, OK);
		case "Pos":
			a = accounts.get(val(q.get("Account")));
			if (a == null) {
				return reply(q, NO_ACCOUNT);
			}
			a.lon = val(q.get("Longitude"));
			a.lat = val(q.get("Latitude"));
			return reply(q, OK);
		case "AddNewDev": {
			a = accounts.get(val(q.get("ReqAccount")));
			Device d = devices.get(val(q.get("DevId")));
			if (a == null || d == null) {
				return reply(q, a == null ? NO_ACCOUNT : NO_DEV);
			}
			if (!d.get("Psw").equals(val(q.get("Psw")))) {
				return reply(q, BAD_DEV_PSW);
			}
			List<String> listOwner = d.owners();
			if (listOwner.contains(a.name)) {
				return reply(q, DEV_ADDED);
			}
			listOwner.add(a.name);
			d.info.f.put("Accounts", String.join(",", listOwner));
			if (!val(q.get("Alias")).isEmpty()) {
				d.info.f.put("DevAlias", val(q.get("Alias")));
			}
			if (num(d.get("ParentId"), 0) == 0) {
				d.info.f.put("ParentId", String.valueOf(a.areaId));
			}
			return reply(q, OK);
		}
		case "DelDev": {
			a = accounts.get(val(q.get("ReqAccount")));
			Device d = devices.get(val(q.get("DevId")));
			if (a == null || d == null || !d.owners().contains(a.name)) {
				return reply(q, a == null ? NO_ACCOUNT : NO_DEV);
			}
			List<String> listOwner = d.owners();
			listOwner.remove(a.name);
			d.info.f.put("Accounts", String.join(",", listOwner));
			return reply(q, OK);
		}
		case "GetAccountInfo":
		case "ModifyAccountInfo": {
			a = accounts.get(val(q.get("ReqAccount")));
			Device d = devices.get(val(q.get("AccountId")));
			if (a == null || d == null || !sees(a.name, d)) {
				return reply(q, a == null ? NO_ACCOUNT : NO_DEV);
			}
			if (q.l2.equals("ModifyAccountInfo")) {
				String strAlias = merge("STR,32|" + d.get("DevAlias"), q.get("Alias"));
				if (strAlias == null || val(strAlias).isEmpty()) {
					return reply(q, BAD_REQ);
				}
				d.info.f.put("DevAlias", val(strAlias));
				return reply(q, OK);
			}
			Rec item = parseItem("AccountId=STR,32|" + d.id + "; DevType=S32|" + d.get("DevType"));
			item.f.put("Alias", "STR,32|" + d.get("DevAlias"));
			return replyInner(q, OK, page(List.of(item), 0, PAGE, false));
		}
		case "QueryAlarmInfo":
			return queryAlarm(q);
		case "OneKeyAlarm": {
			a = accounts.get(val(q.get("Account")));
			if (a == null) {
				return reply(q, NO_ACCOUNT);
			}
			String strId = val(q.get("AlarmId")).isEmpty() ? a.name : val(q.get("AlarmId"));
			String strEvent = val(q.get("Event")).isEmpty() ? "1915" : val(q.get("Event"));
			Alarm al = addAlarm(strId, strEvent, 0);
			al.number = "AN" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++s32AlarmSeq);
			a.lon = val(q.get("Longitude"));
			a.lat = val(q.get("Latitude"));
			pushTo(a.name, fields("InfoType", "S32|1", "DevId", "STR|" + strId, "Alias", "STR|" + a.name,
					"AlarmEvent", "STR|" + strEvent, "RelateIpc", "STR|", "RelateChannel", "S32|-1"));
			return reply(q, OK, "Ip", strAddr, "Port", strPort, "DbIp", strAddr, "DbPort", strPort,
					"AlarmNumber", "STR,32|" + al.number);
		}
		case "Register": {
			String strName = val(q.get("Account")), strPsw = val(q.get("Psw"));
			if (strName.isEmpty() || strPsw.isEmpty() || strName.contains(",") || strName.contains("~")) {
				return reply(q, BAD_REQ);
			}
			if (accounts.containsKey(strName)) {
				return reply(q, EXISTS);
			}
			a = new Account();
			a.name = strName;
			a.psw = strPsw;
			a.code = "";
			a.type = 1;
			for (Account other : accounts.values()) {
				a.dbId = Math.max(a.dbId, other.dbId + 1);
			}
			accounts.put(a.name, a);
			return reply(q, OK);
		}
		case "ResetPsw":
			a = accounts.get(val(q.get("Account")));
			if (a == null) {
				return reply(q, NO_ACCOUNT);
			}
			if (val(q.get("Psw")).isEmpty()) {
				return reply(q, BAD_REQ);
			}
			a.psw = val(q.get("Psw"));
			return reply(q, OK);
		case "ModifyPsw":
			a = accounts.get(val(q.get("ReqAccount")));
			if (a == null) {
				return reply(q, NO_ACCOUNT);
			}
			if (!a.psw.equals(val(q.get("OldPsw")))) {
				return reply(q, BAD_PSW);
			}
			if (val(q.get("NewPsw")).isEmpty()) {
				return reply(q, BAD_REQ);
			}
			a.psw = val(q.get("NewPsw"));
			return reply(q, OK);
		default:
			return reply(q, BAD_REQ);
		}
	}

	/** Total only (IsOnlyGetTotal 1), else the page Index0.. of Index1 records, newest first */
	static List<String> queryAlarm(Req q) {
		Account a = accounts.get(val(q.get("ReqAccount")));
		if (a == null) {
			return reply(q, NO_ACCOUNT);
		}
		String strFrom = val(q.get("StartTime")), strTo = val(q.get("EndTime"));
		int s32State = s32(q.get("AlarmState"), -1), s32Type = s32(q.get("AlarmType"), 0);
		List<Rec> list = new ArrayList<>();
		// Newest first by time (all yyyy-MM-dd HH:mm:ss, ago ones too), not by the data file's order
		List<Alarm> listAlarm = new ArrayList<>(alarms);
		listAlarm.sort(Comparator.comparing(al -> al.time));
		for (int i = listAlarm.size() - 1; i >= 0; i--) {
			Alarm al = listAlarm.get(i);
			Device d = devices.get(al.devId);
			boolean bMine = d != null ? sees(a.name, d) : al.devId.equals(a.name);
			if (!bMine || (!strFrom.isEmpty() && al.time.compareTo(strFrom) < 0)
					|| (!strTo.isEmpty() && al.time.compareTo(strTo) > 0)
					|| (s32State != -1 && s32State != al.state) || (s32Type != 0 && s32Type != alarmType(al.code))) {
				continue;
			}
			Rec item = new Rec();
			item.f.put("AlarmCodeId", "STR|" + al.code);
			item.f.put("AlarmPic", "STR|" + al.pic);
			item.f.put("DevId", "STR|" + al.devId);
			item.f.put("DevAlias", "STR|" + (d != null ? d.get("DevAlias") : al.devId));
			item.f.put("AlarmTime", "STR|" + al.time);
			item.f.put("AlarmState", "S32|" + al.state);
			list.add(item);
		}
		if (s32(q.get("IsOnlyGetTotal"), 0) == 1) {
			return reply(q, OK, "Total", "S32|" + list.size());
		}
		return replyInner(q, OK, page(list, s32(q.get("Index0"), 0), s32(q.get("Index1"), PAGE), false));
	}

	/** The time H:MM before now, for records that fall in the app's default last 24 hours */
	static String ago(String strHm) {
		String[] arrayHm = strHm.split(":");
		long s64Ms = (Long.parseLong(arrayHm[0]) * 60 + Long.parseLong(arrayHm[1])) * 60000;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - s64Ms));
	}

	/** 2 for arm, disarm and stay events, 1 for every other event */
	static int alarmType(String strCode) {
		return strCode.equals("1401") || strCode.equals("3401") || strCode.equals("3441") ? 2 : 1;
	}

	// ------------------------------------------------------------------------------------ device requests

	static List<String> device(Conn c, Req q, String strDid, boolean bP2p) {
		Device d;
		boolean bLocal = false;
		if (!q.devId.isEmpty()) {
			d = devices.get(q.devId);
		} else {
			d = find(strDid);
			if (d == null && !bP2p) {
				d = localDev;
				bLocal = true;
			}
		}
		if (d == null) {
			return reply(q, NO_DEV);
		}
		if (!bLocal && !d.online()) {
			return reply(q, OFFLINE);
		}
		if (bP2p && !c.p2pLogin.contains(d.get("P2pId"))) {
			return reply(q, NO_RIGHT);
		}
		String strName = q.l1 + "/" + q.l2;
		Rec doc;
		Rec item;
		switch (strName) {
		case "Host/SetAlarmStatus": {
			// DevStatus TYP index: 0 ARM, 1 DISARM, 2 STAY, 3 CLEAR; AlarmState 3 armed, 1 disarmed, 2 stay
			int s32Index = s32(q.get("DevStatus"), -1);
			if (s32Index < 0 || s32Index > 3) {
				return reply(q, BAD_REQ);
			}
			if (s32Index != 3) {
				setAlarmState(d, s32Index == 0 ? 3 : s32Index);
			}
			return reply(q, OK);
		}
		case "Host/GetAlarmStatus":
			return reply(q, OK, "DevStatus", "S32,1,3|" + num(d.get("AlarmState"), 1));
		case "Host/SetByWay":
			// bit 0x04 of a zone's status = bypassed
			item = listItem(d, "Host/GetByWay", s32(q.get("Pos"), -1));
			if (item == null || item.val == null) {
				return reply(q, BAD_REQ);
			}
			int s32Status = s32(item.val, 0);
			s32Status = val(q.get("En")).equals("T") ? s32Status | 0x04 : s32Status & ~0x04;
			item.val = head(item.val) + "|" + s32Status;
			return reply(q, OK, "Pos", q.get("Pos"));
		case "Host/OpSwitch": {
			item = listItem(d, "Host/GetSwitchInfo", s32(q.get("Pos"), -1));
			String strStatus = item == null ? null : merge(item.f.get("Status"), q.get("En"));
			if (strStatus == null) {
				return reply(q, BAD_REQ);
			}
			item.f.put("Status", strStatus);
			return reply(q, OK, "Pos", q.get("Pos"), "Status", strStatus);
		}
		case "Host/SwScan":
			// the scan learns one new wireless switch into Host/SwList
			doc = d.docs.get("Host/SwList");
			if (doc == null) {
				return reply(q, BAD_REQ);
			}
			doc.ln.add(parseItem(String.format("Mac=STR,17|00:1A:2B:3C:5E:%02X", ++s32ScanSeq & 0xFF)));
			return reply(q, OK);
		case "Host/Reset":
			// the AP-configured panel restarts and joins its network: it comes online on the server
			if (bLocal && d.docs.containsKey("Host/GetWifiAp") && !d.online()) {
				setOnline(d, true);
			}
			return reply(q, OK);
		case "Client/ModifySpecialIoPwd": {
			String strNew = val(q.get("NewPwd"));
			if (!d.get("IoPwd").equals(val(q.get("OldPwd")))) {
				return reply(q, BAD_DEV_PSW);
			}
			if (strNew.isEmpty() || strNew.length() > 6) {
				return reply(q, BAD_REQ);
			}
			d.info.f.put("IoPwd", strNew);
			return reply(q, OK);
		}
		case "Client/OnvifEdit":
			item = null;
			doc = d.docs.get("Client/GetChInfo");
			for (int i = 0; doc != null && doc.ln != null && i < doc.ln.size(); i++) {
				if (s32(doc.ln.get(i).get("Ch"), -2) == s32(q.get("Ch"), -1)) {
					item = doc.ln.get(i);
				}
			}
			return reply(q, item != null && store(q, item, "Ch") ? OK : BAD_REQ);
		case "Home/AreaDevList": {
			doc = d.docs.get("Home/DevList");
			if (doc == null) {
				return reply(q, BAD_REQ);
			}
			List<Rec> list = new ArrayList<>();
			for (Rec dev : doc.ln) {
				if (s32(dev.get("AreaNo"), -1) == s32(q.get("AreaNo"), -2)) {
					list.add(dev);
				}
			}
			return replyInner(q, OK, el("AreaNo", q.get("AreaNo")) + page(list, s32(q.get("Offset"), 0), PAGE, false));
		}
		case "Home/AddDev":
		case "Home/EditDev":
		case "Home/DelDev":
		case "Home/CtrlDev":
			return peripheral(q, d);
		default:
			break;
		}
		if (q.l2.startsWith("Set")) {
			// Host/SetX stores into the document Host/GetX (its item Pos when it is a list)
			doc = d.docs.get(q.l1 + "/Get" + q.l2.substring(3));
			item = doc;
			if (doc != null && doc.ln != null && q.f.containsKey("Pos")) {
				item = listItem(d, q.l1 + "/Get" + q.l2.substring(3), s32(q.get("Pos"), -1));
			}
			if (item == null || !store(q, item)) {
				return reply(q, BAD_REQ);
			}
			return q.f.containsKey("Pos") ? reply(q, OK, "Pos", q.get("Pos")) : reply(q, OK);
		}
		doc = d.docs.get(strName);
		if (doc == null) {
			return reply(q, BAD_REQ);
		}
		return replyInner(q, OK, fields(doc.f) + (doc.ln != null ? page(doc.ln, s32(q.get("Offset"), 0), PAGE, false) : ""));
	}

	/** Home/AddDev, EditDev, DelDev, CtrlDev on the peripherals of Home/DevList (by DevNo) */
	static List<String> peripheral(Req q, Device d) {
		Rec doc = d.docs.get("Home/DevList");
		if (doc == null) {
			return reply(q, BAD_REQ);
		}
		if (q.l2.equals("AddDev")) {
			Rec item = parseItem(NEW_PERIPHERAL);
			int s32No = 0;
			for (Rec dev : doc.ln) {
				s32No = Math.max(s32No, s32(dev.get("DevNo"), 0));
			}
			item.f.put("DevNo", "S32,0,255|" + (s32No + 1));
			item.ln = new ArrayList<>(List.of(parseItem("OnOffStatus=S32,0,2|2")));
			if (!store(q, item, "DevNo")) {
				return reply(q, BAD_REQ);
			}
			doc.ln.add(item);
			return reply(q, OK, "DevNo", item.get("DevNo"));
		}
		Rec item = null;
		for (Rec dev : doc.ln) {
			if (s32(dev.get("DevNo"), -1) == s32(q.get("DevNo"), -2)) {
				item = dev;
			}
		}
		if (item == null) {
			return reply(q, BAD_REQ);
		}
		switch (q.l2) {
		case "EditDev":
			return store(q, item, "DevNo") ? reply(q, OK, "DevNo", item.get("DevNo")) : reply(q, BAD_REQ);
		case "DelDev":
			doc.ln.remove(item);
			return reply(q, OK, "DevNo", item.get("DevNo"));
		default: {
			// OnOffStatus 1 on, 2 off, into the sub-switch Index (the first when out of range)
			int s32On = s32(q.get("OnOffStatus"), -1), s32Index = s32(q.get("Index"), 0);
			if (s32On != 1 && s32On != 2) {
				return reply(q, BAD_REQ);
			}
			if (item.ln == null || item.ln.isEmpty()) {
				item.ln = new ArrayList<>(List.of(parseItem("OnOffStatus=S32,0,2|2")));
			}
			Rec sub = item.ln.get(s32Index >= 0 && s32Index < item.ln.size() ? s32Index : 0);
			sub.f.put("OnOffStatus", "S32,0,2|" + s32On);
			return reply(q, OK, "DevNo", item.get("DevNo"), "CtrlEn", "STR|" + (s32On == 1 ? "OPEN" : "CLOSE"));
		}
		}
	}

	/** Item s32Pos of the list document strDoc, null when there is none */
	static Rec listItem(Device d, String strDoc, int s32Pos) {
		Rec doc = d.docs.get(strDoc);
		if (doc == null || doc.ln == null || s32Pos < 0 || s32Pos >= doc.ln.size()) {
			return null;
		}
		return doc.ln.get(s32Pos);
	}

	/**
	 * Stores the request's fields into dst, each checked against the params of the value it
	 * replaces; nothing is stored when one fails. A plain item takes the first field's value.
	 */
	static boolean store(Req q, Rec dst, String... arraySkip) {
		Map<String, String> hmNew = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : q.f.entrySet()) {
			String strKey = entry.getKey();
			if (NOT_STORED.contains(strKey) || Arrays.asList(arraySkip).contains(strKey) || entry.getValue().isEmpty()) {
				continue;
			}
			String strVal = merge(dst.val != null ? dst.val : dst.f.get(strKey), entry.getValue());
			if (strVal == null) {
				return false;
			}
			hmNew.put(strKey, strVal);
		}
		if (dst.val != null) {
			if (hmNew.isEmpty()) {
				return false;
			}
			dst.val = hmNew.values().iterator().next();
		} else {
			dst.f.putAll(hmNew);
		}
		return true;
	}

	/**
	 * The value to store when strNew replaces strOld: with the same tag, strOld's params are kept and
	 * the new value must fit them (null when it does not); otherwise strNew as it is.
	 */
	static String merge(String strOld, String strNew) {
		if (strOld == null || strOld.indexOf('|') < 0 || strNew.indexOf('|') < 0 || !tag(strOld).equals(tag(strNew))) {
			return strNew;
		}
		String strHead = head(strOld), v = val(strNew);
		String[] p = strHead.split(",");
		try {
			switch (p[0]) {
			case "S32":
				if (p.length == 3) {
					long n = Long.parseLong(v.trim());
					if (n < Long.parseLong(p[1]) || n > Long.parseLong(p[2])) {
						return null;
					}
				}
				break;
			case "STR":
			case "PWD":
				if (p.length == 2 && v.length() > Integer.parseInt(p[1])) {
					return null;
				}
				break;
			case "TYP":
				if (p.length == 2) {
					int n = Integer.parseInt(v.trim());
					int s32Count = p[1].matches("\\d+") ? Integer.parseInt(p[1]) : p[1].split("/").length;
					if (n < 0 || n >= s32Count) {
						return null;
					}
				}
				break;
			case "BOL":
				if (!v.equals("T") && !v.equals("F")) {
					return null;
				}
				break;
			case "HMA":
				if (!v.matches("\\d{1,2}:\\d{2}")) {
					return null;
				}
				break;
			case "IPA":
				if (!v.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
					return null;
				}
				break;
			default:
				break;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return strHead + "|" + v;
	}

	// ------------------------------------------------------------------------------------ events and pushes

	/** Arm (3), stay (2) or disarm (1): the state, an alarm record and InfoPush 3401 / 3441 / 1401 */
	static void setAlarmState(Device d, int s32State) {
		d.info.f.put("AlarmState", String.valueOf(s32State));
		raise(d, s32State == 3 ? "3401" : s32State == 2 ? "3441" : "1401");
	}

	/** An event of a device: recorded, and pushed (InfoType 1) to the accounts that see it */
	static void raise(Device d, String strEvent) {
		addAlarm(d.id, strEvent, num(d.get("AlarmState"), 1));
		// A panel's own log (Host/GetLog) gets the event first
		Rec log = d.docs.get("Host/GetLog");
		if (log != null) {
			Rec item = new Rec();
			item.f.put("Cid", "STR,4|" + strEvent);
			item.f.put("Time", "STR,14|" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			item.f.put("Zone", "S32,0,255|0");
			item.f.put("ZoneName", "STR,16|");
			log.ln.add(0, item);
		}
		pushDev(d, info(1, d) + fields("AlarmEvent", "STR|" + strEvent, "RelateIpc", "STR|" + d.get("RelateIpc"),
				"RelateChannel", "S32|" + num(d.get("RelateChannel"), -1)));
	}

	/** Online / offline: DevState, InfoPush type 2 and NmxOnline / NmxOffline to the P2P clients */
	static void setOnline(Device d, boolean bOnline) {
		d.info.f.put("DevState", bOnline ? "1" : "0");
		pushDev(d, info(2, d));
		String strP2pId = d.get("P2pId");
		for (Conn c : conns) {
			if (!strP2pId.isEmpty() && c.p2pAdded.contains(strP2pId)) {
				c.send(CMD_NA_XML, strP2pId, utf8(bOnline ? "<NmxOnline/>" : "<NmxOffline/>"));
				log(c, (bOnline ? "NmxOnline " : "NmxOffline ") + strP2pId);
			}
		}
	}

	static Alarm addAlarm(String strDevId, String strEvent, int s32State) {
		Alarm al = new Alarm();
		al.devId = strDevId;
		al.code = strEvent;
		al.state = s32State;
		al.time = now();
		alarms.add(al);
		return al;
	}

	/** The InfoPush fields every type carries */
	static String info(int s32Type, Device d) {
		return fields("InfoType", "S32|" + s32Type, "DevId", "STR|" + d.id, "Alias", "STR|" + d.get("DevAlias"),
				"DevType", "STR|" + d.get("DevType"), "AlarmState", "S32|" + num(d.get("AlarmState"), 1),
				"State", "S32|" + (d.online() ? 1 : 0));
	}

	static void pushDev(Device d, String strInner) {
		Set<String> setAcc = new LinkedHashSet<>();
		for (String strOwner : d.owners()) {
			setAcc.add(strOwner.startsWith("~") ? strOwner.substring(1) : strOwner);
		}
		for (String strAcc : setAcc) {
			pushTo(strAcc, strInner);
		}
	}

	static void pushTo(String strAcc, String strInner) {
		Account a = accounts.get(strAcc);
		if (a == null || !a.pushEn) {
			return;
		}
		String strDoc = doc("Pat", "InfoPush", strInner);
		for (Conn c : conns) {
			if (strAcc.equals(c.pushAccount)) {
				c.sendPush(strDoc);
				log(c, "InfoPush to " + strAcc + ": " + strInner.replaceAll("<(\\w+)>([^<]*)</\\1>", "$1=$2 ").trim());
			}
		}
	}

	/** Standard input: alarm DEVID EVENT | offline DEVID | online DEVID | arm|stay|disarm DEVID | locate ACCOUNT */
	static void readCommands() {
		Scanner scanner = new Scanner(System.in, StandardCharsets.UTF_8);
		while (scanner.hasNextLine()) {
			String[] w = scanner.nextLine().trim().split("\\s+");
			if (w[0].isEmpty()) {
				continue;
			}
			synchronized (LOCK) {
				Device d = w.length > 1 ? devices.get(w[1]) : null;
				if (w[0].equals("locate") && w.length > 1) {
					pushTo(w[1], fields("InfoType", "S32|4"));
				} else if (d == null) {
					log("usage: alarm DEVID EVENT | offline DEVID | online DEVID | arm|stay|disarm DEVID | locate ACCOUNT");
					continue;
				} else if (w[0].equals("alarm") && w.length > 2) {
					raise(d, w[2]);
				} else if (w[0].equals("offline") || w[0].equals("online")) {
					setOnline(d, w[0].equals("online"));
				} else if (w[0].equals("arm") || w[0].equals("stay") || w[0].equals("disarm")) {
					setAlarmState(d, w[0].equals("arm") ? 3 : w[0].equals("stay") ? 2 : 1);
				} else {
					log("unknown command: " + String.join(" ", w));
					continue;
				}
				log("stdin: " + String.join(" ", w) + " done");
			}
		}
	}

	// ------------------------------------------------------------------------------------ binary, P2P, upload

	static void binary(Conn c, int s32Cmd, String strDid, byte[] body) {
		byte[] reply;
		int s32ReplyCmd = CMD_SET_REPLY;
		String strNote;
		synchronized (LOCK) {
			Device d = find(strDid);
			if (d == null) {
				d = localDev;
			}
			if (d == null) {
				log(c, String.format("0x%X for unknown device '%s'", s32Cmd, strDid));
				return;
			}
			strNote = d.id;
			int s32Part = body.length >= 4 ? le32(body, 0) : 0;
			switch (s32Cmd) {
			case CMD_LOGIN: {
				boolean bOk = body.length >= 224 && cstr(body, 160, 32).equals(d.get("User"))
						&& cstr(body, 192, 32).equals(d.get("Psw"));
				s32ReplyCmd = CMD_LOGIN;
				reply = s32Bytes(bOk ? 0 : -1);
				strNote += bOk ? " ok" : " wrong id or password";
				break;
			}
			case CMD_DEV_INFO:
				s32ReplyCmd = CMD_DEV_INFO;
				reply = pack("s32,s32,s32,s32,i,i,i,i", d.get("DevAlias"), d.id,
						d.get("SoftVer").isEmpty() ? "V1.0.0" : d.get("SoftVer"),
						d.get("HardVer").isEmpty() ? "V1.0" : d.get("HardVer"), d.get("Channels"), d.get("AlarmIn"),
						d.get("AlarmOut"), d.get("HddCount"));
				break;
			case CMD_GET_PART:
				s32ReplyCmd = CMD_GET_PART;
				reply = part(d, s32Part);
				strNote += " part " + s32Part;
				if (reply == null) {
					reply = s32Bytes(-1);
				}
				break;
			case CMD_SET_PART: {
				byte[] old = part(d, s32Part);
				boolean bOk = old != null && body.length - 4 == old.length;
				if (bOk) {
					d.parts.put(s32Part, Arrays.copyOfRange(body, 4, body.length));
				}
				reply = s32Bytes(bOk ? 0 : -1);
				strNote += " part " + s32Part + (bOk ? " stored" : " rejected");
				break;
			}
			case CMD_CMS_USER:
				d.cms = body;
				reply = s32Bytes(0);
				strNote += " user " + cstr(body, 0, Math.min(32, body.length));
				break;
			default:
				reply = s32Bytes(0);
				strNote += " disk formatted";
				break;
			}
		}
		c.send(s32ReplyCmd, strDid, reply);
		log(c, String.format("0x%X %s", s32Cmd, strNote));
	}

	/** Parameter part 1..4 of a device: as last set, else built from the device's data */
	static byte[] part(Device d, int s32Part) {
		if (s32Part < 1 || s32Part > 4) {
			return null;
		}
		return d.parts.computeIfAbsent(s32Part, k -> pack(PART_SPEC[k], d.get(PART_KEY[k]).split(",", -1)));
	}

	static void p2p(Conn c, int s32Cmd, String strDid, byte[] body) {
		String strNote;
		String strReply = null;
		Req q = null;
		synchronized (LOCK) {
			Device d = find(strDid);
			switch (s32Cmd) {
			case CMD_NA_ADD:
				strNote = "add";
				if (d == null) {
					strNote += " unknown";
					break;
				}
				c.p2pAdded.add(strDid);
				if (!d.online()) {
					strReply = "<NmxOffline/>";
					strNote += " (offline)";
				}
				break;
			case CMD_NA_DEL:
				c.p2pAdded.remove(strDid);
				c.p2pLogin.remove(strDid);
				strNote = "delete";
				break;
			case CMD_NA_LOGIN: {
				q = parse(body);
				String strErr = q == null ? BAD_REQ : d == null ? NO_DEV : !d.online() ? OFFLINE : OK;
				if (strErr.equals(OK)) {
					String strUser = val(q.get("UserId"));
					boolean bOk = (strUser.isEmpty() || strUser.equals(d.get("User")))
							&& val(q.get("UserPsw")).equals(d.get("P2pUserPwd"));
					strErr = bOk ? OK : BAD_DEV_PSW;
				}
				if (strErr.equals(OK)) {
					c.p2pLogin.add(strDid);
				}
				strReply = doc("Client", "Login", el("Err", strErr));
				strNote = "Client/Login -> " + strErr;
				break;
			}
			default:
				q = parse(body);
				List<String> listDoc = q == null ? List.of() : device(c, q, strDid, true);
				for (String strDoc : listDoc) {
					c.send(CMD_NA_XML, strDid, utf8(strDoc));
				}
				if (q != null) {
					logReq(c, s32Cmd, q, strDid, listDoc);
					return;
				}
				strNote = "unreadable XML";
			}
		}
		if (strReply != null) {
			c.send(CMD_NA_XML, strDid, utf8(strReply));
		}
		log(c, String.format("0x%04X %s %s", s32Cmd, strDid, strNote));
	}

	/** 0x0B01: StructTransAlarmVideo (account[32] alarmNumber[32] dbIp[64] dbPort) + the file */
	static void upload(Conn c, String strDid, byte[] body) {
		if (body.length < TRANS_SIZE) {
			log(c, "0x0B01 short upload");
			return;
		}
		String strAcc = cstr(body, 0, 32), strNumber = cstr(body, 32, 32);
		String strFile = strNumber.replaceAll("[^A-Za-z0-9_-]", "_") + ".bin";
		Path path = Paths.get(System.getProperty("java.io.tmpdir"), "alarmserver-uploads", strFile);
		try {
			Files.createDirectories(path.getParent());
			Files.write(path, Arrays.copyOfRange(body, TRANS_SIZE, body.length));
		} catch (IOException e) {
			log(c, "0x0B01 cannot store " + path + ": " + e);
			return;
		}
		synchronized (LOCK) {
			String strDevId = strAcc, strEvent = "1915";
			for (Alarm al : alarms) {
				if (al.number.equals(strNumber)) {
					al.pic = strFile;
					strDevId = al.devId;
					strEvent = al.code;
				}
			}
			pushTo(strAcc, fields("InfoType", "S32|1", "DevId", "STR|" + strDevId, "Alias", "STR|" + strAcc,
					"AlarmEvent", "STR|" + strEvent, "AlarmPic", "STR|" + strFile, "RelateIpc", "STR|",
					"RelateChannel", "S32|-1"));
		}
		log(c, "0x0B01 upload " + strNumber + " from " + strAcc + ": " + (body.length - TRANS_SIZE) + " bytes -> " + path);
	}

	// ------------------------------------------------------------------------------------ XML

	static class Req {
		String devId, l1, l2;
		LinkedHashMap<String, String> f = new LinkedHashMap<>();

		String get(String strKey) {
			return f.getOrDefault(strKey, "");
		}
	}

	/** The request's Root DevId, L1, L2 and its leaf fields (text); null when it is no such document */
	static Req parse(byte[] bytes) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
			Element e1 = firstChild(root), e2 = firstChild(e1);
			Req q = new Req();
			q.devId = root.getAttribute("DevId");
			q.l1 = e1.getTagName();
			q.l2 = e2.getTagName();
			for (Node n = e2.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && firstChild((Element) n) == null) {
					q.f.put(((Element) n).getTagName(), n.getTextContent());
				}
			}
			return q;
		} catch (Exception e) {
			return null;
		}
	}

	static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	static String doc(String l1, String l2, String strInner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root><" + l1 + "><" + l2 + ">" + strInner + "</" + l2
				+ "></" + l1 + "></Root>";
	}

	static List<String> reply(Req q, String strErr, String... kv) {
		return replyInner(q, strErr, fields(kv));
	}

	static List<String> replyInner(Req q, String strErr, String strInner) {
		return List.of(doc(q.l1, q.l2, strInner + el("Err", strErr)));
	}

	static String el(String strKey, String strVal) {
		return "<" + strKey + ">" + esc(strVal) + "</" + strKey + ">";
	}

	static String fields(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append(el(kv[i], kv[i + 1]));
		}
		return sb.toString();
	}

	static String fields(Map<String, String> hm) {
		StringBuilder sb = new StringBuilder();
		hm.forEach((k, v) -> sb.append(el(k, v)));
		return sb.toString();
	}

	/** Total, Offset and the Ln of up to s32Size items from s32Off; bPlain strips the value tags */
	static String page(List<Rec> list, int s32Off, int s32Size, boolean bPlain) {
		s32Off = Math.max(0, Math.min(s32Off, list.size()));
		int s32End = Math.min(list.size(), s32Off + Math.max(0, s32Size));
		StringBuilder sb = new StringBuilder();
		sb.append(el("Total", (bPlain ? "" : "S32|") + list.size())).append(el("Offset", (bPlain ? "" : "S32|") + s32Off));
		sb.append("<Ln>");
		for (Rec item : list.subList(s32Off, s32End)) {
			item(sb, item, bPlain);
		}
		return sb.append("</Ln>").toString();
	}

	static void item(StringBuilder sb, Rec item, boolean bPlain) {
		sb.append("<Item>");
		if (item.val != null) {
			sb.append(esc(bPlain ? val(item.val) : item.val));
		} else {
			item.f.forEach((k, v) -> sb.append(el(k, bPlain ? val(v) : v)));
			if (item.ln != null) {
				sb.append("<Sn>");
				for (Rec sub : item.ln) {
					item(sb, sub, bPlain);
				}
				sb.append("</Sn>");
			}
		}
		sb.append("</Item>");
	}

	static String esc(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ------------------------------------------------------------------------------------ helpers

	/** The value after the first '|' (the whole text when there is none) */
	static String val(String str) {
		int i = str.indexOf('|');
		return i < 0 ? str : str.substring(i + 1);
	}

	/** Before the '|': "S32,0,255" of "S32,0,255|3" ("S32" for an untyped value) */
	static String head(String str) {
		int i = str.indexOf('|');
		return i < 0 ? "S32" : str.substring(0, i);
	}

	static String tag(String str) {
		return head(str).split(",")[0];
	}

	static int s32(String str, int s32Default) {
		return num(val(str), s32Default);
	}

	static int num(String str, int s32Default) {
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return s32Default;
		}
	}

	static boolean isYes(String str) {
		return str.equalsIgnoreCase("yes") || str.equals("1") || str.equalsIgnoreCase("true");
	}

	static boolean sees(String strAcc, Device d) {
		return d.owners().contains(strAcc) || d.owners().contains("~" + strAcc);
	}

	/** A device by DevId or by P2pId; null for an empty or unknown id */
	static Device find(String strDid) {
		if (strDid.isEmpty()) {
			return null;
		}
		if (devices.containsKey(strDid)) {
			return devices.get(strDid);
		}
		for (Device d : devices.values()) {
			if (d.get("P2pId").equals(strDid)) {
				return d;
			}
		}
		return null;
	}

	static List<String> split(String str) {
		List<String> list = new ArrayList<>();
		for (String s : str.split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}

	/** The words of a line from word s32Index on, spacing kept */
	static String rest(String strLine, int s32Index) {
		String[] w = strLine.split("\\s+", s32Index + 1);
		return w.length > s32Index ? w[s32Index] : "";
	}

	static byte[] utf8(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	/** A NUL-padded char array -> String (cut at the first NUL) */
	static String cstr(byte[] bytes, int s32Off, int s32Len) {
		int s32End = s32Off;
		while (s32End < s32Off + s32Len && s32End < bytes.length && bytes[s32End] != 0) {
			s32End++;
		}
		return new String(bytes, s32Off, s32End - s32Off, StandardCharsets.UTF_8);
	}

	static int le32(byte[] bytes, int s32Off) {
		return ByteBuffer.wrap(bytes, s32Off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	static byte[] s32Bytes(int n) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array();
	}

	/** A little-endian struct from a layout ("i" = s32, "sN" = char[N]) and its values (missing: 0 / "") */
	static byte[] pack(String strSpec, String... arrayVal) {
		String[] arraySpec = strSpec.split(",");
		int s32Size = 0;
		for (String s : arraySpec) {
			s32Size += s.equals("i") ? 4 : Integer.parseInt(s.substring(1));
		}
		ByteBuffer bb = ByteBuffer.allocate(s32Size).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < arraySpec.length; i++) {
			String v = i < arrayVal.length ? arrayVal[i].trim() : "";
			if (arraySpec[i].equals("i")) {
				bb.putInt(num(v, 0));
			} else {
				bb.put(Arrays.copyOf(utf8(v), Integer.parseInt(arraySpec[i].substring(1))));
			}
		}
		return bb.array();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static void logReq(Conn c, int s32Cmd, Req q, String strDid, List<String> listDoc) {
		String strWho = !q.devId.isEmpty() ? q.devId : !strDid.isEmpty() ? strDid
				: val(q.get("Account").isEmpty() ? q.get("ReqAccount") : q.get("Account"));
		String strLast = listDoc.isEmpty() ? "" : listDoc.get(listDoc.size() - 1);
		int s32Err = strLast.lastIndexOf("<Err>");
		String strErr = s32Err < 0 ? "--" : strLast.substring(s32Err + 5, strLast.indexOf("</Err>", s32Err));
		String strCmd = s32Cmd == 0 ? "" : c.kind.equals("p2p") ? String.format("0x%04X ", s32Cmd) : s32Cmd + " ";
		log(c, strCmd + q.l1 + "/" + q.l2 + (strWho.isEmpty() ? "" : " " + strWho) + " -> "
				+ strErr + (listDoc.size() > 1 ? " (" + listDoc.size() + " pages)" : ""));
	}

	static void log(Conn c, String str) {
		log(String.format("#%-3d %-4s %s", c.id, c.kind, str));
	}

	static synchronized void log(String str) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + str);
	}
}
