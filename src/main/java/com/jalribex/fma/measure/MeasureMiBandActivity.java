/*
 * Syncs a BLE wristband: it reads step, sleep or heart-rate data, saves it locally, uploads it and
 * shows the user's totals. Each connection step posts the code of the next one through msgTool,
 * and onHandleMessage maps each code to that step's method. The steps are scan, connect, discover
 * services, read battery, write user info, then activity or heart-rate notifications, chosen by
 * currentAction. When notifications end, onHandleData closes the link and the same message chain
 * runs processing, a database save, sequential uploads and a reload of the on-screen figures.
 * openDevice resets the shared datas table, buffers and minute counters at the start of each run.
 */
package com.jalribex.fma.measure;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.BandActivity;
import com.jalribex.fma.entity.BandActivityData;
import com.jalribex.fma.entity.BandHeartRate;
import com.jalribex.fma.entity.BandSleepInfo;
import com.jalribex.fma.entity.BandWakeInfo;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.mi.MiBandAction;
import com.jalribex.fma.mi.MiBandProfile;
import com.jalribex.fma.mi.MiBandProtocol;
import com.jalribex.fma.mi.model.ActivityItem;
import com.jalribex.fma.mi.model.BatteryInfo;
import com.jalribex.fma.mi.model.UserInfo;
import com.jalribex.fma.util.BleActionListener;
import com.jalribex.fma.util.BleNotifyListener;
import com.jalribex.fma.util.BleTool;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.MsgListener;
import com.jalribex.fma.util.MsgTool;
import com.jalribex.fma.util.ProgListener;
import com.jalribex.fma.util.ProgTool;
import com.jalribex.fma.util.SqlUtils;
import com.jalribex.fma.util.TtsTool;
import com.jalribex.fma.util.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves as click handler for its four buttons and as the MsgListener for the step codes, so BLE
 * callbacks hand work back to the screen through msgTool codes instead of running the next step
 * themselves.
 */
public class MeasureMiBandActivity extends BaseActivity implements View.OnClickListener, MsgListener {
	private final static String deviceDesc = "手环";
	private final static String TAG = "MeasureMiBandActivity";
	/**
	 * currentAction holds one of these two values. It decides which notify pair writeUserInfo
	 * starts and which branch dataProcessing and dataProcessed take.
	 */
	private final static int ACTION_ACTIVITY = 1;
	private final static int ACTION_HEARTRATE = 2;
	// 消息事件 start
	private final static int DATA_PROCESSING = 2001;
	/**
	 * Processing, saving and uploading end by posting this code on success or failure, so the
	 * progress dialog is hidden and the view reloaded.
	 */
	private final static int DATA_PROCESSED = 2002;
	private final static int DATA_SAVE_ACTIVITY = 2003;
	private final static int DATA_UPLOAD_ACTIVITY = 2004;
	private final static int DATA_SAVE_HEARTRATE = 2005;
	private final static int DATA_UPLOAD_HEARTRATE = 2006;
	// 消息事件 end

	// UI对象 start
	private ToggleButton btnBandSleep;
	private ToggleButton btnBandWake;
	private ToggleButton btnBandHeartRate;
	private ImageView imgBandTipSleep;
	private ImageView imgBandTipWake;
	private ImageView imgBandTipHeartRate;
	private TextView tvBandInfoTitle;
	private TextView tvBandInfoData;
	private TextView tvBandInfoDesc;
	private ViewGroup divBandInfo;
	private TextView tvBandInfoLbl1;
	private TextView tvBandInfoLbl2;
	private TextView tvBandInfoLbl3;
	private TextView tvBandInfoLbl4;
	private TextView tvBandInfoLbl5;
	private TextView tvBandInfoLbl6;
	private TextView tvBandInfoLbl7;
	private TextView tvBandInfoLbl8;
	private TextView tvBandInfoLbl9;
	private TextView tvBandInfoData1;
	private TextView tvBandInfoData2;
	private TextView tvBandInfoData3;
	private TextView tvBandInfoData4;
	private TextView tvBandInfoData5;
	private TextView tvBandInfoData6;
	private TextView tvBandInfoData7;
	private TextView tvBandInfoData8;
	private TextView tvBandInfoData9;
	private ViewGroup trBandInfoTitleOther;
	private ViewGroup trBandInfoDataOther;
	private ViewGroup divBandHeartRate;
	private Button btnBandReadHeartRate;
	private ListView lvBandHeartRate;
	// UI对象 end

	private int userId;
	private int deviceId;
	private User user;
	/**
	 * Set on back navigation and in onDestroy. Once true, onHandleMessage and onHandleError ignore
	 * anything still queued or arriving from BLE callbacks.
	 */
	private boolean closing = false;
	private BleTool bleTool;
	private ProgTool progTool;
	private TtsTool ttsTool;
	/**
	 * Raw byte results of one run, keyed "BatteryInfo", "ActivityData" and "HeartRate". openDevice
	 * replaces it with a fresh table.
	 */
	private Hashtable<String, Object> datas = new Hashtable<String, Object>();

	/**
	 * currentMinutes sums the minute counts of the 11-byte activity headers received in this
	 * transfer. totalMinutes is the count from the first header. Comparing the two decides which
	 * buffers are kept.
	 */
	private int currentMinutes = 0;
	private int totalMinutes = 0;
	/**
	 * Notification buffers in arrival order. handleActivityData turns each 11-byte header into an
	 * ActivityItem and appends the buffers that follow it.
	 */
	private List<byte[]> activityDatas = new ArrayList<byte[]>();
	private List<ActivityItem> activityItems = new ArrayList<ActivityItem>();
	private ActivityItem currentActivityItem = null;
	/**
	 * Output of handleActivityData, used for saving and uploading. currentBandActivityIndex points
	 * at the next one to upload and is -1 before saving.
	 */
	private List<BandActivity> bandActivities = null;
	private int currentBandActivityIndex = -1;
	private BandHeartRate bandHeartRate = null;
	private BatteryInfo batteryInfo = null;

	private int currentAction = 0;
	private HeartRateAdapter hrAdapter = null;
	private List<BandHeartRate> hrItems;
	private MsgTool msgTool;
	/**
	 * When true, activity buffers are kept whatever the minute counts, hex and parse logs are
	 * written to files, the user's stored activities are deleted before saving, groups of every
	 * type are kept, and the upload is skipped.
	 */
	private boolean DBG = false;

