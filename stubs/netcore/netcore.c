/*
 * Stand-in for the device SDK's native library libNetCore (the natives of com.seldeto.api.NetCore),
 * for the JVM on Linux. It talks to stubs/server instead of real panels and cameras.
 *
 * Wire frame (TCP, both ways):
 *   u32 length (big-endian, bytes after this field) | u32 command (big-endian) |
 *   char did[32] (NUL-padded, all zero when none) | body (length - 36 bytes)
 * NM handle: one connection per handle to NMSetNetInfo's domain:port, opened on the first request
 *   and again when the address changes or the connection drops. XML requests go with the app's
 *   command (NMReqDeviceXml: 0xA106); binary ones: 0x9A00 login (body StructNetInfo), 0x9800 device
 *   info, 0x9101 get part (s32 part), 0x9102 set part (s32 part + struct), 0x9103 format disk,
 *   0x9104 CMS user. Replies 0x9A00, 0x9800, 0x9101, 0xA101 are binary, the rest XML.
 *   NMReqOnceTap: own connection, reads replies until the server closes or 5 s pass.
 * What NMCallBack(byte[]) gets, StructHeader = 55 AA 00 00, u32 command, u32 length
 *   (little-endian):  type 5 handle: did[32] + XML, or did[32] + StructHeader + struct;
 *                     type 0 handle: StructHeader + struct, XML as StructHeader(0xA106, n) + XML.
 * NA handle: connection to NASetServer's host:port; 0x0A01 add (body StructNetInfo), 0x0A04 delete,
 *   0x0A02 XML login, 0x0A03 XML request; replies and pushes 0x0A03 -> NACallBack(did[32] + XML).
 *   A request unanswered within 10 s -> NACallBack(StructHeader with length 0xFFFF).
 * UL: one frame 0x0B01, did = alarm number, body = StructTransAlarmVideo (132 bytes) + the file.
 * NETCORE_ADDRESS_MAP="host:port=host:port[,...]" sends an address to another (this machine).
 * VS/VP/TB: a renderer and camera with no picture: state, callbacks and small files only.
 * Native threads attach to the JVM as daemons, once each, and detach when they end.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define NETINFO_SIZE	236		/* StructNetInfo */
#define TRANS_SIZE		132		/* StructTransAlarmVideo */
#define FRAME_HEAD		40		/* length + command + did */
#define HEADER_SIZE		12		/* StructHeader */
#define MAX_FRAME		(64 * 1024 * 1024)
#define MAX_DEV			64
#define MAX_PENDING		64
#define MAX_UPLOAD		64
#define VIDEO_WIDTH		640
#define VIDEO_HEIGHT	360

#define NET_CORE_LOCAL	0
#define VIDEO_WAIT		0
#define VIDEO_PLAYING	1
#define UP_START		15
#define UP_PER			16
#define UP_END			17

#define CMD_LOGIN		0x9A00
#define CMD_DEV_INFO	0x9800
#define CMD_GET_PART	0x9101
#define CMD_SET_PART	0x9102
#define CMD_FORMAT		0x9103
#define CMD_CMS_USER	0x9104
#define CMD_SET_REPLY	0xA101
#define CMD_XML			0xA106
#define CMD_NA_ADD		0x0A01
#define CMD_NA_LOGIN	0x0A02
#define CMD_NA_XML		0x0A03
#define CMD_NA_DEL		0x0A04
#define CMD_UPLOAD		0x0B01

#define LOAD(x)			__atomic_load_n(&(x), __ATOMIC_SEQ_CST)
#define STORE(x, v)		__atomic_store_n(&(x), (v), __ATOMIC_SEQ_CST)
#define LOG(...)		(fprintf(stderr, "netcore: " __VA_ARGS__), fputc('\n', stderr))

#define JNI(ret, name, ...) \
	JNIEXPORT ret JNICALL Java_com_seldeto_api_NetCore_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

static JavaVM *g_jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	g_jvm = vm;
	return JNI_VERSION_1_6;
}

/* Native threads attach once as daemons, so open connections never keep the JVM from exiting */
static JNIEnv *attach(void) {
	JNIEnv *env = NULL;
	(*g_jvm)->AttachCurrentThreadAsDaemon(g_jvm, (void **)&env, NULL);
	return env;
}

static void detach(void) {
	(*g_jvm)->DetachCurrentThread(g_jvm);
}

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---------------------------------------------------------------- bytes */

static void put_be32(uint8_t *p, uint32_t v) {
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get_be32(const uint8_t *p) {
	return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

static void put_le32(uint8_t *p, uint32_t v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static int32_t get_le32(const uint8_t *p) {
	return (int32_t)(p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24));
}

/* StructHeader: magic 0xAA55, reserved 0, command, payload length */
static void put_header(uint8_t *p, uint32_t u32Cmd, uint32_t u32Len) {
	p[0] = 0x55; p[1] = 0xAA; p[2] = 0; p[3] = 0;
	put_le32(p + 4, u32Cmd);
	put_le32(p + 8, u32Len);
}

/* A NUL-padded char[n] -> C string (strOut holds n + 1) */
static void get_chars(char *strOut, const uint8_t *p, size_t n) {
	memcpy(strOut, p, n);
	strOut[n] = 0;
}

/* StructNetInfo: name[64] domain[64] did[32] id[32] psw[32] port ch type */
static void parse_net_info(const uint8_t *p, char strHost[65], char strDid[33], int *pPort) {
	get_chars(strHost, p + 64, 64);
	if (strDid != NULL) get_chars(strDid, p + 128, 32);
	*pPort = get_le32(p + 224);
}

/* Java bytes -> malloc'd copy of at most s32Length bytes, zero-padded to at least minLen */
static uint8_t *get_bytes(JNIEnv *env, jbyteArray array, jint s32Length, size_t minLen, size_t *pLen) {
	size_t len = 0;
	if (array != NULL && s32Length > 0) {
		len = (*env)->GetArrayLength(env, array);
		if ((size_t)s32Length < len) len = s32Length;
	}
	uint8_t *buf = calloc(1, (len > minLen ? len : minLen) + 1);
	if (len > 0) (*env)->GetByteArrayRegion(env, array, 0, (jsize)len, (jbyte *)buf);
	*pLen = len;
	return buf;
}

static char *get_string(JNIEnv *env, jstring str) {
	if (str == NULL) return strdup("");
	const char *utf = (*env)->GetStringUTFChars(env, str, NULL);
	char *copy = strdup(utf != NULL ? utf : "");
	if (utf != NULL) (*env)->ReleaseStringUTFChars(env, str, utf);
	return copy;
}

/* ---------------------------------------------------------------- callbacks */

/* A Java object (global ref) and the callback method found on its class; g_cbMutex guards all */
typedef struct {
	jobject obj;
	jmethodID mid;
} CallBack;

static pthread_mutex_t g_cbMutex = PTHREAD_MUTEX_INITIALIZER;

/* A missing method leaves no callback (the exception is cleared) */
static void cb_set(JNIEnv *env, CallBack *cb, jobject obj, const char *strName, const char *strSig) {
	pthread_mutex_lock(&g_cbMutex);
	if (cb->obj != NULL) (*env)->DeleteGlobalRef(env, cb->obj);
	cb->obj = NULL;
	cb->mid = NULL;
	if (obj != NULL) {
		jclass clazz = (*env)->GetObjectClass(env, obj);
		jmethodID mid = (*env)->GetMethodID(env, clazz, strName, strSig);
		if (mid == NULL) {
			(*env)->ExceptionClear(env);
		} else {
			cb->obj = (*env)->NewGlobalRef(env, obj);
			cb->mid = mid;
		}
		(*env)->DeleteLocalRef(env, clazz);
	}
	pthread_mutex_unlock(&g_cbMutex);
}

/* A copy with its own global ref, for work that may outlive the handle */
static void cb_copy(JNIEnv *env, CallBack *cbTo, CallBack *cbFrom) {
	pthread_mutex_lock(&g_cbMutex);
	if (cbFrom->obj != NULL) cbTo->obj = (*env)->NewGlobalRef(env, cbFrom->obj);
	cbTo->mid = cbFrom->mid;
	pthread_mutex_unlock(&g_cbMutex);
}

static void cb_free(JNIEnv *env, CallBack *cb) {
	cb_set(env, cb, NULL, NULL, NULL);
}

static jobject cb_take(JNIEnv *env, CallBack *cb, jmethodID *pMid) {
	jobject obj = NULL;
	pthread_mutex_lock(&g_cbMutex);
	if (cb->obj != NULL) {
		obj = (*env)->NewLocalRef(env, cb->obj);
		*pMid = cb->mid;
	}
	pthread_mutex_unlock(&g_cbMutex);
	return obj;
}

static void cb_done(JNIEnv *env, jobject obj) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, obj);
}

