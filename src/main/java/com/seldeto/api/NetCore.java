/*
 * Declares JNI bindings for four native libraries, which load once when the class initializes,
 * plus int constants kept beside them. The calls fall into prefix groups (NA, NM, VP, TB, VS, UL)
 * that share a pattern: an OpenHandle call yields a handle, each other call in the group takes
 * that handle as its first argument, a SetCallBack call registers a Java object, and CloseHandle
 * ends the handle. Binary payloads go in as a byte array plus a separate length.
 */
package com.seldeto.api;

public class NetCore {

	static {
		// If any library fails to load, System.loadLibrary throws UnsatisfiedLinkError during
		// class initialization, and later uses of NetCore then fail with NoClassDefFoundError. The
		// libraries load in the order listed.
		System.loadLibrary("Aecm");
		System.loadLibrary("p2p");
		System.loadLibrary("PPPP_API");
		System.loadLibrary("NetCore");
	}

	/**
	 * Each call returns the native int result unchanged, and no Java-side state is kept here, so
	 * pairing init with uninit and start with stop is up to callers.
	 */
	public native static int NAInit(long s64Handle);
	public native static int NAUnInit(long s64Handle);
	
	public native static int NASetCallBack(long s64Handle, Object obj);
	
	/**
	 * The length is passed separately from the array. NetManage passes baos.toByteArray() with
	 * baos.size(), which are equal, so the whole array is sent.
	 */
	public native static int NASetNetInfo(long s64Handle, byte[] bytesData, int s32Length);
	
	public native static int NAStartRun(long s64Handle);
	public native static int NAStopRun(long s64Handle);
	
	/**
	 * Devices are added by ID bytes plus a length, but removed, kept alive and queried by a String
	 * ID.
	 */
	public native static int NAAddDev(long s64Handle, byte[] bytesDID, int s32Length);
	public native static int NADelDev(long s64Handle, String strDID);
	
	public native static int NAKeepAlive(long s64Handle, String strDID, boolean bAlive);
	
	public native static boolean NAIsConnected(long s64Handle, String strDID);
	public native static boolean NAIsP2pMode(long s64Handle, String strDID);
	
	public native static int NASetServer(long s64Handle, String strServer);
	
	public native static int NAReqDeviceXml(long s64Handle, String strDID, byte[] bytesXml, int s32Length);
	public native static int NAReqDeviceXmlLogin(long s64Handle, String strDID, byte[] bytesXml, int s32Length);
	
	/**
	 * The returned long identifies the native instance for every NA call, and NACloseHandle takes
	 * it back.
	 */
	public native static long NAOpenHandle(int s32Type);
	public native static long NACloseHandle(long s64Handle);
	
	/**
	 * These are type codes for the OpenHandle calls. NetManage opens its NM handle with
	 * NET_CORE_TAP, value 5. Values 1 to 3 are not defined here.
	 */
	public static final int  NET_CORE_LOCAL				  = 0;
	public static final int  NET_CORE_XML				  = 4;
	public static final int  NET_CORE_TAP				  = 5;
	
	public static final int  NET_CORE_CALLBACK_UP_START	  = 15;
	public static final int  NET_CORE_CALLBACK_UP_PER	  = 16;
	public static final int  NET_CORE_CALLBACK_UP_END	  = 17;
	
	/**
	 * NetManage drives this group: it opens a handle with NET_CORE_TAP, registers itself through
	 * NMSetCallBack, calls NMStartRun, and then passes the stored handle to each later NM call.
	 */
	public native static long NMOpenHandle(int s32Type);
	public native static long NMCloseHandle(long s64Manage);
	
	public native static int NMSetCallBack(long s64Handle, Object obj);
	
	public native static int NMInit(long s64Handle);
	public native static int NMUnInit(long s64Handle);
	
	public native static int NMStartRun(long s64Handle);
	public native static int NMStopRun(long s64Handle);
	
	public native static int NMSetDeviceInfo(long s64Handle, String strUserID);
	public native static int NMSetNetInfo(long s64Handle, byte[] bytesData, int s32Length);
	
	/**
	 * NMReqTap sends XML bytes with a command code over the open handle. NMReqOnceTap also takes
	 * an explicit IP and port.
	 */
	public native static int NMReqTap(long s64Handle, byte[] bytesData, int s32Length, int s32Command);
	public native static int NMReqOnceTap(long s64Handle, String strIp, int s32Port, byte[] bytesData, int s32Length, int s32Command);
	
	public native static int NMReqDeviceXml(long s64Handle, byte[] bytesXml, int s32Length);
	
	public native static int NMFromatHdd(long s64Handle);
	public native static int NMLogin(long s64Handle);
	public native static int NMGetDevInfo(long s64Handle);
	
	/**
	 * The get calls take only the handle and return an int, while NetManage decodes parameter
	 * structs from buffers passed to its NMCallBack. The set calls take the struct's serialized
	 * bytes.
	 */
	public native static int NMGetNetworkPara(long s64Handle);
	public native static int NMSetNetworkPara(long s64Handle, byte[] bytesData, int s32Length);
	public native static int NMGetWifiNetworkPara(long s64Handle);
	public native static int NMSetWifiNetworkPara(long s64Handle, byte[] bytesData, int s32Length);
	