	/**
	 * Binds the views, then reads the "userId" extra. When it is positive and the user exists, it
	 * builds the helpers and starts the first run: it shows today's stored steps and posts 67911
	 * with the activity action, so a sync begins when the screen opens. Without a valid user, no
	 * helpers are built and no run starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_measure_mi_band);
			Utils.setTitleBar(this);
			btnBandSleep = (ToggleButton) findViewById(R.id.btnBandSleep);
			btnBandWake = (ToggleButton) findViewById(R.id.btnBandWake);
			btnBandHeartRate = (ToggleButton) findViewById(R.id.btnBandHeartRate);
			imgBandTipSleep = (ImageView) findViewById(R.id.imgBandTipSleep);
			imgBandTipWake = (ImageView) findViewById(R.id.imgBandTipWake);
			imgBandTipHeartRate = (ImageView) findViewById(R.id.imgBandTipHeartRate);
			tvBandInfoTitle = (TextView) findViewById(R.id.tvBandInfoTitle);
			tvBandInfoData = (TextView) findViewById(R.id.tvBandInfoData);
			tvBandInfoDesc = (TextView) findViewById(R.id.tvBandInfoDesc);
			divBandInfo = (ViewGroup) findViewById(R.id.divBandInfo);
			tvBandInfoLbl1 = (TextView) findViewById(R.id.tvBandInfoLbl1);
			tvBandInfoLbl2 = (TextView) findViewById(R.id.tvBandInfoLbl2);
			tvBandInfoLbl3 = (TextView) findViewById(R.id.tvBandInfoLbl3);
			tvBandInfoLbl4 = (TextView) findViewById(R.id.tvBandInfoLbl4);
			tvBandInfoLbl5 = (TextView) findViewById(R.id.tvBandInfoLbl5);
			tvBandInfoLbl6 = (TextView) findViewById(R.id.tvBandInfoLbl6);
			tvBandInfoLbl7 = (TextView) findViewById(R.id.tvBandInfoLbl7);
			tvBandInfoLbl8 = (TextView) findViewById(R.id.tvBandInfoLbl8);
			tvBandInfoLbl9 = (TextView) findViewById(R.id.tvBandInfoLbl9);
			tvBandInfoData1 = (TextView) findViewById(R.id.tvBandInfoData1);
			tvBandInfoData2 = (TextView) findViewById(R.id.tvBandInfoData2);
			tvBandInfoData3 = (TextView) findViewById(R.id.tvBandInfoData3);
			tvBandInfoData4 = (TextView) findViewById(R.id.tvBandInfoData4);
			tvBandInfoData5 = (TextView) findViewById(R.id.tvBandInfoData5);
			tvBandInfoData6 = (TextView) findViewById(R.id.tvBandInfoData6);
			tvBandInfoData7 = (TextView) findViewById(R.id.tvBandInfoData7);
			tvBandInfoData8 = (TextView) findViewById(R.id.tvBandInfoData8);
			tvBandInfoData9 = (TextView) findViewById(R.id.tvBandInfoData9);
			trBandInfoTitleOther = (ViewGroup) findViewById(R.id.trBandInfoTitleOther);
			trBandInfoDataOther = (ViewGroup) findViewById(R.id.trBandInfoDataOther);
			divBandHeartRate = (ViewGroup) findViewById(R.id.divBandHeartRate);
			btnBandReadHeartRate = (Button) findViewById(R.id.btnBandReadHeartRate);
			lvBandHeartRate = (ListView) findViewById(R.id.lvBandHeartRate);
			hrAdapter = new HeartRateAdapter(this, R.layout.heartrate_item);
			lvBandHeartRate.setAdapter(hrAdapter);
			btnBandSleep.setOnClickListener(this);
			btnBandWake.setOnClickListener(this);
			btnBandHeartRate.setOnClickListener(this);
			btnBandReadHeartRate.setOnClickListener(this);

			// The result stays cancelled; this class sets no other result.
			setResult(RESULT_CANCELED);
			Intent intent = getIntent();
			userId = intent.getExtras().getInt("userId");
			if (userId > 0) {
				user = DbHelper.getUserById(this, userId);
				if (user != null) {
					msgTool = new MsgTool(this, 100L);
					final String[] deviceNames = { Const.DEVICE_MI1A, Const.DEVICE_MI1S };
					final int scanTimeout = 60000;
					// The band address saved by an earlier successful user-info write is passed
					// here, together with the accepted device names and the scan timeout.
					bleTool = new BleTool(this, deviceNames, deviceDesc, user.getBandAddress(), scanTimeout);
					ttsTool = new TtsTool(this);
					final String progTips = "";
					final ProgListener progListener = new ProgListener() {

						// Cancelling the progress dialog closes the BLE link.
						@Override
						public void onCancel() {
							bleTool.close();
						}
					};
					progTool = new ProgTool(this, progTips, progListener);

					// 1: wake data, 0: sleep data
					loadActivityData(1);
					// currentAction must be set before 67911 is posted, because writeUserInfo and
					// dataProcessing read it later in the chain.
					currentAction = ACTION_ACTIVITY;
					msgTool.send(67911);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			// Back/home sets closing before finish, so messages still in flight are ignored.
			case android.R.id.home: // back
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

	/**
	 * The three toggle buttons act as a single choice: the tapped one is forced on and the other
	 * two off. Each tab first writes zeroed placeholders, then loads stored records, which replace
	 * the placeholders only when records exist in the time window. The read button instead reruns
	 * the whole BLE chain, starting from the scan, with the heart-rate action.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnBandSleep:
				if (!btnBandSleep.isChecked())
					btnBandSleep.setChecked(true);
				if (btnBandWake.isChecked())
					btnBandWake.setChecked(false);
				if (btnBandHeartRate.isChecked())
					btnBandHeartRate.setChecked(false);
				imgBandTipSleep.setVisibility(View.VISIBLE);
				imgBandTipWake.setVisibility(View.GONE);
				imgBandTipHeartRate.setVisibility(View.GONE);
				divBandHeartRate.setVisibility(View.GONE);
				divBandInfo.setVisibility(View.VISIBLE);
				tvBandInfoTitle.setText("最近睡眠");
				tvBandInfoData.setText("0小时0分");
				tvBandInfoDesc.setText("深睡0小时0分");
				tvBandInfoLbl1.setText("睡眠时长");
				tvBandInfoLbl2.setText("深度睡眠");
				tvBandInfoLbl3.setText("浅睡时长");
				tvBandInfoLbl4.setText("入睡时间");
				tvBandInfoLbl5.setText("醒来时间");
				tvBandInfoLbl6.setText("清醒时长");
				tvBandInfoData1.setText("0分钟");
				tvBandInfoData2.setText("0分钟");
				tvBandInfoData3.setText("0分钟");
				tvBandInfoData4.setText("00:00");
				tvBandInfoData5.setText("00:00");
				tvBandInfoData6.setText("0分钟");
				trBandInfoTitleOther.setVisibility(View.GONE);
				trBandInfoDataOther.setVisibility(View.GONE);

				// Operate 0 selects the window that starts 48 hours before now, so sleep that
				// began before today is counted.
				loadActivityData(0);
				break;
			case R.id.btnBandWake:
				if (btnBandSleep.isChecked())
					btnBandSleep.setChecked(false);
				if (!btnBandWake.isChecked())
					btnBandWake.setChecked(true);
				if (btnBandHeartRate.isChecked())
					btnBandHeartRate.setChecked(false);
				imgBandTipSleep.setVisibility(View.GONE);
				imgBandTipWake.setVisibility(View.VISIBLE);
				imgBandTipHeartRate.setVisibility(View.GONE);
				divBandHeartRate.setVisibility(View.GONE);
				divBandInfo.setVisibility(View.VISIBLE);
				tvBandInfoTitle.setText("当前总步数");
				tvBandInfoData.setText("0");
				tvBandInfoDesc.setText("0公里 0千卡");
				tvBandInfoLbl1.setText("全天里程");
				tvBandInfoLbl2.setText("全天步数");
				tvBandInfoLbl3.setText("全天消耗");
				tvBandInfoLbl4.setText("行走里程");
				tvBandInfoLbl5.setText("行走步数");
				tvBandInfoLbl6.setText("行走消耗");
				tvBandInfoLbl7.setText("跑步里程");
				tvBandInfoLbl8.setText("跑步步数");
				tvBandInfoLbl9.setText("跑步消耗");
				tvBandInfoData1.setText("0公里");
				tvBandInfoData2.setText("0");
				tvBandInfoData3.setText("0千卡");
				tvBandInfoData4.setText("0公里");
				tvBandInfoData5.setText("0");
				tvBandInfoData6.setText("0千卡");
				tvBandInfoData7.setText("0公里");
				tvBandInfoData8.setText("0");
				tvBandInfoData9.setText("0千卡");
				trBandInfoTitleOther.setVisibility(View.VISIBLE);
				trBandInfoDataOther.setVisibility(View.VISIBLE);

				loadActivityData(1);
				break;
			case R.id.btnBandHeartRate:
				if (btnBandSleep.isChecked())
					btnBandSleep.setChecked(false);
				if (btnBandWake.isChecked())
					btnBandWake.setChecked(false);
				if (!btnBandHeartRate.isChecked())
					btnBandHeartRate.setChecked(true);
				imgBandTipSleep.setVisibility(View.GONE);
				imgBandTipWake.setVisibility(View.GONE);
				imgBandTipHeartRate.setVisibility(View.VISIBLE);
				divBandHeartRate.setVisibility(View.VISIBLE);
				divBandInfo.setVisibility(View.GONE);
				tvBandInfoTitle.setText("上次测量结果");
				tvBandInfoData.setText("0");
				tvBandInfoDesc.setText("次/分");

				loadHeartRateData();
				break;
			case R.id.btnBandReadHeartRate:
				// A heart-rate reading repeats scan, connect, discovery, battery read and
				// user-info write before the heart-rate notifications start.
				currentAction = ACTION_HEARTRATE;
				msgTool.send(67911);
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		// closing is set before the helpers are closed, so messages posted by late BLE callbacks
		// are dropped.
		super.onDestroy();
		try {
			closing = true;
			progTool.close();
			ttsTool.close();
			bleTool.close();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onHandleMessage(int what, String msg) {
		if (closing)
			return;
		// Each case runs one step and turns any thrown exception into msgTool.sendError. Codes not
		// listed are ignored.
		switch (what) {
		// Codes 67911, 67912 and 67913 start the scan, the connection and service discovery, in
		// that order. The MiBandAction codes come after them.
		case 67911:
			try {
				openDevice();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case 67912:
			try {
				connectDevice();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case 67913:
			try {
				discoverServices();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.READ_BATTERY_INFO:
			try {
				readBatteryInfo();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.WRITE_USER_INFO:
			try {
				writeUserInfo();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.SET_ACTIVITY_NOTIFY:
			try {
				setActivityNotify();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.ENABLE_ACTIVITY_NOTIFY:
			try {
				enableActivityNotify();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.REMOVE_ACTIVITY_NOTIFY:
			try {
				removeActivityNotify();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.SET_HEARTRATE_NOTIFY:
			try {
				setHeartrateNotify();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.ENABLE_HEARTRATE_NOTIFY:
			try {
				enableHeartrateNotify();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case MiBandAction.REMOVE_HEARTRATE_NOTIFY:
			try {
				removeHeartrateNotify();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case DATA_PROCESSING:
			try {
				dataProcessing();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case DATA_PROCESSED:
			try {
				dataProcessed();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case DATA_SAVE_ACTIVITY:
			try {
				dataSaveActivity();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case DATA_UPLOAD_ACTIVITY:
			try {
				dataUploadActivity();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case DATA_SAVE_HEARTRATE:
			try {
				dataSaveHeartRate();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		case DATA_UPLOAD_HEARTRATE:
			try {
				dataUploadHeartRate();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				msgTool.sendError("消息分发失败");
			}
			break;
		default:

			break;
		}
	}

	@Override
	public void onHandleError(String errTips) {
		// Hides progress and closes BLE before asking. Confirming restarts from the scan with
		// currentAction unchanged. Cancelling leaves the screen idle, showing whatever data was
		// last displayed.
		if (closing)
			return;
		progTool.hide();
		bleTool.close();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提醒");
		String tips = errTips + "\r\n\r\n确认" + deviceDesc + "已准备好了吗？";
		dialog.setMessage(tips);
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					msgTool.send(67911);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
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

	@Override
	public void onHandleTips(String data) {
		Utils.alert(this, "提示", data);
	}

	@Override
	public void onHandleProgress(String data) {
		progTool.update(data);
	}

	@Override
	public void onHandleData(String data) {
		// The link is closed before processing because everything needed is already in datas. The
		// passed key is not read; currentAction picks the branch.
		bleTool.close();
		progTool.update("正在处理数据");
		msgTool.send(DATA_PROCESSING);
	}

	// 数据处理部分 start
	private void dataProcessing() {
		// Battery info is parsed for both actions. handleActivityData catches its own errors, so a
		// failure while decoding still reaches the save step with whatever bandActivities holds at
		// that point. Any other exception skips saving and goes straight to display.
		try {
			batteryInfo = BatteryInfo.fromByteData((byte[]) datas.get("BatteryInfo"));
			if (currentAction == ACTION_ACTIVITY) {
				handleActivityData();
				progTool.update("正在保存活动数据");
				msgTool.send(DATA_SAVE_ACTIVITY);
			} else if (currentAction == ACTION_HEARTRATE) {
				handleHeartRateData();
				progTool.update("正在保存心率数据");
				msgTool.send(DATA_SAVE_HEARTRATE);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			progTool.update("正在显示数据");
			msgTool.send(DATA_PROCESSED);
		}
	}

	private void dataProcessed() {
		try {
			// Reloads the figures for the action just run, then hides progress and calls
			// msgTool.clear().
			if (currentAction == ACTION_ACTIVITY) {
				loadActivityData(1);
			} else if (currentAction == ACTION_HEARTRATE) {
				loadHeartRateData();
			}
			progTool.hide();
			msgTool.clear();
		} catch (Exception e) {
			progTool.hide();
			msgTool.clear();
			Utils.alert(this, "提醒", "数据显示失败");
		}
	}

	private void dataSaveActivity() {
		// Every grouped activity is written locally before any upload starts, then the upload
		// cursor is set to the first one. With nothing to save, it goes straight to display.
		try {
			if (bandActivities != null && bandActivities.size() > 0) {
				if (DBG)
					SqlUtils.set(this, "delete from Activity where userId=?", new Object[] { userId });
				for (BandActivity ba : bandActivities) {
					DbHelper.setBandActivity(this, ba);
				}
				currentBandActivityIndex = 0;
				if (DBG) {
					progTool.update("正在显示数据");
					msgTool.send(DATA_PROCESSED);
				} else {
					progTool.update("正在上传活动数据");
					msgTool.send(DATA_UPLOAD_ACTIVITY);
				}
			} else {
				progTool.update("正在显示数据");
				msgTool.send(DATA_PROCESSED);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			progTool.update("正在显示数据");
			msgTool.send(DATA_PROCESSED);
		}
	}

	private void dataUploadActivity() {
		// Uploads one activity per message. The callback advances the cursor and posts this step
		// again, so uploads run one after another. With 3 activities the tip shows (1/3), (2/3),
		// (3/3); index 3 then falls outside the list and display follows. An upload error skips
		// the rest, which stay in the local database.
		try {
			if (bandActivities != null && bandActivities.size() > 0) {
				if (currentBandActivityIndex >= 0 && currentBandActivityIndex < bandActivities.size()) {
					BandActivity ba = bandActivities.get(currentBandActivityIndex);
					String tip = "（" + (currentBandActivityIndex + 1) + "/" + bandActivities.size() + "）";
					progTool.update("正在上传活动数据" + tip);
					DbHelper.uploadBandActivity(this, "", ba.getId(), new HttpUtilListener() {

						@Override
						public void onFinish(String response) {
							try {
								currentBandActivityIndex++;
								msgTool.send(DATA_UPLOAD_ACTIVITY);
							} catch (Exception ex) {
								Log.e(TAG, ex.getMessage(), ex);
								progTool.update("正在显示数据");
								msgTool.send(DATA_PROCESSED);
							}
						}

						@Override
						public void onError(Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
							progTool.update("正在显示数据");
							msgTool.send(DATA_PROCESSED);
						}
					});
				} else {
					progTool.update("正在显示数据");
					msgTool.send(DATA_PROCESSED);
				}
			} else {
				progTool.update("正在显示数据");
				msgTool.send(DATA_PROCESSED);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			progTool.update("正在显示数据");
			msgTool.send(DATA_PROCESSED);
		}
	}

	private void dataSaveHeartRate() {
		// A null bandHeartRate, as left by openDevice when no reading was processed, goes straight
		// to display.
		try {
			if (bandHeartRate != null) {
				// Only a positive rate is stored, and a stored rate goes on to its upload.
				if (bandHeartRate.getHr() > 0) {
					DbHelper.setHeartRate(this, bandHeartRate);
					progTool.update("正在上传心率数据");
					msgTool.send(DATA_UPLOAD_HEARTRATE);
				} else {
					// A zero rate shows a tip to wear the band tight against the skin and to keep
					// still and silent while measuring.
					Utils.alert(this, "提示", "心率测量失败，手环要紧贴皮肤，测量时不要动，不要说话。");
					progTool.update("正在显示数据");
					msgTool.send(DATA_PROCESSED);
				}
			} else {
				progTool.update("正在显示数据");
				msgTool.send(DATA_PROCESSED);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			progTool.update("正在显示数据");
			msgTool.send(DATA_PROCESSED);
		}
	}

	private void dataUploadHeartRate() {
		// Both outcomes of the upload end at display. A failed upload is only logged, and the
		// saved record remains.
		try {
			if (bandHeartRate != null) {
				DbHelper.uploadHeartRate(this, "", bandHeartRate.getId(), new HttpUtilListener() {

					@Override
					public void onFinish(String response) {
						progTool.update("正在显示数据");
						msgTool.send(DATA_PROCESSED);
					}

					@Override
					public void onError(Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						progTool.update("正在显示数据");
						msgTool.send(DATA_PROCESSED);
					}
				});
			} else {
				progTool.update("正在显示数据");
				msgTool.send(DATA_PROCESSED);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			progTool.update("正在显示数据");
			msgTool.send(DATA_PROCESSED);
		}
	}

	// activity types: 10-19 are awake states, 21 light sleep, 22 deep sleep
	private void handleActivityData() throws Exception {
		// Turns raw activity buffers into grouped BandActivity records in five stages: split the
		// buffers into items, decode one sample per minute with a first awake/sleep guess, upgrade
		// long still runs of light sleep to deep sleep, fill short idle gaps between movement of
		// the same kind, and merge neighbours of equal type on the same date. Errors are only
		// logged, leaving bandActivities null or partly filled.
		activityItems.clear();
		currentActivityItem = null;

		FileOutputStream fos = null;
		FileOutputStream foa = null;
		try {
			if (DBG) {
				String fileName = Utils.toFileName("/xsb7695-data.log");
				fos = new FileOutputStream(fileName);
			}
			if (activityDatas != null && activityDatas.size() > 0) {
				for (int i = 0; i < activityDatas.size(); i++) {
					byte[] buffer = activityDatas.get(i);
					if (DBG) {
						String hexStr = Utils.bytesToHexString(buffer);
						hexStr += "\r\n";
						if (fos != null)
							fos.write(hexStr.getBytes("UTF-8"));
					}
					// An 11-byte buffer is a header that starts a new item. Any other buffer
					// extends the current item, and buffers that arrive before the first header
					// are dropped.
					if (buffer.length == 11) {
						currentActivityItem = new ActivityItem(buffer);
						activityItems.add(currentActivityItem);
					} else {
						if (currentActivityItem != null) {
							currentActivityItem.addData(buffer);
						}
					}
				}
			}
			if (fos != null)
				fos.close();

			bandActivities = null;
			currentBandActivityIndex = -1;
			if (activityItems != null && activityItems.size() > 0) {
				// batteryInfo must already be set by dataProcessing. The step goal, height and
				// weight come from the user's profile.
				int battery = batteryInfo.getLevel();
				int stepGoal = Utils.getUserStepsGoal(this.user);
				int height = Utils.getUserHeight(this.user);
				int weight = Utils.getUserWeight(this.user);

				String time0 = "";
				List<BandActivityData> baDatas = new ArrayList<BandActivityData>();
				boolean asleep = false;
				// The last stored activity sets the starting sleep state. If its type is 20 or
				// more, decoding starts asleep, so a night split across two syncs stays sleep
				// until steps appear.
				List<BandActivity> histories = DbHelper.findLastBandActivitiesByUserId(this, userId, 1);
				if (histories != null && histories.size() > 0) {
					BandActivity baHistory = histories.get(0);
					if (baHistory != null && baHistory.getType() >= 20) {
						asleep = true;
					}
				}
				// checking and cnt track a candidate run of still minutes.
				boolean checking = false;
				int cnt = 0;
				int flag0 = 0xff;
				int intensity0 = 0;
				if (DBG) {
					String fileName = Utils.toFileName("/xsb7695-item.log");
					fos = new FileOutputStream(fileName);
				}
				for (int a = 0; a < activityItems.size(); a++) {
					ActivityItem item = activityItems.get(a);
					// ts moves forward one minute before each sample is formatted, so the first
					// sample is stamped one minute after the header. For a 22:00 header the
					// samples read 22:01, 22:02 and so on. time0 keeps the header time of the
					// first item.
					GregorianCalendar ts = item.getTime();
					String time = Utils.formatDateTime(ts.getTime());
					if (Utils.isEmpty(time0))
						time0 = time;
					if (DBG) {
						String aiTip = "ts=" + time;
						aiTip += ",flag=" + item.getFlag();
						aiTip += ",tm=" + item.getTotalMinutes();
						aiTip += ",cm=" + item.getCurrentMinutes();
						aiTip += "\r\n";
						if (fos != null)
							fos.write(aiTip.getBytes("UTF-8"));
					}
					byte[] buffer = item.getDatas();
					if (buffer != null && buffer.length > 0) {
						// Each minute takes four bytes: intensity, category, steps and flag. The
						// data length is expected to be a multiple of four.
						for (int i = 0; i < buffer.length; i += 4) {
							int intensity = buffer[i] & 0xff;
							int category = buffer[i + 1] & 0xff;
							int step = buffer[i + 2] & 0xff;
							int flag = buffer[i + 3] & 0xff;
							ts.add(Calendar.MINUTE, 1);
							time = Utils.formatDateTime(ts.getTime());
							BandActivityData baData = new BandActivityData(intensity, step, category, flag, time);
							baDatas.add(baData);
							if (DBG) {
								String baiTip = "ts=" + time;
								baiTip += ",intensity=" + intensity;
								baiTip += ",step=" + step;
								baiTip += ",category=" + category;
								baiTip += ",flag=" + flag;
								baiTip += "\r\n";
								if (fos != null)
									fos.write(baiTip.getBytes("UTF-8"));
							}
							flag0 = flag;
							// Each intensity of 11 is replaced with the last other intensity (0 at
							// the start). intensity0 is stored after the substitution, so it never
							// holds 11. For example, 5, 11, 11 becomes 5, 5, 5.
							if (intensity == 11 && intensity0 != 11)
								intensity = intensity0;
							intensity0 = intensity;
							int type;
							// Types 0 and 1 depend only on intensity with no steps. They neither
							// change the sleep candidate run nor the asleep state.
							if (intensity == 3 && step == 0 && category <= 3) {
								type = 0;
							} else if (intensity == 6 && step == 0) {
								type = 1;
							} else {
								// A minute with steps gets type 12 when it has at least 125 steps
								// and a category of at least 150, otherwise type 11. Step 130 with
								// category 160 gives 12; step 130 with category 90 gives 11.
								// Either one ends any candidate run and clears asleep.
								if (step > 0) {
									if (step >= 125 && category >= 150)
										type = 12;
									else
										type = 11;
									if (checking) {
										checking = false;
										cnt = 0;
									}
									if (asleep)
										asleep = false;
								} else if (asleep) {
									type = 21;
								} else {
									type = 10;
									// While awake and still, a minute with category 0 opens a
									// candidate run. The run grows with each following category of
									// 33 or less and resets on a higher category or on steps. At
									// 20, the last 20 entries, ending with the current one, are
									// relabelled 21 and the state switches to asleep.
									if (checking) {
										if (category <= 33) {
											cnt++;
											if (cnt >= 20) {
												type = 21;
												asleep = true;
												checking = false;
												cnt = 0;
												int end = baDatas.size();
												int start = end - 20;
												for (BandActivityData tmp : baDatas.subList(start, end)) {
													tmp.setType(type);
												}
											}
										} else {
											checking = false;
											cnt = 0;
										}
									} else {
										if (category == 0) {
											checking = true;
											cnt = 1;
										}
									}
								}
							}
							baData.setType(type);
						}

					}
				}
				if (fos != null)
					fos.close();

				if (DBG) {
					String fileName = Utils.toFileName("/xsb7695-badata.log");
					fos = new FileOutputStream(fileName);
				}
				// Inside light sleep, 10 consecutive category-0 minutes become deep sleep. At the
				// tenth, the ten entries ending there are relabelled 22, and each further
				// category-0 minute is set to 22 one at a time. Light-sleep categories 0×12
				// followed by 5 turn entries 1–12 into 22 and leave the 13th at 21. A nonzero
				// category or any awake type resets the run; types 0 and 1 leave it open.
				checking = false;
				cnt = 0;
				for (int i = 0; i < baDatas.size(); i++) {
					BandActivityData baTmp = baDatas.get(i);
					if (DBG) {
						String badTip = baTmp.toString();
						badTip += "\r\n";
						fos.write(badTip.getBytes("UTF-8"));
					}
					int type = baTmp.getType();
					if (type == 21) {
						int category = baTmp.getCategory();
						if (checking) {
							if (category == 0) {
								cnt++;
								if (cnt >= 10) {
									type = 22;
									if (cnt == 10) {
										int end = i + 1;
										int start = end - 10;
										for (BandActivityData tmp : baDatas.subList(start, end)) {
											tmp.setType(type);
										}
									} else {
										baTmp.setType(type);
									}
								}
							} else {
								checking = false;
								cnt = 0;
							}
						} else {
							if (category == 0) {
								checking = true;
								cnt = 1;
							}
						}
					} else if (type >= 10 && type < 20) {
						checking = false;
						cnt = 0;
					}
				}
				if (fos != null)
					fos.close();
				// A run of fewer than 10 idle minutes (type 10) between two minutes of the same
				// type from 11 to 19 takes that type. For 11, 10, 10, 10, 11, cnt is 3 and the
				// three become 11. For 11, 10, 12 nothing changes.
				checking = false;
				cnt = 0;
				int type0 = -1;
				int type00 = -1;
				for (int i = 0; i < baDatas.size(); i++) {
					int type = baDatas.get(i).getType();
					if (checking) {
						if (type == 10) {
							cnt++;
						} else {
							if (type > 10 && type < 20) {
								if (cnt < 10 && type == type00) {
									int end = i;
									int start = end - cnt;
									for (BandActivityData tmp : baDatas.subList(start, end)) {
										tmp.setType(type);
									}
								}
							}
							checking = false;
							cnt = 0;
						}
					} else {
						if (type0 > 10 && type0 < 20) {
							if (type == 10) {
								type00 = type0;
								checking = true;
								cnt = 1;
							}
						}
					}
					type0 = type;
				}

				// Consecutive entries with equal type and the same date (the first ten characters
				// of the time) form one activity, so a change of date splits a run. An activity
				// begins at the time of the entry before its first one (the header time for the
				// first activity), ends at its last entry, and its duration counts its entries. A
				// 08:00 header with type-11 entries 08:01–08:03 gives begin 08:00, end 08:03,
				// duration 3.
				int duration = 0;
				int steps = 0;
				type0 = -1;
				String date0 = "";
				if (!Utils.isEmpty(time0))
					date0 = time0.substring(0, 10);
				List<BandActivity> bas = new ArrayList<BandActivity>();
				BandActivity ba = null;
				for (int i = 0; i < baDatas.size(); i++) {
					BandActivityData baTmp = baDatas.get(i);
					int step = baTmp.getSteps();
					int type = baTmp.getType();
					String time = baTmp.getTime();
					String date = time.substring(0, 10);
					if (type == type0 && date.equals(date0)) {
						steps += step;
					} else {
						ba = new BandActivity();
						bas.add(ba);
						ba.setId(0);
						ba.setSync(1);
						ba.setRecordId(0);
						ba.setUserId(this.userId);
						ba.setDeviceId(deviceId);
						ba.setBattery(battery);
						ba.setGoal(stepGoal);
						ba.setBeginTime(time0);
						ba.setType(type);
						String desc = Utils.bandAcitivityDesc(type);
						ba.setDesc(desc);
						duration = 0;
						steps = step;
					}
					duration++;
					ba.getDatas().add(baTmp);
					ba.setSteps(steps);
					ba.setEndTime(time);
					ba.setDuration(duration);
					type0 = type;
					time0 = time;
					date0 = date;
				}
				if (bas != null && bas.size() > 0) {
					bandActivities = new ArrayList<BandActivity>();
					for (BandActivity baTmp : bas) {
						// Outside debug, only types above 10 are kept, so groups of type 10, 0 and
						// 1 are dropped. Distance is steps × (height − 100)/100, rounded, and
						// calories are weight × distance. Height 170 and 1000 steps give 700;
						// weight 60 then gives 42000.
						if (baTmp.getType() > 10 || DBG) {
							bandActivities.add(baTmp);
							steps = baTmp.getSteps();
							int distance = (int) Math.round((height - 100) / 100.0d * steps);
							int calories = weight * distance;
							baTmp.setDistance(distance);
							baTmp.setCalories(calories);
						}
					}
					if (DBG) {
						String fileName = Utils.toFileName("/xsb7695-act.log");
						foa = new FileOutputStream(fileName);
						printActivities(bandActivities, foa);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			// Closes both debug streams whatever happened above and ignores errors from closing.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}
			if (foa != null) {
				try {
					foa.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Debug dump that writes one line per activity, each followed by its minute entries indented
	 * with a tab.
	 */
	private void printActivities(List<BandActivity> bandActivities, FileOutputStream fos) throws Exception {
		if (bandActivities != null && bandActivities.size() > 0 && fos != null) {
			for (BandActivity baTmp : bandActivities) {
				String baTip = baTmp.toString();
				baTip += "\r\n";
				fos.write(baTip.getBytes("UTF-8"));
				List<BandActivityData> bads = baTmp.getDatas();
				if (bads != null) {
					for (BandActivityData bad : bads) {
						baTip = "\t" + bad.toString();
						baTip += "\r\n";
						fos.write(baTip.getBytes("UTF-8"));
					}
				}
			}
		}
	}

