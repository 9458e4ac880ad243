/*
 * Connects over Bluetooth serial to a urine analyser, reads one test record on request, and shows,
 * stores and uploads it. The work runs as a chain of handler messages on the UI thread.
 * START_BLUETOOTH finds a matching device among the bonded ones or through discovery,
 * START_CONNECT picks one, CONNECT_DEVICE opens an RFCOMM socket on a worker thread, and
 * START_MEASURE saves the device, starts a reader thread and sends a time-sync frame. The reader
 * thread parses reply frames and posts them back as SHOW_DATA or SHOW_ERROR, and showData decodes
 * the bit-packed record through unpack. The doing flag allows only one command at a time until a
 * reply frame is read, and closing suppresses error dialogs and measuring once the user leaves.
 */
package com.jalribex.fma.measure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.urine.EmpUi;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MeasureEmpUiActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Handler message codes for the connection chain. They are posted through sendAction and
	 * dispatched in handler.handleMessage.
	 */
	private static final int START_BLUETOOTH = 101;
	private static final int START_CONNECT = 102;
	private static final int CONNECT_DEVICE = 103;
	private static final int START_MEASURE = 104;
	/**
	 * Handler message codes that carry a string under the "data" key, posted through sendData,
	 * often from the reader or connect thread.
	 */
	private static final int SHOW_TIPS = 1;
	private static final int SHOW_DATA = 2;
	private static final int SHOW_ERROR = 3;

	/**
	 * Tokens in the space-separated hex form that sendCommand splits, joins and converts into an
	 * outgoing frame.
	 */
	private static final String CMD_DEVICE_CODE = "0x00 0x08";
	private static final String CMD_CTRL_WORD = "0x93 0x8e";
	private static final String CMD_CODE_SYNC_TIME = "0x02";
	private static final String CMD_CODE_READ_SINGLE = "0x04";
	private static final String CMD_CODE_READ_ALL = "0x05";
	private static final String CMD_CODE_DELETE = "0x06";

	/**
	 * The same two control-word bytes as CMD_CTRL_WORD, as ints, so readLoop can compare them with
	 * the values InputStream.read returns.
	 */
	private static final int CW0 = 0x93;
	private static final int CW1 = 0x8E;

	/**
	 * Selectors for sendCommand. They are not handler codes and never reach the handler.
	 */
	private static final int ACTION_SYNC_TIME = 201;
	private static final int ACTION_READ_SINGLE = 202;
	private static final int ACTION_READ_ALL = 203;
	private static final int ACTION_CLEAR_ALL = 204;
	
	private int userId;
	private int deviceId;
	private TextView tvEmpLeuVal, tvEmpNitVal, tvEmpUbgVal, tvEmpProVal, tvEmpPhVal, tvEmpBldVal, tvEmpSgVal, tvEmpKetVal, tvEmpBilVal, tvEmpGluVal, tvEmpVcVal;
	private Button btnEmpReadData;

	private List<BluetoothDevice> foundDevices = null;
	private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice btDevice = null;
	private BluetoothSocket btSocket = null;
	private InputStream bis = null;
	private OutputStream bos = null;

	/**
	 * Set by sendCommand and cleared by readLoop after each frame with a valid header. While it is
	 * true, further commands such as a button press are dropped.
	 */
	private boolean doing = false;
	/**
	 * Volatile because the UI thread clears it in stopBluetooth while the reader thread polls it
	 * as its loop condition.
	 */
	private volatile boolean measuring = false;
	/**
	 * Set when the user leaves. Afterwards showError shows nothing and START_MEASURE is ignored,
	 * so late results from the worker threads do not reopen the UI.
	 */
	private boolean closing = false;
	private ProgressDialog progressDialog = null;

	private boolean needTTS = false;
	private TextToSpeech tts = null;
	/**
	 * Speech is skipped when the preference is off, when the Chinese locale failed in onInit, or
	 * after onDestroy has released the engine.
	 */
	private void speakTTS(String txt) {
		if (needTTS && tts != null) {
			tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Replaces the field with a new dialog. Cancelling it only stops a running discovery;
	 * cancelDiscovery ends the search, and finishedReceiver then moves on to START_CONNECT with
	 * whatever was found.
	 */
	private void showProgressDialog(String tips) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(tips);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					if (btAdapter != null) {
						btAdapter.cancelDiscovery();
					}
				} catch (Exception ex) {
					Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
				}
			}
		});
		progressDialog.show();
	}
	
	/**
	 * Re-shows a dialog that hideProgressDialog hid, such as after the device picker. It does
	 * nothing once closeProgressDialog has nulled the field.
	 */
	private void updateProgressDialog(String tips) {
		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			progressDialog.setMessage(tips);
		}
	}
	
	/**
	 * Hides the dialog without dismissing it, so the same instance can come back through
	 * updateProgressDialog.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
	}
	
	/**
	 * Dismisses the dialog and drops the reference. Calling it twice is harmless, which matters
	 * because SHOW_ERROR calls it and showError calls it again.
	 */
	private void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Tears down the connection before asking. Confirming restarts the whole chain from
	 * START_BLUETOOTH, and cancelling only hides the read button.
	 */
	private void showError(String errTips) {
		if (!closing) {
			closeProgressDialog();
			stopBluetooth();
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提醒");
			String tips = errTips + "\r\n\r\n" + "确认尿液分析仪已准备好了吗？";
			dialog.setMessage(tips);
			// startBluetooth clears foundDevices, so a retry starts the search from scratch.
			dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						showProgressDialog("正在连接蓝牙");
						sendAction(START_BLUETOOTH);
					} catch (Exception ex) {
						Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
					}
				}
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					btnEmpReadData.setVisibility(View.GONE);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Runs on the UI thread for each SHOW_DATA. Data that unpack rejects as too short leaves the
	 * screen, database and result untouched.
	 */
	private void showData(String data) {
		if (!Utils.isEmpty(data)) {
			EmpUi emp = unpack(data);
			if (emp != null) {
				Urine urine = new Urine();
				// year + 2000
				int year = emp.getYear() + 2000;
				// month - 1[0-11]
				int month = emp.getMonth() - 1;
				// The device sends a year within the century and a one-based month, which is the
				// reverse of what sendCommand wrote for the time sync. For example, a raw month of
				// 3 becomes Calendar index 2.
				Date date = Utils.toDate0(year, month, emp.getDay(), emp.getHour(), emp.getMinute(), 0);
				String time = Utils.formatDateTime(date);
				urine.setId(0);
				urine.setSync(1);
				urine.setRecordId(0);
				urine.setUserId(userId);
				urine.setDeviceId(deviceId);
				urine.setTime(time);
				
				int leu = emp.getLeu();
				int nit = emp.getNit();
				int ubg = emp.getUbg();
				int pro = emp.getPro();
				int ph = emp.getPh();
				int bld = emp.getBld();
				int sg = emp.getSg();
				int ket = emp.getKet();
				int bil = emp.getBil();
				int glu = emp.getGlu();
				int vc = emp.getVc();
				urine.setLeu(leu);
				urine.setNit(nit);
				urine.setUbg(ubg);
				urine.setPro(pro);
				urine.setPh(ph);
				urine.setBld(bld);
				urine.setSg(sg);
				urine.setKet(ket);
				urine.setBil(bil);
				urine.setGlu(glu);
				urine.setVc(vc);
				Utils.setUrineDesc(tvEmpLeuVal, "leu", leu);
				Utils.setUrineDesc(tvEmpNitVal, "nit", nit);
				Utils.setUrineDesc(tvEmpUbgVal, "ubg", ubg);
				Utils.setUrineDesc(tvEmpProVal, "pro", pro);
				Utils.setUrineDesc(tvEmpPhVal, "ph", ph);
				Utils.setUrineDesc(tvEmpBldVal, "bld", bld);
				Utils.setUrineDesc(tvEmpSgVal, "sg", sg);
				Utils.setUrineDesc(tvEmpKetVal, "ket", ket);
				Utils.setUrineDesc(tvEmpBilVal, "bil", bil);
				Utils.setUrineDesc(tvEmpGluVal, "glu", glu);
				Utils.setUrineDesc(tvEmpVcVal, "vc", vc);
				// The upload passes urine.getId(), read after setUrine has handled the record that
				// was created with id 0.
				DbHelper.setUrine(this, urine);
				DbHelper.uploadUrine(this, "上传尿液数据", urine.getId(), null);
				// onCreate set RESULT_CANCELED, so the caller sees OK only once at least one
				// record has been decoded and saved.
				setResult(RESULT_OK);
				speakTTS("尿液数据读取成功");
			}
		}
	}

	/**
	 * Reader thread body. It looks for the control word, reads the LEN byte, then reads exactly
	 * LEN bytes: two device-code bytes, the command code at buffer[2], any data and a trailing
	 * checksum. Any exception is logged and the loop goes on until measuring is false.
	 */
	private Runnable readLoop = new Runnable() {
		@Override
		public void run() {
			while (measuring) {
				try {
					if (bis == null) {
						continue;
					}
					int availCnt = bis.available();
					// Waits until more than three bytes are buffered, the smallest reply the
					// analyser sends.
					if (availCnt <= 3) {
						continue;
					}
					int b, i;
					// 尿液仪返回指令至少也是4个字节
					b = bis.read();
					// Bytes are dropped one at a time until 0x93 and then 0x8E are seen, which
					// resynchronises after noise or a partial frame.
					if (b != CW0) {
						continue;
					}
					b = bis.read();
					if (b != CW1) {
						continue;
					}
					b = bis.read();
					// A value of -1 here means end of stream, and 0 means an empty frame. Both are
					// skipped.
					int dataLen = b;
					if (dataLen <= 0) {
						continue;
					}
					byte[] buffer = new byte[dataLen];
					i = 0;
					while (i < dataLen) {
						buffer[i] = (byte) bis.read();
						i++;
					}
					// i always equals dataLen here, so this requires a frame with at least the
					// device code, command code and checksum. For a 12-byte record, LEN is
					// 2+1+12+1 = 16.
					if (i >= 4) {
						int cmdCode = buffer[2];
						if (cmdCode == 0x04) {
							// 读取数据
							String data = Utils.bytesToHexString(buffer, i);
							// Drops the first six and the last two characters. At two hex digits
							// per byte, that is the device code, the command code and the
							// checksum, leaving only the record bytes.
							data = data.substring(6, data.length() - 2);
							sendData(SHOW_DATA, data);
						} else if (cmdCode == 0x07) {
							// 测量错误
							sendData(SHOW_ERROR, "测量错误，请重新测量");
						}
					}
					// Any framed reply, including a sync-time answer or an unknown code, frees
					// sendCommand for the next command.
					doing = false;
					Thread.yield();
				} catch (Exception ex) {
					Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
				}
			}
		}
	};
	private Thread readThread = new Thread(readLoop);

	/**
	 * Discovery ended, by timeout or cancel. Both receivers are dropped, and START_CONNECT decides
	 * from foundDevices.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				unregisterReceiver();
				sendAction(START_CONNECT);
			} catch (Exception ex) {
				Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
				sendData(SHOW_ERROR, "搜索设备完成时出错");
			}
		}
	};

	/**
	 * Matches names case-insensitively against Const.DEVICE_EMP_UI by upper-casing. A device with
	 * no name is ignored.
	 */
	private BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				if (!Utils.isEmpty(name)) {
					name = name.toUpperCase();
					if (name.equals(Const.DEVICE_EMP_UI)) {
						btDevice = device;
						foundDevices.add(btDevice);
					}
				}
			} catch (Exception ex) {
				Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
				sendData(SHOW_ERROR, "搜索设备时出错");
			}
		}
	};

	/**
	 * Created on the UI thread, so every message posted by the reader or connect thread runs here
	 * on the UI thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case SHOW_TIPS:
				String data = bundle.getString("data");
				Utils.alert(MeasureEmpUiActivity.this, "提示", data);
				break;
			case SHOW_DATA:
				data = bundle.getString("data");
				showData(data);
				break;
			case SHOW_ERROR:
				data = bundle.getString("data");
				closeProgressDialog();
				showError(data);
				break;
			case START_BLUETOOTH:
				startBluetooth();
				break;
			case START_CONNECT:
				startConnect();
				break;
			case CONNECT_DEVICE:
				// connect() blocks until the link is up or fails, so it runs off the UI thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						connectDevice();
					}
				}).start();
				break;
			case START_MEASURE:
				// a connect that ends after the user has left starts no measuring
				if (!closing) {
					startMeasure();
				}
				break;
			}
		}
	};

	private void startBluetooth() {
		// Clears devices from an earlier attempt so that a retry from showError does not offer
		// stale entries.
		foundDevices.clear();
		if (!btAdapter.isEnabled()) {
			btAdapter.enable();
		}
		// Bonded devices are checked first. Discovery runs only if none of them matches.
		Set<BluetoothDevice> boundedDevices = btAdapter.getBondedDevices();
		boolean founded = false;
		for (BluetoothDevice device : boundedDevices) {
			String name = device.getName();
			if (!Utils.isEmpty(name)) {
				name = name.toUpperCase();
				if (name.equals(Const.DEVICE_EMP_UI)) {
					founded = true;
					btDevice = device;
					foundDevices.add(btDevice);
				}
			}
		}
		if (!founded) {
			registerReceiver();
			updateProgressDialog("正在搜索设备");
			// enable() above returns before the adapter is on, and discovery does not start until
			// it is. Then no finished broadcast comes, so the search ends here as it would.
			if (!btAdapter.startDiscovery()) {
				unregisterReceiver();
				sendAction(START_CONNECT);
			}
		} else {
			updateProgressDialog("开始连接设备");
			sendAction(START_CONNECT);
		}
	}

	private void stopBluetooth() {
		try {
			measuring = false;
			// Once measuring is false the read loop exits on its next pass. startMeasure runs a
			// fresh reader thread each time.
			readThread.interrupt();
			// The streams only exist after connectDevice has succeeded. The socket is closed even
			// when not connected, which also ends a connect still under way.
			if (btDevice != null && btSocket != null) {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
				btSocket.close();
			}
		} catch (Exception ex) {
			Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
		}
	}

	/**
	 * With no devices it reports an error. With one it connects directly. With several it hides
	 * the progress dialog and lets the user pick, labelling each entry with the last five
	 * characters of its address (the final two bytes of a colon-separated MAC).
	 */
	private void startConnect() {
		if (btAdapter == null || foundDevices == null || foundDevices.size() <= 0) {
			closeProgressDialog();
			sendData(SHOW_ERROR, "没有找到设备");
		} else if (foundDevices.size() == 1) {
			btDevice = foundDevices.get(0);
			updateProgressDialog("正在连接设备");
			sendAction(CONNECT_DEVICE);
		} else {
			hideProgressDialog();
			String[] names = new String[foundDevices.size()];
			for (int i = 0; i < foundDevices.size(); i++) {
				BluetoothDevice bDevice = foundDevices.get(i);
				names[i] = bDevice.getName() + "（" + bDevice.getAddress().substring(12) + "）";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择设备");
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The list can be cleared by a retry while the picker is open, so an empty
					// list is checked before indexing.
					if (foundDevices.size() > 0) {
						btDevice = foundDevices.get(which);
						updateProgressDialog("正在连接设备");
						sendAction(CONNECT_DEVICE);
					}
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Runs on its own thread. On success it posts START_MEASURE, and any failure, including a
	 * connect cut off by stopBluetooth, is posted as SHOW_ERROR.
	 */
	private void connectDevice() {
		try {
			if (btDevice != null) {
				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				// 00001101-0000-1000-8000-00805F9B34FB is the standard Serial Port Profile UUID.
				btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(uuid);
				if (btSocket != null) {
					// connect() blocks the thread that calls it (a thread of its own, see
					// CONNECT_DEVICE) until the link succeeds or throws.
					btSocket.connect();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateProgressDialog("正在启动测量");
						}
					});
					sendAction(START_MEASURE);
				}
			}
		} catch (Exception ex) {
			Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
			sendData(SHOW_ERROR, "连接设备失败");
		}
	}

	/**
	 * Runs on the UI thread after a successful connect. Any failure while saving the device or
	 * opening the streams is reported as SHOW_ERROR.
	 */
	private void startMeasure() {
		try {
			String name = btDevice.getName();
			String address = btDevice.getAddress();
			Device device = new Device();
			device.setUserId(userId);
			device.setName(name);
			device.setAddress(address);
			DbHelper.setDevice(this, device);
			// deviceId is read after DbHelper.setDevice and is later stored on every Urine record.
			deviceId = device.getId();
			bis = btSocket.getInputStream();
			bos = btSocket.getOutputStream();
			measuring = true;
			// A Thread cannot be started twice, so each measurement gets a new reader thread on
			// the same readLoop.
			readThread = new Thread(readLoop);
			readThread.setPriority(Thread.MIN_PRIORITY);
			readThread.start();
			// The time sync sets doing, so the read button stays ineffective until the analyser's
			// reply frame is read.
			sendCommand(ACTION_SYNC_TIME);
			closeProgressDialog();
			btnEmpReadData.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			sendData(SHOW_ERROR, "测量启动失败");
		}
	}

	/**
	 * Both receivers are registered together and dropped together by unregisterReceiver. The
	 * finished receiver, the startDiscovery failure path and onDestroy each perform that drop.
	 */
	private void registerReceiver() {
		IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(foundReceiver, foundFilter);
		IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(finishedReceiver, finishedFilter);
	}

	private void unregisterReceiver() {
		unregisterReceiver(foundReceiver);
		unregisterReceiver(finishedReceiver);
	}

	/**
	 * Wraps the string in a Bundle under "data", the key every SHOW_* case in the handler reads.
	 */
	private void sendData(int what, String data) {
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.clear();
		bundle.putString("data", data);
		msg.setData(bundle);
		msg.what = what;
		handler.sendMessage(msg);
	}

	private void sendAction(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Builds 0x93 0x8E LEN 0x00 0x08 CODE data CHECKSUM and writes it. Nothing is sent before the
	 * streams exist or while a reply is pending.
	 */
	private void sendCommand(int cmd) throws Exception {
		if (bos == null || doing) {
			return;
		}
		doing = true;
		String cmdCode = "";
		String cmdData = "";
		switch (cmd) {
		case ACTION_SYNC_TIME:
			cmdCode = CMD_CODE_SYNC_TIME;
			Calendar now = Calendar.getInstance();
			// Two-digit year and one-based month, which showData reverses with +2000 and -1.
			int year = now.get(Calendar.YEAR) % 100;
			int month = now.get(Calendar.MONTH) + 1;
			int day = now.get(Calendar.DATE);
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			cmdData = Utils.intToHexString(year, true) + " ";
			cmdData += Utils.intToHexString(month, true) + " ";
			cmdData += Utils.intToHexString(day, true) + " ";
			cmdData += Utils.intToHexString(hour, true) + " ";
			cmdData += Utils.intToHexString(minute, true);
			break;
		case ACTION_READ_SINGLE:
			cmdCode = CMD_CODE_READ_SINGLE;
			cmdData = "";
			break;
		case ACTION_READ_ALL:
			cmdCode = CMD_CODE_READ_ALL;
			cmdData = "";
			break;
		case ACTION_CLEAR_ALL:
			cmdCode = CMD_CODE_DELETE;
			cmdData = "";
			break;
		}
		if (!Utils.isEmpty(cmdCode)) {
			// 构造分析仪需要规格的指令
			// 0x93 0x8E LEN 0x00 0x08 CODE D0..Dn CHECKSUM
			String cmdStr = CMD_DEVICE_CODE + " " + cmdCode;
			if (!Utils.isEmpty(cmdData)) {
				cmdStr += " " + cmdData;
			}
			String[] datas = cmdStr.split(" ");
			// LEN counts every token after itself, with one added for the checksum. A read-single
			// frame has 0x00 0x08 0x04, so LEN is 3+1 = 4; a time sync adds five date bytes,
			// giving 9.
			String lenStr = Utils.intToHexString(datas.length + 1, true);
			cmdStr = lenStr + " " + cmdStr;
			// The checksum covers LEN through the data, not the control word, which is prepended
			// afterwards.
			String checkSum = Utils.calcCheckSum(cmdStr);
			cmdStr = CMD_CTRL_WORD + " " + cmdStr + " " + checkSum;
			cmdStr = Utils.hexStringTrim(cmdStr);
			byte[] data = Utils.hexStringToBytes(cmdStr);
			bos.write(data);
			bos.flush();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_measure_emp_ui);
			Utils.setTitleBar(this);
			btnEmpReadData = (Button) findViewById(R.id.btnEmpReadData);
			btnEmpReadData.setOnClickListener(this);
			setResult(RESULT_CANCELED);
			// 是否需要语音提示
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Speech is on by default when the preference has never been set.
			needTTS = sharedPreferences.getBoolean("needTTS", true);

			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			userId = bundle.getInt("userId");
			tvEmpLeuVal = (TextView) findViewById(R.id.tvEmpLeuVal);
			tvEmpNitVal = (TextView) findViewById(R.id.tvEmpNitVal);
			tvEmpUbgVal = (TextView) findViewById(R.id.tvEmpUbgVal);
			tvEmpProVal = (TextView) findViewById(R.id.tvEmpProVal);
			tvEmpPhVal = (TextView) findViewById(R.id.tvEmpPhVal);
			tvEmpBldVal = (TextView) findViewById(R.id.tvEmpBldVal);
			tvEmpSgVal = (TextView) findViewById(R.id.tvEmpSgVal);
			tvEmpKetVal = (TextView) findViewById(R.id.tvEmpKetVal);
			tvEmpBilVal = (TextView) findViewById(R.id.tvEmpBilVal);
			tvEmpGluVal = (TextView) findViewById(R.id.tvEmpGluVal);
			tvEmpVcVal = (TextView) findViewById(R.id.tvEmpVcVal);
			// Created before START_BLUETOOTH is posted, because startBluetooth and both receivers
			// use it without a null check.
			foundDevices = new ArrayList<BluetoothDevice>();
			if (needTTS) {
				tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							int ret = tts.setLanguage(Locale.CHINA);
							// If the Chinese voice is unavailable, speech is turned off for this
							// screen instead of speaking in another language.
							if (ret == TextToSpeech.LANG_MISSING_DATA || ret == TextToSpeech.LANG_NOT_SUPPORTED) {
								needTTS = false;
							}
						}
					}
				});
			}
			// Starts the chain. Every later step follows from this one message.
			showProgressDialog("正在连接蓝牙");
			sendAction(START_BLUETOOTH);
		} catch (Exception ex) {
			Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home: // 左上角返回按钮
				// Set before finish so that an error or connect arriving during teardown does not
				// open dialogs or start measuring.
				closing = true;
				finish();
				return true;
			default:
				break;
			}
		} catch (Exception ex) {
			Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnEmpReadData: // 读取尿液数据
				// Ignored until the connection is up and no other command is pending, because of
				// the checks at the top of sendCommand.
				sendCommand(ACTION_READ_SINGLE);
				break;
			}
		} catch (Exception ex) {
			Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Set first so that messages handled while tearing down do nothing.
			closing = true;
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
			stopBluetooth();
			// leaving while the search runs: stop it and drop both receivers
			if (btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();
				unregisterReceiver();
			}
		} catch (Exception ex) {
			Log.e("MeasureEmpUiActivity", ex.getMessage(), ex);
		}
	}

	/**
	 * 解析仪器返回数据
	 * 
	 * @param data 十六进制字符串
	 */
	private EmpUi unpack(String data) {
		// Expects at least 12 bytes (96 bits), read as six 16-bit words W0..W5. A shorter record
		// gives null, so nothing is shown or saved for it.
		byte[] buffer = Utils.hexStringToBytes(data);
		// Relies on Utils.hexStringToBytes giving one byte per two hex digits.
		if (buffer.length < 12) {
			return null;
		}
		// Each word is 16 characters of '0' and '1', and substring index 0 is its leftmost bit.
		String s = Utils.bytesToBinString(buffer, false);
		EmpUi emp = new EmpUi();
		String[] words = new String[6];
		for (int i = 0; i < words.length; i++) {
			words[i] = s.substring(i * 16, (i + 1) * 16);
		}
		// W0 后十位为样本号
		String snStr = words[0].substring(6);
		int sn = Integer.parseInt(snStr, 2);
		emp.setSn(sn);
		// Eleven one-bit flags taken from positions 5 through 15 of W1, one per character.
		String flagStr = words[1].substring(5);
		int[] flags = new int[11];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = Integer.parseInt(flagStr.substring(i, i + 1), 2);
		}
		emp.setFlags(flags);
		// W2 packs the day in bits 0–4 (0–31), the month in bits 5–8 and the year in bits 9–15
		// (0–127). For example, "00110" gives day 6 and "0011" gives month 3.
		String yearStr = words[2].substring(9);
		String monthStr = words[2].substring(5, 9);
		String dayStr = words[2].substring(0, 5);
		int year = Integer.parseInt(yearStr, 2);
		int month = Integer.parseInt(monthStr, 2);
		int day = Integer.parseInt(dayStr, 2);
		emp.setYear(year);
		emp.setMonth(month);
		emp.setDay(day);
		// W3 packs leu in bits 2–4, the minute in bits 5–10 (0–63) and the hour in bits 11–15.
		String hourStr = words[3].substring(11);
		String minuteStr = words[3].substring(5, 11);
		String leuStr = words[3].substring(2, 5);
		int hour = Integer.parseInt(hourStr, 2);
		int minute = Integer.parseInt(minuteStr, 2);
		int leu = Integer.parseInt(leuStr, 2);
		emp.setHour(hour);
		emp.setMinute(minute);
		emp.setLeu(leu);
		// W4 holds five 3-bit results (0–7 each): bld, ph, pro, ubg and nit, from left to right.
		String nitStr = words[4].substring(13);
		String ubgStr = words[4].substring(10, 13);
		String proStr = words[4].substring(7, 10);
		String phStr = words[4].substring(4, 7);
		String bldStr = words[4].substring(1, 4);
		int nit = Integer.parseInt(nitStr, 2);
		int ubg = Integer.parseInt(ubgStr, 2);
		int pro = Integer.parseInt(proStr, 2);
		int ph = Integer.parseInt(phStr, 2);
		int bld = Integer.parseInt(bldStr, 2);
		emp.setNit(nit);
		emp.setUbg(ubg);
		emp.setPro(pro);
		emp.setPh(ph);
		emp.setBld(bld);
		// W5 holds the print flag in bit 0, followed by 3-bit vc, glu, bil, ket and sg fields.
		String sgStr = words[5].substring(13);
		String ketStr = words[5].substring(10, 13);
		String bilStr = words[5].substring(7, 10);
		String gluStr = words[5].substring(4, 7);
		String vcStr = words[5].substring(1, 4);
		String printFlagStr = words[5].substring(0, 1);
		int sg = Integer.parseInt(sgStr, 2);
		int ket = Integer.parseInt(ketStr, 2);
		int bil = Integer.parseInt(bilStr, 2);
		int glu = Integer.parseInt(gluStr, 2);
		int vc = Integer.parseInt(vcStr, 2);
		int printFlag = Integer.parseInt(printFlagStr, 2);
		emp.setSg(sg);
		emp.setKet(ket);
		emp.setBil(bil);
		emp.setGlu(glu);
		emp.setVc(vc);
		emp.setPrintFlag(printFlag);
		return emp;
	}
}