	public native static int NMGetCameraVdaPara(long s64Handle);
	public native static int NMSetCameraVdaPara(long s64Handle, byte[] bytesData, int s32Length);
	public native static int NMGetCameraPara(long s64Handle);
	public native static int NMSetCameraPara(long s64Handle, byte[] bytesData, int s32Length);
	
	/**
	 * Receives the serialized StructCmsUserInfo bytes from NetManage.setCmsUserInfo.
	 */
	public native static int NMSetCmsUserInfo(long s64Handle, byte[] bytesData, int s32Length);
	
	/**
	 * VP calls take a handle from VPOpenHandle. VPSetNetManage and VPSetNetManageAll also take a
	 * second handle besides their own.
	 */
	public native static int VPSetCallBack(long s64Handle, Object obj);
	
	public native static int VPSetNetInfo(long s64Handle, byte[] bytesData, int s32Length);
	public native static int VPSetNetManage(long s64Handle, long s64PPPPChannelMgt);
	public native static int VPSetNetManageAll(long s64Handle, long s64PPPPChannelMgt);
	
	/**
	 * By signature, VPSetPtzEx adds only an int time argument to VPSetPtz.
	 */
	public native static int VPSetPtz(long s64Handle, int s32Ptz);
	public native static int VPSetPtzEx(long s64Handle, int s32Ptz, int s32Time);
	
	public native static int VPShotScreen(long s64Handle, String strName);
	public native static int VPShotScreenJpeg(long s64Handle, String strName);
	
	public native static int VPStartAudio(long s64Handle);
	public native static int VPStopAudio(long s64Handle);
	
	public native static int VPStartPlayReal(long s64Handle);
	public native static int VPStartPlayRealMain(long s64Handle);
	public native static int VPStopPlayReal(long s64Handle);
	
	public native static int VPStartPlayback(long s64Handle, String strName);
	public native static int VPStopPlayback(long s64Handle);
	
	public native static int VPStopDownLoadVideoFile(long s64Handle);
	
	public native static int VPStartPlayLocalFile(long s64Handle, String strName);
	public native static int VPStopPlayLocalFile(long s64Handle);
	
	public native static int VPStartRecordVideo(long s64Handle, String strName);
	public native static int VPStopRecordVideo(long s64Handle);
	
	public native static boolean VPIsAudio(long s64Handle);
	public native static boolean VPIsPlay(long s64Handle);
	public native static boolean VPIsRecord(long s64Handle);
	
	public native static int VPGetWidth(long s64Handle);
	public native static int VPGetHeight(long s64Handle);
	
	/**
	 * The changed hook takes the new surface width and height as two ints, and the draw hook is
	 * called per frame.
	 */
	public native static int VPOnNdkSurfaceCreated(long s64Handle);
	public native static int VPOnNdkSurfaceChanged(long s64Handle, int s32Width, int s32Height);
	public native static int VPOnNdkDrawFrame(long s64Handle);
	
	public native static long VPOpenHandle(int s32Type);
	public native static int VPCloseHandle(long s64Handle);
	
	/**
	 * Playback state codes. Values 2 and 5 are not defined.
	 */
	public static final int VIDEO_WAIT					  = 0;
	public static final int VIDEO_PLAYING				  = 1;
	public static final int VIDEO_TIME_START   			  = 3;
	public static final int VIDEO_TIME_END     			  = 4;
	public static final int VIDEO_TIME_NOW    		  	  = 6;
	public static final int VIDEO_FILE_END     			  = 7;
	
	/**
	 * Playback requests are described by XML bytes with their length, while pause takes only the
	 * handle.
	 */
	public native static int VPReqXmlStartPlayback(long s64Handle, byte[] bytesXml, int s32Length);
	public native static int VPReqXmlStopPlayback(long s64Handle, byte[] bytesXml, int s32Length);
	public native static int VPReqXmlPausePlayback(long s64Handle);
	
	/**
	 * TB calls take a handle from TBOpenHandle(type), and TBSetNetManage attaches a second handle.
	 */
	public native static long TBOpenHandle(int s32Type);
	public native static int TBCloseHandle(long s64Handle);
	
	public native static boolean TBIsPlay(long s64Handle);
	
	public native static int TBSetCallBack(long s64Handle, Object obj);
	
	public native static int TBSetNetInfo(long s64Handle, byte[] bytesData, int s32Length);
	public native static int TBSetNetManage(long s64Handle, long s64PPPPChannelMgt);
	
	public native static int TBStartPlay(long s64Handle);
	public native static int TBStopPlay(long s64Handle);
	
	public native static int TBSetSilent(long s64Handle, boolean silent);
	
	/**
	 * Unlike the other groups' open calls, VSOpenHandle takes no type argument.
	 */
	public native static long VSOpenHandle();
	public native static int VSCloseHandle(long s64Handle);
	