/* Calls the callback's (byte[]) method */
static void cb_call_bytes(JNIEnv *env, CallBack *cb, const uint8_t *buf, size_t len) {
	jmethodID mid = NULL;
	jobject obj = cb_take(env, cb, &mid);
	if (obj == NULL) return;
	jbyteArray array = (*env)->NewByteArray(env, (jsize)len);
	if (array != NULL) {
		(*env)->SetByteArrayRegion(env, array, 0, (jsize)len, (const jbyte *)buf);
		(*env)->CallVoidMethod(env, obj, mid, array);
		(*env)->DeleteLocalRef(env, array);
	}
	cb_done(env, obj);
}

/* Calls the callback's (int, int) method */
static void cb_call_ints(JNIEnv *env, CallBack *cb, int a, int b) {
	jmethodID mid = NULL;
	jobject obj = cb_take(env, cb, &mid);
	if (obj == NULL) return;
	(*env)->CallVoidMethod(env, obj, mid, (jint)a, (jint)b);
	cb_done(env, obj);
}

/* One native thread runs the (int, int) callbacks of VS/VP/TB, in the order they were posted */
typedef struct Event {
	CallBack cb;
	int a, b;
	struct Event *next;
} Event;

static pthread_mutex_t g_evMutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_evCond = PTHREAD_COND_INITIALIZER;
static Event *g_evHead, *g_evTail;
static int g_bEvThread;

static void *event_run(void *arg) {
	JNIEnv *env = attach();
	for (;;) {
		pthread_mutex_lock(&g_evMutex);
		while (g_evHead == NULL) pthread_cond_wait(&g_evCond, &g_evMutex);
		Event *ev = g_evHead;
		g_evHead = ev->next;
		if (g_evHead == NULL) g_evTail = NULL;
		pthread_mutex_unlock(&g_evMutex);
		cb_call_ints(env, &ev->cb, ev->a, ev->b);
		cb_free(env, &ev->cb);
		free(ev);
	}
	return NULL;
}

static void post_event(JNIEnv *env, CallBack *cb, int a, int b) {
	Event *ev = calloc(1, sizeof(Event));
	cb_copy(env, &ev->cb, cb);
	if (ev->cb.obj == NULL) {
		cb_free(env, &ev->cb);
		free(ev);
		return;
	}
	ev->a = a;
	ev->b = b;
	pthread_mutex_lock(&g_evMutex);
	if (!g_bEvThread) {
		pthread_t thread;
		g_bEvThread = pthread_create(&thread, NULL, event_run, NULL) == 0;
		if (g_bEvThread) pthread_detach(thread);
	}
	if (g_evTail != NULL) {
		g_evTail->next = ev;
	} else {
		g_evHead = ev;
	}
	g_evTail = ev;
	pthread_cond_signal(&g_evCond);
	pthread_mutex_unlock(&g_evMutex);
}

/* ---------------------------------------------------------------- TCP and frames */

/* NETCORE_ADDRESS_MAP="from_host:port=to_host:port,..."; a miss leaves the address as given */
static void map_address(const char *strHost, int s32Port, char *strOut, size_t outLen, int *pPort) {
	const char *strMap = getenv("NETCORE_ADDRESS_MAP");
	snprintf(strOut, outLen, "%s", strHost);
	*pPort = s32Port;
	if (strMap == NULL) return;
	char strFrom[128], *save = NULL, *copy = strdup(strMap);
	snprintf(strFrom, sizeof(strFrom), "%s:%d", strHost, s32Port);
	for (char *item = strtok_r(copy, ",", &save); item != NULL; item = strtok_r(NULL, ",", &save)) {
		item += strspn(item, " ");
		char *strTo = strchr(item, '=');
		if (strTo == NULL) continue;
		*strTo++ = 0;
		char *colon = strrchr(strTo, ':');
		if (strcasecmp(item, strFrom) == 0 && colon != NULL) {
			*colon = 0;
			snprintf(strOut, outLen, "%s", strTo);
			*pPort = atoi(colon + 1);
			break;
		}
	}
	free(copy);
}

/* Connects (5 s at most) to the mapped address; returns the socket or -1 */
static int tcp_connect(const char *strHost, int s32Port) {
	char strAddr[128], strPort[16];
	struct addrinfo hints = { 0 }, *res = NULL;
	int s32Fd = -1, port;
	map_address(strHost, s32Port, strAddr, sizeof(strAddr), &port);
	if (strAddr[0] == 0 || port <= 0) return -1;
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(strPort, sizeof(strPort), "%d", port);
	if (getaddrinfo(strAddr, strPort, &hints, &res) != 0) {
		LOG("cannot resolve %s", strAddr);
		return -1;
	}
	for (struct addrinfo *ai = res; ai != NULL && s32Fd < 0; ai = ai->ai_next) {
		int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
		if (fd < 0) continue;
		int flags = fcntl(fd, F_GETFL), err = 0;
		socklen_t errLen = sizeof(err);
		struct pollfd pfd = { fd, POLLOUT, 0 };
		fcntl(fd, F_SETFL, flags | O_NONBLOCK);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0 && (errno != EINPROGRESS
				|| poll(&pfd, 1, 5000) <= 0
				|| getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errLen) < 0 || err != 0)) {
			close(fd);
			continue;
		}
		fcntl(fd, F_SETFL, flags);
		s32Fd = fd;
	}
	freeaddrinfo(res);
	if (s32Fd < 0) LOG("cannot connect to %s:%d", strAddr, port);
	return s32Fd;
}

/* Reads n bytes; deadline 0 waits as long as it takes. 0 ok, -1 closed, failed or timed out */
static int read_full(int fd, void *buf, size_t n, long long deadline) {
	uint8_t *p = buf;
	while (n > 0) {
		if (deadline != 0) {
			struct pollfd pfd = { fd, POLLIN, 0 };
			long long left = deadline - now_ms();
			if (left <= 0 || poll(&pfd, 1, (int)left) <= 0) return -1;
		}
		ssize_t r = recv(fd, p, n, 0);
		if (r < 0 && errno == EINTR) continue;
		if (r <= 0) return -1;
		p += r;
		n -= r;
	}
	return 0;
}

static int write_full(int fd, const void *buf, size_t n) {
	const uint8_t *p = buf;
	while (n > 0) {
		ssize_t r = send(fd, p, n, MSG_NOSIGNAL);
		if (r < 0 && errno == EINTR) continue;
		if (r <= 0) return -1;
		p += r;
		n -= r;
	}
	return 0;
}

static void put_frame_head(uint8_t *p, uint32_t u32Cmd, const char *strDid, size_t bodyLen) {
	put_be32(p, (uint32_t)(36 + bodyLen));
	put_be32(p + 4, u32Cmd);
	memset(p + 8, 0, 32);
	if (strDid != NULL) memcpy(p + 8, strDid, strnlen(strDid, 32));
}

static int send_frame(int fd, uint32_t u32Cmd, const char *strDid, const void *body, size_t len) {
	uint8_t *buf = malloc(FRAME_HEAD + len);
	put_frame_head(buf, u32Cmd, strDid, len);
	if (len > 0) memcpy(buf + FRAME_HEAD, body, len);
	int s32Ret = write_full(fd, buf, FRAME_HEAD + len);
	free(buf);
	return s32Ret;
}

