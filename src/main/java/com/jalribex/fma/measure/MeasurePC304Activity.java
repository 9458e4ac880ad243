/*
 * Drives a Bluetooth spot-check session with a multi-parameter measuring device and shows its
 * readings live: finding and connecting the device, streaming blood pressure, oximetry, ECG,
 * temperature and glucose data, drawing waveforms and saving finished results. Bluetooth and
 * SpotCheck callbacks never touch views directly; they pack their arguments into Serializable
 * holder objects and post them to the handler, which dispatches each message code to a show
 * method. The connection runs as a chain of handler actions, START_BLUETOOTH then START_CONNECT
 * then START_MEASURE, and any SHOW_ERROR tears the link down and offers to restart the chain. The
 * measuring flag and the per-session records (spo2, ecg, nib and their sample lists) are shared
 * between the callbacks and the show methods, and resetForm clears them between runs.
 */
package com.jalribex.fma.measure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.base.BLUReader;
import com.fennolor.base.BLUSender;
import com.fennolor.base.BaseDate;
import com.fennolor.bluetooth.BluetoothOpertion;
import com.fennolor.bluetooth.IBluetoothCallBack;
import com.fennolor.pc300.ISpotCheckCallBack;
import com.fennolor.pc300.SpotCheck;
import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.EcgWave;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.NibWave;
import com.jalribex.fma.entity.SpO2;
import com.jalribex.fma.entity.SpO2Wave;
import com.jalribex.fma.entity.Temp;
import com.jalribex.fma.pc304.DeviceVersion;
import com.jalribex.fma.pc304.EcgRealtimeData;
import com.jalribex.fma.pc304.EcgResult;
import com.jalribex.fma.pc304.GluResult;
import com.jalribex.fma.pc304.NibRealtimeData;
import com.jalribex.fma.pc304.NibResult;
import com.jalribex.fma.pc304.SpO2RealtimeData;
import com.jalribex.fma.pc304.SpO2Result;
import com.jalribex.fma.pc304.TempInfo;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MeasurePC304Activity extends BaseActivity {
	/**
	 * Placeholder text that resetForm writes into every reading field before a value arrives.
	 */
	private final String TV_TXT = "--"; // 显示变量
	private final boolean H53 = true; // 波型放大

	private SharedPreferences pref;

	private int userId;
	private int deviceId;

	private ImageView imgBatteryPower;
	private SurfaceView waveView;
	private TextView tvNibSummary;
	private TextView tvNibSystolicPressure;
	private TextView tvNibDiastolicPressure;
	private TextView tvSpO2Degree;
	private TextView tvPulseRate;
	private TextView tvTemperature;
	private TextView tvBloodSugar;

	private View progBarDivNib;
	private View progBarNib0;
	private View progBarNib;
	private View progBarDivHR;
	private View progBarHR;

	private ImageView imgHeartBeat;
	private ImageView imgHeartBeat1;

	private final int STEP = 15; // 格距
	private final int SPAN = 5; // 粗格线
	private final int SPO2_CURVE_STEP = 3; // 步长
	private final int ECG_CURVE_STEP = 2; // 步长
	private final int CURVE_SPACE = 3; // 间距

	/**
	 * Raw sample range for oximetry waves; drawWaveCurve rejects the batch if min is not below
	 * max, and max also scales the heart-rate bar.
	 */
	private final int SPO2_MAX = 127;
	private final int SPO2_MIN = 0;

	private final int ECG_MAX = 255;
	private final int ECG_MIN = 0;

	/**
	 * Cuff pressure range, used only to size the blood pressure bar in showHeartStatusNib, not to
	 * draw a curve.
	 */
	private final int NIB_MAX = 300;
	private final int NIB_MIN = 0;

	private Paint paintThick;
	private Paint paintThin;
	private Paint paintWave;

	private ProgressDialog progressDialog = null;
	private int currentBatteryPower = 0;
	/**
	 * Off-screen copy of the grid background; drawWaveSegment copies regions of it back onto the
	 * surface to erase the previous pass of the trace, so it must exist before any curve is drawn.
	 */
	private Bitmap surfaceBitmap = null;
	
	/**
	 * Matching devices gathered from bonded devices or discovery; startConnect connects directly
	 * when there is one and asks the user when there are several.
	 */
	private List<BluetoothDevice> foundDevices = null;
	private BluetoothDevice bluetoothDevice = null;
	private BluetoothOpertion bluetoothOper = null;
	private BluetoothSocket bluetoothSocket = null;
	private SpotCheck spotCheck = null;

	/**
	 * Horizontal pixel position of the next sample and the value of the last drawn sample, kept
	 * between batches so each new batch continues the line from where the last one stopped.
	 */
	private int waveOffset = 0;
	private int waveData = 0;

	private SpO2 spo2 = null;
	/**
	 * Number of valid oximetry readings in the current run; the record is saved when it reaches
	 * exactly 5.
	 */
	private int spo2Cnt = 0;
	private List<BaseDate.ECGData> ecgDatas = null;
	private Ecg ecg = null;
	private List<BaseDate.Wave> nibDatas = null;
	private Nib nib = null;

	private boolean needTTS = false;
	private TextToSpeech tts = null;

	/**
	 * Set and cleared both by device callbacks and by showSpO2Param; the ECG and blood pressure
	 * callbacks drop realtime data and results while it is false.
	 */
	private boolean measuring = false;
	/**
	 * Once true, the handler discards every message, so late callbacks cannot open dialogs or
	 * redraw after the screen is leaving.
	 */
	private boolean closing = false;

	/**
	 * Message codes for the handler; 1xx drive the connection sequence, 2xx show tips, progress or
	 * errors, 3xx carry device data.
	 */
	public static final int SHOW_TIPS = 201;
	public static final int SHOW_PROGRESSS = 202;
	public static final int SHOW_ERROR = 203;

	public static final int START_BLUETOOTH = 101;
	public static final int START_CONNECT = 102;
	public static final int START_MEASURE = 103;

	public static final int SHOW_DEVICE_VERSION = 301;

	public static final int SHOW_GLU_STATUS = 311;
	public static final int SHOW_GLU_DATA = 312;

	public static final int SHOW_TMP_STATUS = 321;
	public static final int SHOW_TMP_DATA = 322;

	public static final int SHOW_SPO2_STATUS = 331;
	public static final int SHOW_SPO2_PARAM = 332;
	public static final int SHOW_SPO2_WAVE = 333;

	public static final int SHOW_ECG_VER = 341;
	public static final int SHOW_ECG_ACTION = 342;
	public static final int SHOW_ECG_REALTIME = 343;
	public static final int SHOW_ECG_RESULT = 344;
	public static final int SHOW_ECG_LEADOFF = 345;

	public static final int SHOW_NIB_STATUS = 351;
	public static final int SHOW_NIB_ACTION = 352;
	public static final int SHOW_NIB_REALTIME = 353;
	public static final int SHOW_NIB_RESULT = 354;

	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main looper and every show method it calls runs on the UI thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Checked first so queued messages posted before onDestroy or the home button are
			// ignored.
			if (closing) {
				return;
			}
			try {
				switch (msg.what) {
				case START_BLUETOOTH:
					startBluetooth();
					break;
				case START_CONNECT:
					startConnect();
					break;
				case START_MEASURE:
					startMeasure();
					break;
				case SHOW_TIPS:
					String tips = msg.getData().getString("tips");
					Utils.alert(MeasurePC304Activity.this, "提示", tips);
					break;
				case SHOW_PROGRESSS:
					String progTips = msg.getData().getString("tips");
					updateProgressDialog(progTips);
					break;
				case SHOW_ERROR:
					String errTips = msg.getData().getString("tips");
					showError(errTips);
					break;

				// Device
				case SHOW_DEVICE_VERSION:
					DeviceVersion deviceVersion = (DeviceVersion) msg.getData()
							.getSerializable("data");
					showDeviceVersion(deviceVersion);
					break;

				// ECG
				case SHOW_ECG_VER:
					break;
				case SHOW_ECG_ACTION:
					boolean ecgStart = msg.getData().getBoolean("data");
					showEcgAction(ecgStart);
					break;
				case SHOW_ECG_REALTIME:
					EcgRealtimeData ecgRealtimeData = (EcgRealtimeData) msg
							.getData().getSerializable("data");
					showEcgRealtime(ecgRealtimeData);
					break;
				case SHOW_ECG_RESULT:
					EcgResult ecgResult = (EcgResult) msg.getData()
							.getSerializable("data");
					showEcgResult(ecgResult);
					break;

				// NIB
				case SHOW_NIB_ACTION:
					boolean nibStart = msg.getData().getBoolean("data");
					showNibAction(nibStart);
					break;
				case SHOW_NIB_REALTIME:
					NibRealtimeData nibRealtimeData = (NibRealtimeData) msg
							.getData().getSerializable("data");
					showNibRealtime(nibRealtimeData);
					break;
				case SHOW_NIB_RESULT:
					NibResult nibResult = (NibResult) msg.getData()
							.getSerializable("data");
					showNibResult(nibResult);
					break;

				// TMP
				case SHOW_TMP_DATA:
					TempInfo tempInfo = (TempInfo) msg.getData()
							.getSerializable("data");
					showTmpData(tempInfo);
					break;

				// SPO2
				case SHOW_SPO2_PARAM:
					SpO2Result spO2Param = (SpO2Result) msg.getData()
							.getSerializable("data");
					showSpO2Param(spO2Param);
					break;
				case SHOW_SPO2_WAVE:
					SpO2RealtimeData spO2RealtimeData = (SpO2RealtimeData) msg
							.getData().getSerializable("data");
					showSpO2Wave(spO2RealtimeData);
					break;

				// GLU
				case SHOW_GLU_DATA:
					GluResult gluResult = (GluResult) msg.getData()
							.getSerializable("data");
					showGluData(gluResult);
					break;
				}
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * QUEUE_FLUSH cuts off any utterance still playing, so only the latest tip is heard; speech is
	 * silent when disabled by preference or when the TTS engine lacks the language.
	 */
	private void speakTTS(String txt) {
		if (needTTS && tts != null) {
			tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * The four send helpers build a Message with the Bundle keys "tips" or "data" that
	 * handleMessage reads back; the keys must match on both sides.
	 */
	private void sendAction(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		handler.sendMessage(msg);
	}

	private void sendTips(int what, String tips) {
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("tips", tips);
		msg.setData(bundle);
		msg.what = what;
		handler.sendMessage(msg);
	}

	private void sendBoolean(int what, boolean action) {
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putBoolean("data", action);
		msg.setData(bundle);
		msg.what = what;
		handler.sendMessage(msg);
	}

	private void sendData(int what, Serializable obj) {
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", obj);
		msg.setData(bundle);
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Receives Bluetooth search and connection events and turns each into a handler message
	 * instead of acting on it directly.
	 */
	private class BluetoothCallback implements IBluetoothCallBack {

		@Override
		public void OnException(int exCode) {
			try {
				String tips = "其他错误";
				// Known codes 0, 1 and 2 get their own error text; any other code falls back to
				// the generic one, and every case goes through showError.
				if (exCode == 0) {
					tips = "蓝牙未打开";
				} else if (exCode == 2) {
					tips = "没有蓝牙模块";
				} else if (exCode == 1) {
					tips = "搜索蓝牙超时";
				}
				sendTips(SHOW_ERROR, tips);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnFindDevice(BluetoothDevice device) {
			if (device == null) {
				return;
			}
			try {
				String name = device.getName();
				// Only devices whose name equals Const.DEVICE_PC304 are kept; each match is also
				// remembered as the current device.
				if (name.equals(Const.DEVICE_PC304)) {
					bluetoothDevice = device;
					foundDevices.add(bluetoothDevice);
				}
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnDiscoveryCompleted(List<BluetoothDevice> devices) {
			try {
				if (bluetoothOper == null || foundDevices == null) {
					return;
				}
				// An empty list after discovery only shows a tip and leaves the progress dialog
				// open; a non-empty list stops discovery and moves on to START_CONNECT.
				if (foundDevices.size() > 0) {
					bluetoothOper.stopDiscovery();
					sendAction(START_CONNECT);
				} else {
					String tips = "没找到" + Const.DEVICE_PC304;
					sendTips(SHOW_TIPS, tips);
				}
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnConnectFail(String errorMsg) {
			try {
				sendTips(SHOW_ERROR, "蓝牙连接失败");
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnConnected(BluetoothSocket socket) {
			try {
				// The socket is stored before START_MEASURE is posted because startMeasure reads
				// its streams.
				bluetoothSocket = socket;
				sendAction(START_MEASURE);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}
		
	}

	/**
	 * Receives parsed device events from SpotCheck; each measurement callback copies its arguments
	 * into a holder object and posts it with the matching SHOW_ code.
	 */
	private class SpotCheckCallback implements ISpotCheckCallBack {

		@Override
		public void OnConnectLose() {
			try {
				String tips = "蓝牙失去连接";
				sendTips(SHOW_ERROR, tips);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetDeviceID(String deviceId) {
		}

		@Override
		public void OnGetDeviceVer(int nHWMajor, int nHWMinor, int nSWMajor, int nSWMinor,
				int nPower, int nBattery) {
			try {
				DeviceVersion deviceVersion = new DeviceVersion();
				deviceVersion.setHWMajor(nHWMajor);
				deviceVersion.setHWMinor(nHWMinor);
				deviceVersion.setSWMajor(nSWMajor);
				deviceVersion.setSWMinor(nSWMinor);
				deviceVersion.setPower(nPower);
				deviceVersion.setBattery(nBattery);
				sendData(SHOW_DEVICE_VERSION, deviceVersion);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetECGAction(boolean bStart) {
			// Starting or stopping ECG sets the shared measuring flag before the action is posted,
			// so realtime frames arriving in between are already accepted or dropped.
			try {
				if (bStart) {
					measuring = true;
				} else {
					measuring = false;
					// On stop, queued realtime and result messages are removed so the stopped run
					// is neither drawn nor saved afterwards.
					handler.removeMessages(SHOW_ECG_REALTIME);
					handler.removeMessages(SHOW_ECG_RESULT);
				}
				sendBoolean(SHOW_ECG_ACTION, bStart);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetECGRealTime(BaseDate.ECGData ecgData, int nHR, boolean bLeadOn) {
			try {
				if (!measuring) {
					return;
				}
				// When the lead comes off the device is told to stop ECG, but the frame is still
				// posted with leadOn false so showEcgRealtime can announce the tip and reset the
				// form.
				if (!bLeadOn) {
					handler.removeMessages(SHOW_ECG_REALTIME);
					measuring = false;
					spotCheck.SetECGAction(false);
				}
				if (ecgData != null) {
					EcgRealtimeData ecgRealtimeData = new EcgRealtimeData();
					ecgRealtimeData.setEcgData(ecgData);
					ecgRealtimeData.setHR(nHR);
					ecgRealtimeData.setLeadOn(bLeadOn);
					sendData(SHOW_ECG_REALTIME, ecgRealtimeData);
				}
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetECGResult(int nResult, int nHR) {
			try {
				// Pending frames are discarded so that no wave from the finished run is drawn
				// after its result has reset the form.
				handler.removeMessages(SHOW_ECG_REALTIME);
				handler.removeMessages(SHOW_ECG_RESULT);
				measuring = false;
				EcgResult ecgResult = new EcgResult();
				ecgResult.setResult(nResult);
				ecgResult.setHR(nHR);
				sendData(SHOW_ECG_RESULT, ecgResult);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetECGVer(int nHWMajor, int nHWMinor, int nSWMajor, int nSWMinor) {

		}

		@Override
		public void OnGetGlu(int nGlu, int nGluStatus) {
			try {
				GluResult result = new GluResult();
				result.setGlu(nGlu);
				result.setResultStatus(nGluStatus);
				sendData(SHOW_GLU_DATA, result);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetGluStatus(int nStatus, int nHWMajor, int nHWMinor, int nSWMajor,
				int nSWMinor) {

		}

		@Override
		public void OnGetNIBPAction(boolean bStart) {
			try {
				if (bStart) {
					measuring = true;
				} else {
					measuring = false;
				}
				sendBoolean(SHOW_NIB_ACTION, bStart);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetNIBPRealTime(boolean bHeartbeat, int nBldPrs) {
			try {
				if (!measuring) {
					return;
				}
				NibRealtimeData nibRealtimeData = new NibRealtimeData();
				nibRealtimeData.setHeartBeat(bHeartbeat);
				nibRealtimeData.setBldPrs(nBldPrs);
				sendData(SHOW_NIB_REALTIME, nibRealtimeData);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetNIBPResult(boolean bHR, int nPulse, int nMAP, int nSYS,
				int nDIA, int nGrade, int nBPErr) {
			try {
				// Results that arrive when no pressure run is active are ignored; the first
				// accepted result ends the run.
				if (!measuring) {
					return;
				}
				measuring = false;
				NibResult nibResult = new NibResult();
				// The boolean heart-rate flag is stored as 1 or 0, which showNibResult reads back
				// as regular or irregular.
				nibResult.setHR(bHR ? 1 : 0);
				nibResult.setPulse(nPulse);
				nibResult.setMAP(nMAP);
				nibResult.setSYS(nSYS);
				nibResult.setDIA(nDIA);
				nibResult.setGrade(nGrade);
				nibResult.setBPErr(nBPErr);
				sendData(SHOW_NIB_RESULT, nibResult);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetNIBPStatus(int nStatus, int nHWMajor, int nHWMinor, int nSWMajor,
				int nSWMinor) {

		}

		@Override
		public void OnGetSpO2Param(int nSpO2, int nPR, int nPI, int nStatus,
				int nMode) {
			try {
				SpO2Result param = new SpO2Result();
				param.setSpO2(nSpO2);
				param.setPR(nPR);
				param.setPI(nPI);
				param.setStatus(nStatus);
				param.setMode(nMode);
				sendData(SHOW_SPO2_PARAM, param);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetSpO2Wave(List<BaseDate.Wave> waveData) {
			// A null batch is skipped here; empty batches are filtered later in showSpO2Wave.
			if (waveData == null) {
				return;
			}
			try {
				SpO2RealtimeData data = new SpO2RealtimeData();
				data.setWaves(waveData);
				sendData(SHOW_SPO2_WAVE, data);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetSpO2Status(int nStatus, int nHWMajor, int nHWMinor, int nSWMajor,
				int nSWMinor) {

		}

		@Override
		public void OnGetTmp(boolean bManualStart, boolean bProbeOff, int nTmp, int nTmpStatus,
				int nResultStatus) {
			try {
				TempInfo tempInfo = new TempInfo();
				tempInfo.setManualStart(bManualStart);
				tempInfo.setProbeOff(bProbeOff);
				tempInfo.setTmp(nTmp);
				tempInfo.setTmpStatus(nTmpStatus);
				tempInfo.setResultStatus(nResultStatus);
				sendData(SHOW_TMP_DATA, tempInfo);
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

		@Override
		public void OnGetTmpStatus(int nStatus, int nHWMajor, int nHWMinor, int nSWMajor,
				int nSWMinor) {

		}

		@Override
		public void OnGetPowerOff() {
			try {
				sendTips(SHOW_ERROR, "设备关机了");
			} catch (Exception ex) {
				Log.e("MeasurePC304Activity", ex.getMessage(), ex);
			}
		}

	}

	/**
	 * Each attempt, including retries from showError, clears the found list and creates a fresh
	 * BluetoothOpertion with a new callback.
	 */
	private void startBluetooth() {
		showProgressDialog("正在连接蓝牙");
		foundDevices.clear();
		bluetoothOper = new BluetoothOpertion(MeasurePC304Activity.this,
				new BluetoothCallback());
		// Bonded devices are checked first so a paired device connects without a discovery scan;
		// every bonded device with the matching name is added.
		Set<BluetoothDevice> bondedDevices = bluetoothOper.getBondedDevices();
		boolean founded = false;
		for (BluetoothDevice device : bondedDevices) {
			String name = device.getName();
			if (name.equals(Const.DEVICE_PC304)) {
				founded = true;
				bluetoothDevice = device;
				foundDevices.add(bluetoothDevice);
			}
		}
		// With no bonded match, discovery runs and OnDiscoveryCompleted continues the chain; with
		// a match, connection starts at once.
		if (!founded) {
			bluetoothOper.discovery();
			updateProgressDialog("正在搜索设备");
		} else {
			startConnect();
		}
	}

	/**
	 * SpotCheck is stopped before the socket is disconnected, and discovery is stopped last; all
	 * references are cleared so a later startBluetooth starts from nothing.
	 */
	private void closeBluetooth() {
		if (spotCheck != null) {
			spotCheck.Stop();
			spotCheck = null;
		}
		if (bluetoothOper != null) {
			if (bluetoothSocket != null) {
				bluetoothOper.disConnect(bluetoothSocket);
				bluetoothSocket = null;
			}
			bluetoothOper.stopDiscovery();
			bluetoothOper = null;
		}
	}

	/**
	 * Returns quietly if closeBluetooth already ran or the list was never created.
	 */
	private void startConnect() {
		if (bluetoothOper == null || foundDevices == null) {
			return;
		}
		if (foundDevices.size() > 0) {
			if (foundDevices.size() == 1) {
				updateProgressDialog("正在连接设备");
				bluetoothDevice = foundDevices.get(0);
				bluetoothOper.connect(bluetoothDevice);
			} else {
				closeProgressDialog();
				String[] names = new String[foundDevices.size()];
				for (int i = 0; i < foundDevices.size(); i++) {
					BluetoothDevice bDevice = foundDevices.get(i);
					// Bluetooth addresses have the form XX:XX:XX:XX:XX:XX, so substring(12) keeps
					// the last two bytes, e.g. the address ending in 3C:9F is listed with "3C:9F"
					// to tell same-named devices apart.
					names[i] = bDevice.getName() + "（"
							+ bDevice.getAddress().substring(12) + "）";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("请选择设备");
				builder.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The choice indexes foundDevices, so the list must not change between
						// showing the dialog and the tap.
						if (foundDevices.size() > 0) {
							bluetoothDevice = foundDevices.get(which);
							showProgressDialog("正在连接设备");
							bluetoothOper.connect(bluetoothDevice);
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} else {
			closeProgressDialog();
		}
	}

	/**
	 * Runs on the handler after OnConnected has stored bluetoothSocket and bluetoothDevice; any
	 * failure here, such as a null socket, is reported as a start failure through SHOW_ERROR.
	 */
	private void startMeasure() {
		try {
			updateProgressDialog("正在启动测量");
			closeProgressDialog();

			String name = bluetoothDevice.getName();
			String address = bluetoothDevice.getAddress();
			Device device = new Device();
			device.setUserId(userId);
			device.setName(name);
			device.setAddress(address);
			DbHelper.setDevice(this, device);// 保存设备信息
			// deviceId is read after DbHelper.setDevice so every record saved later in this
			// session carries the id left on the Device object by that call.
			deviceId = device.getId();

			InputStream inputStream = bluetoothSocket.getInputStream();
			OutputStream outputStream = bluetoothSocket.getOutputStream();
			// SpotCheck reads from and writes to the socket streams and reports through
			// SpotCheckCallback; Start begins the data flow that feeds the handler.
			spotCheck = new SpotCheck(new BLUReader(inputStream),
					new BLUSender(outputStream), new SpotCheckCallback());
			spotCheck.Start();
		} catch (Exception ex) {
			sendTips(SHOW_ERROR, "测量启动失败");
		}
	}

	/**
	 * Each call creates a new dialog and overwrites the field; cancelling it by back press only
	 * stops discovery and leaves any connection attempt running.
	 */
	private void showProgressDialog(String tips) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(tips);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					if (bluetoothOper != null) {
						bluetoothOper.stopDiscovery();
					}
				} catch (Exception ex) {
					Log.e("MeasurePC304Activity", ex.getMessage(), ex);
				}
			}
		});
		progressDialog.show();
	}

	private void updateProgressDialog(String tips) {
		if (progressDialog != null) {
			progressDialog.setMessage(tips);
		}
	}

	/**
	 * Clearing the field makes updateProgressDialog a no-op until showProgressDialog is called
	 * again.
	 */
	private void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Every connection or device failure funnels here: the link is torn down first, then the user
	 * is asked whether to try again.
	 */
	private void showError(final String errTips) {
		if (closing) {
			return;
		}
		closeProgressDialog();
		closeBluetooth();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提醒");
		String tips = errTips + "\r\n\r\n确认测量设备已准备好了吗？";
		dialog.setMessage(tips);
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Retry restarts the full chain from the bonded-device check via the handler.
					sendAction(START_BLUETOOTH);
				} catch (Exception ex) {
					Log.e("MeasurePC304Activity", ex.getMessage(), ex);
				}
			}

		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		});
		dialog.show();
	}

	/**
	 * Rebuilds the grid bitmap at the surface size whenever the surface changes or the form is
	 * reset; the old bitmap is recycled first so only one is held.
	 */
	private void drawWaveBack(SurfaceHolder holder, int width, int height) {

		if (surfaceBitmap != null) {
			surfaceBitmap.recycle();
			surfaceBitmap = null;
			System.gc(); // 提醒系统及时回收
		}
		surfaceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(surfaceBitmap);

		bmpCanvas.drawColor(Color.WHITE);
		bmpCanvas.drawLine(0, 0, width, 0, paintThick);
		bmpCanvas.drawLine(0, 0, 0, height, paintThick);
		bmpCanvas.drawLine(width, 0, width, height, paintThick);
		bmpCanvas.drawLine(0, height, width, height, paintThick);
		int span = 0;
		// Horizontal grid lines every STEP (15) pixels; span counts lines so every fifth one, at y
		// = 0, 75, 150 and so on, is drawn thick.
		for (int i = 0; i <= height; i += STEP) {
			if (span == 0) {
				bmpCanvas.drawLine(0, i, width, i, paintThick);
			} else {
				bmpCanvas.drawLine(0, i, width, i, paintThin);
			}
			span++;
			if (span >= SPAN) {
				span = 0;
			}
		}
		span = 0;
		// Vertical lines follow the same pattern, thick at x = 0, 75, 150 and so on.
		for (int i = 0; i <= width; i += STEP) {
			if (span == 0) {
				bmpCanvas.drawLine(i, 0, i, height, paintThick);
			} else {
				bmpCanvas.drawLine(i, 0, i, height, paintThin);
			}
			span++;
			if (span >= SPAN) {
				span = 0;
			}
		}

		// The whole bitmap is posted once so the surface shows the clean grid before any wave
		// segment is drawn.
		Canvas canvas = holder.lockCanvas();
		canvas.drawBitmap(surfaceBitmap, 0, 0, null); // 直接将Bitmap绘制在SurfaceView上
		holder.unlockCanvasAndPost(canvas);

		holder.lockCanvas(new Rect(0, 0, 0, 0));
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Maps a sample into the middle three fifths of the view, leaving a fifth free at top and
	 * bottom. Example with height 300 and range 0..127: h53 = 180, h51 = 60; sample 127 gives 300
	 * - 60 - 180 = 60, sample 0 gives 240. Only max - min scales the value; min is not subtracted
	 * from data.
	 */
	private float toWaveData(int data, int height, int min, int max) {
		float h53 = height * 3.0f / 5.0f;
		float h51 = height / 5.0f;
		float wd = data * h53 / (max - min);
		return height - h51 - wd;
	}

	/**
	 * Draws one unbroken run of samples starting at x = wOffset; wd0 is the y of the sample before
	 * the run, so the first line joins it to the previous batch.
	 */
	private void drawWaveSegment(SurfaceHolder holder, List<Float> wds,
			float wd0, int wOffset, int cOffset, int bmpHeight) {
		if (wds.size() > 0) {
			// The dirty area reaches CURVE_SPACE pixels past the last point. Example: wOffset 30,
			// five samples, step 3 gives x 30..48, while the last line ends at 45, so three pixels
			// of the old trace ahead are erased as a gap.
			Rect dirty = new Rect(wOffset, 0,
					(wOffset + wds.size() * cOffset + CURVE_SPACE), bmpHeight);
			Canvas canvas = holder.lockCanvas(dirty);
			// Copying the same rectangle from the grid bitmap erases the trace from the previous
			// sweep before the new lines are drawn over it.
			canvas.drawBitmap(surfaceBitmap, dirty, dirty, null);
			for (int i = 0; i < wds.size(); i++) {
				float wd = wds.get(i);
				canvas.drawLine(wOffset + i * cOffset, wd0, wOffset + (i + 1)
						* cOffset, wd, paintWave);
				// Each line ends where the next begins, so consecutive samples form one polyline.
				wd0 = wd;
			}
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Converts a batch to y values and splits it into segments wherever the x position wraps past
	 * the bitmap width, then draws each segment and updates the heart indicator. Every segment
	 * gets its own start offset and start y in wos and wds0, kept index-aligned with datas.
	 */
	private void drawWaveCurve(List<BaseDate.Wave> waves, int min, int max, int offset) {
		if (waves == null || waves.size() <= 0) {
			return;
		}
		if (min >= max || waveView == null || surfaceBitmap == null) {
			return;
		}
		SurfaceHolder holder = waveView.getHolder();
		int bmpWidth = surfaceBitmap.getWidth();
		int bmpHeight = surfaceBitmap.getHeight();
		boolean hasHeartBeat = false;
		List<Integer> wos = new ArrayList<Integer>();
		List<Float> wds0 = new ArrayList<Float>();
		List<List<Float>> datas = new ArrayList<List<Float>>();

		// The first segment starts from the last sample of the previous batch at the saved
		// position, so batches join without a break.
		float wd0 = toWaveData(waveData, bmpHeight, min, max);
		wos.add(waveOffset);
		wds0.add(wd0);
		List<Float> wds = new ArrayList<Float>();
		datas.add(wds);

		for (int i = 0; i < waves.size(); i++) {
			BaseDate.Wave wave = waves.get(i);
			float wd = toWaveData(wave.data, bmpHeight, min, max);
			wds.add(wd);
			waveOffset += offset;
			// Example with width 300 and step 3: position 300 stays, the next sample moves it to
			// 303, which wraps to 3 and opens a new segment starting at x = 3 from that sample's
			// y.
			if (waveOffset > bmpWidth) {
				waveOffset = waveOffset - bmpWidth;

				wos.add(waveOffset);
				wds0.add(wd);
				wds = new ArrayList<Float>();
				datas.add(wds);
			}
			if (wave.flag == 1) {
				hasHeartBeat = true;
			}
			waveData = wave.data;
		}

		// The three lists are always appended together above, so this only guards against them
		// falling out of step.
		if (wos.size() <= 0 || wos.size() != wds0.size()
				|| wos.size() != datas.size()) {
			return;
		}
		for (int i = 0; i < wos.size(); i++) {
			List<Float> wds1 = datas.get(i);
			if (wds1.size() > 0) {
				drawWaveSegment(holder, wds1, wds0.get(i), wos.get(i), offset,
						bmpHeight);
			}
		}

		// waveData now holds the last sample of the batch, which also sizes the bar.
		showHeartStatus(hasHeartBeat, waveData, min, max);
	}

	private void showHeartBeat(boolean hasHeartBeat) {
		if (hasHeartBeat) {
			imgHeartBeat.setVisibility(View.INVISIBLE);
			imgHeartBeat1.setVisibility(View.VISIBLE);
		} else {
			imgHeartBeat1.setVisibility(View.INVISIBLE);
			imgHeartBeat.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bar height is the share of the last sample in the range. Example: ECG sample 128 with range
	 * 0..255 gives 128/255 ≈ 0.50, so a 200-pixel frame gets a 100-pixel bar.
	 */
	private void showHeartStatus(boolean hasHeartBeat, int data, int min, int max) {
		showHeartBeat(hasHeartBeat);

		float heartRate = 0.0f;
		if (data >= min) {
			heartRate = (float) (data - min) / max;
		}
		int h = progBarDivHR.getHeight();
		float ch = h * heartRate;
		ViewGroup.LayoutParams lp = progBarHR.getLayoutParams();
		lp.height = (int) ch;
		progBarHR.setLayoutParams(lp);
	}

	/**
	 * Example: pressure 150 with range 0..300 gives 0.5; a 400-pixel frame gives cw = 200, so
	 * progBarNib is set to 400 - 200 = 200 wide. At 12 pixels or less progBarNib0 is shown
	 * instead.
	 */
	private void showHeartStatusNib(boolean hasHeartBeat, int data, int min, int max) {
		showHeartBeat(hasHeartBeat);

		float heartRate = 0.0f;
		if (data >= min) {
			heartRate = (float) (data - min) / max;
		}
		int w = progBarDivNib.getWidth();
		float cw = w * heartRate;
		if (cw > 12) {
			if (progBarNib0.getVisibility() != View.INVISIBLE) {
				progBarNib0.setVisibility(View.INVISIBLE);
			}
			if (progBarNib.getVisibility() != View.VISIBLE) {
				progBarNib.setVisibility(View.VISIBLE);
			}
			ViewGroup.LayoutParams lp = progBarNib.getLayoutParams();
			lp.width = w - (int) cw;
			progBarNib.setLayoutParams(lp);
		} else {
			if (progBarNib.getVisibility() != View.INVISIBLE) {
				progBarNib.setVisibility(View.INVISIBLE);
			}
			if (progBarNib0.getVisibility() != View.VISIBLE) {
				progBarNib0.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears the per-run records and counters, repaints the grid, resets the indicator bars and
	 * sets every reading field to the placeholder. Callers that start a new record must call it
	 * first, because it sets ecg, nib and spo2 to null.
	 */
	private void resetForm(String tips) {
		spo2Cnt = 0;
		spo2 = null;
		ecg = null;
		nib = null;

		// Non-empty lists are cleared and dropped; an empty list is left as is, and the start
		// handlers create or clear a list themselves.
		if (ecgDatas != null && ecgDatas.size() > 0) {
			ecgDatas.clear();
			ecgDatas = null;
		}

		if (nibDatas != null && nibDatas.size() > 0) {
			nibDatas.clear();
			nibDatas = null;
		}

		waveOffset = 0;
		waveData = 0;
		if (waveView != null) {
			SurfaceHolder holder = waveView.getHolder();
			drawWaveBack(holder, waveView.getWidth(), waveView.getHeight());
		}

		imgHeartBeat1.setVisibility(View.INVISIBLE);
		imgHeartBeat.setVisibility(View.VISIBLE);

		progBarNib0.setVisibility(View.VISIBLE);
		progBarNib.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams lp = progBarNib.getLayoutParams();
		// 12 pixels matches the threshold in showHeartStatusNib below which progBarNib stays
		// hidden.
		lp.width = 12;
		progBarNib.setLayoutParams(lp);

		lp = progBarHR.getLayoutParams();
		lp.height = 0;
		progBarHR.setLayoutParams(lp);

		// BP
		tvNibSummary.setText("");
		tvNibSystolicPressure.setText(TV_TXT);
		tvNibDiastolicPressure.setText(TV_TXT);
		// BCP
		tvSpO2Degree.setText(TV_TXT);
		tvPulseRate.setText(TV_TXT);
		// TMP
		tvTemperature.setText(TV_TXT);
		// GLU
		tvBloodSugar.setText(TV_TXT);
		// The tip is posted instead of shown directly, so the alert appears after the current
		// handler message has finished resetting the form.
		if (!Utils.isEmpty(tips)) {
			sendTips(SHOW_TIPS, tips);
		}
	}

	/**
	 * Only power levels 0 to 3 change the icon, and only when the level differs from the last one;
	 * other values leave the icon but still update currentBatteryPower.
	 */
	private void showDeviceVersion(DeviceVersion deviceVersion) {
		int nPower = deviceVersion.getPower();
		switch (nPower) {
		case 0:
			if (currentBatteryPower != 0) {
				imgBatteryPower.setImageResource(R.drawable.battery_0);
			}
			break;
		case 1:
			if (currentBatteryPower != 1) {
				imgBatteryPower.setImageResource(R.drawable.battery_1);
			}
			break;
		case 2:
			if (currentBatteryPower != 2) {
				imgBatteryPower.setImageResource(R.drawable.battery_2);
			}
			break;
		case 3:
			if (currentBatteryPower != 3) {
				imgBatteryPower.setImageResource(R.drawable.battery_3);
			}
			break;
		}
		currentBatteryPower = nPower;
	}

	/**
	 * A tip case announces and shows the tip and returns without saving; otherwise a reading with
	 * result status 0 is shown, saved and uploaded.
	 */
	private void showTmpData(TempInfo tempInfo) {
		if (tempInfo == null) {
			return;
		}
		tvTemperature.setText("");
		String tips = "";

		if (!tempInfo.isProbeOff()) {
			tips = "体温测量无效，探头脱落";
		} else if (tempInfo.getResultStatus() == 1) {
			tips = "体温测量无效，低于正常范围";
		} else if (tempInfo.getResultStatus() == 2) {
			tips = "体温测量无效，高于正常范围";
		}
		if (tips.length() > 0) {
			speakTTS(tips);
			sendTips(SHOW_TIPS, tips);
			return;
		}
		if (tempInfo.getResultStatus() == 0) {
			int tmp = tempInfo.getTmp();
			// The raw value is offset by 3000 and truncated to tenths. Example: raw 660 becomes
			// 3660, then 366.0, stored as 366 and shown as 36.6.
			tmp += 3000;
			float d = tmp / 10.0f;
			tmp = (int) d;
			d = tmp / 10.0f;

			String s = "" + d;
			tips = "体温" + d + "℃";
			tvTemperature.setText(s);

			Date now = new Date();
			Temp temp = new Temp();
			temp.setUserId(userId);
			temp.setDeviceId(deviceId);
			temp.setTemp(tmp);
			// tmp is in tenths here, so values under 360 and over 370 fall outside the middle
			// band; 360 to 370 inclusive count as the middle result.
			if (tmp < 360) {
				temp.setResult(0);
				temp.setResultDesc("体温偏低");
			} else if (tmp > 370) {
				temp.setResult(2);
				temp.setResultDesc("体温偏高");
			} else {
				temp.setResult(1);
				temp.setResultDesc("体温正常");
			}
			temp.setTime(Utils.formatDateTime(now));
			temp.setSync(1);
			temp.setRecordId(0);
			DbHelper.setTemp(this, temp);// 保存体温
			DbHelper.uploadTemp(this, "上传体温数据", temp.getId(), null);// 上传体温
			// Any saved measurement marks the activity result OK, replacing the CANCELED set in
			// onCreate.
			setResult(RESULT_OK);

			speakTTS(tips);
		}
	}

	/**
	 * Always draws the batch; its samples are also stored with the record only during a run whose
	 * first valid reading has already created spo2.
	 */
	private void showSpO2Wave(SpO2RealtimeData data) {
		List<BaseDate.Wave> waves = data.getWaves();
		if (waves == null || waves.size() <= 0) {
			return;
		}
		// Samples keep being appended after the record is saved at the fifth reading, because the
		// same object stays in spo2 until probe-off or reset.
		if (measuring && spo2 != null) {
			List<SpO2Wave> spo2Waves = spo2.getWaves();
			SpO2Wave spo2Wave;
			for (int i = 0; i < waves.size(); i++) {
				spo2Wave = new SpO2Wave();
				spo2Wave.setData(waves.get(i).data);
				spo2Wave.setFlag(waves.get(i).flag);
				spo2Waves.add(spo2Wave);
			}
		}
		drawWaveCurve(waves, SPO2_MIN, SPO2_MAX, SPO2_CURVE_STEP);
	}

	private void showSpO2Param(SpO2Result spO2Param) {
		if (spO2Param == null) {
			return;
		}
		// Status 1 means the probe is off. Losing the probe before the fifth valid reading is
		// announced as a tip. After five readings the measurement has already been saved, so the
		// form is cleared silently. During a blood pressure or ECG run only the oximetry count is
		// dropped, so that run keeps its record.
		if (spO2Param.getStatus() == 1 && (nib != null || ecg != null)) {
			spo2Cnt = 0;
			spo2 = null;
			return;
		}
		if (spO2Param.getStatus() == 1) { // 探头脱落
			if (spo2Cnt < 5) {
				String tips = "探头脱落";
				speakTTS(tips);
				this.resetForm(tips);
			} else {
				this.resetForm("");
			}
			spo2Cnt = 0;
			spo2 = null;
			measuring = false;
			return;
		}
		if (!measuring) {
			measuring = true;
		}
		int spo2Value = spO2Param.getSpO2();
		if (spo2Value > 0) {
			tvSpO2Degree.setText(String.valueOf(spo2Value)); // 血氧
		}
		int PR = spO2Param.getPR();
		if (PR > 0) {
			tvPulseRate.setText(String.valueOf(PR)); // 脉率
		}
		int PI = spO2Param.getPI();
		int mode = spO2Param.getMode();
		String modeDesc = "";
		// Mode codes 0, 1 and 3 have a label; any other mode leaves the summary field blank.
		if (mode == 0) {
			modeDesc = "成人";
		} else if (mode == 1) {
			modeDesc = "婴儿";
		} else if (mode == 3) {
			modeDesc = "动物";
		}
		tvNibSummary.setText(modeDesc);
		
		// Readings with a zero or negative SpO2, pulse rate or PI are displayed but not counted.
		if (!measuring || spo2Value <= 0 || PR <= 0 || PI <= 0) {
			return;
		}
		// spo2Cnt grows with each valid reading and is not capped; only the reading on which it
		// equals 5 triggers the save.
		spo2Cnt++;
		// The first valid reading only creates the empty record; values are filled from the second
		// reading on, so a saved record holds the fifth reading's values.
		if (spo2 == null) {
			spo2 = new SpO2();
			spo2.setUserId(userId);
			spo2.setDeviceId(deviceId);
			spo2.setMode(mode);
			spo2.setModeDesc(modeDesc);
			spo2.setSync(1);
			spo2.setRecordId(0);
			List<SpO2Wave> spo2Waves = new ArrayList<SpO2Wave>();
			spo2.setWaves(spo2Waves);
		} else {
			spo2.setSpo2(spo2Value);
			String desc = "";
			if (spo2Value < 70) {
				desc = "严重缺氧";
			} else if (spo2Value < 80) {
				desc = "重度缺氧";
			} else if (spo2Value < 90) {
				desc = "中度缺氧";
			} else if (spo2Value < 94) {
				desc = "轻度缺氧";
			} else {
				desc = "正常";
			}
			spo2.setSpo2Desc(desc);
			
			spo2.setPr(PR);
			desc = "";
			if (PR > 100) {
				desc = "心动过速";
			} else if (PR > 90) {
				desc = "亚健康";
			} else if (PR < 60) {
				desc = "心动过缓";
			} else {
				desc = "心率正常";
			}
			spo2.setPrDesc(desc);
			
			spo2.setPi(PI);
			spo2.setTime(Utils.formatDateTime(new Date()));
			// Readings two to four and any after the fifth only refresh the record in memory.
			if (spo2Cnt != 5) {
				return;
			}
			DbHelper.setSpO2(this, spo2);// 保存血氧
			DbHelper.uploadSpO2(this, "上传血氧数据", spo2.getId(), null);// 上传血氧
			setResult(RESULT_OK);
			
			String tips = "血氧百分之" + spo2Value + "，脉率" + PR
					+ "，测量完成，请拔出手指。";
			speakTTS(tips);
		}
	}

	/**
	 * On start the form is reset before the ECG record is created, because resetForm would
	 * otherwise null it; the begin time is taken here.
	 */
	private void showEcgAction(boolean start) {
		if (start) {
			// A stop from the device resets the form with a tip and keeps the unsaved record out
			// of the database.
			this.resetForm("");
			if (ecg == null) {
				ecg = new Ecg();
				ecg.setUserId(userId);
				ecg.setDeviceId(deviceId);
				ecg.setBeginTime(Utils.formatDateTime(new Date()));
				ecg.setSync(1);
				ecg.setRecordId(0);
			}
			if (ecgDatas == null) {
				ecgDatas = new ArrayList<BaseDate.ECGData>();
			} else {
				ecgDatas.clear();
			}
		} else {
			this.resetForm("人工停止测量心电");
		}
	}

	/**
	 * Frames with lead on are kept for the result and drawn; a lead-off frame announces the tip
	 * and resets the form, which drops the frames gathered so far.
	 */
	private void showEcgRealtime(EcgRealtimeData data) {
		BaseDate.ECGData ecgData = data.getEcgData();
		List<BaseDate.Wave> waves = ecgData.data;
		if (data.isLeadOn()) {
			if (waves != null && waves.size() > 0) {
				if (ecgDatas != null) {
					ecgDatas.add(ecgData);
				}
				drawWaveCurve(waves, ECG_MIN, ECG_MAX, ECG_CURVE_STEP);
			}
		} else {
			String tips = "导联脱落";
			speakTTS(tips);
			this.resetForm(tips);
		}
	}

	/**
	 * Result codes 0 to 16 have their own description and any other code gets the failure text;
	 * the record is saved even for the failure and poor-signal codes.
	 */
	private void showEcgResult(EcgResult ecgResult) {
		if (ecgResult == null) {
			return;
		}
		int result = ecgResult.getResult();
		String resultDesc;
		switch (result) {
		case 0:
			resultDesc = "节律无异常";
			break;
		case 1:
			resultDesc = "疑似心跳稍快，请注意休息";
			break;
		case 2:
			resultDesc = "疑似心跳过快，请注意休息";
			break;
		case 3:
			resultDesc = "疑似阵发性心跳过快，请咨询医生";
			break;
		case 4:
			resultDesc = "疑似心跳稍缓，请注意休息";
			break;
		case 5:
			resultDesc = "疑似心跳过缓，请注意休息";
			break;
		case 6:
			resultDesc = "疑似心跳间期缩短，请咨询医生";
			break;
		case 7:
			resultDesc = "疑似心跳间期不规则，请咨询医生";
			break;
		case 8:
			resultDesc = "疑似心跳稍快伴有心跳间期缩短，请咨询医生";
			break;
		case 9:
			resultDesc = "疑似心跳稍缓伴有心跳间期缩短，请咨询医生";
			break;
		case 10:
			resultDesc = "疑似心跳稍缓伴有心跳间期不规则，请咨询医生";
			break;
		case 11:
			resultDesc = "波形有漂移，请咨询医生";
			break;
		case 12:
			resultDesc = "疑似心跳过快伴有波形漂移，请咨询医生";
			break;
		case 13:
			resultDesc = "疑似心跳过缓伴有波形漂移，请咨询医生";
			break;
		case 14:
			resultDesc = "疑似心跳间期缩短伴有波形漂移，请咨询医生";
			break;
		case 15:
			resultDesc = "疑似心跳间期不规则伴有波形漂移，请咨询医生";
			break;
		case 16:
			resultDesc = "信号较差，请重新测量";
			break;
		default:
			resultDesc = "心电测量失败，请重新测量";
			break;
		}

		int HR = ecgResult.getHR();

		String tips = resultDesc;
		// ecg is null when no start action was seen or a reset came first; then the result is only
		// spoken and shown.
		if (ecg != null) {
			ecg.setEndTime(Utils.formatDateTime(new Date()));
			ecg.setResult(result);
			ecg.setResultDesc(resultDesc);
			ecg.setHr(HR);
			if (ecgDatas != null && ecgDatas.size() > 0) {
				List<EcgWave> ecgWaves = new ArrayList<EcgWave>();
				ecg.setWaves(ecgWaves);

				// Each frame's samples are flattened into EcgWave rows, each tagged with its frame
				// number so they can be regrouped; frames without samples are skipped.
				for (BaseDate.ECGData ecgData : ecgDatas) {
					List<BaseDate.Wave> waves = ecgData.data;
					int frameNum = ecgData.frameNum;
					if (waves == null || waves.size() <= 0) {
						continue;
					}
					for (BaseDate.Wave wave : waves) {
						EcgWave ecgWave = new EcgWave();
						ecgWave.setFrameNum(frameNum);
						ecgWave.setData(wave.data);
						ecgWave.setFlag(wave.flag);
						ecgWaves.add(ecgWave);
					}
				}
			}
			DbHelper.setEcg(this, ecg);// 保存心电
			DbHelper.uploadEcg(this, "上传心电数据", ecg.getId(), null);// 上传心电
			setResult(RESULT_OK);
		}

		speakTTS(tips);
		// resetForm clears the pulse rate field, so the heart rate is written again after it.
		this.resetForm(tips);
		tvPulseRate.setText(HR + "");
	}

	/**
	 * Same order as showEcgAction: reset first, then create the blood pressure record and sample
	 * list.
	 */
	private void showNibAction(boolean start) {
		if (start) {
			this.resetForm("");
			if (nib == null) {
				nib = new Nib();
				nib.setUserId(userId);
				nib.setDeviceId(deviceId);
				nib.setBeginTime(Utils.formatDateTime(new Date()));
				nib.setSync(1);
				nib.setRecordId(0);
			}
			if (nibDatas == null) {
				nibDatas = new ArrayList<BaseDate.Wave>();
			} else {
				nibDatas.clear();
			}
		} else {
			this.resetForm("人工停止测量血压");
		}
	}

	/**
	 * Every pressure sample is stored with a 1 or 0 heartbeat flag while a run's list exists, and
	 * the bar follows the current pressure.
	 */
	private void showNibRealtime(NibRealtimeData data) {
		int bldPrs = data.getBldPrs();
		boolean hb = data.isHeartBeat();
		if (nibDatas != null) {
			BaseDate.Wave wave = new BaseDate.Wave(bldPrs, hb ? 1 : 0);
			nibDatas.add(wave);
		}
		tvNibSummary.setText("" + bldPrs);
		showHeartStatusNib(hb, bldPrs, NIB_MIN, NIB_MAX);
	}

	private void showNibResult(NibResult result) {
		if (result == null) {
			return;
		}
		int errCode = result.getBPErr();
		// Error code 10 is the success case here; any other code takes the error branch and
		// nothing is saved.
		if (errCode == 10) {
			int hr = result.getHR();
			String hrDesc;
			if (hr == 0) {
				hrDesc = "心率正常";
			} else {
				hrDesc = "心率不齐";
			}
			int grade = result.getGrade();
			String gradeDesc = "";
			switch (grade) {
			case 1:
				gradeDesc = "最佳";
				break;
			case 2:
				gradeDesc = "正常";
				break;
			case 3:
				gradeDesc = "临高";
				break;
			case 4:
				gradeDesc = "轻高";
				break;
			case 5:
				gradeDesc = "中高";
				break;
			case 6:
				gradeDesc = "重高";
				break;
			}
			int pulse = result.getPulse();
			int map = result.getMAP();
			int sys = result.getSYS();
			int dia = result.getDIA();

			String tips = hrDesc + "，血压" + gradeDesc;
			if (nib != null) {
				nib.setEndTime(Utils.formatDateTime(new Date()));
				nib.setHr(hr);
				nib.setHrDesc(hrDesc);
				nib.setPulse(pulse);
				nib.setMap(map);
				nib.setSys(sys);
				nib.setDia(dia);
				nib.setGrade(grade);
				nib.setGradeDesc(gradeDesc);
				if (nibDatas != null && nibDatas.size() > 0) {
					List<NibWave> nibWaves = new ArrayList<NibWave>();
					nib.setWaves(nibWaves);
					for (BaseDate.Wave wave : nibDatas) {
						NibWave nibWave = new NibWave();
						nibWave.setData(wave.data);
						nibWave.setFlag(wave.flag);
						nibWaves.add(nibWave);
					}
				}
				DbHelper.setNib(this, nib);// 保存血压
				DbHelper.uploadNib(this, "上传血压数据", nib.getId(), null);// 上传血压
				setResult(RESULT_OK);
			}

			// The spoken and shown tip is replaced by a plain completion message; hrDesc and
			// gradeDesc are only stored in the record.
			tips = "血压测量完成";
			speakTTS(tips);
			this.resetForm(tips);

			// Written after resetForm so the placeholders are replaced by this result.
			tvNibSystolicPressure.setText(String.valueOf(sys));// 收缩压
			tvNibDiastolicPressure.setText(String.valueOf(dia));// 舒张压
			tvPulseRate.setText(String.valueOf(pulse));// 脉率
			tvNibSummary.setText(gradeDesc);// 血压等级
		} else {
			// Codes 1 to 6 have their own message and any other code keeps the generic failure
			// text.
			String tips = "测量失败";
			switch (errCode) {
			case 1:
				tips = "气袋没绑好";
				break;
			case 2:
				tips = "进入超压保护，绑得太紧了";
				break;
			case 3:
				tips = "测量不到有效脉搏";
				break;
			case 4:
				tips = "干预太多（测量中移动、说话等）";
				break;
			case 5:
				tips = "测量结果数值有误";
				break;
			case 6:
				tips = "漏气";
				break;
			}

			speakTTS(tips);
			this.resetForm(tips);
		}
	}

	/**
	 * Result status 1 or 2 only shows a tip; status 0 is saved and uploaded; any other status
	 * shows nothing.
	 */
	private void showGluData(GluResult result) {
		if (result == null) {
			return;
		}
		tvBloodSugar.setText("");
		String tips = "";

		int gluVal = result.getGlu();
		int ret = result.getResultStatus();
		if (ret == 1) {
			tips = "血糖测量无效，低于正常范围";
		} else if (ret == 2) {
			tips = "血糖测量无效，高于正常范围";
		} else if (ret == 0) {
			// The raw value is in tenths, e.g. 56 is shown as 5.6, and the raw integer is what
			// gets stored.
			float bloodSugar = gluVal / 10.0f;
			tvBloodSugar.setText(String.valueOf(bloodSugar));// 血糖

			String retDesc = "血糖测量有效，在正常范围内";
			tips = "血糖" + bloodSugar + "，正常";
			Date now = new Date();
			Glu glu = new Glu();
			glu.setUserId(userId);
			glu.setDeviceId(deviceId);
			glu.setType(3);
			glu.setTypeDesc("餐前");
			glu.setGlu(gluVal);
			glu.setResult(ret);
			glu.setResultDesc(retDesc);
			glu.setTime(Utils.formatDateTime(now));
			glu.setSync(1);
			glu.setRecordId(0);
			DbHelper.setGlu(this, glu);// 保存血糖
			DbHelper.uploadGlu(this, "上传血糖数据", glu.getId(), null);// 上传血糖
			setResult(RESULT_OK);
		}

		if (!Utils.isEmpty(tips)) {
			speakTTS(tips);
			sendTips(SHOW_TIPS, tips);
		}
	}

	/**
	 * Binds views and paints, reads the user id and speech preference, registers the surface
	 * callback, prepares speech and then starts the connection chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_measure_pc304);
			Utils.setTitleBar(this);
			// The result stays CANCELED unless at least one measurement is saved.
			setResult(RESULT_CANCELED);

			pref = PreferenceManager.getDefaultSharedPreferences(this);
			needTTS = pref.getBoolean("needTTS", true);
			Intent intent = this.getIntent();
			// getExtras() must be non-null with a userId; otherwise the exception is logged and
			// the chain below is never started.
			userId = intent.getExtras().getInt("userId");

			imgBatteryPower = (ImageView) findViewById(R.id.imgBatteryPower);
			tvNibSummary = (TextView) findViewById(R.id.tvNibSummary);
			tvNibSystolicPressure = (TextView) findViewById(R.id.tvNibSystolicPressure);
			tvNibDiastolicPressure = (TextView) findViewById(R.id.tvNibDiastolicPressure);
			tvSpO2Degree = (TextView) findViewById(R.id.tvSpO2Degree);
			tvPulseRate = (TextView) findViewById(R.id.tvPulseRate);
			tvTemperature = (TextView) findViewById(R.id.tvTemperature);
			tvBloodSugar = (TextView) findViewById(R.id.tvBloodSugar);

			imgHeartBeat = (ImageView) findViewById(R.id.imgHeartBeat);
			imgHeartBeat1 = (ImageView) findViewById(R.id.imgHeartBeat1);

			progBarDivNib = findViewById(R.id.progBarDivNib);
			progBarNib0 = findViewById(R.id.progBarNib0);
			progBarNib = findViewById(R.id.progBarNib);
			progBarDivHR = findViewById(R.id.progBarDivHR);
			progBarHR = findViewById(R.id.progBarHR);

			foundDevices = new ArrayList<BluetoothDevice>();

			paintThick = new Paint();
			paintThick.setColor(Color.argb(128, 188, 188, 188));
			paintThick.setStrokeWidth(2);
			paintThin = new Paint();
			paintThin.setColor(Color.argb(128, 188, 188, 188));
			paintThin.setStrokeWidth(1);

			paintWave = new Paint();
			paintWave.setColor(Color.argb(255, 255, 0, 0));
			paintWave.setStrokeWidth(3);
			paintWave.setAntiAlias(true);
			paintWave.setStrokeCap(Paint.Cap.ROUND);
			paintWave.setStrokeJoin(Paint.Join.ROUND);

			waveView = (SurfaceView) findViewById(R.id.waveView);
			SurfaceHolder holder = waveView.getHolder();
			holder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					// The grid is only drawn once the surface has a size, so drawWaveCurve exits
					// early until surfaceBitmap exists.
					MeasurePC304Activity.this.drawWaveBack(holder, width, height);
				}

			});

			if (needTTS) {
				// Speech stays disabled if the engine reports missing data or no support for the
				// Chinese locale; speakTTS checks needTTS on every call.
				tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							int ret = tts.setLanguage(Locale.CHINA);
							if (ret == TextToSpeech.LANG_MISSING_DATA
									|| ret == TextToSpeech.LANG_NOT_SUPPORTED) {
								needTTS = false;
							}
						}
					}
				});
			}

			// Posted rather than called so the Bluetooth start runs after onCreate has returned.
			sendAction(START_BLUETOOTH);
		} catch (Exception ex) {
			Log.e("MeasurePC304Activity", ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Set before closeBluetooth so messages from the shutting-down connection are dropped
			// by the handler.
			closing = true;
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
			closeBluetooth();
		} catch (Exception ex) {
			Log.e("MeasurePC304Activity", ex.getMessage(), ex);
		}
	}

	/**
	 * The home button sets closing before finish so nothing is handled in the gap before onDestroy
	 * runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				closing = true;
				finish();
				return true;
			}
		} catch (Exception ex) {
			Log.e("MeasurePC304Activity", ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}
	
}