	/**
	 * The rate is the second byte of the stored notification, read as unsigned: 0x48 gives 72. The
	 * result code is always 0 with a fixed normal description, and the time is when processing
	 * runs.
	 */
	private void handleHeartRateData() {
		byte[] buffer = (byte[]) datas.get("HeartRate");
		int heartRate = buffer[1] & 0xff;
		bandHeartRate = new BandHeartRate();
		bandHeartRate.setId(0);
		bandHeartRate.setSync(1);
		bandHeartRate.setRecordId(0);
		bandHeartRate.setUserId(this.userId);
		bandHeartRate.setDeviceId(deviceId);
		bandHeartRate.setHr(heartRate);
		bandHeartRate.setResult(0);
		bandHeartRate.setResultDesc("正常");
		Date now = Utils.Now();
		String time = Utils.formatDateTime(now);
		bandHeartRate.setTime(time);
	}

	/**
	 * The window ends one day after Utils.toDate0(now). For steps (operate 1) it starts at
	 * toDate0(now); any other value starts 48 hours before now, so at 15:00 the sleep window opens
	 * at 15:00 two days earlier. With no records, the labels keep their previous text.
	 */
	private void loadActivityData(int operate) {
		Date now = Utils.Now();
		Date date2 = Utils.toDate0(now);
		Utils.formatDateTime(date2);
		date2 = Utils.addDays(date2, 1);
		Utils.formatDateTime(date2);
		Date date1 = Utils.addHours(now, -48);
		if (operate == 1)
			date1 = Utils.toDate0(now);
		String filterDate1 = Utils.formatDateTime(date1);
		String filterDate2 = Utils.formatDateTime(date2);
		List<BandActivity> items = DbHelper.findBandActivitiesByUserId(this, userId, filterDate1, filterDate2);
		if (items != null && items.size() > 0) {
			if (operate == 1) {
				BandWakeInfo bwi = new BandWakeInfo(items);
				String steps = String.valueOf(bwi.getSteps());
				String distance = Utils.convertDistances(bwi.getDistances());
				String calories = Utils.convertCalories(bwi.getCalories());
				tvBandInfoData.setText(steps);
				tvBandInfoDesc.setText(distance + " " + calories);
				tvBandInfoData1.setText(distance);
				tvBandInfoData2.setText(steps);
				tvBandInfoData3.setText(calories);
				String walkSteps = String.valueOf(bwi.getWalkSteps());
				String walkDistance = Utils.convertDistances(bwi.getWalkDistances());
				String walkCalories = Utils.convertCalories(bwi.getWalkCalories());
				tvBandInfoData4.setText(walkDistance);
				tvBandInfoData5.setText(walkSteps);
				tvBandInfoData6.setText(walkCalories);
				String runSteps = String.valueOf(bwi.getRunSteps());
				String runDistance = Utils.convertDistances(bwi.getRunDistances());
				String runCalories = Utils.convertCalories(bwi.getRunCalories());
				tvBandInfoData7.setText(runDistance);
				tvBandInfoData8.setText("" + runSteps);
				tvBandInfoData9.setText(runCalories);
			} else {
				BandSleepInfo bsi = new BandSleepInfo(items);
				String sleepTotal = Utils.toHourAndMinute(bsi.getSleepTotal());
				tvBandInfoData.setText(sleepTotal);
				tvBandInfoData1.setText(sleepTotal);
				String sleepDeep = Utils.toHourAndMinute(bsi.getSleepDeep());
				tvBandInfoDesc.setText("深睡" + sleepDeep);
				tvBandInfoData2.setText(sleepDeep);
				String sleepShallow = Utils.toHourAndMinute(bsi.getSleepShallow());
				tvBandInfoData3.setText(sleepShallow);
				String beginTime = Utils.getHourAndMinute(bsi.getBeginTime());
				tvBandInfoData4.setText(beginTime);
				String endTime = Utils.getHourAndMinute(bsi.getEndTime());
				tvBandInfoData5.setText(endTime);
				String sleepWake = Utils.toHourAndMinute(bsi.getSleepWake());
				tvBandInfoData6.setText(sleepWake);
			}
		}
	}

