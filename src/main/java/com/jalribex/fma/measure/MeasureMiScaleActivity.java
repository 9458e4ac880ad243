/*
 * Runs one weighing session with a Bluetooth LE scale for the user given in the userId extra, then
 * shows the reading, speaks it, saves it and lists it. Every step goes through msgTool. The button
 * posts 67911, and each BLE callback posts the code of the next step: search, connect, discover
 * services, read the feature characteristic, then turn on weight indications. onHandleMessage runs
 * each step. Indicated packets come back through onHandleData as hex, resolveWeight parses them
 * into the scale field, and a final reading is stored and reloads the history list. Errors go to
 * onHandleError, which closes the link and offers to restart from the search step.
 */
package com.jalribex.fma.measure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Scale;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.mi.MiScaleAction;
import com.jalribex.fma.mi.MiScaleProfile;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class MeasureMiScaleActivity extends BaseActivity implements MsgListener, View.OnClickListener {
	private final static String TAG = "MeasureMiScaleActivity";
	private final static String deviceDesc = "体重秤";
	
	/**
	 * Set before finish and in onDestroy. While it is true, onHandleMessage and onHandleError
	 * return at once, so callbacks that arrive late touch no views or tools.
	 */
	private boolean closing = false;
	private int userId;
	/**
	 * Id of the Device record written by connectDevice and copied into each Scale that
	 * resolveWeight builds, so it is 0 until a connection has been started.
	 */
	private int deviceId;
	private User user;
	/**
	 * Height from Utils.getUserHeight, used for the BMI and stored with each record.
	 */
	private int height;
	
	private BleTool bleTool;
	private TtsTool ttsTool;
	private ProgTool progTool;
	private MsgTool msgTool;
	/**
	 * Keeps the results of the BLE steps by key: WeightFeature from readScaleFeature, CurrentTime
	 * from readCurrentTime, and the latest indicated packet as WeightScale. openDevice clears it
	 * at the start of each session.
	 */
	private Hashtable<String,Object> datas = new Hashtable<String,Object>();
	
	private TextView tvScaleInfoTitle;
	private TextView tvScaleInfoData;
	private TextView tvScaleInfoDesc;
	private Button btnReadWeight;
	private ListView lvScaleWeight;
	
	private List<Scale> items;
	private ScaleWeightAdapter adapter = null;
	/**
	 * Latest parsed reading. It stays null until a packet of at least 10 bytes is parsed, and a
	 * shorter packet leaves the previous reading in place.
	 */
	private Scale scale = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.activity_measure_mi_scale);
			Utils.setTitleBar(this);
			
			tvScaleInfoTitle = (TextView)findViewById(R.id.tvScaleInfoTitle);
			tvScaleInfoData = (TextView)findViewById(R.id.tvScaleInfoData);
			tvScaleInfoDesc = (TextView)findViewById(R.id.tvScaleInfoDesc);
			btnReadWeight = (Button)findViewById(R.id.btnReadWeight);
			lvScaleWeight = (ListView)findViewById(R.id.lvScaleWeight);
			
			adapter = new ScaleWeightAdapter(this, R.layout.weight_item);
			lvScaleWeight.setAdapter(adapter);
			
			btnReadWeight.setOnClickListener(this);
			
			// Stays cancelled unless onHandleData saves a final reading and sets RESULT_OK.
			setResult(RESULT_CANCELED);
			
			Intent intent = getIntent();
			userId = intent.getExtras().getInt("userId");
			
			// With no positive userId or no matching user, none of the tools are created and the
			// list stays empty.
			if(userId > 0){
				user = DbHelper.getUserById(this, userId);
				if(user != null){
					//用户身高
					height = Utils.getUserHeight(user);
					
					msgTool = new MsgTool(this, 100L);
					// The scale address that discoverServices stored on the user in an earlier
					// session is handed in here.
					bleTool = new BleTool(this, 
							new String[]{
								Const.DEVICE_MISCALE
							},
							deviceDesc, 
							user.getScaleAddress(),
							10000);
					
					ttsTool =new TtsTool(this);
					
					// Cancelling the progress dialog closes bleTool, so the user can abort the
					// session at any step.
					progTool = new ProgTool(this, "", new ProgListener(){
						@Override
						public void onCancel() {
							bleTool.close();
						}
					});
					
					//读取称重记录
					loadWeightData();
				}
			}
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		try{
			switch(item.getItemId()){
			case android.R.id.home:
				// Set before finish so that messages still queued for this activity are dropped.
				closing = true;
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
		
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		 try
		 {
			 switch(v.getId()){
			 case R.id.btnReadWeight:
				 progTool.update("正在搜索" + deviceDesc);
				 // Posted rather than called, so openDevice runs from onHandleMessage like every
				 // other step.
				 msgTool.send(67911);
				 break;
			 }
		 }
		 catch(Exception ex)
		 {
			 Log.e(TAG, ex.getMessage(), ex);
		 }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try{
			closing = true;
			// closing is set first so that messages arriving while the tools shut down are
			// ignored.
			progTool.close();
			ttsTool.close();
			bleTool.close();
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
	
	private void loadWeightData(){
		if(adapter.getCount() > 0){
			adapter.clear();
		}
		
		// Reloads all records of this user from the database; the first record returned fills the
		// summary views.
		items = DbHelper.findScalesByUserId(this, userId, "", "", true);
		
		String weightData = "0.0";
		String bmiData = "0.0";
		String descData = "";
		
		if(items != null && items.size() > 0){
			adapter.addAll(items);
			
			Scale item = items.get(0);
			if(item != null){
				DecimalFormat df = new DecimalFormat("###0.0");
				// Weight and BMI are stored in tenths, so 1000 shows as 100.0 and 223 as 22.3.
				weightData = df.format(item.getWeight() / 10.0);
				bmiData = df.format(item.getBmi() / 10.0);
				descData = item.getResultDesc();
			}
		}
		
		tvScaleInfoTitle.setText("体重（公斤）");
		tvScaleInfoData.setText(weightData);
		tvScaleInfoDesc.setText("BMI" + bmiData + " " + descData);
	}

	@Override
	public void onHandleMessage(int what, String info) {
		if(closing) return;
		
		// The session runs in this order: 67911 search, 67912 connect, 67913 discover,
		// READ_SCALE_FEATURE, SET_WEIGHT_INDICATION, then 67914 once indications are on. 67915
		// reports a disconnect.
		switch(what){
		case 67911:
			// Each step has its own try, so an exception is logged here rather than thrown back
			// into msgTool.
			try { openDevice(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		case 67912:
			try { connectDevice(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		case 67913:
			try { discoverServices(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		case MiScaleAction.READ_SCALE_FEATURE:
			try { readScaleFeature(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		case MiScaleAction.READ_CURRENT_TIME:
			try { readCurrentTime(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		case MiScaleAction.SET_WEIGHT_INDICATION:
			try { setWeightIndication(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		case 67914:
			try { handSuccess(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		case 67915:
			try { handBreak(); } 
			catch(Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
			break;
		}
	}

	@Override
	public void onHandleTips(String tips) {
		Utils.alert(this, "提示", tips);
	}
	
	/**
	 * Indications are on and the scale can now send readings. The button stays hidden until a
	 * disconnect shows it again.
	 */
	private void handSuccess(){
		progTool.update("正在称重");
		btnReadWeight.setVisibility(View.GONE);
	}
	
	private void handBreak(){
		progTool.hide();
		Utils.alert(this, "提示", deviceDesc + "连接已断开");
		btnReadWeight.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns true only for a packet of at least 10 bytes whose flag string has '1' at index 5 and
	 * not '1' at index 7. Any packet of 10 bytes or more still builds a new scale, so a reading
	 * that is not final is still shown.
	 */
	private boolean resolveWeight(){
		boolean ret = false;
		// The packet is the one onHandleData has just stored from its message.
		byte[] receiveBytes = (byte[])datas.get("WeightScale");
		
		if(receiveBytes.length >= 10){
			// Byte 0 becomes a bit string through Utils.bytesToBinString. Index 0 picks pounds
			// over kilograms, and indexes 5 and 7 decide whether the reading is final.
			String flag = Utils.bytesToBinString(new byte[]{receiveBytes[0]}, true);
			
			//单位：公斤
			String unit = "kg";
			// The raw weight is divided by this value: 200 for kilograms, 100 for pounds.
			double unitScale = 200;
			if(flag.charAt(0) == '1'){
				//单位：磅
				unit = "pd";
				unitScale = 100;
			}
			
			if(flag.charAt(5) == '1' && flag.charAt(7) != '1'){
				ret = true;
				Log.d(TAG, "measure ok");
			}
			
			// Bytes 1 and 2 hold the weight, little-endian, read unsigned (0 to 65535).
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.put(receiveBytes, 1, 2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.position(0);
			int weight = bb.getShort() & 0xFFFF;
			//体重
			double real_weight = weight / unitScale;
			if(unit.equals("pd")){
				//磅转换为公斤
				real_weight *= 0.4535924;
			}
			//单位：0.1公斤
			weight = (int)(real_weight * 10);
			
			//体重指标
			int bmi = Utils.calcUserBmi(weight, height);
			//体重指标等级
			int bmiLevel = Utils.getBmiLevel(bmi);
			String bmiLevelDesc = Utils.getBmiLevelDesc(bmi);
			
			//年
			bb = ByteBuffer.allocate(2);
			bb.put(receiveBytes, 3, 2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.position(0);
			// The year is read as a signed little-endian short. Bytes 5 to 9 are month, day, hour,
			// minute and second, and month is made zero-based for GregorianCalendar.
			int year = bb.getShort();
			//月
			int month = receiveBytes[5];
			//日
			int day = receiveBytes[6];
			//时
			int hour = receiveBytes[7];
			//分
			int minute = receiveBytes[8];
			//秒
			int second = receiveBytes[9];
			
			//测量日期，时间
			GregorianCalendar gc = new GregorianCalendar(year, 
					month - 1, day, 
					hour, minute, second);
			Utils.formatDateTime(gc.getTime());
			
			//定义当前日期，时间
			Calendar cur = Calendar.getInstance();
			// The record is stamped with the phone's current time, not with the time decoded from
			// the packet.
			String cur_date = Utils.formatDateTime(cur.getTime());
			
			// A fresh Scale, with id and record id 0 and sync 1, is built for each parsed packet.
			// onHandleData stores it only when the reading is final.
			scale = new Scale();
			scale.setId(0);
			scale.setSync(1);
			scale.setRecordId(0);
			
			scale.setUserId(userId);
			scale.setDeviceId(deviceId);
			scale.setTime(cur_date);
			scale.setHeight(height);
			scale.setWeight(weight);
			scale.setBmi(bmi);
			scale.setResult(bmiLevel);
			scale.setResultDesc(bmiLevelDesc);
		}
		
		return ret;
	}
	
	@Override
	public void onHandleData(String info) {
		progTool.hide();
		// The hex string from the notify listener in setWeightIndication is turned back into bytes
		// and stored under WeightScale, where resolveWeight reads it.
		datas.put("WeightScale", Utils.hexStringToBytes(info));
		boolean ok = resolveWeight();
		
		// An interim reading only updates the weight and BMI views. A final reading is also
		// spoken, saved, logged for upload and added to the list.
		if(scale != null){
			DecimalFormat df = new DecimalFormat("###0.0");
			String weightStr = df.format(scale.getWeight() / 10.0);
			String bmiStr = df.format(scale.getBmi() / 10.0);
			String bmiLevelDesc = scale.getResultDesc();
			
			tvScaleInfoData.setText(weightStr);
			tvScaleInfoDesc.setText("BMI" + bmiStr + " " + bmiLevelDesc);
			
			if(ok){
				//测量成功
				ttsTool.speak("体重" + weightStr + "公斤，" + bmiLevelDesc);
				
				//保存记录
				DbHelper.setScale(this, scale);
				
				//写入上传日志
				DbHelper.uploadScale(this, "上传体重数据", scale.getId(), null);
				// Tells the caller that a reading was saved. The upload log entry above reads
				// scale.getId() after DbHelper.setScale has run.
				setResult(RESULT_OK);
				
				//读取体重数据
				loadWeightData();
			}
		}
	}

	@Override
	public void onHandleError(String error) {
		if(closing) return;
		
		progTool.hide();
		// The link is closed before the dialog, so confirming restarts the whole chain from the
		// search step with 67911; cancelling leaves it closed.
		bleTool.close();
	   	
	   	AlertDialog.Builder dlgOpen = new AlertDialog.Builder(this);
    	dlgOpen.setTitle("提醒");
    	
    	String message = error + "\r\n" + "\r\n" + "确认" + deviceDesc + "已准备好了吗？";
    	dlgOpen.setMessage(message);

    	dlgOpen.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
					msgTool.send(67911, "");
		        }
		        catch(Exception ex)
		        {
		        	Log.e(TAG, ex.getMessage(), ex);
		        }
			}
		});

    	dlgOpen.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        
        dlgOpen.show();
	}

	@Override
	public void onHandleProgress(String prog) {
		progTool.update(prog);
	}
	
	private void openDevice(){
		progTool.update("正在搜索" + deviceDesc);
		datas.clear();
		
		bleTool.open(new BleActionListener(){
			@Override
			public void onFinish(Object obj) {
				msgTool.send(67912);
			}
			@Override
			public void onError(String error) {
				msgTool.sendError(error);
			}
		}, new BleDisconnectListener(){
			@Override
			public void onDisconnect(String obj) {
				msgTool.send(67915);
			}
		});
	}
	
	private void connectDevice(){
		// Name and address are those of the device bleTool found in openDevice. A Device row is
		// written for them before connecting, and its id is kept in deviceId.
		String deviceName = bleTool.getDeviceName();
		String deviceAddress = bleTool.getDeviceAddress();
		
		Device device = new Device();
		device.setUserId(userId);
		device.setName(deviceName);
		device.setAddress(deviceAddress);
		DbHelper.setDevice(this, device);
		deviceId = device.getId();
		
		progTool.update("正在连接" + deviceDesc);
		bleTool.connect(new BleActionListener(){
			@Override
			public void onFinish(Object obj) {
				msgTool.send(67913);
			}
			@Override
			public void onError(String error) {
				msgTool.sendError(error);
			}
		});
	}
	
	private void discoverServices(){
		progTool.update("正在发现" + deviceDesc + "服务");
		bleTool.discoverServices(new BleActionListener(){
			@Override
			public void onFinish(Object obj) {
				//更新体重秤设置
				user.setScaleAddress(bleTool.getDeviceAddress());
				DbHelper.setUser(MeasureMiScaleActivity.this, user);
				
				msgTool.send(MiScaleAction.READ_SCALE_FEATURE);
			}
			@Override
			public void onError(String error) {
				msgTool.sendError(error);
			}
		});
	}
	
	private void readScaleFeature(){
		progTool.update("正在读取测量参数");
		
		bleTool.readChara(MiScaleProfile.WEIGHT_SCALE.SERVICE, 
				MiScaleProfile.WEIGHT_SCALE.CHAR_WEIGHT_SCALE_FEATURE, "测量参数", new BleActionListener(){
			@Override
			public void onFinish(Object obj) {
				datas.put("WeightFeature", obj);
				// The feature value is only kept in datas; the chain moves straight on to
				// SET_WEIGHT_INDICATION.
				msgTool.send(MiScaleAction.SET_WEIGHT_INDICATION);
			}
			@Override
			public void onError(String error) {
				msgTool.sendError(error);
			}
		});
	}
	
	private void readCurrentTime(){
		progTool.update("正在读取秤里时间");
		
		bleTool.readChara(MiScaleProfile.WEIGHT_SCALE.SERVICE, 
				MiScaleProfile.WEIGHT_SCALE.CHAR_CURRENT_TIME, "当前时间", new BleActionListener(){
			@Override
			public void onFinish(Object obj) {
				datas.put("CurrentTime", obj);
				// Like readScaleFeature, this stores its value in datas and continues with
				// SET_WEIGHT_INDICATION.
				msgTool.send(MiScaleAction.SET_WEIGHT_INDICATION);
			}
			@Override
			public void onError(String error) {
				msgTool.sendError(error);
			}
		});
	}
	
	private void setWeightIndication(){
		progTool.update("正在设置称重通知");
		
		// Turns on indications for the weight measurement characteristic with the given
		// descriptor. onFinish posts 67914 once that is done, and each later packet arrives in
		// onNotify.
		bleTool.setIndication(MiScaleProfile.WEIGHT_SCALE.SERVICE, 
				MiScaleProfile.WEIGHT_SCALE.CHAR_WEIGHT_MEASUREMENT, 
				MiScaleProfile.DESCRIPTOR, 
				"称重通知", 
				true, 
				new BleActionListener(){
					@Override
					public void onFinish(Object obj) {
						msgTool.send(67914);
					}
					@Override
					public void onError(String error) {
						msgTool.sendError(error);
					}
				}, 
				new BleNotifyListener(){
					@Override
					public void onNotify(Object obj) {
						byte[] receiveBytes = (byte[])obj;
						String hexStr = Utils.bytesToHexString(receiveBytes);
						Log.d(TAG, hexStr);
						
						// Each packet goes with its own message, as hex, so one that follows
						// cannot replace it before it is parsed.
						msgTool.sendData(hexStr);
					}
				});
	}
}
