/*
 * Stand-in for the device SDK's recorder library libRecordCore (the natives of
 * com.seldeto.api.RecordCore), for the JVM on Linux. It does not encode: it writes the I420
 * frames and PCM blocks as they are enqueued into a plain container at the path given to
 * RMSetFileInfo (the app names it .264).
 *
 * File (all integers little-endian):
 *   header, 24 bytes: char magic[4] "RMV1"; u32 width; u32 height; u32 sample rate (8000);
 *                     u16 channels (1); u16 bits per sample (16); u32 reserved 0
 *   then chunks, in enqueue order: char tag[4] ("YUV " = one I420 frame of width x height,
 *                     "PCM " = a block of s16 samples); u32 time in ms since RMStartRun;
 *                     u32 length; length bytes of data
 * RMStartRun creates the file and writes the header, each enqueue writes one chunk (buffered),
 * RMStopRun flushes and closes the file. Handles are slots 1..MAX_HANDLE of a table guarded by
 * one mutex, so a call with a handle already closed does nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_HANDLE		16
#define SAMPLE_RATE		8000

#define LOG(...)		(fprintf(stderr, "recordcore: " __VA_ARGS__), fputc('\n', stderr))

#define JNI(ret, name, ...) \
	JNIEXPORT ret JNICALL Java_com_seldeto_api_RecordCore_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

typedef struct {
	char *strPath;
	int s32Width;
	int s32Height;
	FILE *fp;
	long long s64StartMs;
} Recorder;

static pthread_mutex_t g_mutex = PTHREAD_MUTEX_INITIALIZER;
static Recorder *g_recorder[MAX_HANDLE];

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put_le16(uint8_t *p, uint16_t v) {
	p[0] = v; p[1] = v >> 8;
}

static void put_le32(uint8_t *p, uint32_t v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* Call with g_mutex held */
static Recorder *rm_get(jlong s64Handle) {
	if (s64Handle < 1 || s64Handle > MAX_HANDLE) return NULL;
	return g_recorder[s64Handle - 1];
}

/* Call with g_mutex held */
static void rm_stop(Recorder *r) {
	if (r->fp == NULL) return;
	if (fflush(r->fp) != 0) LOG("flush %s failed", r->strPath);
	fclose(r->fp);
	r->fp = NULL;
}

/* One chunk: tag, time, length, data */
static int rm_write(JNIEnv *env, jlong s64Handle, const char *strTag, jbyteArray bytesData, jint s32Length) {
	uint8_t head[12];
	jbyte *data;
	jsize len;
	int s32Ret = -1;
	if (bytesData == NULL || s32Length <= 0) return -1;
	len = (*env)->GetArrayLength(env, bytesData);
	if (s32Length < len) len = s32Length;
	pthread_mutex_lock(&g_mutex);
	Recorder *r = rm_get(s64Handle);
	if (r != NULL && r->fp != NULL) {
		data = (*env)->GetByteArrayElements(env, bytesData, NULL);
		memcpy(head, strTag, 4);
		put_le32(head + 4, (uint32_t)(now_ms() - r->s64StartMs));
		put_le32(head + 8, (uint32_t)len);
		if (fwrite(head, 1, sizeof(head), r->fp) == sizeof(head)
				&& fwrite(data, 1, len, r->fp) == (size_t)len) {
			s32Ret = 0;
		}
		(*env)->ReleaseByteArrayElements(env, bytesData, data, JNI_ABORT);
	}
	pthread_mutex_unlock(&g_mutex);
	return s32Ret;
}

JNI(jlong, RMOpenHandle)
{
	int i = 0;
	pthread_mutex_lock(&g_mutex);
	while (i < MAX_HANDLE && g_recorder[i] != NULL) i++;
	if (i < MAX_HANDLE) g_recorder[i] = calloc(1, sizeof(Recorder));
	pthread_mutex_unlock(&g_mutex);
	return i < MAX_HANDLE ? i + 1 : 0;
}

JNI(jint, RMCloseHandle, jlong s64Handle)
{
	pthread_mutex_lock(&g_mutex);
	Recorder *r = rm_get(s64Handle);
	if (r != NULL) {
		rm_stop(r);
		g_recorder[s64Handle - 1] = NULL;
		free(r->strPath);
		free(r);
	}
	pthread_mutex_unlock(&g_mutex);
	return r != NULL ? 0 : -1;
}

JNI(jint, RMSetFileInfo, jlong s64Handle, jstring strPath, jint s32Width, jint s32Height)
{
	const char *utf = strPath != NULL ? (*env)->GetStringUTFChars(env, strPath, NULL) : NULL;
	pthread_mutex_lock(&g_mutex);
	Recorder *r = rm_get(s64Handle);
	if (r != NULL) {
		free(r->strPath);
		r->strPath = strdup(utf != NULL ? utf : "");
		r->s32Width = s32Width;
		r->s32Height = s32Height;
	}
	pthread_mutex_unlock(&g_mutex);
	if (utf != NULL) (*env)->ReleaseStringUTFChars(env, strPath, utf);
	return r != NULL ? 0 : -1;
}

/* Creates the file and writes the header */
JNI(jint, RMStartRun, jlong s64Handle)
{
	uint8_t head[24];
	int s32Ret = -1;
	pthread_mutex_lock(&g_mutex);
	Recorder *r = rm_get(s64Handle);
	if (r != NULL && r->strPath != NULL) {
		rm_stop(r);
		r->fp = fopen(r->strPath, "wb");
		if (r->fp == NULL) {
			LOG("cannot create %s", r->strPath);
		} else {
			memcpy(head, "RMV1", 4);
			put_le32(head + 4, r->s32Width);
			put_le32(head + 8, r->s32Height);
			put_le32(head + 12, SAMPLE_RATE);
			put_le16(head + 16, 1);
			put_le16(head + 18, 16);
			put_le32(head + 20, 0);
			fwrite(head, 1, sizeof(head), r->fp);
			r->s64StartMs = now_ms();
			s32Ret = 0;
		}
	}
	pthread_mutex_unlock(&g_mutex);
	return s32Ret;
}

/* Flushes and closes the file */
JNI(jint, RMStopRun, jlong s64Handle)
{
	pthread_mutex_lock(&g_mutex);
	Recorder *r = rm_get(s64Handle);
	if (r != NULL) rm_stop(r);
	pthread_mutex_unlock(&g_mutex);
	return r != NULL ? 0 : -1;
}

JNI(jint, RMEnqueuePcm, jlong s64Handle, jbyteArray bytesData, jint s32Length)
{
	return rm_write(env, s64Handle, "PCM ", bytesData, s32Length);
}

JNI(jint, RMEnqueueYuv, jlong s64Handle, jbyteArray bytesData, jint s32Length)
{
	return rm_write(env, s64Handle, "YUV ", bytesData, s32Length);
}