	private void loadHeartRateData() {
		// Replaces the list with the user's stored rates and shows the first item's value, or 0
		// when there are none.
		if (hrAdapter.getCount() > 0)
			hrAdapter.clear();
		hrItems = DbHelper.findHeartRatesByUserId(this, userId, "", "", true);
		String tip = "0";
		if (hrItems != null && hrItems.size() > 0) {
			hrAdapter.addAll(hrItems);
			BandHeartRate bhr = hrItems.get(0);
			if (bhr != null)
				tip = String.valueOf(bhr.getHr());
		}
		tvBandInfoData.setText(tip);
	}

	// 数据处理部分 end

	// 业务处理部分 start
	private void openDevice() {
		// Resets the per-run buffers and results so a retry or a new reading starts clean, then
		// scans. Success posts 67912.
		progTool.update("正在搜索" + deviceDesc);
		datas = new Hashtable<String, Object>();
		currentMinutes = 0;
		totalMinutes = 0;
		activityDatas = new ArrayList<byte[]>();
		activityItems = new ArrayList<ActivityItem>();
		currentActivityItem = null;
		bandActivities = null;
		currentBandActivityIndex = -1;
		bandHeartRate = null;
		batteryInfo = null;
		BleActionListener listener = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				msgTool.send(67912);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.open(listener, null);
	}

