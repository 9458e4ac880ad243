/*
 * Drives one glucose reading over BLE as a chain of messages: each step's success callback sends
 * the code that msgTool routes back to onHandleMessage for the next step (67911 search, 67912
 * connect, 67913 discover and save the device, 102 enable notifications, 101 send the read
 * command, 103 hide the button). Notification bytes are framed into packets in setNotify's
 * listener, each packet is acknowledged and passed on as hex, and a packet whose third byte is
 * 0x03 ends the session. onHandleData then queues that packet and sends 67914, whose handler
 * closes BLE and shows, saves, uploads and speaks the first queued reading. Any error closes BLE
 * and offers a restart from the search step.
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
import android.widget.TextView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.bioland.BioProfile;
import com.jalribex.fma.bioland.BioProtocol;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Glu;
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

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 血糖仪
 */

public class MeasureBioGluActivity extends BaseActivity implements MsgListener, View.OnClickListener {

    private static final String TAG = "MeasureBioGluActivity";

    private MsgTool msgTool;
    private BleTool bleTool;
    private ProgTool progTool;
    private TtsTool ttsTool;

    private static final String deviceDesc = "血糖仪";

    /**
     * Set before finishing or in onDestroy; onHandleMessage and onHandleError ignore anything
     * delivered after that.
     */
    private boolean closing = false;

    private User user;
    private int userId;
    /**
     * Id of the device row saved in discoverServices; stored on the Glu record in showGluData.
     */
    private int deviceId;

    private TextView tvGluValue;
    private Button btnMeasure;