	public native static int VSSetCallBack(long s64Handle, Object obj);
	
	public native static int VSSetNetInfo(long s64Handle, byte[] bytesData, int s32Length);
	public native static int VSSetNetManage(long s64Handle, long s64PPPPChannelMgt);
	public native static int VSSetNetManageAll(long s64Handle, long s64PPPPChannelMgt);
	
	public native static int VSSetPtz(long s64Handle, int s32Ptz);
	public native static int VSSetPtzEx(long s64Handle, int s32Ptz, int s32Time);
	
	public native static int VSSetSilent(long s64Handle, boolean silent);
	
	public native static int VSShotScreen(long s64Handle, String strName);
	public native static int VSShotScreenJpeg(long s64Handle, String strName);
	/**
	 * The caller supplies the array and its length, and the call returns an int.
	 */
	public native static int VSGetShotScreenYUV(long s64Handle, byte[] bImageData, int s32Length);
	public native static int VSGetShotScreenBGR(long s64Handle, byte[] bImageData, int s32Length);
	
	public native static int VSGetWidth(long s64Handle);
	public native static int VSGetHeight(long s64Handle);
	public native static int VSStartAudio(long s64Handle);
	public native static int VSStartAudioEx(long s64Handle, int s32Channel);
	public native static int VSStopAudio(long s64Handle);
	
	public native static int VSStartPlayReal(long s64Handle);
	public native static int VSStartPlayRealMain(long s64Handle);
	public native static int VSStopPlayReal(long s64Handle);
	
	public native static int VSStartPlayback(long s64Handle, String strName);
	public native static int VSStopPlayback(long s64Handle);
	
	public native static int VSStopDownLoadVideoFile(long s64Handle);
	
	public native static int VSStartPlayLocalFile(long s64Handle, String strName);
	public native static int VSStopPlayLocalFile(long s64Handle);
	
	public native static int VSStartRecordVideo(long s64Handle, String strName);
	public native static int VSStopRecordVideo(long s64Handle);
	
	public native static int VSContinuePlay(long s64Handle);
	public native static int VSPausePlay(long s64Handle);
	
	public native static boolean VSIsAudio(long s64Handle);
	public native static boolean VSIsPlay(long s64Handle);
	public native static boolean VSIsRecord(long s64Handle);
	
	public native static int VSOnNdkSurfaceCreated(long s64Handle);
	public native static int VSOnNdkSurfaceCreatedFishEye(long s64Handle);
	public native static int VSOnNdkSurfaceChanged(long s64Handle, int s32Width, int s32Height);
	public native static int VSOnNdkDrawFrame(long s64Handle);
	
	/**
	 * View transforms take float coordinates or a scale factor. VSRotateByPoint also takes an int
	 * action code.
	 */
	public native static int VSTransByPoint(long s64Handle, float x, float y);
	public native static int VSRotateByPoint(long s64Handle, int action, float x);
	public native static int VSScaleByFloat(long s64Handle, float x);
	
	/**
	 * Each download takes a file index and a name string.
	 */
	public native static int VSStartDownLoadVideoFile(long s64Handle, int index, String strName);
	public native static int VSStartDownLoadCloudVideoFile(long s64Handle, int index, String strName);
	
	public native static int VSReqXmlStartPlayback(long s64Handle, byte[] bytesXml, int s32Length);
	public native static int VSReqXmlStopPlayback(long s64Handle, byte[] bytesXml, int s32Length);
	public native static int VSReqXmlPausePlayback(long s64Handle);
	
	public native static int VSStartReplay(long s64Handle, byte[] bytesXml, int s32Length);
	public native static int VSStopReplay(long s64Handle);
	
	public native static int VSSetFastMode(long s64Handle);
	public native static int VSSetNormalMode(long s64Handle);
	public native static boolean VSIsFastMode(long s64Handle);
	
	/**
	 * Seeks by an int time. The preset calls take a preset index or a count.
	 */
	public native static int VSSetTimeToPlay(long s64Handle, int s32Time);
	
	public native static int VSSetPtzPreset(long s64Handle, int s32PresetIndex);
	public native static int VSGetPtzPreset(long s64Handle, int s32Count);
	
	/**
	 * The UL group sets a callback and net info, then runs between ULStart, which takes a string
	 * argument, and ULStop.
	 */
	public native static int ULOpenHandle();
	public native static int ULCloseHandle(long s64Handle);
	
	public native static int ULSetCallBack(long s64Handle, Object obj);
	
	public native static int ULSetNetInfo(long s64Handle, byte[] bytesData, int s32Length);
	public native static int ULSetTransAlarmVideo(long s64Handle, byte[] bytesData, int s32Length);
	
	public native static int ULStart(long s64Handle, String strSdCard);
	public native static int ULStop(long s64Handle);
	
	/**
	 * Declared apart from the other VS queries, but it takes the same VS handle.
	 */
	public native static boolean VSIsPause(long s64Handle);
}