	private void connectDevice() {
		// Records the found band as a Device for the user and keeps its id. That id is stamped on
		// each activity and heart rate built later. It then connects.
		String name = bleTool.getDeviceName();
		String address = bleTool.getDeviceAddress();
		Device device = new Device();
		device.setUserId(userId);
		device.setName(name);
		device.setAddress(address);
		DbHelper.setDevice(this, device);
		deviceId = device.getId();

		progTool.update("正在连接" + deviceDesc);
		BleActionListener listener = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				msgTool.send(67913);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.connect(listener);
	}

	private void discoverServices() {
		// Service discovery has to finish before any characteristic is read or written. Success
		// moves on to the battery read.
		progTool.update("正在发现" + deviceDesc + "服务");
		BleActionListener listener = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				msgTool.send(MiBandAction.READ_BATTERY_INFO);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.discoverServices(listener);
	}

	private void readBatteryInfo() {
		// The raw battery bytes go into datas for dataProcessing. The user-info write comes next.
		progTool.update("正在读取电量信息");
		final String TAG = "readBatteryInfo";
		log(TAG + ".onBefore", null);
		final String charaDesc = "电量";
		BleActionListener listener = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				log("readBatteryInfo.onFinish", data);
				datas.put("BatteryInfo", data);
				msgTool.send(MiBandAction.WRITE_USER_INFO);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.readChara(MiBandProfile.MI_BAND_CORE.SERVICE, MiBandProfile.MI_BAND_CORE.CHAR_BATTERY, charaDesc, listener);
	}

