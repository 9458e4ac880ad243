/*
 * Drives a Bluetooth LE blood-pressure meter for one user. Each step's callback posts a numeric
 * message through msgTool, and onHandleMessage turns that into the next step: search, connect,
 * discover services, enable notifications, then show the measure button. Notification bytes are
 * reassembled into packets that start with 0x55. Each complete packet is acknowledged and handed
 * back as hex to onHandleData, which sorts it by its type byte into pressure samples, results or
 * an end marker. On the end marker the first result is graded, saved, uploaded and spoken. Errors
 * offer a retry from the search step, and the closing flag drops messages once the screen is
 * leaving.
 */
package com.jalribex.fma.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.bioland.BioProfile;
import com.jalribex.fma.bioland.BioProtocol;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.BleActionListener;
import com.jalribex.fma.util.BleDisconnectListener;
import com.jalribex.fma.util.BleNotifyListener;
import com.jalribex.fma.util.BleTool;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.MsgListener;
import com.jalribex.fma.util.MsgTool;
import com.jalribex.fma.util.ProgListener;
import com.jalribex.fma.util.ProgTool;
import com.jalribex.fma.util.TtsTool;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MeasureBioNibActivity extends BaseActivity implements MsgListener, View.OnClickListener {

	private static final String TAG = "MeasureBioNibActivity";

	private static final String deviceDesc = "血压仪";

	private BleTool bleTool;
	private MsgTool msgTool;
	private ProgTool progTool;
	private TtsTool ttsTool;

	/**
	 * Set before finishing or destroying so that callbacks still queued in msgTool are ignored by
	 * onHandleMessage and onHandleError.
	 */
	private boolean closing = false;

	private int userId;
	private User user;
	private int deviceId;

	private TextView tvNibSys;
	private TextView tvNibDia;
	private TextView tvNibPulse;
	private Button btnMeasure;
	private ImageView imgHeartBeat;
	private ImageView imgHeartBeat1;

	/**
	 * Every notified byte is appended here, and completed packets are copied from its tail; only
	 * startMeasure clears it.
	 */
	private List<Byte> datas = new ArrayList<Byte>();
	/**
	 * Bytes counted in the packet being assembled, including the 0x55 start byte; 0 means no
	 * packet is open.
	 */
	private int readedCnt = 0;
	/**
	 * Total packet length taken from the second byte of the packet; 0 means it has not been read
	 * yet.
	 */
	private int packLength = 0;
	private byte[] notify = null;

	/**
	 * Running sum of unsigned pressure values, divided by the sample count in showNibData to get
	 * the mean.
	 */
	private int pressTotal = 0;
	private List<byte[]> pressDatas = new ArrayList<byte[]>();
	private List<byte[]> resultDatas = new ArrayList<byte[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_measure_bio_nib);
			Utils.setTitleBar(this);

			tvNibSys = (TextView) findViewById(R.id.tvNibSys);
			tvNibDia = (TextView) findViewById(R.id.tvNibDia);
			tvNibPulse = (TextView) findViewById(R.id.tvNibPulse);
			imgHeartBeat = (ImageView) findViewById(R.id.imgHeartBeat);
			imgHeartBeat1 = (ImageView) findViewById(R.id.imgHeartBeat1);

			btnMeasure = (Button) findViewById(R.id.btnMeasure);
			btnMeasure.setOnClickListener(this);
			// Starts as cancelled, and only showNibData switches it to OK, so the caller learns
			// whether a reading was stored.
			setResult(Activity.RESULT_CANCELED);

			Intent intent = getIntent();
			userId = intent.getExtras().getInt("userId");
			if (userId > 0) {
				user = DbHelper.getUserById(this, userId);
				if (user != null) {
					msgTool = new MsgTool(this, 100);
					bleTool = new BleTool(
							this,
							new String[] { Const.DEVICE_BIOBPM },
							deviceDesc,
							user.getBandAddress(),
							10000
							);
					ttsTool = new TtsTool(this);
					progTool = new ProgTool(this, "", new ProgListener() {
						@Override
						public void onCancel() {
							bleTool.close();
						}
					});
				}
			}

			btnMeasure.setVisibility(View.GONE);

			progTool.update("正在搜索" + deviceDesc);
			// Message 67911 starts the chain through openDevice.
			msgTool.send(67911);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case android.R.id.home:
					// Set before finish() so messages that arrive while the activity closes are
					// not acted on.
					closing = true;
					finish();
					return true;
				default:
					break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.btnMeasure: {
					// Routed through msgTool so the start command runs on the same message path as
					// the other BLE steps.
					msgTool.send(101);
					break;
				}
				default:
					break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Set first so that callbacks fired by closing the tools below are dropped.
			closing = true;
			progTool.close();
			ttsTool.close();
			bleTool.close();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onHandleMessage(int msg, String args) {
		if (closing) {
			return;
		}

		try {
			// Success order is 67911 search, 67912 connect, 67913 discover, 102 notify, 67914
			// ready; 101 and 103 start a measurement, and 67915 reports a disconnect.
			switch (msg) {
				case 67911:
					openDevice();
					break;
				case 67914:
					handSuccess();
					break;
				case 67915:
					handBreak();
					break;
				case 67912:
					connectDevice();
					break;
				case 67913:
					discoverServices();
					break;
				case 102:
					setNotify();
					break;
				case 101:
					startMeasure();
					break;
				case 103:
					startMeasureComplete();
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onHandleTips(String tips) {
		Utils.alert(this, "提示", tips);
	}

	@Override
	public void onHandleData(String data) {
		// The packet comes with its message, as hex: the notify field may already hold a later one.
		byte[] notify = Utils.hexStringToBytes(data);
		// At least four bytes are needed because the type byte at index 2 is read below.
		if (notify == null || notify.length <= 3) {
			return;
		}

		String hexData = Utils.bytesToHexString(notify);
		Log.d(TAG, hexData);

		if (notify[0] != 0x55) {
			return;
		}

		// Type 2 is a live pressure sample, type 3 a result record, and type 4 ends the
		// measurement and triggers the final display.
		if (notify[2] == 2) {
			pressDatas.add(notify);
			showPressData();
		}
		else if (notify[2] == 3) {
			resultDatas.add(notify);
		}
		else if (notify[2] == 4) {
			showNibData();
		}
	}

	@Override
	public void onHandleError(String error) {
		if (closing) {
			return;
		}

		// The link is closed before asking, so choosing confirm restarts from a fresh search
		// through message 67911.
		progTool.hide();
		bleTool.close();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提醒");
		String msg = error + "\r\n\r\n确认"+deviceDesc+"已准备好了吗？";
		dialog.setMessage(msg);
		dialog.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							msgTool.send(67911, "");
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}
					}
				});
		dialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});
		dialog.show();
	}

	@Override
	public void onHandleProgress(String tips) {
		progTool.update(tips);
	}

	private void handSuccess() {
		progTool.hide();
		// The measure button is shown only once notifications are enabled, and handBreak hides it
		// again on disconnect.
		btnMeasure.setVisibility(View.VISIBLE);
	}

	private void handBreak() {
		progTool.hide();
		Utils.alert(this, "提示", deviceDesc+"连接已断开");
		btnMeasure.setVisibility(View.GONE);
	}

	private void openDevice() {
		progTool.update("正在搜索"+deviceDesc);
		bleTool.open(
				new BleActionListener() {
					@Override
					public void onFinish(Object data) {
						msgTool.send(67912);
					}
					@Override
					public void onError(String msg) {
						msgTool.sendError(msg);
					}
				},
				new BleDisconnectListener() {
					@Override
					public void onDisconnect(String msg) {
						msgTool.send(67915);
					}
				}
				);
	}

	private void connectDevice() {
		progTool.update("正在连接"+deviceDesc);
		bleTool.connect(
				new BleActionListener() {
					@Override
					public void onFinish(Object data) {
						msgTool.send(67913);
					}
					@Override
					public void onError(String msg) {
						msgTool.sendError(msg);
					}
				}
				);
	}

	private void discoverServices() {
		String name = bleTool.getDeviceName();
		String address = bleTool.getDeviceAddress();
		Device device = new Device();
		device.setUserId(userId);
		device.setName(name);
		device.setAddress(address);
		// The device record is saved before discovery, and deviceId is read after
		// DbHelper.setDevice, so Nib records use whatever id the save leaves on the device.
		DbHelper.setDevice(this, device);
		deviceId = device.getId();

		progTool.update("正在发现"+deviceDesc+"服务");
		bleTool.discoverServices(
				new BleActionListener() {
					@Override
					public void onFinish(Object data) {
						// Keeps the found address on the user, and onCreate passes that address to
						// BleTool in later sessions.
						user.setBandAddress(bleTool.getDeviceAddress());
						DbHelper.setUser(MeasureBioNibActivity.this, user);

						msgTool.send(102);
					}
					@Override
					public void onError(String msg) {
						msgTool.sendError(msg);
					}
				}
				);
	}

	private void setNotify() {
		progTool.update("正在设置数据通知");
		bleTool.setNotify(
				BioProfile.CORE.SERVICE,
				BioProfile.CORE.CHAR_NOTIFY,
				BioProfile.DESCRIPTOR,
				"数据通知",
				true,
				new BleActionListener() {
					@Override
					public void onFinish(Object data) {
						msgTool.send(67914);
					}
					@Override
					public void onError(String msg) {
						msgTool.sendError(msg);
					}
				},
				new BleNotifyListener() {
					@Override
					public void onNotify(Object data) {
						if (data == null) {
							return;
						}
						byte[] buffers = (byte[])data;
						if (buffers.length > 0) {
							// packets start with 0x55, the following byte holds the packet length
							for (int index = 0; index < buffers.length; index++) {
								datas.add(Byte.valueOf(buffers[index]));
								if (buffers[index] == 0x55 && readedCnt == 0) {
									readedCnt = 1;
									packLength = 0;
								} else {
									readedCnt++;
									// Example: bytes 55 05 02 0A 0B. 0x55 sets readedCnt to 1, 05
									// gives readedCnt 2 and packLength 5, and the last byte brings
									// readedCnt to 5, so the final five bytes in datas become one
									// packet.
									if (packLength == 0) {
										packLength = buffers[index];
									}
									else if (readedCnt == packLength) {
										// The acknowledgement is written before the packet is
										// copied and forwarded.
										answerData();
										int datasCnt = datas.size();
										notify = new byte[packLength];
										for (int i = 0; i < packLength; i++) {
											notify[i] = datas
													.get(datasCnt - packLength + i);
										}
										readedCnt = 0;
										packLength = 0;
										// The packet is handed to the message thread as hex in the
										// argument, so a packet that follows cannot replace it.
										msgTool.sendData(Utils.bytesToHexString(notify));
									}
								}
							}
						}

					}
				},
				false
				);
	}


	private void startMeasure() {
		// Clears all parsing and sample state so that a partial packet or samples from an earlier
		// run cannot mix into this one.
		datas.clear();

		pressTotal = 0;
		pressDatas.clear();
		resultDatas.clear();

		readedCnt = 0;
		packLength = 0;
		notify = null;

		byte[] cmdStart = BioProtocol.makeCmd((byte)0x05);
		bleTool.writeChara(
				BioProfile.CORE.SERVICE,
				BioProfile.CORE.CHAR_WRITE,
				"启动测量",
				cmdStart,
				new BleActionListener() {
					@Override
					public void onFinish(Object data) {
						// Message 103 hides the button once the start command is written. Only
						// handSuccess shows it again.
						msgTool.send(103);
					}
					@Override
					public void onError(String msg) {
						msgTool.sendError(msg);
					}
				},
				false
				);
	}

	private void answerData() {
		// Uses the same 0x05 command as the start request. A successful write needs no action, and
		// a failed one goes to onHandleError.
		byte[] cmdAnswer = BioProtocol.makeCmd((byte)0x05);
		bleTool.writeChara(
				BioProfile.CORE.SERVICE,
				BioProfile.CORE.CHAR_WRITE,
				"测量应答",
				cmdAnswer,
				new BleActionListener() {
					@Override
					public void onFinish(Object data) {
					}
					@Override
					public void onError(String msg) {
						msgTool.sendError(msg);
					}
				},
				false
				);
	}

	private void showPressData() {
		int datasCnt = pressDatas.size();
		if (datasCnt > 0) {
			// Only the newest sample is read, and each call adds its value to pressTotal once.
			byte[] press = pressDatas.get(datasCnt - 1);
			if (press.length >= 7) {
				// Byte 3 selects which of the two heart images is visible, so the image toggles as
				// the flag changes.
				int pressFlag = press[3];
				// Read as unsigned, so a stored -56 becomes 200.
				int pressValue = press[6] >= 0 ? press[6] : (press[6] + 256);
				pressTotal += pressValue;

				if (pressFlag == 1) {
					imgHeartBeat.setVisibility(View.GONE);
					imgHeartBeat1.setVisibility(View.VISIBLE);
				} else {
					imgHeartBeat1.setVisibility(View.GONE);
					imgHeartBeat.setVisibility(View.VISIBLE);
				}

				// The live cuff pressure is shown in the diastolic field until showNibData
				// overwrites it.
				tvNibDia.setText(String.valueOf(pressValue));
			}
		}
	}

	private void showNibData() {
		if (resultDatas == null || resultDatas.size() <= 0) {
			return;
		}
		// Requiring at least one pressure sample also keeps the mean below from dividing by zero.
		if (pressDatas == null || pressDatas.size() <= 0) {
			return;
		}

		// Only the first result packet is used, even if several arrived.
		byte[] okData = resultDatas.get(0);
		if (okData.length < 13) {
			return;
		}

		// Bytes 3 to 7 hold the measurement time, with the year stored as an offset from 2000.
		int year = okData[3] + 2000;
		int month = okData[4];
		int date = okData[5];
		int hour = okData[6];
		int minute = okData[7];
		// Systolic, diastolic and pulse are read as unsigned, so a stored -96 becomes 160.
		int sys = okData[8] & 0xff;
		int dia = okData[10] & 0xff;
		int pulse = okData[11] & 0xff;

		Nib nib = new Nib();
		nib.setId(0);
		nib.setSync(1);
		nib.setRecordId(0);
		nib.setUserId(userId);
		nib.setDeviceId(deviceId);
		nib.setSys(sys);
		nib.setDia(dia);
		nib.setPulse(pulse);
		GregorianCalendar gc = new GregorianCalendar(year, month - 1, date,
				hour, minute, 0);
		String endTime = Utils.formatDateTime(gc.getTime());
		// The begin time is set one minute before the device's time stamp, which is used as the
		// end time.
		gc.add(Calendar.MINUTE, -1);
		String beginTime = Utils.formatDateTime(gc.getTime());
		nib.setBeginTime(beginTime);
		nib.setEndTime(endTime);

		nib.setHr(0);
		nib.setHrDesc("心率正常");
		int grade = 0;
		String gradeDesc = "";
		// Both values must fall in the same band, so a mixed reading such as sys 125 with dia 70
		// matches no branch and keeps grade 0 with an empty description.
		if (sys < 120 && dia < 80) {
			grade = 1;
			gradeDesc = "理想";
		} else if (sys >= 120 && sys < 130 && dia >= 80 && dia < 85) {
			grade = 2;
			gradeDesc = "正常";
		} else if (sys >= 130 && sys < 140 && dia >= 85 && dia < 90) {
			grade = 3;
			gradeDesc = "临高";
		} else if (sys >= 140 && sys < 160 && dia >= 90 && dia < 100) {
			grade = 4;
			gradeDesc = "轻高";
		} else if (sys >= 160 && sys < 180 && dia >= 100 && dia < 110) {
			grade = 5;
			gradeDesc = "中高";
		} else if (sys >= 180 && dia >= 110) {
			grade = 6;
			gradeDesc = "重高";
		}
		nib.setGrade(grade);
		nib.setGradeDesc(gradeDesc);

		double avgPress = (double) pressTotal / pressDatas.size();
		// The mean of the cuff samples is rounded half up. For example, samples 100 and 101 give
		// 100.5, which becomes 101.
		int map = (int)Math.round(avgPress);
		nib.setMap(map);

		tvNibSys.setText(String.valueOf(nib.getSys()));
		tvNibDia.setText(String.valueOf(nib.getDia()));
		tvNibPulse.setText(String.valueOf(nib.getPulse()));

		DbHelper.setNib(
				this,
				nib
				);

		// nib.getId() is read after setNib, so the upload gets whatever id the save leaves on the
		// record, which was set to 0 above.
		DbHelper.uploadNib(
				this,
				"上传血压数据",
				nib.getId(), null
				);

		setResult(Activity.RESULT_OK);
		String tips = "血压测量完成，高压" + sys + "，低压" + dia + "，心率" + pulse;
		ttsTool.speak(tips);
	}

	private void startMeasureComplete() {
		// Hiding the button keeps a second start command from being sent while a measurement is
		// running.
		btnMeasure.setVisibility(View.GONE);
	}

}
