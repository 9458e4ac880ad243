/*
 * Runs one blood glucose measurement with a Dnurse meter through the vendor test library and shows
 * its progress on screen. onCreate builds the view and starts the test with
 * iMeasureDataResultCallback. The library reports status and progress codes, which are posted to
 * the main thread and turned by statusRunnable into a message and a set of step indicators chosen
 * through showStatus. The reading from onSuccess is kept in fields and used when status 8 arrives:
 * the meter is added as a device once, an in-range reading is saved and uploaded as a Glu record
 * tagged with the chosen time slot, and the activity result becomes RESULT_OK. onDestroy sets
 * closing and clears the handler queue before stopping the test.
 */
package com.jalribex.fma.measure;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dnurse.DnurseDevTestDef.DnurseConstant;
import com.dnurse.DnurseDevTestDef.IMeasureDataResultCallback;
import com.dnurse.exttestlib.DnurseDeviceTest;
import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * The screen's state lives in instance fields shared by the library callback and the main-thread
 * runnable, so both must be read in the order the status codes arrive.
 */
public class MeasureDnurseActivity  extends BaseActivity {

    //日志TAG
    private static final String TAG = "MeasureDnurseActivity";

    //血糖结果文本
    private TextView tvDnurseVal;

    //游标指示点
    private ImageView imgDnurseStep1;
    private ImageView imgDnurseStep2;
    private ImageView imgDnurseStep3;

    //操作指示
    private ImageView imgDnurseAction1;
    private ImageView imgDnurseAction2;
    private ImageView imgDnurseAction3;

    //测量结果图片
    private ImageView imgDnurseResult;

    //信息文本
    private TextView tvInfo;

    //详细时间选择列表
    private Spinner spinnerMeasureTime;

    // 用于关闭前停止post
    private boolean closing = false;
    /**
     * Built during field initialisation, so it is bound to the looper of the thread that creates
     * the activity.
     */
    private Handler handler = new Handler();

    private int userId;
    private int deviceId = 0;  // 用0表示没有写入数据库

    // 测试结果变量
    private float mTestResult;
    /**
     * Filled by onSuccess and read in case 8 of statusRunnable, where a valid reading is saved
     * with this timestamp.
     */
    private Calendar mTime;
    private String mDeviceSN;