/* Reads one frame: returns its body (malloc'd) or NULL when the connection ends */
static uint8_t *recv_frame(int fd, uint32_t *pCmd, char strDid[33], uint32_t *pLen, long long deadline) {
	uint8_t head[FRAME_HEAD];
	if (read_full(fd, head, FRAME_HEAD, deadline) < 0) return NULL;
	uint32_t len = get_be32(head);
	if (len < 36 || len > MAX_FRAME) return NULL;
	len -= 36;
	uint8_t *body = malloc(len + 1);
	if (read_full(fd, body, len, deadline) < 0) {
		free(body);
		return NULL;
	}
	*pCmd = get_be32(head + 4);
	get_chars(strDid, head + 8, 32);
	*pLen = len;
	return body;
}

/* ---------------------------------------------------------------- connections */

typedef void (*FrameFunc)(void *pOwner, JNIEnv *env, uint32_t u32Cmd, const char *strDid,
		const uint8_t *body, uint32_t len);

/* One TCP connection and its reader thread, which hands every frame to onFrame */
typedef struct {
	int fd;
	char strHost[65];
	int s32Port;
	int bDead;			/* the reader saw the connection end */
	int bStop;			/* conn_end was called: hand over nothing more */
	int bOrphan;		/* ended from its own reader thread, which then frees it */
	pthread_t thread;
	void *pOwner;
	FrameFunc onFrame;
} Conn;

static void *conn_reader(void *arg) {
	Conn *conn = arg;
	JNIEnv *env = attach();
	uint32_t u32Cmd, len;
	char strDid[33];
	uint8_t *body;
	while (!LOAD(conn->bStop) && (body = recv_frame(conn->fd, &u32Cmd, strDid, &len, 0)) != NULL) {
		if (!LOAD(conn->bStop)) conn->onFrame(conn->pOwner, env, u32Cmd, strDid, body, len);
		free(body);
	}
	STORE(conn->bDead, 1);
	detach();
	if (conn->bOrphan) {
		close(conn->fd);
		free(conn);
	}
	return NULL;
}

static Conn *conn_open(const char *strHost, int s32Port, void *pOwner, FrameFunc onFrame) {
	int fd = tcp_connect(strHost, s32Port);
	if (fd < 0) return NULL;
	Conn *conn = calloc(1, sizeof(Conn));
	conn->fd = fd;
	snprintf(conn->strHost, sizeof(conn->strHost), "%s", strHost);
	conn->s32Port = s32Port;
	conn->pOwner = pOwner;
	conn->onFrame = onFrame;
	if (pthread_create(&conn->thread, NULL, conn_reader, conn) != 0) {
		close(fd);
		free(conn);
		return NULL;
	}
	return conn;
}

/* Closes the connection and waits for its reader (called with no handle lock held) */
static void conn_end(Conn *conn) {
	if (conn == NULL) return;
	STORE(conn->bStop, 1);
	shutdown(conn->fd, SHUT_RDWR);
	if (pthread_equal(conn->thread, pthread_self())) {
		conn->bOrphan = 1;
		pthread_detach(conn->thread);
		return;
	}
	pthread_join(conn->thread, NULL);
	close(conn->fd);
	free(conn);
}

/* What an NM or NA handle talks to: an address and the connection open to it */
typedef struct {
	pthread_mutex_t mutex;
	char strHost[65];
	int s32Port;
	Conn *conn;
	int bClosed;
	void *pOwner;
	FrameFunc onFrame;
} Link;

static void link_init(Link *link, void *pOwner, FrameFunc onFrame) {
	pthread_mutex_init(&link->mutex, NULL);
	link->pOwner = pOwner;
	link->onFrame = onFrame;
}

static void link_set_address(Link *link, const char *strHost, int s32Port) {
	pthread_mutex_lock(&link->mutex);
	snprintf(link->strHost, sizeof(link->strHost), "%s", strHost);
	link->s32Port = s32Port;
	pthread_mutex_unlock(&link->mutex);
}

/* Sends one frame, (re)connecting first when needed (command 0: only connects). 0 ok, -1 failed */
static int link_send(Link *link, uint32_t u32Cmd, const char *strDid, const void *body, size_t len) {
	Conn *connOld = NULL;
	int s32Ret = -1;
	pthread_mutex_lock(&link->mutex);
	if (link->conn != NULL && (LOAD(link->conn->bDead) || link->conn->s32Port != link->s32Port
			|| strcmp(link->conn->strHost, link->strHost) != 0)) {
		connOld = link->conn;
		link->conn = NULL;
	}
	if (link->conn == NULL && !link->bClosed && link->strHost[0] != 0)
		link->conn = conn_open(link->strHost, link->s32Port, link->pOwner, link->onFrame);
	if (link->conn != NULL) {
		s32Ret = u32Cmd == 0 ? 0 : send_frame(link->conn->fd, u32Cmd, strDid, body, len);
		if (s32Ret < 0) STORE(link->conn->bDead, 1);
	}
	pthread_mutex_unlock(&link->mutex);
	conn_end(connOld);
	return s32Ret;
}

static int link_is_up(Link *link) {
	pthread_mutex_lock(&link->mutex);
	int bUp = link->conn != NULL && !LOAD(link->conn->bDead);
	pthread_mutex_unlock(&link->mutex);
	return bUp;
}

/* Ends the connection; bClose also refuses new ones (the handle is going away) */
static void link_drop(Link *link, int bClose) {
	pthread_mutex_lock(&link->mutex);
	Conn *conn = link->conn;
	link->conn = NULL;
	if (bClose) link->bClosed = 1;
	pthread_mutex_unlock(&link->mutex);
	conn_end(conn);
}

/* ---------------------------------------------------------------- NM: device and server requests */

typedef struct {
	int s32Type;
	Link link;					/* its mutex also guards netInfo, strDid, strUserId */
	CallBack cb;
	int bRun;
	uint8_t netInfo[NETINFO_SIZE];
	char strDid[33];
	char strUserId[33];
} NMHandle;

#define NM(h) ((NMHandle *)(intptr_t)(h))

static int is_binary(uint32_t u32Cmd) {
	return u32Cmd == CMD_LOGIN || u32Cmd == CMD_DEV_INFO || u32Cmd == CMD_GET_PART
			|| u32Cmd == CMD_SET_REPLY;
}

/* One reply frame -> the bytes NMCallBack reads */
static void nm_deliver(JNIEnv *env, CallBack *cb, int s32Type, uint32_t u32Cmd, const char *strDid,
		const uint8_t *body, uint32_t len) {
	size_t prefix = s32Type == NET_CORE_LOCAL ? 0 : 32;
	int bHeader = is_binary(u32Cmd) || s32Type == NET_CORE_LOCAL;
	size_t total = prefix + (bHeader ? HEADER_SIZE : 0) + len;
	uint8_t *buf = calloc(1, total);
	if (prefix > 0) memcpy(buf, strDid, strnlen(strDid, 32));
	if (bHeader) put_header(buf + prefix, is_binary(u32Cmd) ? u32Cmd : CMD_XML, len);
	memcpy(buf + total - len, body, len);
	cb_call_bytes(env, cb, buf, total);
	free(buf);
}

static void nm_on_frame(void *pOwner, JNIEnv *env, uint32_t u32Cmd, const char *strDid,
		const uint8_t *body, uint32_t len) {
	NMHandle *h = pOwner;
	if (LOAD(h->bRun)) nm_deliver(env, &h->cb, h->s32Type, u32Cmd, strDid, body, len);
}

/* The did frames carry: the net info's, or the user id when that is empty */
static void nm_did(NMHandle *h, char strDid[33]) {
	pthread_mutex_lock(&h->link.mutex);
	snprintf(strDid, 33, "%s", h->strDid[0] != 0 ? h->strDid : h->strUserId);
	pthread_mutex_unlock(&h->link.mutex);
}

static int nm_send(NMHandle *h, uint32_t u32Cmd, const void *body, size_t len) {
	char strDid[33];
	if (h == NULL) return -1;
	nm_did(h, strDid);
	return link_send(&h->link, u32Cmd, strDid, body, len);
}

