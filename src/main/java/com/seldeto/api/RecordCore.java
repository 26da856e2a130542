/*
 * Static entry points to the native recorder. Every call after RMOpenHandle passes back the handle
 * it returned. The int results of the native calls are handed to the Java caller as they come.
 */
package com.seldeto.api;

/**
 * Static native bindings of the recorder (libRecordCore). RMOpenHandle returns a handle that the
 * other calls take back; 0 is no handle. Frames and audio blocks are written in the order they
 * are enqueued between RMStartRun and RMStopRun.
 */
public class RecordCore {

	static {
		// Loads the native library once, when the class is first initialized. Every native method
		// below depends on it, so a missing library makes the first use of the class fail.
		System.loadLibrary("RecordCore");
	}

	/**
	 * The handle is a long so that it can carry a native address or id that the Java side never
	 * interprets.
	 */
	public native static long RMOpenHandle();
	public native static int RMCloseHandle(long s64Handle);

	/**
	 * The file to write and the size of the I420 frames that RMEnqueueYuv gets.
	 */
	public native static int RMSetFileInfo(long s64Handle, String strPath, int s32Width, int s32Height);

	public native static int RMStartRun(long s64Handle);
	public native static int RMStopRun(long s64Handle);

	/**
	 * 8000 Hz mono 16-bit PCM, s32Length bytes.
	 */
	public native static int RMEnqueuePcm(long s64Handle, byte[] bytesData, int s32Length);
	/**
	 * One I420 frame of the size given to RMSetFileInfo, s32Length bytes.
	 */
	public native static int RMEnqueueYuv(long s64Handle, byte[] bytesData, int s32Length);
}