    /**
     * Every notified byte is appended here; a finished packet is copied from the tail, and the
     * list is emptied only in startMeasure.
     */
    private List<Byte> datas = new ArrayList<>();
    /**
     * Bytes counted in the packet being read, the 0x55 start byte included; 0 means no packet is
     * open.
     */
    private int readedCnt = 0;
    /**
     * Total packet length, read from the byte after the start byte; 0 until that byte arrives.
     */
    private int packLength = 0;
    private byte[] notify = null;
    /**
     * Complete packets whose third byte is 0x03, in arrival order; showGluData reads only the
     * first.
     */
    private List<byte[]> resultDatas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_measure_bio_glu);

            //toolbar
            Utils.setTitleBar(this);

            //views
            tvGluValue = (TextView) findViewById(R.id.tvGluValue);
            btnMeasure = (Button) findViewById(R.id.btnMeasure);
            btnMeasure.setOnClickListener(this);

            // Stays cancelled unless showGluData stores a reading and switches it to RESULT_OK.
            setResult(RESULT_CANCELED);

            Intent intent = getIntent();

            userId = intent.getExtras().getInt("userId");

            if (userId > 0) {

                user = DbHelper.getUserById(this, userId);

                // The tools are created only when the user row is found for a positive userId.
                if (user != null) {

                    msgTool = new MsgTool(this, 100L);

                    // Passes the user's saved band address, which discoverServices overwrites with
                    // the address actually connected.
                    bleTool = new BleTool(this, new String[]{ Const.DEVICE_BIOGLU }, deviceDesc, user.getBandAddress(), 10000);

                    ttsTool = new TtsTool(this);

                    progTool = new ProgTool(this, "", new ProgListener() {

                        public void onCancel() {

                            // Cancelling the progress display closes the BLE session.
                            bleTool.close();

                        }

                    });
                }

            }

            btnMeasure.setVisibility(View.VISIBLE);

        }
        catch (Exception ex) {

            Log.e(TAG, ex.getMessage(), ex);

        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            switch (item.getItemId()) {

                case android.R.id.home:

                    // Set before finish() so messages still queued are dropped.
                    closing = true;

                    finish();

                    return true;
            }

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage(), ex);

        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View view) {

        try {

            switch (view.getId()) {

                //测量
                case R.id.btnMeasure:

                    progTool.update("正在搜索" + deviceDesc);

                    // Starts the chain at openDevice through the message handler.
                    msgTool.send(67911);

                    break;
            }

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage(), ex);

        }

    }

    protected void onDestroy() {

        super.onDestroy();

        try {

            // Raised first so late callbacks are ignored while the tools are closed.
            closing = true;

            progTool.close();

            ttsTool.close();

            bleTool.close();

        }
        catch (Exception ex) {

            Log.e(TAG, ex.getMessage(), ex);

        }

    }


    /****************************************************************************************************************************************************/
    /* 消息处理 */
    /****************************************************************************************************************************************************/

    public void onHandleMessage(int statusCode, String data) {

        if (!closing) {

            switch (statusCode) {

                //打开设备
                case 67911:

                    try {

                        openDevice();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

                //连接设备
                case 67912:

                    try {

                        connectDevice();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

                //搜索服务
                case 67913:

                    try {

                        discoverServices();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

                //设置通知
                case 102:

                    try {

                        setNotify();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

                //握手成功
                case 67914:

                    try {

                        handSuccess();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

                //握手中断
                case 67915:

                    try {

                        handBreak();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

                //开始测量
                case 101:

                    try {

                        // Waits one second after notifications are enabled before writing the read
                        // command.
                        Thread.sleep(1000L);

                        startMeasure();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

                //开始发送数据
                case 103:

                    //并不是数据读取完成事件，而是发送读取数据请求命令完成事件
                    try {

                        startMeasureComplete();

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                    break;

            }

        }

    }

    public void onHandleTips(String data) {

        Utils.alert(this, "提示", data);

    }

    public void onHandleData(String data) {

        // The packet comes with its message, as hex: the notify field may already hold a later one.
        byte[] notify = Utils.hexStringToBytes(data);

        if (notify != null) {

            if (notify.length > 3) {

                // Only the packet starting with 0x55 whose third byte is 0x03 is kept; others are
                // acknowledged but not stored.
                if (notify[0] == 0x55 && notify[2] == 0x03) {

                    //得到一个血糖值
                    resultDatas.add(notify);

                    // Routes to handSuccess, which closes BLE and shows the first stored reading.
                    msgTool.send(67914);
                }

            }

        }

    }

    public void onHandleError(String data) {

        if (!closing) {

            progTool.hide();

            // Closed before asking, so confirming reopens everything from the search step at
            // openDevice.
            bleTool.close();

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle("提醒");

            String tips = data + "\r\n\r\n" + "确认" + deviceDesc + "已准备好了吗？";

            dialog.setMessage(tips);

            dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    try {

                        //send a message
                        msgTool.send(67911, "");

                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage(), ex);

                    }

                }

            });

            // Cancelling leaves BLE closed and the measure button as it was.
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {



                }

            });

            dialog.show();

        }

    }

    public void onHandleProgress(String data) {

        progTool.update(data);

    }


    /****************************************************************************************************************************************************/
    /* 功能 */
    /****************************************************************************************************************************************************/

    private void handSuccess() {

        progTool.hide();

        // Closed before showGluData so no more packets arrive while the reading is processed.
        bleTool.close();

        showGluData();

        btnMeasure.setVisibility(View.VISIBLE);

    }

    private void handBreak() {

        progTool.hide();

        Log.d(TAG, deviceDesc + "连接已断开");

        btnMeasure.setVisibility(View.VISIBLE);

    }

    private void openDevice() {

        progTool.update("正在搜索" + deviceDesc);

        bleTool.open(new BleActionListener() {

            public void onFinish(Object result) {

                // Device found; continues to connectDevice.
                msgTool.send(67912);

            }

            public void onError(String message) {

                msgTool.sendError(message);

            }

        }, new BleDisconnectListener() {

            public void onDisconnect(String message) {

                // A dropped link only hides the progress and shows the button again; no reading is
                // shown.
                msgTool.send(67915);

            }

        });

    }

    private void connectDevice() {

        progTool.update("正在连接" + deviceDesc);

        bleTool.connect(new BleActionListener() {

            public void onFinish(Object result) {

                msgTool.send(67913);

            }

            public void onError(String message) {

                msgTool.sendError(message);

            }

        });

    }

    private void discoverServices() {

        String name = bleTool.getDeviceName();
        String address = bleTool.getDeviceAddress();

        Device device = new Device();

        device.setUserId(userId);
        device.setName(name);
        device.setAddress(address);

        // The device row is saved before service discovery, whether or not discovery then
        // succeeds.
        DbHelper.setDevice(this, device);

        deviceId = device.getId();

        progTool.update("正在发现" + deviceDesc + "服务");

        bleTool.discoverServices(new BleActionListener() {

            public void onFinish(Object result) {

                // Remembered on the user so the next screen's BleTool is given this address.
                user.setBandAddress(bleTool.getDeviceAddress());

                DbHelper.setUser(MeasureBioGluActivity.this, user);

                msgTool.send(102);

            }

            @Override
            public void onError(String message) {

                msgTool.sendError(message);

            }

        });

    }

    private void setNotify() {

        progTool.update("正在设置数据通知");

        bleTool.setNotify(BioProfile.CORE.SERVICE, BioProfile.CORE.CHAR_NOTIFY, BioProfile.DESCRIPTOR, "数据通知", true,

            new BleActionListener() {

                public void onFinish(Object result) {

                    // Notifications are on; the next step waits one second and then sends the read
                    // command.
                    msgTool.send(101);

                }

                public void onError(String message) {

                    msgTool.sendError(message);

                }

            }, new BleNotifyListener() {

                public void onNotify(Object result) {

                    // Bytes are fed one by one into the framing counters, so a packet may span
                    // several notifications and one notification may hold several packets.
                    if (result == null)
                        return;

                    byte[] bytesData = (byte[]) result;
                    int totalLength = bytesData.length;

                    if (totalLength > 0) {

                        String hexData = Utils.bytesToHexString(bytesData);

                        Log.d(TAG, hexData);

                        for (int i = 0; i < totalLength; i++) {

                            datas.add(bytesData[i]);

                            // A 0x55 byte opens a packet only when none is open; inside a packet
                            // 0x55 counts as ordinary data.
                            if (bytesData[i] == 0x55 && readedCnt == 0) {

                                readedCnt = 1;
                                packLength = 0;

                            }
                            else {

                                readedCnt = readedCnt + 1;

                                if (packLength == 0) {

                                    // The second byte gives the whole packet length including the
                                    // start and length bytes, e.g. 55 0E followed by twelve bytes
                                    // gives packLength 14, and the packet ends when readedCnt
                                    // reaches 14.
                                    packLength = bytesData[i];

                                }
                                else if (readedCnt == packLength) {

                                    //读到足够的数据
                                    answerData();

                                    // Each finished packet is acknowledged through answerData
                                    // before it is copied out.
                                    int datasCnt = datas.size();

                                    notify = new byte[packLength];

                                    for (int j = 0; j < packLength; j++) {

                                        // The packet is the last packLength bytes of datas, e.g.
                                        // with 30 bytes stored and packLength 14, indices 16 to
                                        // 29.
                                        notify[j] = datas.get(datasCnt - packLength + j);

                                    }

                                    // Counters reset so the next 0x55 byte opens a new packet.
                                    readedCnt = 0;
                                    packLength = 0;

                                    if (notify.length >= 3) {

                                        // A third byte of 0x03 marks the last packet, so the
                                        // session is closed after it.
                                        if (notify[2] == 0x03) {

                                            //如果是最后一条,断开连接
                                            bleTool.close();

                                        }

                                    }

                                    // The finished packet is passed on as hex in this string
                                    // argument, so a packet that follows cannot replace it.
                                    msgTool.sendData(Utils.bytesToHexString(notify));

                                }

                            }

                        }

                    }

                }

            }, false);

    }

    private void startMeasure() {

        // Clears what an earlier run left so a new read starts with empty buffers and no open
        // packet.
        datas.clear();

        resultDatas.clear();

        readedCnt = 0;
        packLength = 0;

        notify = null;

        progTool.update("正在读取数据");

        // Read command built from code 0x05; answerData sends the same command as its reply to
        // each packet.
        byte[] cmdStart = BioProtocol.makeCmd((byte) 0x05);

        bleTool.writeChara(BioProfile.CORE.SERVICE, BioProfile.CORE.CHAR_WRITE, "读取数据", cmdStart,

                new BleActionListener() {

                    public void onFinish(Object result) {

                        // Means only that the command was written; the data comes later through
                        // notifications.
                        msgTool.send(103);

                    }

                    public void onError(String message) {

                        msgTool.sendError(message);

                    }

                }, false);

    }

    private void answerData() {

        byte[] cmdAnswer = BioProtocol.makeCmd((byte) 0x05);

        bleTool.writeChara(BioProfile.CORE.SERVICE, BioProfile.CORE.CHAR_WRITE, "测量应答", cmdAnswer,

                new BleActionListener() {

                    // Nothing follows a successful acknowledgement; only a failure is reported.
                    public void onFinish(Object result) {

                    }

                    public void onError(String message) {

                        msgTool.sendError(message);

                    }

                }, false);


    }

    private void showGluData() {

        if (resultDatas == null) return;

        // Without a stored packet nothing is shown or saved, and the result stays cancelled.
        if (resultDatas.size() <= 0) return;

        byte[] resultData = resultDatas.get(0);

        // Shorter packets are ignored, since the fields are read up to byte 9.
        if (resultData.length >= 13) {

            // Bytes 3 to 7 hold the year counted from 2000, month, day, hour and minute.
            int year = resultData[3] + 2000;
            int month = resultData[4];
            int date = resultData[5];
            int hour = resultData[6];
            int minute = resultData[7];

            // Byte 9 is read as unsigned before dividing by 18, e.g. 0xB4 is -76 as a signed byte,
            // becomes 180 and gives 10.0.
            double valueGLU = (resultData[9] < 0) ? (((double)resultData[9] + 256)/18.0) : ((double)resultData[9]/18.0);

            NumberFormat nf = NumberFormat.getInstance();
            nf.setRoundingMode(RoundingMode.HALF_UP);
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);

            String val = nf.format(valueGLU);

            // Stored in tenths as an integer, e.g. 10.0 becomes 100.
            int gluVal = (int) Math.round(valueGLU * 10);

            // ret stays 0 in every branch; out-of-range readings change only the description and
            // the spoken text.
            int ret = 0;
            String retDesc = "血糖测量有效，在正常范围内";
            String tips = "血糖" + val + "，正常";

            // Readings above 33.3 or below 1.1 are still shown and saved, with the invalid
            // description.
            if (valueGLU > 33.3) {

                retDesc = "血糖测量无效，高于正常范围";

                tips = retDesc;

            }
            else if (valueGLU < 1.1) {

                retDesc = "血糖测量无效，低于正常范围";

                tips = retDesc;

            }

            // Calendar months are zero-based, so the device month is reduced by one.
            GregorianCalendar ts = new GregorianCalendar(year, month - 1, date, hour, minute, 0);

            String time = Utils.formatDateTime(ts.getTime());

            //展示数据
            tvGluValue.setText(val);

            Glu glu = new Glu();

            glu.setUserId(userId);
            glu.setDeviceId(deviceId);
            glu.setType(3);
            glu.setTypeDesc("餐前");
            glu.setGlu(gluVal);
            glu.setResult(ret);
            glu.setResultDesc(retDesc);
            glu.setTime(time);
            glu.setSync(1);
            glu.setRecordId(0);

            //保存数据
            DbHelper.setGlu(this, glu);

            //上传数据
            DbHelper.uploadGlu(this, "上传血糖数据", glu.getId(), null);

            // Tells the caller a reading was saved.
            setResult(RESULT_OK);

            ttsTool.speak(tips);

            btnMeasure.setVisibility(View.VISIBLE);

        }

    }

    private void startMeasureComplete() {

        // Hidden from the moment the read command is written until handSuccess or handBreak shows
        // it again.
        btnMeasure.setVisibility(View.GONE);

    }

}