/* Sends the Java bytes, after s32Part (little-endian) when that is not -1 */
static int nm_send_java(JNIEnv *env, jlong s64Handle, uint32_t u32Cmd, int s32Part, jbyteArray bytes,
		jint s32Length) {
	size_t len;
	uint8_t *data = get_bytes(env, bytes, s32Length, 0, &len);
	uint8_t *body = malloc(4 + len);
	size_t offset = s32Part == -1 ? 0 : 4;
	put_le32(body, s32Part);
	memcpy(body + offset, data, len);
	int s32Ret = nm_send(NM(s64Handle), u32Cmd, body, offset + len);
	free(body);
	free(data);
	return s32Ret;
}

/* 0x9101 get part: body = s32 part (1 network, 2 wifi, 3 camera vda, 4 camera) */
static int nm_get_part(jlong s64Handle, int s32Part) {
	uint8_t body[4];
	put_le32(body, s32Part);
	return nm_send(NM(s64Handle), CMD_GET_PART, body, 4);
}

static int nm_set_run(jlong s64Handle, int bRun) {
	if (NM(s64Handle) == NULL) return -1;
	STORE(NM(s64Handle)->bRun, bRun);
	return 0;
}

JNI(jlong, NMOpenHandle, jint s32Type) {
	NMHandle *h = calloc(1, sizeof(NMHandle));
	h->s32Type = s32Type;
	link_init(&h->link, h, nm_on_frame);
	return (jlong)(intptr_t)h;
}

JNI(jlong, NMCloseHandle, jlong s64Handle) {
	NMHandle *h = NM(s64Handle);
	if (h == NULL) return -1;
	STORE(h->bRun, 0);
	link_drop(&h->link, 1);
	cb_free(env, &h->cb);
	pthread_mutex_destroy(&h->link.mutex);
	free(h);
	return 0;
}

JNI(jint, NMSetCallBack, jlong s64Handle, jobject obj) {
	if (NM(s64Handle) == NULL) return -1;
	cb_set(env, &NM(s64Handle)->cb, obj, "NMCallBack", "([B)V");
	return 0;
}

JNI(jint, NMInit, jlong s64Handle) { return NM(s64Handle) != NULL ? 0 : -1; }

JNI(jint, NMUnInit, jlong s64Handle) {
	if (NM(s64Handle) == NULL) return -1;
	link_drop(&NM(s64Handle)->link, 0);
	return 0;
}

JNI(jint, NMStartRun, jlong s64Handle) { return nm_set_run(s64Handle, 1); }
JNI(jint, NMStopRun, jlong s64Handle) { return nm_set_run(s64Handle, 0); }

JNI(jint, NMSetDeviceInfo, jlong s64Handle, jstring strUserID) {
	NMHandle *h = NM(s64Handle);
	if (h == NULL) return -1;
	char *strId = get_string(env, strUserID);
	pthread_mutex_lock(&h->link.mutex);
	snprintf(h->strUserId, sizeof(h->strUserId), "%s", strId);
	pthread_mutex_unlock(&h->link.mutex);
	free(strId);
	return 0;
}

JNI(jint, NMSetNetInfo, jlong s64Handle, jbyteArray bytesData, jint s32Length) {
	NMHandle *h = NM(s64Handle);
	char strHost[65];
	size_t len;
	int s32Port;
	if (h == NULL) return -1;
	uint8_t *buf = get_bytes(env, bytesData, s32Length, NETINFO_SIZE, &len);
	pthread_mutex_lock(&h->link.mutex);
	memcpy(h->netInfo, buf, NETINFO_SIZE);
	parse_net_info(buf, strHost, h->strDid, &s32Port);
	pthread_mutex_unlock(&h->link.mutex);
	link_set_address(&h->link, strHost, s32Port);
	free(buf);
	return 0;
}

JNI(jint, NMReqTap, jlong s64Handle, jbyteArray bytesData, jint s32Length, jint s32Command) {
	return nm_send_java(env, s64Handle, (uint32_t)s32Command, -1, bytesData, s32Length);
}

/* Calls that send Java bytes with a fixed command (and part) */
#define NM_SEND(name, u32Cmd, s32Part) JNI(jint, name, jlong s64Handle, jbyteArray bytes, jint s32Length) { \
	return nm_send_java(env, s64Handle, u32Cmd, s32Part, bytes, s32Length); }

NM_SEND(NMReqDeviceXml, CMD_XML, -1)
NM_SEND(NMSetNetworkPara, CMD_SET_PART, 1)
NM_SEND(NMSetWifiNetworkPara, CMD_SET_PART, 2)
NM_SEND(NMSetCameraVdaPara, CMD_SET_PART, 3)
NM_SEND(NMSetCameraPara, CMD_SET_PART, 4)
NM_SEND(NMSetCmsUserInfo, CMD_CMS_USER, -1)

/* NMReqOnceTap: a short connection of its own, on its own thread */
typedef struct {
	CallBack cb;
	int s32Type;
	char strHost[65];
	int s32Port;
	uint32_t u32Cmd;
	char strDid[33];
	uint8_t *body;
	size_t len;
} OnceTap;

static void *once_tap_run(void *arg) {
	OnceTap *tap = arg;
	JNIEnv *env = attach();
	int fd = tcp_connect(tap->strHost, tap->s32Port);
	if (fd >= 0 && send_frame(fd, tap->u32Cmd, tap->strDid, tap->body, tap->len) == 0) {
		long long deadline = now_ms() + 5000;
		uint32_t u32Cmd, len;
		char strDid[33];
		uint8_t *body;
		while ((body = recv_frame(fd, &u32Cmd, strDid, &len, deadline)) != NULL) {
			nm_deliver(env, &tap->cb, tap->s32Type, u32Cmd, strDid, body, len);
			free(body);
		}
	}
	if (fd >= 0) close(fd);
	cb_free(env, &tap->cb);
	free(tap->body);
	free(tap);
	detach();
	return NULL;
}

JNI(jint, NMReqOnceTap, jlong s64Handle, jstring strIp, jint s32Port, jbyteArray bytesData,
		jint s32Length, jint s32Command) {
	NMHandle *h = NM(s64Handle);
	pthread_t thread;
	if (h == NULL) return -1;
	OnceTap *tap = calloc(1, sizeof(OnceTap));
	cb_copy(env, &tap->cb, &h->cb);
	tap->s32Type = h->s32Type;
	char *strHost = get_string(env, strIp);
	snprintf(tap->strHost, sizeof(tap->strHost), "%s", strHost);
	free(strHost);
	tap->s32Port = s32Port;
	tap->u32Cmd = (uint32_t)s32Command;
	nm_did(h, tap->strDid);
	tap->body = get_bytes(env, bytesData, s32Length, 0, &tap->len);
	if (pthread_create(&thread, NULL, once_tap_run, tap) != 0) {
		cb_free(env, &tap->cb);
		free(tap->body);
		free(tap);
		return -1;
	}
	pthread_detach(thread);
	return 0;
}

JNI(jint, NMLogin, jlong s64Handle) {
	uint8_t netInfo[NETINFO_SIZE];
	NMHandle *h = NM(s64Handle);
	if (h == NULL) return -1;
	pthread_mutex_lock(&h->link.mutex);
	memcpy(netInfo, h->netInfo, NETINFO_SIZE);
	pthread_mutex_unlock(&h->link.mutex);
	return nm_send(h, CMD_LOGIN, netInfo, NETINFO_SIZE);
}

JNI(jint, NMFromatHdd, jlong s64Handle) { return nm_send(NM(s64Handle), CMD_FORMAT, NULL, 0); }
JNI(jint, NMGetDevInfo, jlong s64Handle) { return nm_send(NM(s64Handle), CMD_DEV_INFO, NULL, 0); }
JNI(jint, NMGetNetworkPara, jlong s64Handle) { return nm_get_part(s64Handle, 1); }
JNI(jint, NMGetWifiNetworkPara, jlong s64Handle) { return nm_get_part(s64Handle, 2); }
JNI(jint, NMGetCameraVdaPara, jlong s64Handle) { return nm_get_part(s64Handle, 3); }
JNI(jint, NMGetCameraPara, jlong s64Handle) { return nm_get_part(s64Handle, 4); }

/* ---------------------------------------------------------------- NA: P2P devices */