	private void writeUserInfo() {
		// The user-info bytes are built with the connected address as input to UserInfo.getBytes
		// and written to the band's user characteristic.
		progTool.update("正在同步用户信息");
		String userName = user.getName();
		UserInfo userInfo = new UserInfo(userId, 1, 40, 168, 83, userName, 0);
		String deviceAddress = bleTool.getDeviceAddress();
		byte[] userData = userInfo.getBytes(deviceAddress);
		final String TAG = "writeUserInfo";
		log(TAG + ".onBefore", userData);
		final String charaDesc = "用户";
		BleActionListener listener = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				log("writeUserInfo.onFinish", data);
				// The address is saved on the user, so the next onCreate hands it to BleTool. The
				// chain then branches by currentAction.
				user.setBandAddress(bleTool.getDeviceAddress());
				DbHelper.setUser(MeasureMiBandActivity.this, user);
				if (currentAction == ACTION_ACTIVITY)
					msgTool.send(MiBandAction.SET_ACTIVITY_NOTIFY);
				else if (currentAction == ACTION_HEARTRATE)
					msgTool.send(MiBandAction.SET_HEARTRATE_NOTIFY);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.writeChara(MiBandProfile.MI_BAND_CORE.SERVICE, MiBandProfile.MI_BAND_CORE.CHAR_USER_INFO, charaDesc, userData, listener);
	}

