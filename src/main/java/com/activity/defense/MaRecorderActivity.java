/*
 * Runs a one-key alarm screen: it shows a position on a Baidu map, can record a short video from
 * the camera preview with microphone sound through the native RecordCore recorder, and sends a
 * OneKeyAlarm request with the chosen coordinates. Preview frames arrive as NV21 and are cropped,
 * rotated and stamped with the time before they are queued to the recorder and drawn on a
 * YuvSurface, while an audio thread queues PCM under the activity's lock. Worker threads and
 * callbacks only post codes to m_handerUi, which changes the views and starts or stops the
 * recording on the main thread. When the alarm reply succeeds after a recording, the video file is
 * uploaded to the address given in the reply, and the handled alarm and upload outcomes all finish
 * the screen.
 */
package com.activity.defense;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.seldeto.api.RecordCore;
import com.seldeto.manage.NetManage;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructNetInfo;
import com.tech.struct.StructTransAlarmVideo;
import com.tech.util.ButtonUtil;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.util.DeviceUuidFactory;
import com.view.CustomDialog;
import com.view.UpLoadVideoFile;
import com.view.YuvDraw;
import com.view.YuvSurface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;

public class MaRecorderActivity extends MaBaseActivity implements
		SurfaceHolder.Callback, Camera.PictureCallback, Camera.PreviewCallback {
	/**
	 * Message codes for m_handerUi; worker threads and callbacks send these so that view changes
	 * run on the main thread.
	 */
	private final int CMD_STOP = 0x0002;
	private final int CMD_RECORD = 0x0003;
	private final int CMD_UPLOAD_VIDEO_START = 0x0004;
	private final int CMD_UPLOAD_VIDEO_SUCCESS = 0x0005;
	private final int CMD_UPLOAD_VIDEO_FAIL = 0x0006;
	private final int CMD_UPDATE_TIME = 0x0007;
	private final int CMD_UPDATE_RECORD = 0x0008;
	private final int CMD_ONE_KEY_ALARM = 0x0009;
	/**
	 * True while frames and sound are accepted for the native recorder; the audio and countdown
	 * threads read it, hence volatile.
	 */
	private volatile boolean m_bIsStart;
	/**
	 * True between startRecord and stopRecord; it decides whether iv_start starts or stops, and it
	 * keeps the audio loop alive.
	 */
	private volatile boolean m_bIsRecording;
	private boolean m_bIsPreviewRunning;
	/**
	 * Set by startRecord and never cleared here, so once a video has been made, a successful alarm
	 * reply leads to an upload of m_strPath.
	 */
	private boolean m_bIsRecord;
	/**
	 * Native recorder handle from RMOpenHandle; stopRecord resets it to 0.
	 */
	private long m_s64Handle;
	private boolean m_bIsMapPoiClick;
	private Button m_btnRight;
	private String m_strAlarmId;
	private UpLoadVideoFile m_upLoadVideoFile;
	private String m_strPath;
	/**
	 * Camera preview size requested in surfaceChanged; every offset in onPreviewFrame is computed
	 * from these two values.
	 */
	private int VIDEO_WIDTH = 320;
	private int VIDEO_HEIGHT = 240;
	/**
	 * Size of the stored video: onPreviewFrame crops a window 180 wide and 240 high and rotates it
	 * into a 240 by 180 frame.
	 */
	private int SAVE_WIDTH = 240;
	private int SAVE_HEIGHT = 180;
	private GeoCoder m_geoCoder;
	private MapView m_MapView;
	private BaiduMap m_BaiduMap;
	private SurfaceHolder m_surfaceHolder;
	private SurfaceView m_surfaceView;
	private Camera m_camera;
	private YuvSurface m_yuvSurface;
	/**
	 * Seconds left in the countdown; the countdown thread and stopRecording write it, and
	 * CMD_UPDATE_TIME shows it.
	 */
	private int m_s32Second;
	private AudioRecord m_audioRecord;
	private double m_dCurrentlon;
	private double m_dCurrentla;
	private TextView m_tvTime;
	private int m_s32RecordBufferSize;
	private String m_strAddress;
	private Button m_btnRecord;
	private Button m_btnLocation;
	private TextView m_tvExplain;
	private LinearLayout m_llLocation;
	private TextView m_tvCoordinate;
	private TextView m_tvAddress;
	private TextView m_tvBack;
	private Button m_btnUpload;
	private TextView m_tvUpload;
	private ProgressBar m_pbUpload;
	private ImageView m_ivStart;
	/**
	 * Latest upload percentage from processUpLoad, read on the main thread by CMD_UPDATE_RECORD.
	 */
	private int m_s32PerVideo;

	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_record: // 录像
				showRecordUI();
				break;
			case R.id.iv_start: // 开始
				// The same image either starts a recording or posts CMD_STOP, so a user stop takes
				// the same path as the countdown's stop.
				if (m_bIsRecording) {
					m_handerUi.sendEmptyMessage(CMD_STOP);
				} else {
					startRecording();
				}
				break;
			case R.id.btn_location: // 定位
				// Moves the marker back to the application's current position, replacing any point
				// picked on the map.
				locationMap(MaApplication.getCurrentla(),
						MaApplication.getCurrentlon(),
						MaApplication.getAddress());
				break;
			case R.id.btn_upload: // 上传
				// Sends the alarm with the coordinates last passed to locationMap. The four
				// controls stay unclickable afterwards, because showRecordUI, the only place that
				// re-enables iv_start, is reached only through btn_record.
				sendOneKeyAlarm();
				m_btnUpload.setClickable(false);
				m_ivStart.setClickable(false);
				m_btnRecord.setClickable(false);
				m_btnLocation.setClickable(false);
				break;
			case R.id.btn_right:
				showLocationUI();
				break;
			default:
				break;
			}
		}
	};

	private Handler m_handler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Only a OneKeyAlarm reply is acted on: a failed one ends like a failed upload.
			if (msg.what == 4660) {
				// The reply's label path ends in the request name, and only that last label is
				// compared.
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				if (arrayLabels[arrayLabels.length - 1]
						.equals("OneKeyAlarm")) {
					// Ip, Port, DbIp, DbPort and AlarmNumber are read from the reply's third
					// level. Ip and Port address the upload, and the rest travel in
					// StructTransAlarmVideo together with the account.
					HashMap<String, String> mapLabel = (HashMap<String, String>) XmlDevice
							.parseThird(stDocument.getDocument());
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						if (m_bIsRecord) {
							String strIp = XmlDevice.getStrValue(mapLabel
									.get("Ip"));
							int s32Port = XmlDevice.getS32Value(mapLabel
									.get("Port"));
							String strDbIp = XmlDevice.getStrValue(mapLabel
									.get("DbIp"));
							int s32DbPort = XmlDevice.getS32Value(mapLabel
									.get("DbPort"));
							String strAlarmNumber = XmlDevice.getStrValue(mapLabel
									.get("AlarmNumber"));

							m_upLoadVideoFile = new UpLoadVideoFile();
							m_upLoadVideoFile
									.setOnUpLoadListener(m_onUpLoadListener);
							StructNetInfo stNetInfo = new StructNetInfo();
							stNetInfo.setDomain(strIp);
							stNetInfo.setPort(s32Port);
							m_upLoadVideoFile.setNetInfo(stNetInfo);

							StructTransAlarmVideo stTransAlarmVideo = new StructTransAlarmVideo();
							stTransAlarmVideo.setAccount(MaApplication
									.getAccount());
							stTransAlarmVideo.setAlarmNumber(strAlarmNumber);
							stTransAlarmVideo.setDbIp(strDbIp);
							stTransAlarmVideo.setDbPort(s32DbPort);
							m_upLoadVideoFile
									.SetTransAlarmVideo(stTransAlarmVideo);
							// Progress and completion arrive through m_onUpLoadListener, which
							// only posts to m_handerUi.
							m_upLoadVideoFile.start(m_strPath);
						} else {
							// No video was recorded, so only the alarm is reported and the screen
							// closes.
							m_handerUi.sendEmptyMessage(CMD_ONE_KEY_ALARM);
						}
					} else {
						m_handerUi.sendEmptyMessage(CMD_UPLOAD_VIDEO_FAIL);
					}
				}
			}
			return false;
		}
	});

	/**
	 * Each callback only posts a code to m_handerUi, so it does not matter which thread calls it.
	 */
	UpLoadVideoFile.OnUpLoadListener m_onUpLoadListener = new UpLoadVideoFile.OnUpLoadListener() {
		@Override
		public void startUpLoad() {
			m_handerUi.sendEmptyMessage(CMD_UPLOAD_VIDEO_START);
		}

		@Override
		public void processUpLoad(int s32Position) {
			// The value is stored before the message is posted, so CMD_UPDATE_RECORD reads the new
			// value.
			m_s32PerVideo = s32Position;
			m_handerUi.sendEmptyMessage(CMD_UPDATE_RECORD);
		}

		@Override
		public void endUpLoad() {
			m_handerUi.sendEmptyMessage(CMD_UPLOAD_VIDEO_SUCCESS);
		}
	};

	private Handler m_handerUi = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// stopRecord closes the handle and clears m_bIsStart, so no further preview frame is
			// enqueued. A second stop (the user's and the countdown's at once) finds it done.
			case CMD_STOP:
				if (!m_bIsRecording) {
					break;
				}
				// The recorder is closed first; after that the map panel comes back and the
				// countdown state is reset.
				stopRecord();
				showLocationUI();
				m_btnRecord.setText(R.string.recorder_video_recording_success);
				ToastUtil
						.showTips(R.string.recorder_video_recording_success);
				stopRecording();
				break;
			case CMD_RECORD:
				// This runs on the main thread, like onPreviewFrame, so the handle is open before
				// any frame reaches RMEnqueueYuv.
				startRecord();
				m_ivStart.setImageResource(R.drawable.replay_stop);
				break;
			case CMD_UPLOAD_VIDEO_START:
				ToastUtil.showTips(R.string.recorder_start_upload);
				m_pbUpload.setVisibility(View.VISIBLE);
				break;
			case CMD_UPLOAD_VIDEO_SUCCESS:
				ToastUtil
						.showTips(R.string.recorder_video_upload_video_success);
				MaApplication.setAlarmDevice(true);
				finish();
				break;
			case CMD_UPLOAD_VIDEO_FAIL:
				ToastUtil
						.showTips(R.string.recorder_video_upload_video_fail);
				MaApplication.setAlarmDevice(true);
				finish();
				break;
			case CMD_UPDATE_TIME:
				// The countdown thread has already decremented the value, so the first tick shows
				// 9 and the last tick shows 0.
				m_tvTime
						.setText(String.valueOf(m_s32Second));
				m_tvExplain.setText(R.string.recorder_finish);
				break;
			case CMD_UPDATE_RECORD:
				m_pbUpload.setProgress(m_s32PerVideo);
				m_tvUpload.setText(m_s32PerVideo + "%");
				break;
			case CMD_ONE_KEY_ALARM:
				ToastUtil.showTips(R.string.recorder_one_key_alarm_success);
				MaApplication.setAlarmDevice(true);
				finish();
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MaApplication.initLbs();
		setContentView(R.layout.activity_ma_recorder);
		initView();
		createAudioRecord();
		setTitle(R.string.recorder_one_key_alarm);
		// One id serves the whole screen: both the .264 and the .jpg names are built from it, so a
		// second recording here writes to the same file as the first.
		m_strAlarmId = String.valueOf(System.currentTimeMillis());
		initMap();
		// The camera itself is opened only once the surface exists, in surfaceCreated.
		initCamera();
		// The paths in m_handerUi that finish after an alarm or an upload set this back to true,
		// and so does onDestroy when the screen is closed any other way.
		MaApplication.setAlarmDevice(false);
		// Shows the application's last known position until the user picks another point.
		locationMap(MaApplication.getCurrentla(),
				MaApplication.getCurrentlon(), MaApplication.getAddress());
	}

	private void initView() {
		m_yuvSurface = (YuvSurface) findViewById(R.id.ys_video);
		m_pbUpload = (ProgressBar) findViewById(R.id.pb_upload);
		m_llLocation = (LinearLayout) findViewById(R.id.ll_location);
		m_tvCoordinate = (TextView) findViewById(R.id.tv_coordinate);
		m_tvAddress = (TextView) findViewById(R.id.tv_address);
		m_tvUpload = (TextView) findViewById(R.id.tv_upload);
		m_tvExplain = (TextView) findViewById(R.id.tv_explain);
		m_tvTime = (TextView) findViewById(R.id.tv_time);
		m_MapView = (MapView) findViewById(R.id.bmapView);
		m_surfaceView = (SurfaceView) findViewById(R.id.sf_camera);

		m_ivStart = (ImageView) ViewUtil.setViewListener(this, R.id.iv_start,
				m_onClickListener);
		m_btnLocation = ButtonUtil.setButtonListener(this, R.id.btn_location,
				m_onClickListener);
		m_btnRecord = ButtonUtil.setButtonListener(this, R.id.btn_record,
				m_onClickListener);
		m_btnUpload = ButtonUtil.setButtonListener(this, R.id.btn_upload,
				m_onClickListener);
		m_btnRight = ButtonUtil.setButtonListener(this, R.id.btn_right,
				m_onClickListener);
		m_btnRight.setText(R.string.all_cancel);
		m_tvExplain.setText(R.string.recorder_start_recording);
		// iv_start stays inert until showRecordUI enables it.
		m_ivStart.setClickable(false);

		m_tvBack = (TextView) ViewUtil.setViewListener(this, R.id.tv_back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void initMap() {
		m_BaiduMap = m_MapView.getMap();
		m_MapView.setZOrderMediaOverlay(true);
		// This is turned off again in onDestroy.
		MapView.setMapCustomEnable(true);

		m_geoCoder = GeoCoder.newInstance();
		m_geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					LogUtil.d("onGetReverseGeoCodeResult="
							+ result.getLocation().latitude + ","
							+ result.getLocation().longitude + ","
							+ result.getAddress());
					// A POI click sets the flag and stores the POI name in brackets in
					// m_strAddress first, so that name is appended to the geocoded address (street
					// plus "(name)"). The flag is then cleared so that later plain clicks show the
					// address alone.
					if (m_bIsMapPoiClick) {
						locationMap(
								result.getLocation().latitude,
								result.getLocation().longitude,
								result.getAddress() + m_strAddress);
						m_bIsMapPoiClick = false;
					} else {
						locationMap(result.getLocation().latitude, result
								.getLocation().longitude, result.getAddress());
					}
				}
			}
		});
		m_BaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				LogUtil.d("onMapClick=" + poi.getName());
				m_strAddress = "(" + poi.getName() + ")";
				m_bIsMapPoiClick = true;
				m_geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
						.location(poi.getPosition()));
				return true;
			}

			@Override
			public void onMapClick(LatLng ll) {
				LogUtil.d("onMapClick=" + ll.latitude + "," + ll.longitude);
				m_geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ll));
			}
		});
	}

	private void initCamera() {
		m_surfaceHolder = m_surfaceView.getHolder();
		m_surfaceHolder.addCallback(this);
		m_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onStop() {
		MaApplication.stopLbs();
		super.onStop();
	}

	@Override
	protected void onResume() {
		MaApplication.startLbs();
		super.onResume();
	}

	/**
	 * Pauses the map, clears its overlays and pushes the location panel out by one window width.
	 * showLocationUI subtracts the same amount, and the offsets add up, so the two calls must
	 * alternate for the panel to return to its place.
	 */
	private void showRecordUI() {
		m_MapView.onPause();
		m_BaiduMap.clear();
		m_ivStart.setClickable(true);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) m_llLocation
				.getLayoutParams();
		layoutParams.width += ViewUtil.getWindowWidth(MaRecorderActivity.this);
		layoutParams.leftMargin += ViewUtil
				.getWindowWidth(MaRecorderActivity.this);
		m_llLocation.setLayoutParams(layoutParams);
		m_tvBack.setVisibility(View.GONE);
		m_btnRight.setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the point that sendOneKeyAlarm will send, then redraws the marker and both texts.
	 */
	private void locationMap(double dCurrentla, double dCurrentlon,
			String strAddress) {
		m_dCurrentla = dCurrentla;
		m_dCurrentlon = dCurrentlon;
		showMap(dCurrentla, dCurrentlon);
		m_tvCoordinate
				.setText(getString(R.string.recorder_coordinates)
						+ round(dCurrentla, 6) + "," + round(dCurrentlon, 6));
		m_tvAddress.setText(getString(R.string.recorder_address) + strAddress);
	}

	/**
	 * Formats with at most i decimals, rounding away from zero. For example, 31.2345671 with i = 6
	 * gives 31.234568, and 30.5 stays 30.5; the decimal separator follows the default locale.
	 */
	private String round(double d, int i) {
		DecimalFormat formater = new DecimalFormat();
		formater.setMaximumFractionDigits(i);
		formater.setRoundingMode(RoundingMode.UP);
		return formater.format(d);
	}

	/**
	 * CMD_RECORD is posted before the countdown starts, so the recorder opens on the main thread
	 * while this thread runs ten one-second ticks, about ten seconds in all.
	 */
	private void startRecording() {
		m_handerUi.sendEmptyMessage(CMD_RECORD);
		m_s32Second = 10;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends early when stopRecording sets the count to 0; after ten full ticks
				// the count is left at -1.
				while (m_s32Second-- > 0) {
					m_handerUi.sendEmptyMessage(CMD_UPDATE_TIME);
					SystemClock.sleep(1000);
				}
				// m_bIsStart is already false if the user stopped the recording first.
				if (m_bIsStart) {
					m_handerUi.sendEmptyMessage(CMD_STOP);
				}
			}
		}).start();
	}

	/**
	 * Setting the count to 0 ends the countdown loop at its next check.
	 */
	private void stopRecording() {
		m_s32Second = 0;
		m_tvTime.setText("");
		m_tvExplain.setText(R.string.recorder_start_recording);
		m_ivStart.setImageResource(R.drawable.replay_play);
	}

	/**
	 * Only one marker is kept. The bounds hold just that point, so the animation centres it, and
	 * the zoom is then set to level 18.
	 */
	private void showMap(double dCurrentla, double dCurrentlon) {
		m_BaiduMap.clear();
		BitmapDescriptor bd = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng ll = new LatLng(dCurrentla, dCurrentlon);
		OverlayOptions oo = new MarkerOptions().icon(bd).position(ll);
		m_BaiduMap.addOverlay(oo);
		builder.include(ll);
		LatLngBounds bounds = builder.build();
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
		m_BaiduMap.animateMapStatus(u);

		MapStatusUpdate mapstatusUpdate = MapStatusUpdateFactory
				.zoomTo(18.0f);
		m_BaiduMap.setMapStatus(mapstatusUpdate);
	}

	private void sendOneKeyAlarm() {
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account",
				XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("IdentityId", XmlDevice
				.setStrValue(new DeviceUuidFactory(this).getDeviceUuid()));
		editMapLabel.put("AlarmId",
				XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("UserDbId",
				XmlDevice.setS32Value(MaApplication.getUserDbId()));
		editMapLabel.put("Event", XmlDevice.setStrValue("1915"));
		editMapLabel.put("Longitude", XmlDevice.setStrValue(String.valueOf(m_dCurrentlon)));
		editMapLabel.put("Latitude", XmlDevice.setStrValue(String.valueOf(m_dCurrentla)));
		editMapLabel.put("Height", XmlDevice.setS32Value(0));
		editMapLabel.put("UserData", XmlDevice.setStrValue(""));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "OneKeyAlarm",
				editMapLabel, null);
		// The reply is delivered to m_handler, which acts only on the OneKeyAlarm label.
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 3746);
	}

	/**
	 * Audio is stopped and both flags are cleared before the native handle is stopped and closed.
	 * The handle is then reset to 0. The audio thread enqueues under the same lock, so no sound
	 * reaches a handle being closed.
	 */
	protected synchronized void stopRecord() {
		if (m_audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			m_audioRecord.stop();
		}
		m_bIsRecording = false;
		m_bIsStart = false;

		RecordCore.RMStopRun(m_s64Handle);
		RecordCore.RMCloseHandle(m_s64Handle);
		m_s64Handle = 0;
	}

	/**
	 * The path and file info are set before RMStartRun. The audio thread is started only after
	 * m_bIsRecording is true, because its loop would exit at once otherwise. Without the
	 * microphone (its permission refused) the AudioRecord is not initialized and the video is
	 * recorded without sound.
	 */
	protected void startRecord() {
		m_bIsStart = true;
		m_bIsRecord = true;
		m_strPath = getLocalVideoPath();
		m_s64Handle = RecordCore.RMOpenHandle();
		RecordCore.RMSetFileInfo(m_s64Handle, m_strPath, SAVE_WIDTH,
				SAVE_HEIGHT);
		RecordCore.RMStartRun(m_s64Handle);
		m_bIsRecording = true;
		if (m_audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			m_audioRecord.startRecording();
			new Thread(new AudioThread()).start();
		}
	}

	public void createAudioRecord() {
		// Uses 8000 Hz mono 16-bit PCM, and the buffer is the smallest size the device allows for
		// that format.
		m_s32RecordBufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				m_s32RecordBufferSize);
	}

	/**
	 * Reads 320 bytes at a time, which is 160 samples or 20 ms at 8000 Hz, and queues them until a
	 * stop clears either flag.
	 */
	class AudioThread implements Runnable {
		@Override
		public void run() {
			try {
				byte[] arrayAudiodata = new byte[320];
				while (m_bIsRecording && m_bIsStart) {
					int s32ReadSize = m_audioRecord.read(arrayAudiodata, 0,
							arrayAudiodata.length);
					// A bad-value read is retried after 5 ms. Other negative results fall through
					// and are dropped by the size check.
					if (AudioRecord.ERROR_BAD_VALUE != s32ReadSize) {
						synchronized (MaRecorderActivity.this) {
							// The loop test runs outside the lock, so the flags are checked again
							// here, where stopRecord cannot run between the check and the enqueue.
							if (s32ReadSize > 0 && m_bIsStart && m_bIsRecord) {
								RecordCore.RMEnqueuePcm(m_s64Handle,
										arrayAudiodata, s32ReadSize);
							}
						}
					} else {
						Thread.sleep(5);
					}
				}
			} catch (Exception e) {
				// Any exception ends this thread; the video recording goes on without sound.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped unless a recording is running, so m_yuvSurface is refreshed only
		// while recording.
		if (!m_bIsStart) {
			return;
		}
		// The stamp is month-day and hour:minute:second from the device clock, each field two
		// digits.
		Calendar calendar = Calendar.getInstance();
		int s32Month = calendar.get(Calendar.MONTH) + 1;
		int s32Day = calendar.get(Calendar.DAY_OF_MONTH);
		int s32Hour = calendar.get(Calendar.HOUR_OF_DAY);
		int s32Min = calendar.get(Calendar.MINUTE);
		int s32Sec = calendar.get(Calendar.SECOND);
		String strTime = String.format("%02d-%02d %02d:%02d:%02d", s32Month,
				s32Day, s32Hour, s32Min, s32Sec);

		int s32OldWidth = VIDEO_WIDTH;
		int s32OldHeight = VIDEO_HEIGHT;
		// Width and height swap here: the crop is 180 wide and 240 high, so that after the
		// rotation below it becomes 240 by 180, matching SAVE_WIDTH by SAVE_HEIGHT.
		int s32NewWidth = SAVE_HEIGHT;
		int s32NewHeight = SAVE_WIDTH;

		// 裁剪的起始位置
		int s32NewStartX = (s32OldWidth - s32NewWidth) / 2;
		// With 320 by 240 input the window starts at x = 70 and y = 0, so only the sides are cut.
		int s32NewStartY = (s32OldHeight - s32NewHeight) / 2;

		// In the cropped I420 buffer the U plane starts at 180 * 240 = 43200 and the V plane at
		// 54000.
		int s32NewPosU = s32NewWidth * s32NewHeight;
		int s32NewPosV = s32NewWidth * s32NewHeight * 5 / 4;

		// Y takes 320 * 240 = 76800 bytes, and each chroma plane takes a quarter of that, 19200.
		int s32SizeY = s32OldWidth * s32OldHeight;
		int s32SizeUv = s32SizeY / 4;
		// data默认数据是 YYYY YYYY VUVU YYYY ......
		byte[] newYuv = new byte[data.length];

		// add Y 数据不变
		System.arraycopy(data, 0, newYuv, 0, s32SizeY);
		// Splits NV21's interleaved chroma, V at even bytes and U at odd bytes, into a U plane
		// followed by a V plane, giving an I420 layout in newYuv.
		for (int nIndex = 0; nIndex < s32SizeUv; ++nIndex) {
			// add V
			newYuv[s32SizeY + s32SizeUv + nIndex] = data[nIndex * 2 + s32SizeY];
			// add U
			newYuv[s32SizeY + nIndex] = data[nIndex * 2 + s32SizeY + 1];
		}

		// 截取中间部分
		byte[] newData = new byte[s32NewWidth * s32NewHeight * 3 / 2];
		// Y is copied for every pixel of the window. Chroma is copied once per 2 by 2 block, at
		// the source pixel whose coordinates are both odd.
		for (int x = 0; x < s32NewWidth; x++) {
			for (int y = 0; y < s32NewHeight; y++) {
				newData[y * s32NewWidth + x] = newYuv[x + s32NewStartX + (y + s32NewStartY)
						* s32OldWidth];

				// 每个2x2块取一次U、V值
				if ((x + s32NewStartX) % 2 == 1 && (y + s32NewStartY) % 2 == 1) {
					// The chroma row is (y + startY) / 2 in a plane 160 wide, and the column is (x
					// + startX) / 2; adding a quarter of the Y size moves from U to V.
					int pix = s32OldWidth * s32OldHeight + (s32OldWidth >> 1)
							* (y + s32NewStartY >> 1) + (x + s32NewStartX >> 1);
					newData[s32NewWidth / 2 * (y / 2) + s32NewPosU + x / 2] = newYuv[pix];
					pix += s32OldWidth * s32OldHeight / 4;
					newData[s32NewWidth / 2 * (y / 2) + s32NewPosV + x / 2] = newYuv[pix];
				}
			}
		}
		// Rotates 90 degrees clockwise. Output row i is source column i read from the bottom row
		// (offset 43020) up to row 0, so the 180 by 240 Y plane becomes 240 wide and 180 high.
		byte[] rotatedData = new byte[newData.length];
		int s32Index = 0;
		for (int i = 0; i < s32NewWidth; i++) {
			int s32Div = i;
			for (int j = s32NewPosU - s32NewWidth; j >= 0; j -= s32NewWidth) {
				rotatedData[s32Index++] = newData[j + s32Div];
			}
		}
		// Each chroma plane is 90 by 120 (10800 bytes) and is turned the same way, with V written
		// 10800 bytes after the matching U.
		int s32DivU = s32NewWidth * s32NewHeight / 4;
		int s32WidthU = s32NewWidth / 2;
		int s32HeightU = s32NewHeight / 2;
		s32Index = s32NewPosU;
		for (int i = 0; i < s32WidthU; i++) {
			int s32Div = i;
			for (int j = s32NewPosU + s32DivU - s32WidthU; j >= s32NewPosU; j -= s32WidthU) {
				rotatedData[s32Index] = newData[j + s32Div];
				rotatedData[s32Index + s32DivU] = newData[j + s32Div + s32DivU];
				s32Index++;
			}
		}

		// The time is drawn into the rotated frame, so both the file and the screen carry it.
		YuvDraw.yuv420DrawString(rotatedData, strTime, 2, 2, 1,
				s32NewHeight, s32NewWidth);

		if (m_bIsRecord) {
			RecordCore
					.RMEnqueueYuv(m_s64Handle, rotatedData, rotatedData.length);
		}
		m_yuvSurface.refresh(rotatedData, s32NewHeight, s32NewWidth);
	}

	/**
	 * Scales a still picture to 320 by 240 (a 1280 by 960 JPEG, for example, by 0.25 both ways)
	 * and saves it under the alarm id with a .jpg ending at quality 100.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		BufferedOutputStream bos;
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			int s32Width = bitmap.getWidth();
			int s32Height = bitmap.getHeight();
			float fScaleWidth = ((float) VIDEO_WIDTH) / s32Width;
			float fScaleHeight = ((float) VIDEO_HEIGHT) / s32Height;
			Matrix matrix = new Matrix();
			matrix.postScale(fScaleWidth, fScaleHeight);
			Bitmap bitMapNew = Bitmap.createBitmap(bitmap, 0, 0, s32Width,
					s32Height, matrix, true);
			if ((bitmap != null) & (!bitmap.isRecycled())) { // 回收
				bitmap.recycle();
			}
			File file = new File(getLocalPicPath());
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bitMapNew.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Taking a picture stops the preview, so the preview is restarted whether or not saving
		// worked.
		if (camera != null) {
			camera.startPreview();
		}
	}

	/**
	 * Reconfigures on every surface change. A running preview is stopped, NV21 at 320 by 240 is
	 * set whatever the surface size, and this activity becomes the frame callback before the
	 * preview restarts.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int s32Format, int s32Width,
			int s32Height) {
		if (m_camera == null) {
			return;
		}
		if (m_bIsPreviewRunning)
			m_camera.stopPreview();

		Camera.Parameters params = m_camera.getParameters();
		String strPreviewSizeValueString = params.get("preview-size-values");
		if (strPreviewSizeValueString == null) {
			strPreviewSizeValueString = params.get("preview-size-value");
		}

		params.setPreviewFormat(ImageFormat.NV21);
		params.setPreviewSize(VIDEO_WIDTH, VIDEO_HEIGHT); // 320,240
		m_camera.setParameters(params);

		m_camera.setPreviewCallback(this);
		// This turns only the on-screen preview. Frames given to onPreviewFrame keep the sensor
		// orientation, which is why onPreviewFrame rotates them itself.
		m_camera.setDisplayOrientation(90);
		try {
			m_camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_camera.startPreview();
		m_bIsPreviewRunning = true;
	}

	/**
	 * The camera is opened on the main thread, so its preview callbacks also arrive there, in
	 * order with startRecord and stopRecord from m_handerUi.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			m_camera = Camera.open(0);
		} catch (Exception e) {
			e.printStackTrace();
			// If camera 0 can't be opened, recording is disabled and a permission prompt is shown;
			// surfaceChanged then returns early.
			m_btnRecord.setClickable(false);
			m_btnRecord.setBackgroundResource(R.drawable.bg_login_on);
			m_ivStart.setClickable(false);
			showDialog();
		}
	}

	private void showDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.capture_camera_permissions_prompt);
		builder.setMessage(R.string.capture_all_permissions_prompt_content);
		builder.setPositiveButton(R.string.all_sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		if (m_camera != null) {
			// The callback is removed before stopping, so no frame arrives after release; m_camera
			// is set to null for the check in surfaceChanged.
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_bIsPreviewRunning = false;
			m_camera.release();
			m_camera = null;
		}
	}

	public String getApkDataFilePath() {
		return getFilesDir().toString();
	}

	/**
	 * Creates the upload directory when it is missing and names the file after m_strAlarmId with a
	 * .264 ending.
	 */
	public String getLocalVideoPath() {
		String strPicPath = MaApplication.getUpLoadPath() + "/";
		File fileDir = new File(strPicPath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		return strPicPath + m_strAlarmId + ".264";
	}

	public String getLocalPicPath() {
		String strPicPath = MaApplication.getUpLoadPath() + "/";
		File fileDir = new File(strPicPath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		return strPicPath + m_strAlarmId + ".jpg";
	}

	/**
	 * Resumes the map, centres it again on the current position, locks iv_start and moves the
	 * panel back by one window width.
	 */
	private void showLocationUI() {
		m_MapView.onResume();
		locationMap(MaApplication.getCurrentla(),
				MaApplication.getCurrentlon(), MaApplication.getAddress());
		m_ivStart.setClickable(false);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) m_llLocation
				.getLayoutParams();
		layoutParams.width -= ViewUtil.getWindowWidth(MaRecorderActivity.this);
		layoutParams.leftMargin -= ViewUtil
				.getWindowWidth(MaRecorderActivity.this);
		m_llLocation.setLayoutParams(layoutParams);
		m_tvBack.setVisibility(View.VISIBLE);
		m_btnRight.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// A recording still running ends here, and the microphone is given back.
		if (m_bIsRecording) {
			stopRecord();
		}
		m_audioRecord.release();
		MaApplication.setAlarmDevice(true);
		super.onDestroy();
		m_MapView.onDestroy();
		MapView.setMapCustomEnable(false);
		m_geoCoder.destroy();
	}
}