typedef struct {
	char strDid[33];
	uint32_t u32Cmd;
	long long deadline;
} NAPending;

typedef struct {
	Link link;
	CallBack cb;
	int bRun;
	pthread_mutex_t mutex;		/* devices and pending requests */
	char aDevs[MAX_DEV][33];
	int s32DevCount;
	NAPending pending[MAX_PENDING];	/* oldest first */
	int s32PendingCount;
	pthread_t watch;
	int bWatch;
	int bStopWatch;
} NAHandle;

#define NA(h) ((NAHandle *)(intptr_t)(h))

/* With h->mutex held */
static int na_find_dev(NAHandle *h, const char *strDid) {
	for (int i = 0; i < h->s32DevCount; i++) if (strcmp(h->aDevs[i], strDid) == 0) return i;
	return -1;
}

static void na_remove_pending(NAHandle *h, int i) {
	memmove(&h->pending[i], &h->pending[i + 1], (h->s32PendingCount - i - 1) * sizeof(NAPending));
	h->s32PendingCount--;
}

static void na_on_frame(void *pOwner, JNIEnv *env, uint32_t u32Cmd, const char *strDid,
		const uint8_t *body, uint32_t len) {
	NAHandle *h = pOwner;
	/* a frame for a device answers the oldest request waiting for it */
	pthread_mutex_lock(&h->mutex);
	for (int i = 0; i < h->s32PendingCount; i++) {
		if (strcmp(h->pending[i].strDid, strDid) == 0) {
			na_remove_pending(h, i);
			break;
		}
	}
	pthread_mutex_unlock(&h->mutex);
	if (!LOAD(h->bRun)) return;
	uint8_t *buf = calloc(1, 32 + len);
	memcpy(buf, strDid, strnlen(strDid, 32));
	memcpy(buf + 32, body, len);
	cb_call_bytes(env, &h->cb, buf, 32 + len);
	free(buf);
}

/* Gives each request unanswered after 10 s a StructHeader with length 0xFFFF */
static void *na_watch(void *arg) {
	NAHandle *h = arg;
	JNIEnv *env = attach();
	while (!LOAD(h->bStopWatch)) {
		uint32_t au32Cmd[MAX_PENDING];
		int n = 0;
		long long now = now_ms();
		pthread_mutex_lock(&h->mutex);
		while (h->s32PendingCount > 0 && h->pending[0].deadline <= now) {
			au32Cmd[n++] = h->pending[0].u32Cmd;
			na_remove_pending(h, 0);
		}
		pthread_mutex_unlock(&h->mutex);
		for (int i = 0; i < n; i++) {
			uint8_t head[HEADER_SIZE];
			put_header(head, au32Cmd[i], 0xFFFF);
			cb_call_bytes(env, &h->cb, head, HEADER_SIZE);
		}
		usleep(200 * 1000);
	}
	detach();
	return NULL;
}

/* Sends a device's XML request and starts waiting for its reply */
static int na_request(JNIEnv *env, jlong s64Handle, uint32_t u32Cmd, jstring strDID,
		jbyteArray bytesXml, jint s32Length) {
	NAHandle *h = NA(s64Handle);
	size_t len;
	if (h == NULL) return -1;
	char *strDid = get_string(env, strDID);
	uint8_t *xml = get_bytes(env, bytesXml, s32Length, 0, &len);
	pthread_mutex_lock(&h->mutex);
	if (h->s32PendingCount < MAX_PENDING) {
		NAPending *pend = &h->pending[h->s32PendingCount++];
		snprintf(pend->strDid, sizeof(pend->strDid), "%s", strDid);
		pend->u32Cmd = u32Cmd;
		pend->deadline = now_ms() + 10000;
	}
	pthread_mutex_unlock(&h->mutex);
	int s32Ret = link_send(&h->link, u32Cmd, strDid, xml, len);
	free(xml);
	free(strDid);
	return s32Ret;
}

/* Index of the device named by a Java string, -1 if not added; returns with h->mutex held */
static int na_lock_dev(JNIEnv *env, NAHandle *h, jstring strDID, char **pDid) {
	char *strDid = get_string(env, strDID);
	pthread_mutex_lock(&h->mutex);
	int i = na_find_dev(h, strDid);
	if (pDid != NULL) {
		*pDid = strDid;
	} else {
		free(strDid);
	}
	return i;
}

JNI(jlong, NAOpenHandle, jint s32Type) {
	NAHandle *h = calloc(1, sizeof(NAHandle));
	link_init(&h->link, h, na_on_frame);
	pthread_mutex_init(&h->mutex, NULL);
	return (jlong)(intptr_t)h;
}

JNI(jint, NAInit, jlong s64Handle) { return NA(s64Handle) != NULL ? 0 : -1; }

JNI(jint, NASetCallBack, jlong s64Handle, jobject obj) {
	if (NA(s64Handle) == NULL) return -1;
	cb_set(env, &NA(s64Handle)->cb, obj, "NACallBack", "([B)V");
	return 0;
}

/* The server address from StructNetInfo's domain and port */
JNI(jint, NASetNetInfo, jlong s64Handle, jbyteArray bytesData, jint s32Length) {
	char strHost[65];
	size_t len;
	int s32Port;
	if (NA(s64Handle) == NULL) return -1;
	uint8_t *buf = get_bytes(env, bytesData, s32Length, NETINFO_SIZE, &len);
	parse_net_info(buf, strHost, NULL, &s32Port);
	link_set_address(&NA(s64Handle)->link, strHost, s32Port);
	free(buf);
	return 0;
}

/* "host:port" */
JNI(jint, NASetServer, jlong s64Handle, jstring strServer) {
	if (NA(s64Handle) == NULL) return -1;
	char *strAddr = get_string(env, strServer);
	char *colon = strrchr(strAddr, ':');
	if (colon != NULL) *colon = 0;
	link_set_address(&NA(s64Handle)->link, strAddr, colon != NULL ? atoi(colon + 1) : 0);
	free(strAddr);
	return 0;
}

JNI(jint, NAStartRun, jlong s64Handle) {
	NAHandle *h = NA(s64Handle);
	if (h == NULL) return -1;
	STORE(h->bRun, 1);
	pthread_mutex_lock(&h->mutex);
	if (!h->bWatch) {
		STORE(h->bStopWatch, 0);
		h->bWatch = pthread_create(&h->watch, NULL, na_watch, h) == 0;
	}
	pthread_mutex_unlock(&h->mutex);
	return link_send(&h->link, 0, NULL, NULL, 0);
}

JNI(jint, NAStopRun, jlong s64Handle) {
	NAHandle *h = NA(s64Handle);
	if (h == NULL) return -1;
	STORE(h->bRun, 0);
	pthread_mutex_lock(&h->mutex);
	int bWatch = h->bWatch;
	h->bWatch = 0;
	pthread_mutex_unlock(&h->mutex);
	if (bWatch) {
		STORE(h->bStopWatch, 1);
		if (pthread_equal(h->watch, pthread_self())) {
			pthread_detach(h->watch);
		} else {
			pthread_join(h->watch, NULL);
		}
	}
	link_drop(&h->link, 0);
	return 0;
}

/* Forgets the devices and requests and closes the connection */
JNI(jint, NAUnInit, jlong s64Handle) {
	NAHandle *h = NA(s64Handle);
	if (h == NULL) return -1;
	pthread_mutex_lock(&h->mutex);
	h->s32DevCount = 0;
	h->s32PendingCount = 0;
	pthread_mutex_unlock(&h->mutex);
	link_drop(&h->link, 0);
	return 0;
}

JNI(jlong, NACloseHandle, jlong s64Handle) {
	NAHandle *h = NA(s64Handle);
	if (h == NULL) return -1;
	Java_com_seldeto_api_NetCore_NAStopRun(env, cls, s64Handle);
	link_drop(&h->link, 1);
	cb_free(env, &h->cb);
	pthread_mutex_destroy(&h->mutex);
	pthread_mutex_destroy(&h->link.mutex);
	free(h);
	return 0;
}