	private void setActivityNotify() {
		// Counters and buffers are cleared so only this transfer counts. The notification on the
		// activity characteristic is enabled before enableActivityNotify sends its control-point
		// command.
		currentMinutes = 0;
		totalMinutes = 0;
		activityDatas.clear();
		activityItems.clear();
		currentActivityItem = null;
		progTool.update("正在设置活动通知监听");
		final String TAG = "setActivityNotify";
		log(TAG + ".onBefore", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		final String charaDesc = "活动通知";
		BleActionListener listener1 = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				log("setActivityNotify.onFinish", data);
				msgTool.send(MiBandAction.ENABLE_ACTIVITY_NOTIFY);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		BleNotifyListener listener2 = new BleNotifyListener() {

			@Override
			public void onNotify(Object data) {
				try {
					final String TAG = "setActivityNotify.onNotify";
					byte[] buffer = (byte[]) data;
					log(TAG, data);
					// Header minute counts are little-endian: bytes 7–8 hold the total and bytes
					// 9–10 this block. Bytes 7,8 = 0x2C,0x01 give 300. A header with a count of 0
					// ends the transfer: it is not stored, and removal of the notification is
					// posted.
					if (buffer.length == 11) {
						int tm = ((buffer[8] & 0xff) << 8) | (buffer[7] & 0xff);
						int cm = ((buffer[10] & 0xff) << 8) | (buffer[9] & 0xff);
						if (totalMinutes == 0)
							totalMinutes = tm;
						if (cm > 0) {
							currentMinutes += cm;
						} else if (cm == 0) {
							msgTool.send(MiBandAction.REMOVE_ACTIVITY_NOTIFY);
							return;
						}
					}
					// Outside debug, a buffer is stored only while the running sum equals the
					// first header's total. A first header of 300/300 is kept along with the data
					// after it. With 300/120, data is skipped until later headers bring the sum to
					// exactly 300, and skipped again once the sum passes 300. Before any header
					// both counts are 0, so such buffers are stored, and handleActivityData later
					// drops them.
					if (DBG)
						activityDatas.add(buffer);
					else if (totalMinutes == currentMinutes)
						activityDatas.add(buffer);
				} catch (Exception ex) {
					Log.e(MeasureMiBandActivity.TAG, ex.getMessage(), ex);
					msgTool.sendError("数据读取失败");
				}
			}
		};
		bleTool.setNotify(MiBandProfile.MI_BAND_CORE.SERVICE, MiBandProfile.MI_BAND_CORE.CHAR_ACTIVITY_DATA, MiBandProfile.DESCRIPTOR, charaDesc, true,
				listener1, listener2);
	}

	private void enableActivityNotify() {
		// Writing this command to the control point starts the transfer. Success only updates
		// progress, because the data and its end arrive through the notify listener.
		progTool.update("正在激活活动通知");
		final String TAG = "enableActivityNotify";
		log(TAG + ".onBefore", MiBandProtocol.ENABLE_ACTIVITY_NOTIFY);
		final String charaDesc = "活动";
		BleActionListener listener = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				log("enableActivityNotify.onFinish", data);
				msgTool.sendProgress("正在获取活动数据");
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.writeChara(MiBandProfile.MI_BAND_CORE.SERVICE, MiBandProfile.MI_BAND_CORE.CHAR_CONTROL_POINT, charaDesc,
				MiBandProtocol.ENABLE_ACTIVITY_NOTIFY, listener);
	}

	private void removeActivityNotify() {
		// Once notifications are off, the collected list is stored under "ActivityData" and handed
		// on with sendData.
		progTool.update("正在移除活动通知监听");
		final String TAG = "removeActivityNotify";
		log(TAG + ".onBefore", BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		final String charaDesc = "活动通知";
		BleActionListener listener1 = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				log("removeActivityNotify.onFinish", data);
				datas.put("ActivityData", activityDatas);
				msgTool.sendData("ActivityData");
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.setNotify(MiBandProfile.MI_BAND_CORE.SERVICE, MiBandProfile.MI_BAND_CORE.CHAR_ACTIVITY_DATA, MiBandProfile.DESCRIPTOR, charaDesc, false,
				listener1, null);
	}

	private void setHeartrateNotify() {
		// Heart rate follows the same pattern. Each measurement notification is stored under
		// "HeartRate" and posts the step that turns notifications off.
		progTool.update("正在设置心率通知监听");
		final String TAG = "setHeartrateNotify";
		log(TAG + ".onBefore", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		final String charaDesc = "心率通知";
		BleActionListener listener1 = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				log("setHeartrateNotify.onFinish", data);
				msgTool.send(MiBandAction.ENABLE_HEARTRATE_NOTIFY);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		BleNotifyListener listener2 = new BleNotifyListener() {

			@Override
			public void onNotify(Object data) {
				log("setHeartrateNotify.onNotify", data);
				datas.put("HeartRate", data);
				msgTool.send(MiBandAction.REMOVE_HEARTRATE_NOTIFY);
			}
		};
		bleTool.setNotify(MiBandProfile.HEART_RATE.SERVICE, MiBandProfile.HEART_RATE.CHAR_MEASUREMENT, MiBandProfile.DESCRIPTOR, charaDesc, true, listener1,
				listener2);
	}

	private void enableHeartrateNotify() {
		// The scan command starts the measurement. The result arrives through the notify listener
		// set up in the step before.
		progTool.update("正在激活心率通知");
		final String TAG = "enableHeartrateNotify";
		log(TAG + ".onBefore", MiBandProtocol.START_HEART_RATE_SCAN);
		final String charaDesc = "心率";
		BleActionListener listener = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				log("enableHeartrateNotify.onFinish", data);
				msgTool.sendProgress("正在检测心率");
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.writeChara(MiBandProfile.HEART_RATE.SERVICE, MiBandProfile.HEART_RATE.CHAR_CONTROL_POINT, charaDesc,
				MiBandProtocol.START_HEART_RATE_SCAN, listener);
	}

	private void removeHeartrateNotify() {
		// Once notifications are off, sendData("HeartRate") passes on the stored reading.
		progTool.update("正在移除心率通知监听");
		final String TAG = "removeHeartrateNotify";
		log(TAG + ".onBefore", BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		final String charaDesc = "心率通知";
		BleActionListener listener1 = new BleActionListener() {

			@Override
			public void onFinish(Object data) {
				final String TAG = "removeHeartrateNotify.onFinish";
				log(TAG, data);
				msgTool.sendData("HeartRate");
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		};
		bleTool.setNotify(MiBandProfile.HEART_RATE.SERVICE, MiBandProfile.HEART_RATE.CHAR_MEASUREMENT, MiBandProfile.DESCRIPTOR, charaDesc, false, listener1,
				null);
	}

	// 业务处理部分 end

	private void log(String action, Object data) {
		// data must be a byte array or null. When present, its hex form is appended after an
		// equals sign.
		String tips = action;
		if (data != null) {
			byte[] buffer = (byte[]) data;
			tips += "=" + Utils.bytesToHexString(buffer);
		}
		Log.d(TAG, tips);
	}
}