    // 测试回调函数
    private IMeasureDataResultCallback iMeasureDataResultCallback =
            new IMeasureDataResultCallback() {
                //测试结果通过此函数返回 (1: 血糖值, 2: 测量时间, 3: 设备序列号)
                @Override
                public void onSuccess(SparseArray<Object> results) {
                    if(!closing) {
                        // Runs on the meter library's callback. The values are only kept here and
                        // are read later when status 8 is handled in statusRunnable, so this must
                        // arrive before that status.
                        mTestResult = (Float) results.get(1);
                        mTime = (Calendar) results.get(2);
                        mDeviceSN = (String) results.get(3);
                    }
                }

                //测试过程中状态、进度通过此函数返回
                @Override
                public void onMeasuring(int status, int nProgress) {
                    if(!closing) {
                        // Each post carries its own status and progress, so posts that queue up
                        // before the main thread runs them each show the values they came with.
                        // The handler was created on the UI thread, so statusRunnable runs there and
                        // may touch views.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mStatus = status;
                                mProgress = nProgress;
                                statusRunnable.run();
                            }
                        });
                    }
                }
            };

    // 测量状态
    private int mStatus;
    // 测量进度
    private int mProgress;

    //测试实例
    private DnurseDeviceTest mDeviceTest;

    /**
     * Turns the latest mStatus and mProgress into screen text and indicators; every call comes
     * through a handler post from onMeasuring.
     */
    Runnable statusRunnable = new Runnable() {

        @Override
        public void run() {
            // Codes 1, 2 and 7 set this but never call showStatus, so the indicators from the
            // previous step stay on screen; codes 9 to 17 and unknown codes leave it false and end
            // with everything hidden.
            boolean showed = false;

            switch (mStatus) {
                case 0:
                    tvInfo.setText("\u8bf7\u63d2\u5165\u7cd6\u62a4\u58eb");

                    showStatus(1);
                    showed = true;

                    break;

                case 1:
                    tvInfo.setText("\u901a\u4fe1\u4e2d");

                    showed = true;

                    break;

                case 2:
                    tvInfo.setText("\u8bc6\u522b\u4e2d");

                    showed = true;

                    break;

                case 3:
                    tvInfo.setText("\u8bf7\u63d2\u5165\u8bd5\u7eb8");

                    showStatus(2);
                    showed = true;

                    break;

                case 4:
                    tvInfo.setText("\u8bf7\u6ef4\u8840");

                    showStatus(3);
                    showed = true;

                    break;

                case 5:
                    tvInfo.setText("\u8bf7\u66f4\u6362\u8bd5\u7eb8");

                    showStatus(2);
                    showed = true;

                    break;

                case 6:
                    tvInfo.setText("\u8bf7\u63d2\u5165\u8bd5\u7eb8");

                    showStatus(2);
                    showed = true;

                    break;

                case 7:
                    // The progress number is appended after a line break as plain decimal text,
                    // for example progress 40 adds the line "40".
                    tvInfo.setText("\u8bf7\u7a0d\u5019\n"+String.valueOf(mProgress));
                    showed = true;

                    break;

                case 8:
                {
                    // Only the first finished reading in this activity adds a device row; later
                    // readings reuse deviceId as long as the id read back is nonzero.
                    if(deviceId == 0) {
                        // 添加设备到数据库
                        Device device = new Device();
                        device.setUserId(userId);
                        device.setName("Dnurse");
                        device.setAddress(mDeviceSN);
                        DbHelper.setDevice(MeasureDnurseActivity.this, device);
                        deviceId = device.getId();
                    }

                    // 数据处理
                    int type = spinnerMeasureTime.getSelectedItemPosition() + 1;
                    // The slot label comes from the same selection, so a choice at position 0 is
                    // stored as type 1 together with that entry's text.
                    String typeDesc = spinnerMeasureTime.getSelectedItem().toString();
                    String msg;
                    String retDesc;
                    // Too-low and too-high readings take the branches that save and upload nothing
                    // and leave the activity result unchanged.
                    if(DnurseConstant.isLowValue(mTestResult)) {
                        msg = "\u592a\u4f4e";
                        retDesc = "\u8840\u7cd6\u6d4b\u91cf\u65e0\u6548\uff0c\u4f4e\u4e8e\u6709\u6548\u8303\u56f4";
                    } else if(DnurseConstant.isHighValue(mTestResult)) {
                        msg = "\u592a\u9ad8";
                        retDesc = "\u8840\u7cd6\u6d4b\u91cf\u65e0\u6548\uff0c\u9ad8\u4e8e\u6709\u6548\u8303\u56f4";
                    } else {
                        // In this branch result is always 0, and the range-valid text is stored in
                        // the record before retDesc is reused for display.
                        int result = 0;
                        retDesc = "\u8840\u7cd6\u6d4b\u91cf\u6709\u6548\uff0c\u5728\u6709\u6548\u8303\u56f4\u5185";

                        // Stored as a tenth-unit integer, rounded as the value shown: a reading of
                        // 5.67 becomes 57.
                        int gValue = Math.round(mTestResult * 10);

                        // mTime must already be set by onSuccess here, because this line
                        // dereferences it.
                        Date date = mTime.getTime();

                        Glu glu = new Glu();
                        glu.setUserId(userId);
                        glu.setDeviceId(deviceId);
                        glu.setType(type);
                        glu.setTypeDesc(typeDesc);
                        glu.setGlu(gValue);
                        glu.setResult(result);
                        glu.setResultDesc(retDesc);
                        glu.setTime(Utils.formatDateTime(date));
                        glu.setSync(1);
                        glu.setRecordId(0);
                        msg = String.format("%.1f", mTestResult);
                        // The saved record keeps the earlier description while the screen shows
                        // the value line; a reading of 5.67 shows as "5.7" followed by the unit,
                        // formatted with the default locale.
                        retDesc = "\u8840\u7cd6" + msg + "mmol/L";

                        // The record is stored before uploadGlu is called, so the upload is given
                        // the id read back from the stored record.
                        DbHelper.setGlu(MeasureDnurseActivity.this, glu);
                        DbHelper.uploadGlu(MeasureDnurseActivity.this, "\u4e0a\u4f20\u8840\u7cd6\u6570\u636e", glu.getId(), null);
                        // Once set, RESULT_OK stays even if a later reading is out of range.
                        setResult(RESULT_OK);
                    }

                    if (!Utils.isEmpty(retDesc)) {
                        tvInfo.setText(retDesc);
                    }

                    showStatus(4);

                    tvDnurseVal.setText(msg);
                    showed = true;
                    break;
                }

                // Codes 9 to 17 only change the message; because showed stays false, every
                // indicator and the value text are hidden afterwards.
                case 9:
                    tvInfo.setText("\u8bbe\u5907\u7761\u7720");

                    break;
                case 10:
                    tvInfo.setText("\u8bbe\u5907\u4f4e\u7535");

                    break;
                case 11:
                    tvInfo.setText("\u8bbe\u5907\u672a\u6821\u51c6");

                    break;

                case 12:
                    tvInfo.setText("\u73af\u5883\u6e29\u5ea6\u592a\u4f4e\uff0c\u8bbe\u5907\u65e0\u6cd5\u6b63\u5e38\u5de5\u4f5c");

                    break;

                case 13:
                    tvInfo.setText("\u73af\u5883\u6e29\u5ea6\u592a\u9ad8\uff0c\u8bbe\u5907\u65e0\u6cd5\u6b63\u5e38\u5de5\u4f5c");

                    break;

                case 14:
                    tvInfo.setText("\u65e0\u6cd5\u8fde\u63a5\u8bbe\u5907\uff0c\u8bf7\u6253\u5f00\u7cfb\u7edf\u5f55\u97f3\u6743\u9650");

                    break;

                case 15:
                    tvInfo.setText("\u65e0\u6cd5\u8bfb\u53d6\u6570\u636e\uff0c\u8bf7\u6253\u5f00\u7cfb\u7edf\u5f55\u97f3\u6743\u9650");

                    break;

                case 16:
                    tvInfo.setText("\u901a\u4fe1\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u62d4\u63d2\u8bbe\u5907");

                    break;

                case 17:
                    tvInfo.setText("\u8bbe\u5907\u8d85\u65f6\u672a\u54cd\u5e94\uff0c\u8bf7\u91cd\u65b0\u62d4\u63d2\u8bbe\u5907");

                    break;

                default:
                    break;
            }

            // Calling showStatus(0) hides the step, action and result views together.
            if(!showed)
                showStatus(0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            //加载布局文件
            setContentView(R.layout.activity_measure_dnurse);

            //标题栏设置
            Utils.setTitleBar(this);

            // The caller receives RESULT_CANCELED unless at least one valid reading is saved
            // before the activity closes.
            setResult(RESULT_CANCELED);

            //获取当前用户ID
            Intent intent = getIntent();
            // If the launching intent has no extras, the exception is caught below and the
            // measurement is never started.
            userId = intent.getExtras().getInt("userId");

            //对象初始化
            tvInfo  = (TextView)this.findViewById(R.id.tvInfo);
            tvDnurseVal = (TextView)findViewById(R.id.tvDnurseVal);
            imgDnurseStep1 = (ImageView)findViewById(R.id.imgDnurseStep1);
            imgDnurseStep2 = (ImageView)findViewById(R.id.imgDnurseStep2);
            imgDnurseStep3 = (ImageView)findViewById(R.id.imgDnurseStep3);
            imgDnurseAction1 = (ImageView)findViewById(R.id.imgDnurseAction1);
            imgDnurseAction2 = (ImageView)findViewById(R.id.imgDnurseAction2);
            imgDnurseAction3 = (ImageView)findViewById(R.id.imgDnurseAction3);
            imgDnurseResult = (ImageView)findViewById(R.id.imgDnurseResult);

            tvInfo.setText("\u6b63\u5728\u542f\u52a8\u7cd6\u62a4\u58eb\u8840\u7cd6\u4eea");

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.dnurse_times, R.layout.dnurse_time_select_item);
            spinnerMeasureTime = (Spinner)findViewById(R.id.spinnerMeasureTime);
            spinnerMeasureTime.setAdapter(adapter);

            // 测量初始化，并开始测试
            mDeviceTest = new DnurseDeviceTest(getApplicationContext());
            // Started last, after all views and the spinner exist, because statusRunnable reads
            // them as soon as status posts arrive.
            mDeviceTest.startTest(iMeasureDataResultCallback);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

   @Override
   protected void onDestroy() {

       super.onDestroy();

       try {
           // 用于关闭前停止post
           closing = true;
           // Passing null drops every queued status post, and closing stops new ones from being
           // queued, so no runnable touches views after destruction.
           handler.removeCallbacksAndMessages(null);

           //停止测量，释放测试资源
           if (mDeviceTest != null)
               mDeviceTest.stopTest();

       } catch (Exception ex) {
           Log.e(TAG, ex.getMessage(), ex);
       }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

       try {
           switch(item.getItemId()) {

               // The title-bar home button closes the screen, which also runs onDestroy and stops
               // the test.
               case android.R.id.home:
                   finish();
                   return true;

           }

       } catch (Exception ex) {
           Log.e(TAG, ex.getMessage(), ex);
       }
       return super.onOptionsItemSelected(item);
   }

    /**
     * 设置不同的显示状态.
     *
     * @param status
     */
    private void showStatus(int status) {
        // Every indicator is hidden first, so each call shows at most one step pair or the result
        // pair, never leftovers from an earlier step.
        tvDnurseVal.setVisibility(View.INVISIBLE);
        imgDnurseStep1.setVisibility(View.INVISIBLE);
        imgDnurseStep2.setVisibility(View.INVISIBLE);
        imgDnurseStep3.setVisibility(View.INVISIBLE);
        imgDnurseAction1.setVisibility(View.INVISIBLE);
        imgDnurseAction2.setVisibility(View.INVISIBLE);
        imgDnurseAction3.setVisibility(View.INVISIBLE);
        imgDnurseResult.setVisibility(View.INVISIBLE);

        // Status 0, and any value other than 1 to 4, leaves every view hidden.
        switch (status) {
            case 0:
                break;
            case 1:
                imgDnurseStep1.setVisibility(View.VISIBLE);
                imgDnurseAction1.setVisibility(View.VISIBLE);
                break;
            case 2:
                imgDnurseStep2.setVisibility(View.VISIBLE);
                imgDnurseAction2.setVisibility(View.VISIBLE);
                break;
            case 3:
                imgDnurseStep3.setVisibility(View.VISIBLE);
                imgDnurseAction3.setVisibility(View.VISIBLE);
                break;
            case 4:
                imgDnurseResult.setVisibility(View.VISIBLE);
                tvDnurseVal.setVisibility(View.VISIBLE);
                break;
        }
    }
}