/* bytesDID: StructNetInfo with the device's did, id and password */
JNI(jint, NAAddDev, jlong s64Handle, jbyteArray bytesDID, jint s32Length) {
	NAHandle *h = NA(s64Handle);
	char strHost[65], strDid[33];
	size_t len;
	int s32Port;
	if (h == NULL) return -1;
	uint8_t *buf = get_bytes(env, bytesDID, s32Length, NETINFO_SIZE, &len);
	parse_net_info(buf, strHost, strDid, &s32Port);
	pthread_mutex_lock(&h->mutex);
	if (na_find_dev(h, strDid) < 0 && h->s32DevCount < MAX_DEV) {
		snprintf(h->aDevs[h->s32DevCount++], 33, "%s", strDid);
	}
	pthread_mutex_unlock(&h->mutex);
	int s32Ret = link_send(&h->link, CMD_NA_ADD, strDid, buf, len);
	free(buf);
	return s32Ret;
}

JNI(jint, NADelDev, jlong s64Handle, jstring strDID) {
	NAHandle *h = NA(s64Handle);
	char *strDid;
	if (h == NULL) return -1;
	int i = na_lock_dev(env, h, strDID, &strDid);
	if (i >= 0) memcpy(h->aDevs[i], h->aDevs[--h->s32DevCount], 33);
	pthread_mutex_unlock(&h->mutex);
	int s32Ret = link_send(&h->link, CMD_NA_DEL, strDid, NULL, 0);
	free(strDid);
	return s32Ret;
}

/* Keeping an added device alive = keeping the server connection open (reopened if it dropped) */
JNI(jint, NAKeepAlive, jlong s64Handle, jstring strDID, jboolean bAlive) {
	NAHandle *h = NA(s64Handle);
	if (h == NULL) return -1;
	int i = na_lock_dev(env, h, strDID, NULL);
	pthread_mutex_unlock(&h->mutex);
	if (i < 0) return -1;
	return bAlive ? link_send(&h->link, 0, NULL, NULL, 0) : 0;
}

/* Added and the connection is up */
JNI(jboolean, NAIsConnected, jlong s64Handle, jstring strDID) {
	NAHandle *h = NA(s64Handle);
	if (h == NULL) return JNI_FALSE;
	int bAdded = na_lock_dev(env, h, strDID, NULL) >= 0;
	pthread_mutex_unlock(&h->mutex);
	return bAdded && link_is_up(&h->link) ? JNI_TRUE : JNI_FALSE;
}

/* The stand-in's link to a device is always direct */
JNI(jboolean, NAIsP2pMode, jlong s64Handle, jstring strDID) {
	return Java_com_seldeto_api_NetCore_NAIsConnected(env, cls, s64Handle, strDID);
}

JNI(jint, NAReqDeviceXml, jlong s64Handle, jstring strDID, jbyteArray bytesXml, jint s32Length) {
	return na_request(env, s64Handle, CMD_NA_XML, strDID, bytesXml, s32Length);
}

JNI(jint, NAReqDeviceXmlLogin, jlong s64Handle, jstring strDID, jbyteArray bytesXml, jint s32Length) {
	return na_request(env, s64Handle, CMD_NA_LOGIN, strDID, bytesXml, s32Length);
}

/* ---------------------------------------------------------------- small files */

/* 8x8 mid-grey baseline JPEG: head, 64 quantisation values of 1, then frame, one-code Huffman
 * tables, scan (DC 0 and end of block) */
static const uint8_t g_jpegHead[] = { 0xFF, 0xD8, 0xFF, 0xDB, 0x00, 0x43, 0x00 };
static const uint8_t g_jpegTail[] = {
	0xFF, 0xC0, 0x00, 0x0B, 0x08, 0x00, 0x08, 0x00, 0x08, 0x01, 0x01, 0x11, 0x00,
	0xFF, 0xC4, 0x00, 0x14, 0x00, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00,
	0xFF, 0xC4, 0x00, 0x14, 0x10, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00,
	0xFF, 0xDA, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3F, 0x00, 0x3F, 0xFF, 0xD9
};

/* Placeholder video data: a start code and filler per 1 KiB chunk */
static void write_video_chunk(FILE *fp, unsigned int u32Index) {
	uint8_t chunk[1024];
	for (size_t i = 0; i < sizeof(chunk); i++) chunk[i] = (uint8_t)(u32Index + i);
	chunk[0] = 0; chunk[1] = 0; chunk[2] = 0; chunk[3] = 1;
	fwrite(chunk, 1, sizeof(chunk), fp);
	fflush(fp);
}

/* Writes a picture (1 JPEG, 0 a 64x36 24-bit BMP colour ramp) or 2 a short video file */
static int write_file(JNIEnv *env, jstring strName, int s32Kind) {
	enum { W = 64, H = 36, ROW = W * 3 };
	char *strPath = get_string(env, strName);
	FILE *fp = fopen(strPath, "wb");
	free(strPath);
	if (fp == NULL) return -1;
	if (s32Kind == 1) {
		uint8_t quant[64];
		memset(quant, 1, sizeof(quant));
		fwrite(g_jpegHead, 1, sizeof(g_jpegHead), fp);
		fwrite(quant, 1, sizeof(quant), fp);
		fwrite(g_jpegTail, 1, sizeof(g_jpegTail), fp);
	} else if (s32Kind == 0) {
		uint8_t head[54] = { 'B', 'M' }, row[ROW];
		put_le32(head + 2, 54 + ROW * H);
		put_le32(head + 10, 54);
		put_le32(head + 14, 40);
		put_le32(head + 18, W);
		put_le32(head + 22, H);
		head[26] = 1;
		head[28] = 24;
		put_le32(head + 34, ROW * H);
		fwrite(head, 1, sizeof(head), fp);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				row[x * 3] = x * 4;
				row[x * 3 + 1] = y * 7;
				row[x * 3 + 2] = 0x80;
			}
			fwrite(row, 1, ROW, fp);
		}
	} else {
		for (unsigned int i = 0; i < 16; i++) write_video_chunk(fp, i);
	}
	return fclose(fp) == 0 ? 0 : -1;
}

/* ---------------------------------------------------------------- VS / VP / TB: renderer, talkback */

typedef struct {
	const char *strCbName;		/* VSCallBack, VPCallBack or TBCallBack */
	CallBack cb;
	int bPlay, bAudio, bPause, bFast;
	FILE *fpRecord;				/* while recording a thread appends a chunk every 200 ms */
	pthread_t recordThread;
	int bRecord;
	float fZoom, fPanX, fPanY, fAngle, fAngleStart;	/* the fish-eye view that the gestures move */
} Video;

#define VID(h) ((Video *)(intptr_t)(h))

static jlong video_open(const char *strCbName) {
	Video *v = calloc(1, sizeof(Video));
	v->strCbName = strCbName;
	v->fZoom = 1.0f;
	return (jlong)(intptr_t)v;
}

static void *video_record_run(void *arg) {
	Video *v = arg;
	for (unsigned int i = 1; LOAD(v->bRecord); i++) {
		usleep(200 * 1000);
		write_video_chunk(v->fpRecord, i);
	}
	return NULL;
}

static int video_stop_record(Video *v) {
	if (v == NULL || !LOAD(v->bRecord)) return -1;
	STORE(v->bRecord, 0);
	pthread_join(v->recordThread, NULL);
	fclose(v->fpRecord);
	v->fpRecord = NULL;
	return 0;
}

static int video_start_record(JNIEnv *env, Video *v, jstring strName) {
	if (v == NULL) return -1;
	video_stop_record(v);
	char *strPath = get_string(env, strName);
	v->fpRecord = fopen(strPath, "wb");
	free(strPath);
	if (v->fpRecord == NULL) return -1;
	write_video_chunk(v->fpRecord, 0);
	STORE(v->bRecord, 1);
	if (pthread_create(&v->recordThread, NULL, video_record_run, v) != 0) {
		STORE(v->bRecord, 0);
		fclose(v->fpRecord);
		v->fpRecord = NULL;
		return -1;
	}
	return 0;
}

static jint video_close(JNIEnv *env, Video *v) {
	if (v == NULL) return -1;
	video_stop_record(v);
	cb_free(env, &v->cb);
	free(v);
	return 0;
}

static jint video_set_callback(JNIEnv *env, Video *v, jobject obj) {
	if (v == NULL) return -1;
	cb_set(env, &v->cb, obj, v->strCbName, "(II)V");
	return 0;
}

/* Starts or stops playing (live, playback, local file, talkback) and says so through the callback */
static jint video_play(JNIEnv *env, Video *v, int bPlay) {
	if (v == NULL) return -1;
	STORE(v->bPlay, bPlay);
	v->bPause = 0;
	post_event(env, &v->cb, bPlay ? VIDEO_PLAYING : VIDEO_WAIT, 0);
	return 0;
}

/* A grey frame: YUV420 (w*h*3/2 bytes) or BGR (w*h*3); returns the bytes written */
static jint video_frame(JNIEnv *env, Video *v, jbyteArray bImageData, jint s32Length, int s32HalfBytes) {
	jint s32Size = VIDEO_WIDTH * VIDEO_HEIGHT * s32HalfBytes / 2;
	if (v == NULL || bImageData == NULL || s32Length < s32Size
			|| (*env)->GetArrayLength(env, bImageData) < s32Size) return -1;
	uint8_t *buf = malloc(s32Size);
	memset(buf, 0x80, s32Size);
	(*env)->SetByteArrayRegion(env, bImageData, 0, s32Size, (const jbyte *)buf);
	free(buf);
	return s32Size;
}

/* Sets one field of the handle */
#define VSET(h, field, value) (VID(h) != NULL ? (VID(h)->field = (value), 0) : -1)
#define VIS(h, field) (VID(h) != NULL && LOAD(VID(h)->field) ? JNI_TRUE : JNI_FALSE)
#define UNPAREN(...) __VA_ARGS__
/* The calls that VS and VP share: VS<name> and VP<name> do the same */
#define VS_VP(ret, name, params, expr) \
	JNI(ret, VS##name, UNPAREN params) { return expr; } \
	JNI(ret, VP##name, UNPAREN params) { return expr; }

JNI(jlong, VSOpenHandle) { return video_open("VSCallBack"); }
JNI(jlong, VPOpenHandle, jint s32Type) { return video_open("VPCallBack"); }
JNI(jlong, TBOpenHandle, jint s32Type) { return video_open("TBCallBack"); }

VS_VP(jint, CloseHandle, (jlong h), video_close(env, VID(h)))
VS_VP(jint, SetCallBack, (jlong h, jobject obj), video_set_callback(env, VID(h), obj))
/* no stream to fetch: the address, the net handles, PTZ and the surface change nothing */
VS_VP(jint, SetNetInfo, (jlong h, jbyteArray bytesData, jint s32Length), 0)
VS_VP(jint, SetNetManage, (jlong h, jlong s64Manage), 0)
VS_VP(jint, SetNetManageAll, (jlong h, jlong s64Manage), 0)
VS_VP(jint, SetPtz, (jlong h, jint s32Ptz), 0)
VS_VP(jint, SetPtzEx, (jlong h, jint s32Ptz, jint s32Time), 0)
VS_VP(jint, ShotScreen, (jlong h, jstring strName), VID(h) != NULL ? write_file(env, strName, 0) : -1)
VS_VP(jint, ShotScreenJpeg, (jlong h, jstring strName), VID(h) != NULL ? write_file(env, strName, 1) : -1)
VS_VP(jint, StartAudio, (jlong h), VSET(h, bAudio, 1))
VS_VP(jint, StopAudio, (jlong h), VSET(h, bAudio, 0))
VS_VP(jint, StartPlayReal, (jlong h), video_play(env, VID(h), 1))
VS_VP(jint, StartPlayRealMain, (jlong h), video_play(env, VID(h), 1))
VS_VP(jint, StopPlayReal, (jlong h), video_play(env, VID(h), 0))
VS_VP(jint, StartPlayback, (jlong h, jstring strName), video_play(env, VID(h), 1))
VS_VP(jint, StopPlayback, (jlong h), video_play(env, VID(h), 0))
VS_VP(jint, StopDownLoadVideoFile, (jlong h), 0)
VS_VP(jint, StartPlayLocalFile, (jlong h, jstring strName), video_play(env, VID(h), 1))
VS_VP(jint, StopPlayLocalFile, (jlong h), video_play(env, VID(h), 0))
VS_VP(jint, StartRecordVideo, (jlong h, jstring strName), video_start_record(env, VID(h), strName))
VS_VP(jint, StopRecordVideo, (jlong h), video_stop_record(VID(h)))
VS_VP(jboolean, IsAudio, (jlong h), VIS(h, bAudio))
VS_VP(jboolean, IsPlay, (jlong h), VIS(h, bPlay))
VS_VP(jboolean, IsRecord, (jlong h), VIS(h, bRecord))
/* the picture as rendered: the fish-eye zoom enlarges it */
VS_VP(jint, GetWidth, (jlong h), VID(h) != NULL ? (jint)(VIDEO_WIDTH * VID(h)->fZoom) : -1)
VS_VP(jint, GetHeight, (jlong h), VID(h) != NULL ? (jint)(VIDEO_HEIGHT * VID(h)->fZoom) : -1)
VS_VP(jint, OnNdkSurfaceCreated, (jlong h), 0)
VS_VP(jint, OnNdkSurfaceChanged, (jlong h, jint s32Width, jint s32Height), 0)
VS_VP(jint, OnNdkDrawFrame, (jlong h), 0)
VS_VP(jint, ReqXmlStartPlayback, (jlong h, jbyteArray bytesXml, jint s32Length), video_play(env, VID(h), 1))
VS_VP(jint, ReqXmlStopPlayback, (jlong h, jbyteArray bytesXml, jint s32Length), video_play(env, VID(h), 0))
VS_VP(jint, ReqXmlPausePlayback, (jlong h), VSET(h, bPause, !VID(h)->bPause))

JNI(jint, VSSetSilent, jlong h, jboolean bSilent) { return 0; }
JNI(jint, VSGetShotScreenYUV, jlong h, jbyteArray bImageData, jint s32Length) {
	return video_frame(env, VID(h), bImageData, s32Length, 3);
}
JNI(jint, VSGetShotScreenBGR, jlong h, jbyteArray bImageData, jint s32Length) {
	return video_frame(env, VID(h), bImageData, s32Length, 6);
}
JNI(jint, VSStartAudioEx, jlong h, jint s32Channel) { return VSET(h, bAudio, 1); }
JNI(jint, VSStartDownLoadVideoFile, jlong h, jint index, jstring strName) {
	return VID(h) != NULL ? write_file(env, strName, 2) : -1;
}
JNI(jint, VSStartDownLoadCloudVideoFile, jlong h, jint index, jstring strName) {
	return VID(h) != NULL ? write_file(env, strName, 2) : -1;
}
JNI(jint, VSContinuePlay, jlong h) { return VSET(h, bPause, 0); }
JNI(jint, VSPausePlay, jlong h) { return VSET(h, bPause, 1); }
JNI(jboolean, VSIsPause, jlong h) { return VIS(h, bPause); }
JNI(jint, VSOnNdkSurfaceCreatedFishEye, jlong h) { return 0; }
/* Fish-eye gestures move the view: pan by pixels, turn by the fingers' angle, zoom 1..8 times */
JNI(jint, VSTransByPoint, jlong h, jfloat x, jfloat y) {
	if (VID(h) == NULL) return -1;
	VID(h)->fPanX += x;
	VID(h)->fPanY += y;
	return 0;
}
JNI(jint, VSRotateByPoint, jlong h, jint action, jfloat x) {
	if (VID(h) == NULL) return -1;
	if (action == 0) VID(h)->fAngleStart = x - VID(h)->fAngle;	/* finger down */
	else VID(h)->fAngle = x - VID(h)->fAngleStart;
	return 0;
}
JNI(jint, VSScaleByFloat, jlong h, jfloat x) {
	if (VID(h) == NULL) return -1;
	VID(h)->fZoom = VID(h)->fZoom * x < 1.0f ? 1.0f : VID(h)->fZoom * x > 8.0f ? 8.0f : VID(h)->fZoom * x;
	return 0;
}
JNI(jint, VSStartReplay, jlong h, jbyteArray bytesXml, jint s32Length) { return video_play(env, VID(h), 1); }
JNI(jint, VSStopReplay, jlong h) { return video_play(env, VID(h), 0); }
JNI(jint, VSSetFastMode, jlong h) { return VSET(h, bFast, 1); }
JNI(jint, VSSetNormalMode, jlong h) { return VSET(h, bFast, 0); }
JNI(jboolean, VSIsFastMode, jlong h) { return VIS(h, bFast); }
JNI(jint, VSSetTimeToPlay, jlong h, jint s32Time) { return 0; }
JNI(jint, VSSetPtzPreset, jlong h, jint s32PresetIndex) { return 0; }
JNI(jint, VSGetPtzPreset, jlong h, jint s32Count) { return 0; }

JNI(jint, TBCloseHandle, jlong h) { return video_close(env, VID(h)); }
JNI(jint, TBSetCallBack, jlong h, jobject obj) { return video_set_callback(env, VID(h), obj); }
JNI(jint, TBSetNetInfo, jlong h, jbyteArray bytesData, jint s32Length) { return 0; }
JNI(jint, TBSetNetManage, jlong h, jlong s64Manage) { return 0; }
JNI(jint, TBStartPlay, jlong h) { return video_play(env, VID(h), 1); }
JNI(jint, TBStopPlay, jlong h) { return video_play(env, VID(h), 0); }
JNI(jboolean, TBIsPlay, jlong h) { return VIS(h, bPlay); }
JNI(jint, TBSetSilent, jlong h, jboolean bSilent) { return 0; }

/* ---------------------------------------------------------------- UL: alarm video upload */

/* ULOpenHandle returns an int, so handles are slots of a table (1..MAX_UPLOAD) */
typedef struct {
	CallBack cb;
	char strHost[65];
	int s32Port;
	uint8_t trans[TRANS_SIZE];	/* account[32] alarmNumber[32] dbIp[64] dbPort */
	char *strPath;
	pthread_mutex_t mutex;		/* fd */
	int fd;
	pthread_t thread;
	int bThread;
	int bStop;
} Upload;

static pthread_mutex_t g_ulMutex = PTHREAD_MUTEX_INITIALIZER;
static Upload *g_upload[MAX_UPLOAD];

static Upload *ul_get(jlong s64Handle) {
	Upload *u = NULL;
	pthread_mutex_lock(&g_ulMutex);
	if (s64Handle >= 1 && s64Handle <= MAX_UPLOAD) u = g_upload[s64Handle - 1];
	pthread_mutex_unlock(&g_ulMutex);
	return u;
}

static void ul_set_fd(Upload *u, int fd) {
	pthread_mutex_lock(&u->mutex);
	u->fd = fd;
	pthread_mutex_unlock(&u->mutex);
}

/* Sends the file as one 0x0B01 frame, reporting the percentage as it goes. 0 ok, -1 failed */
static int ul_send(JNIEnv *env, Upload *u, FILE *fp, long long size) {
	uint8_t head[FRAME_HEAD], buf[16 * 1024];
	char strDid[33];
	long long sent = 0;
	int s32Percent = -1, fd = tcp_connect(u->strHost, u->s32Port);
	size_t n;
	if (fd < 0) return -1;
	ul_set_fd(u, fd);
	get_chars(strDid, u->trans + 32, 32);
	put_frame_head(head, CMD_UPLOAD, strDid, TRANS_SIZE + size);
	if (write_full(fd, head, FRAME_HEAD) == 0 && write_full(fd, u->trans, TRANS_SIZE) == 0) {
		while (!LOAD(u->bStop) && (n = fread(buf, 1, sizeof(buf), fp)) > 0
				&& write_full(fd, buf, n) == 0) {
			sent += n;
			if (sent * 100 / size != s32Percent) {
				s32Percent = (int)(sent * 100 / size);
				cb_call_ints(env, &u->cb, UP_PER, s32Percent);
			}
		}
	}
	ul_set_fd(u, -1);
	close(fd);
	if (sent != size || LOAD(u->bStop)) return -1;
	if (size == 0) cb_call_ints(env, &u->cb, UP_PER, 100);
	return 0;
}

static void *ul_run(void *arg) {
	Upload *u = arg;
	JNIEnv *env = attach();
	struct stat st;
	int s32Result = -1;
	cb_call_ints(env, &u->cb, UP_START, 0);
	FILE *fp = fopen(u->strPath, "rb");
	if (fp != NULL) {
		if (fstat(fileno(fp), &st) == 0) s32Result = ul_send(env, u, fp, st.st_size);
		fclose(fp);
	}
	cb_call_ints(env, &u->cb, UP_END, s32Result);
	detach();
	return NULL;
}

JNI(jint, ULOpenHandle) {
	int i = 0;
	pthread_mutex_lock(&g_ulMutex);
	while (i < MAX_UPLOAD && g_upload[i] != NULL) i++;
	if (i < MAX_UPLOAD) {
		Upload *u = calloc(1, sizeof(Upload));
		pthread_mutex_init(&u->mutex, NULL);
		u->fd = -1;
		g_upload[i] = u;
	}
	pthread_mutex_unlock(&g_ulMutex);
	return i < MAX_UPLOAD ? i + 1 : 0;
}

/* Aborts a running upload and waits for its thread */
JNI(jint, ULStop, jlong s64Handle) {
	Upload *u = ul_get(s64Handle);
	if (u == NULL) return -1;
	if (u->bThread) {
		STORE(u->bStop, 1);
		pthread_mutex_lock(&u->mutex);
		if (u->fd >= 0) shutdown(u->fd, SHUT_RDWR);
		pthread_mutex_unlock(&u->mutex);
		if (pthread_equal(u->thread, pthread_self())) {
			pthread_detach(u->thread);
		} else {
			pthread_join(u->thread, NULL);
		}
		u->bThread = 0;
	}
	return 0;
}

JNI(jint, ULCloseHandle, jlong s64Handle) {
	Upload *u = ul_get(s64Handle);
	if (u == NULL) return -1;
	Java_com_seldeto_api_NetCore_ULStop(env, cls, s64Handle);
	pthread_mutex_lock(&g_ulMutex);
	g_upload[s64Handle - 1] = NULL;
	pthread_mutex_unlock(&g_ulMutex);
	cb_free(env, &u->cb);
	pthread_mutex_destroy(&u->mutex);
	free(u->strPath);
	free(u);
	return 0;
}

JNI(jint, ULSetCallBack, jlong s64Handle, jobject obj) {
	Upload *u = ul_get(s64Handle);
	if (u == NULL) return -1;
	cb_set(env, &u->cb, obj, "ULCallBack", "(II)V");
	return 0;
}

JNI(jint, ULSetNetInfo, jlong s64Handle, jbyteArray bytesData, jint s32Length) {
	Upload *u = ul_get(s64Handle);
	size_t len;
	if (u == NULL) return -1;
	uint8_t *buf = get_bytes(env, bytesData, s32Length, NETINFO_SIZE, &len);
	parse_net_info(buf, u->strHost, NULL, &u->s32Port);
	free(buf);
	return 0;
}

JNI(jint, ULSetTransAlarmVideo, jlong s64Handle, jbyteArray bytesData, jint s32Length) {
	Upload *u = ul_get(s64Handle);
	size_t len;
	if (u == NULL) return -1;
	uint8_t *buf = get_bytes(env, bytesData, s32Length, TRANS_SIZE, &len);
	memcpy(u->trans, buf, TRANS_SIZE);
	free(buf);
	return 0;
}

/* Uploads the file at strSdCard on a thread of its own */
JNI(jint, ULStart, jlong s64Handle, jstring strSdCard) {
	Upload *u = ul_get(s64Handle);
	if (u == NULL) return -1;
	Java_com_seldeto_api_NetCore_ULStop(env, cls, s64Handle);
	free(u->strPath);
	u->strPath = get_string(env, strSdCard);
	STORE(u->bStop, 0);
	u->bThread = pthread_create(&u->thread, NULL, ul_run, u) == 0;
	return u->bThread ? 0 : -1;
}
