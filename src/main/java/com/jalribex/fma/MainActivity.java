/*
 * Runs the home screen of a health-monitoring app: it shows login state, a count of abnormal
 * latest readings, the newest reading with its unit, and which kinds of records exist, and it
 * routes taps to login, measuring, record, chart, message and web screens. After a login, a
 * returned measurement or a start with a stored user, it runs a chained sync on the main-thread
 * handler: fetch the latest readings from the server, download each table in turn, upload each
 * table's pending rows, and finally redraw the status panel. The sync steps share currTable,
 * needUploadIds, currUploadIndex and syncing, and each step posts the next message instead of
 * calling it directly. Bluetooth is switched on at start and switched off on destroy only when
 * this screen was the one that enabled it.
 */
package com.jalribex.fma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.fma.chart.ChartActivity;
import com.jalribex.fma.chart.EcgListActivity;
import com.jalribex.fma.chart.RecordActivity;
import com.jalribex.fma.chart.RecordLastActivity;
import com.jalribex.fma.entity.LastData;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.measure.MeasureStartUserActivity;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.HttpResult;
import com.jalribex.fma.util.HttpUtil;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.ImageLoader;
import com.jalribex.fma.util.MD5;
import com.jalribex.fma.util.SqlUtils;
import com.jalribex.fma.util.ToastUtils;
import com.jalribex.fma.util.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every clickable view wired in onCreate routes to onClick below, which tells them apart by view
 * id, while the icon strip is handled by tag in its default branch.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "MainActivity";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; a return for
     * REQ_MSG refreshes the message badge whatever the result code.
     */
    private static final int REQ_LOGIN = 1;
    private static final int REQ_MEASURE = 2;
    private static final int REQ_USER = 3;
    private static final int REQ_MSG = 4;

    private SharedPreferences pref;

    private ViewGroup divUserNoLogin;
    private ViewGroup divUserIsLogin;
    private ViewGroup divHealthStatus;
    private ViewGroup divLastData;
    private ViewGroup divLastDataTips;
    private ViewGroup divDataIcon;
    private ViewGroup divHomeRecord;
    private ViewGroup divHomeMsg;
    private ViewGroup divHomeRss;
    private ViewGroup divHomeHealth;

    private Button btnUserLogin;
    private Button btnUserHelp;
    private Button btnStartMeasure;

    private ImageView ivHomeMsg;
    private ImageView ivHomeMsgTip;

    private ImageView imgHealthStatus;
    private TextView tvHealthStatusVal;

    private ImageView imgLastData;
    private TextView tvLastDataLbl;
    private TextView tvLastDataVal;
    private TextView tvLastDataUnit;
    private TextView tvLastDataDate;

    private ImageView imgLastDataNone;

    /**
     * Keyed by the tag of each icon view in divDataIcon, each entry holds the tooltip text and the
     * color shown when that kind of record exists; initDataIcons fills it before any listener is
     * attached.
     */
    private final Hashtable<String, DataIcon> dataIcons = new Hashtable<String, DataIcon>();

    /**
     * Re-read from preferences on every checkLogin call; 0 means nobody is logged in, and every
     * DbHelper query and sync request in this class uses the value last read.
     */
    private int userId;
    /**
     * Type key of the newest reading, set by showHealthStatus and read by showLastDataDetail to
     * choose a chart; it stays empty until data is shown or when no readings exist.
     */
    private String lastDataType = "";

    /**
     * Three parallel arrays indexed by currTable give the server type id, local table name and
     * progress label for each synced table. They must keep the same length and order, since
     * download and upload walk all of them from index 0 to tblNames.length - 1, which is 8 here.
     */
    private final String[] typeIds = new String[]{"6", "2", "8", "5", "7", "1", "3", "4", "0"};
    private final String[] tblNames = new String[]{"Temp", "Glu", "Urine", "SpO2", "Ecg", "Nib", "Activity", "Scale", "Msg"};
    private final String[] tipNames = new String[]{"体温", "血糖", "尿酸", "血氧", "心电", "血压", "运动", "体重", "消息"};

    /**
     * Index into the arrays above for the table being synced; -1 means no table has started, so
     * the first increment selects index 0.
     */
    private int currTable = -1;
    /**
     * Row ids of the current table still waiting for upload, with currUploadIndex pointing at the
     * next one to send; resetSync clears both.
     */
    private List<Integer> needUploadIds = new ArrayList<Integer>();
    private int currUploadIndex = -1;
    /**
     * True while a sync's progress dialog is open; cancelling the dialog clears it, and
     * syncDownload and syncUpload check it before each step so the chain winds down after the
     * request in flight.
     */
    private boolean syncing = false;

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Holds the result of enable(), so closeBluetooth turns the adapter off only when this screen
     * switched it on and leaves it alone when the user had it on already.
     */
    private boolean bluetoothEnabledByApp = false;
    private TextToSpeech tts = null;
    private ImageLoader il = null;
    /**
     * Set by showProgressDialog and nulled by closeProgressDialog; progress updates are skipped
     * while it is null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Message codes for the sync chain that handler runs.
     */
    private static final int SYNC_LAST = 11;
    private static final int SYNC_UPLOAD = 12;
    private static final int SYNC_DOWNLOAD = 13;
    private static final int SYNC_ERROR = 14;

    /**
     * Built on the main thread, so every sync step and its state change runs one at a time on that
     * thread even though network callbacks trigger them. Any exception in a step is logged and
     * turned into SYNC_ERROR, which resets the sync; the check on msg.what keeps a failure inside
     * resetSync from posting SYNC_ERROR again in a loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case SYNC_LAST:
                        syncLastData();
                        break;
                    case SYNC_UPLOAD:
                        syncUpload();
                        break;
                    case SYNC_DOWNLOAD:
                        syncDownload();
                        break;
                    case SYNC_ERROR:
                        resetSync();
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                if (msg.what != SYNC_ERROR) {
                    sendAction(SYNC_ERROR);
                }
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // When the welcome flag is set, this screen hands over to WelcomeActivity and finishes
            // without building its views.
            if (!ActivityCollector.NEED_WELCOME) {
                setContentView(R.layout.activity_main);
                Utils.setTitleBar(this);

                // Filled before the icon listeners are attached, so a tap on an icon finds its
                // tooltip entry.
                initDataIcons();

                divDataIcon = (ViewGroup) findViewById(R.id.divDataIcon);
                // Each child of the icon strip is cast to ImageView and routed to onClick, where
                // its tag picks a tooltip; showHealthStatus reads the same tags, so each child
                // needs a non-null tag.
                for (int i = 0; i < divDataIcon.getChildCount(); i++) {
                    ImageView ivIcon = (ImageView) divDataIcon.getChildAt(i);
                    ivIcon.setOnClickListener(this);
                }

                divUserIsLogin = (ViewGroup) findViewById(R.id.divUserIsLogin);
                divHealthStatus = (ViewGroup) findViewById(R.id.divHealthStatus);
                imgHealthStatus = (ImageView) findViewById(R.id.imgHealthStatus);
                tvHealthStatusVal = (TextView) findViewById(R.id.tvHealthStatusVal);

                divLastData = (ViewGroup) findViewById(R.id.divLastData);
                imgLastData = (ImageView) findViewById(R.id.imgLastData);

                tvLastDataLbl = (TextView) findViewById(R.id.tvLastDataLbl);
                tvLastDataVal = (TextView) findViewById(R.id.tvLastDataVal);
                tvLastDataUnit = (TextView) findViewById(R.id.tvLastDataUnit);
                tvLastDataDate = (TextView) findViewById(R.id.tvLastDataDate);
                divLastDataTips = (ViewGroup) findViewById(R.id.divLastDataTips);
                imgLastDataNone = (ImageView) findViewById(R.id.imgLastDataNone);

                divUserNoLogin = (ViewGroup) findViewById(R.id.divUserNoLogin);
                btnUserLogin = (Button) findViewById(R.id.btnUserLogin);
                btnUserHelp = (Button) findViewById(R.id.btnUserHelp);

                btnStartMeasure = (Button) findViewById(R.id.btnStartMeasure);

                divHomeRecord = (ViewGroup) findViewById(R.id.divHomeRecord);
                divHomeMsg = (ViewGroup) findViewById(R.id.divHomeMsg);
                divHomeRss = (ViewGroup) findViewById(R.id.divHomeRss);
                divHomeHealth = (ViewGroup) findViewById(R.id.divHomeHealth);

                ivHomeMsg = (ImageView) findViewById(R.id.ivHomeMsg);
                ivHomeMsgTip = (ImageView) findViewById(R.id.ivHomeMsgTip);

                btnUserLogin.setOnClickListener(this);
                btnUserHelp.setOnClickListener(this);
                divHealthStatus.setEnabled(true);
                divHealthStatus.setOnClickListener(this);
                divLastData.setEnabled(true);
                divLastData.setOnClickListener(this);
                btnStartMeasure.setOnClickListener(this);
                divHomeRecord.setOnClickListener(this);
                divHomeMsg.setOnClickListener(this);
                divHomeRss.setOnClickListener(this);
                divHomeHealth.setOnClickListener(this);

                // The loader and preferences are created before checkLocalDB, initCache, openTTS
                // and checkLogin, which all read pref, and before any sync can reach
                // showHealthStatus, which draws through il.
                il = new ImageLoader(this, 0, 0, false);
                pref = PreferenceManager.getDefaultSharedPreferences(this);
                Utils.setFileDir(this, pref);

                checkLocalDB();

                initCache();
                openTTS();

                // checkLogin also switches the logged-in and logged-out panels, so the views above
                // must be found first; a stored user id starts the sync right away.
                if (checkLogin()) {
                    sendAction(SYNC_LAST);
                }
            } else {
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Compares the stored schema version with Const.LOCAL_DB_VERSION, the stored value defaulting
     * to 0 on a first run. On a mismatch it logs the user out, calls DbHelper.getUserId and
     * records the current version, so this block runs once per version change.
     */
    private void checkLocalDB() {
        int localDbVersion = pref.getInt("localDbVersion", 0);
        if (localDbVersion != Const.LOCAL_DB_VERSION) {
            Utils.logout(this);
            DbHelper.getUserId(MainActivity.this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("localDbVersion", Const.LOCAL_DB_VERSION);
            editor.commit();
        }
    }

    /**
     * Keys match the tags of the icon views; when choosing an icon's color, showHealthStatus maps
     * hr to the nib records and run and sleep to the activity records.
     */
    private void initDataIcons() {
        dataIcons.put("nib", new DataIcon("血压", Color.parseColor("#08b2eb")));
        dataIcons.put("hr", new DataIcon("心率", Color.parseColor("#fd745d")));
        dataIcons.put("glu", new DataIcon("血糖", Color.parseColor("#69e4dc")));
        dataIcons.put("spo2", new DataIcon("血氧", Color.parseColor("#fcd745")));
        dataIcons.put("ecg", new DataIcon("心电", Color.parseColor("#5aadf6")));
        dataIcons.put("temp", new DataIcon("温度", Color.parseColor("#fc9154")));
        dataIcons.put("urine", new DataIcon("尿酸", Color.parseColor("#91a354")));
        dataIcons.put("run", new DataIcon("运动", Color.parseColor("#61fc5f")));
        dataIcons.put("sleep", new DataIcon("睡眠", Color.parseColor("#a15fc4")));
        dataIcons.put("scale", new DataIcon("体重", Color.parseColor("#9fc154")));
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Runs on every start, so Bluetooth is switched back on each time this screen returns
            // to the foreground.
            openBluetooth();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the image loader and the speech engine, and disables Bluetooth only if this
        // screen enabled it.
        try {
            if (il != null) {
                il.clearEx();
            }
            closeTTS();
            closeBluetooth();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.main, menu);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                // The user center needs a logged-in user; otherwise the login screen opens
                // instead.
                case R.id.action_user_center:
                    if (!checkLogin()) {
                        doLogin();
                    } else {
                        Intent intent = new Intent(this, UserCenterActivity.class);
                        startActivityForResult(intent, REQ_USER);
                    }
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        } catch (Exception ex) {
            // On failure the item falls back to the default handling.
            Log.e(TAG, ex.getMessage(), ex);
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // After a successful login or a finished measurement the full sync runs again, so the
            // status panel reflects the new data.
            if (requestCode == REQ_LOGIN) {
                if (resultCode == RESULT_OK) {
                    if (checkLogin()) {
                        sendAction(SYNC_LAST);
                    }
                }
            } else if (requestCode == REQ_MEASURE) {
                if (resultCode == RESULT_OK) {
                    sendAction(SYNC_LAST);
                }
            } else if (requestCode == REQ_USER) {
                // A RESULT_OK from the user center with no stored user id left means the user
                // logged out there, so login is offered at once.
                if (resultCode == RESULT_OK) {
                    if (!checkLogin()) {
                        doLogin();
                    }
                }
            } else if (requestCode == REQ_MSG) {
                // The message badge is recomputed on any return from the message screen, whatever
                // the result code.
                showMsgTip();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent;
            Bundle bundle;
            // These six ids need a logged-in user and open the login screen otherwise; the login,
            // registration and reading buttons below do not.
            switch (v.getId()) {
                case R.id.divHealthStatus:
                case R.id.divLastData:
                case R.id.divHomeRecord:
                case R.id.btnStartMeasure:
                case R.id.divHomeMsg:
                case R.id.divHomeHealth:
                    if (!checkLogin()) {
                        doLogin();
                    } else {
                        switch (v.getId()) {
                            case R.id.divHealthStatus:
                                intent = new Intent(this, RecordLastActivity.class);
                                bundle = new Bundle();
                                bundle.putInt("userId", userId);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                break;
                            // Opens a chart or a list that matches the newest reading's type.
                            case R.id.divLastData:
                                showLastDataDetail();
                                break;
                            case R.id.divHomeRecord:
                                intent = new Intent(this, RecordActivity.class);
                                bundle = new Bundle();
                                bundle.putInt("userId", userId);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                break;
                            case R.id.btnStartMeasure:
                                intent = new Intent(this, MeasureStartUserActivity.class);
                                startActivityForResult(intent, REQ_MEASURE);
                                break;
                            case R.id.divHomeMsg:
                                showMsgs();
                                break;
                            case R.id.divHomeHealth:
                                intent = new Intent(this, WebActivity.class);
                                bundle = new Bundle();
                                bundle.putString("webUrl", "http://selfcheck.example");
                                bundle.putString("title", "疾病自检");
                                bundle.putString("prefKey", "smartHealthUrl");
                                intent.putExtras(bundle);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case R.id.btnUserLogin:
                    intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, REQ_LOGIN);
                    break;
                case R.id.btnUserHelp:
                    intent = new Intent(this, RegisterUserActivity.class);
                    startActivity(intent);
                    break;
                case R.id.divHomeRss:
                    intent = new Intent(this, WebActivity.class);
                    bundle = new Bundle();
                    bundle.putString("webUrl", "http://www.news.example/wapnews.html");
                    bundle.putString("title", "微阅读");
                    bundle.putString("prefKey", "rssUrl");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                // Any other view is an icon of divDataIcon, told apart by its tag. The tooltip
                // appears 5 pixels left of and 120 pixels above the icon, so an icon at window
                // position (200, 600) gives a toast at (195, 480).
                default:
                    Object tag = v.getTag();
                    if (tag != null) {
                        String iconKey = tag.toString();
                        if (dataIcons.containsKey(iconKey)) {
                            DataIcon dataIcon = dataIcons.get(iconKey);
                            String iconTip = dataIcon.getTip();
                            int[] location = new int[2];
                            v.getLocationInWindow(location);
                            int x = location[0];
                            int y = location[1];
                            int xOffset = x - 5;
                            int yOffset = y - 120;
                            ToastUtils.showMessage(this, iconTip, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.LEFT, xOffset, yOffset);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Above 200 MiB (209,715,200 bytes) the cache is cleared and the user is told; above 100 MiB
     * (104,857,600 bytes) the user is only told to clear it.
     */
    private void initCache() {
        BigInteger cacheSize = Utils.cacheSize(this, pref);
        long cacheBytes = cacheSize.longValue();
        if (cacheBytes > 1024 * 1024 * 200) {
            Utils.clearFiles(this, pref);
            Utils.alert(this, "提醒", "缓存内容太多了，为了不占用过多的设备资源，程序已经自动清除了缓存内容。");
        } else if (cacheBytes > 1024 * 1024 * 100) {
            Utils.alert(this, "提醒", "缓存内容很多了，最好去参数设置那里清除一下缓存，以免影响程序使用。");
        }
    }

    /**
     * Speech output is on unless the needTTS preference is false; the engine starts asynchronously
     * and sets the China locale in onInit once it reports success.
     */
    private void openTTS() {
        boolean needTTS = pref.getBoolean("needTTS", true);
        if (needTTS) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.CHINA);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // 语言数据丢失或不支持
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing when speech was turned off and tts was never created; otherwise stop then
     * shutdown releases the engine.
     */
    private void closeTTS() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, and the exception this causes
     * at isEnabled is caught and shown as an alert. The adapter is looked up once and kept for
     * later starts.
     */
    private void openBluetooth() {
        try {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothEnabledByApp = bluetoothAdapter.enable();
            }
        } catch (Exception e) {
            Utils.alert(this, "提醒", "打开蓝牙失败");
        }
    }

    /**
     * Discovery is cancelled before the adapter is disabled.
     */
    private void closeBluetooth() {
        if (bluetoothAdapter != null && bluetoothEnabledByApp) {
            if (bluetoothAdapter.isEnabled()) {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.disable();
            }
        }
    }

    /**
     * Re-reads userId from preferences and returns true when it is non-zero. The panels are
     * switched and the title set only when the wrong panel is visible, so the user lookup for the
     * greeting runs on a change of state, not on every call.
     */
    private boolean checkLogin() {
        boolean ret = false;
        userId = pref.getInt("userId", 0);
        if (userId == 0) {
            if (divUserNoLogin.getVisibility() != View.VISIBLE) {
                divUserIsLogin.setVisibility(View.GONE);
                divUserNoLogin.setVisibility(View.VISIBLE);
                Utils.setActivityTitle(this, "301健康管家");
            }
        } else {
            ret = true;
            if (divUserIsLogin.getVisibility() != View.VISIBLE) {
                divUserNoLogin.setVisibility(View.GONE);
                divUserIsLogin.setVisibility(View.VISIBLE);

                User user = DbHelper.getUserById(this, userId);
                Utils.setActivityTitle(this, "欢迎您，" + user.getName());
            }
        }
        return ret;
    }

    /**
     * Users bound to a doctor (doctorId > 0) get the message list, started for REQ_MSG so the
     * badge refreshes on return; others are sent to bind a doctor first. Nothing happens when
     * userId is 0.
     */
    private void showMsgs() {
        if (userId > 0) {
            User user = DbHelper.getUserById(this, userId);
            if (user.getDoctorId() > 0) {
                Intent intent = new Intent(this, MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", userId);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQ_MSG);
            } else {
                Intent intent = new Intent(this, DoctorBindActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds the status panel from the locally stored latest readings. The count is the number
     * of readings whose level is not 1, and the newest reading is the one with the greatest time
     * string, which works because the times compare as text in the same year-first layout as the
     * starting value.
     */
    private void showHealthStatus() {
        int statusCode = 0;
        List<LastData> items = DbHelper.findLastDatasByUserId(this, userId);
        int lastDataCnt = 0;
        String lastDataLbl = "";
        String lastDataVal = "";
        String lastDataUnit = "";
        String lastDataDate = "";
        String lastDataImg = "health_last_bp";
        String lastDataTime = "1970-01-01 00:00:00";
        lastDataType = "";
        // Every reading adds to the count when its level is not 1; the newest one also sets the
        // label, value, type and the image name health_last_ plus its type.
        if (items != null && items.size() > 0) {
            lastDataCnt = items.size();
            for (int i = 0; i < items.size(); i++) {
                LastData lastData = items.get(i);
                String time = lastData.getTime();
                if (time.compareTo(lastDataTime) > 0) {
                    lastDataTime = time;
                    lastDataLbl = lastData.getTypeName();
                    lastDataVal = lastData.getValue();
                    lastDataType = lastData.getType();
                    lastDataImg = "health_last_" + lastDataType;
                }
                if (lastData.getLevel() != 1) {
                    statusCode++;
                }
            }
        }

        // The image name and the shown number are both capped at 9: a count of 3 gives
        // health_status3 and "3", while a count of 12 gives health_status9 and "9".
        String statusImg = "health_status";
        if (statusCode < 10) {
            statusImg += statusCode;
        } else {
            statusImg += 9;
        }
        String statusVal = String.valueOf(statusCode);
        if (statusCode > 9) {
            statusVal = "9";
        }
        int colorGreen = Color.parseColor("#000000");
        int colorYellow = Color.parseColor("#ff5043");
        int colorRed = Color.parseColor("#ff1b1a");
        int statusColor = colorGreen;
        // Zero abnormal readings show green, one or two show the first warning color, and three or
        // more show the second.
        if (statusCode <= 0) {
            statusColor = Color.parseColor("#49c56f");
        } else if (statusCode <= 2) {
            statusColor = colorYellow;
        } else {
            statusColor = colorRed;
        }

        il.loadRes(imgHealthStatus, statusImg);
        tvHealthStatusVal.setText(statusVal);
        tvHealthStatusVal.setTextColor(statusColor);

        // With no stored readings, a placeholder image takes the place of the detail block.
        if (lastDataCnt == 0) {
            divLastDataTips.setVisibility(View.GONE);
            imgLastDataNone.setVisibility(View.VISIBLE);
        } else {
            imgLastDataNone.setVisibility(View.GONE);
            divLastDataTips.setVisibility(View.VISIBLE);

            // Keeps the first 16 characters of the time, which are the date with hours and
            // minutes, and drops the seconds.
            lastDataDate = lastDataTime.substring(0, 16);
            il.loadRes(imgLastData, lastDataImg);
            // The unit is chosen by type key; a type not listed here leaves the unit empty.
            if (lastDataType.equals("bp")) {
                lastDataUnit = "mmHg";
            } else if (lastDataType.equals("bg")) {
                lastDataUnit = "mmol/L";
            } else if (lastDataType.equals("bo")) {
                lastDataUnit = "%";
            } else if (lastDataType.equals("hr")) {
                lastDataUnit = "次/分钟";
            } else if (lastDataType.equals("temp")) {
                lastDataUnit = "℃";
            } else if (lastDataType.equals("ecg")) {
                lastDataUnit = "次/分钟";
            }

            // Strips the unit text from the stored value so it is not shown twice, so "120/80mmHg"
            // becomes "120/80" beside the mmHg label; an empty unit leaves the value unchanged.
            lastDataVal = lastDataVal.replace(lastDataUnit, "");

            tvLastDataLbl.setText(lastDataLbl);
            tvLastDataVal.setText(lastDataVal);
            tvLastDataUnit.setText(lastDataUnit);
            tvLastDataDate.setText(lastDataDate);
        }

        // Each icon is colored when its record key has a positive count in findRecordIds and grey
        // otherwise; hr shares the nib records, and run and sleep share the activity records.
        Hashtable<String, Integer> dataIds = DbHelper.findRecordIds(this, userId);
        for (int i = 0; i < divDataIcon.getChildCount(); i++) {
            View child = divDataIcon.getChildAt(i);
            String iconKey = child.getTag().toString();
            String dataKey = iconKey;
            if (dataKey.equals("hr")) {
                dataKey = "nib";
            } else if (dataKey.equals("run") || dataKey.equals("sleep")) {
                dataKey = "activity";
            }
            if (dataIcons.containsKey(iconKey) && dataIds.containsKey(dataKey) && dataIds.get(dataKey) > 0) {
                DataIcon dataIcon = dataIcons.get(iconKey);
                child.setBackgroundColor(dataIcon.getColor());
            } else {
                child.setBackgroundColor(Color.parseColor("#999999"));
            }
        }

        showMsgTip();
    }

    /**
     * Swaps the plain message icon for the tip icon when the current user has any new messages;
     * INVISIBLE rather than GONE keeps the space of both icons in the layout.
     */
    private void showMsgTip() {
        int newMsgCnt = DbHelper.findNewMsgsCntByUserId(this, userId);
        if (newMsgCnt > 0) {
            ivHomeMsg.setVisibility(View.INVISIBLE);
            ivHomeMsgTip.setVisibility(View.VISIBLE);
        } else {
            ivHomeMsgTip.setVisibility(View.INVISIBLE);
            ivHomeMsg.setVisibility(View.VISIBLE);
        }
    }

    private void doLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, REQ_LOGIN);
    }

    /**
     * Posts rather than calls, so each sync step runs after the current handler message or network
     * callback has returned.
     */
    private void sendAction(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Marks the sync as running; cancelling the dialog only clears syncing, so the chain stops at
     * its next check and does not abort the request in flight.
     */
    private void showProgressDialog(String tips) {
        syncing = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(tips);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    syncing = false;
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Advances the bar by a fixed step per table phase: with 9 tables, cnt is 19 and 100 / 19
     * gives 5 by integer division, so the 18 calls made by the download and upload walks bring the
     * bar to 90.
     */
    private void updateProgressDialog(String tips) {
        if (progressDialog != null) {
            progressDialog.setMessage(tips);
            int cnt = tblNames.length * 2 + 1;
            int step = 100 / cnt;
            int p = progressDialog.getProgress();
            p += step;
            progressDialog.setProgress(p);
        }
    }

    /**
     * Nulling the field turns later updates and closes into no-ops until a new dialog is shown.
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * First sync step: it shows the dialog and posts the user id with a token made by MD5.encrypt
     * of the user's phone. A reply flagged as failed, or one without a body, still leads to doSync
     * and the downloads; only an exception while handling the reply or a transport error stops the
     * chain here.
     */
    private void syncLastData() {
        showProgressDialog("获取末次检查信息");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("clienttype", "1"));
        params.add(new BasicNameValuePair("act", "getdata"));
        params.add(new BasicNameValuePair("code", "getlast"));
        User user = DbHelper.getUserById(this, userId);
        String phone = user.getPhone();
        String token = MD5.encrypt(phone);
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("userid", String.valueOf(userId)));

        HttpUtil.doPost(this, "", "", params, new HttpUtilListener() {
            @Override
            public void onFinish(String response) {
                try {
                    HttpResult ret = Utils.isSuccess(response);
                    if (ret.success) {
                        if (ret.obj != null) {
                            // The reply also carries the latest app version, its download address
                            // and two notification flags, and the flags are saved to preferences
                            // as strings.
                            final String appver = ret.obj.getString("appver");
                            final String appurl = ret.obj.getString("appurl");
                            String isSendSms = ret.obj.getString("issendsms");
                            String isSendSysTip = ret.obj.getString("issendsystip");

                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("isSendSms", isSendSms);
                            editor.putString("isSendSysTip", isSendSysTip);
                            editor.commit();

                            boolean needUpdate = false;
                            if (!Utils.isEmpty(appver) && !Utils.isEmpty(appurl)) {
                                // 逐段比较版本号，位数多的段更大
                                String[] newVer = appver.split("\\."), currVer = Const.VERSION_A.split("\\.");
                                // For a server version of 1.10.0 against 1.9.3, the second
                                // segments differ in length, 2 against 1, so diff is 1 and an
                                // update is offered; 1.2.1 against 1.2 ties on the shared segments
                                // and wins by having more of them.
                                int diff = 0;
                                for (int i = 0; diff == 0 && i < Math.min(newVer.length, currVer.length); i++) {
                                    diff = newVer[i].length() != currVer[i].length() ? newVer[i].length() - currVer[i].length() : newVer[i].compareTo(currVer[i]);
                                }
                                if (diff > 0 || (diff == 0 && newVer.length > currVer.length)) {
                                    needUpdate = true;
                                }
                            }
                            // While the question is open the sync waits. Choosing yes drops the
                            // sync, opens the download address, logs out and closes every
                            // activity, while choosing no carries on with doSync.
                            if (needUpdate) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                dialog.setIcon(android.R.drawable.ic_dialog_info);
                                dialog.setTitle("确认");
                                dialog.setMessage("应用当前版本" + Const.VERSION_A + "，有新版本" + appver + "，是否要更新？");
                                dialog.setCancelable(true);
                                dialog.setPositiveButton("是",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                try {
                                                    resetSync();

                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    Uri url = Uri.parse(appurl);
                                                    intent.setData(url);
                                                    startActivity(intent);

                                                    Utils.logout(MainActivity.this);
                                                    ActivityCollector.finishAll();
                                                } catch (Exception ex) {
                                                    Log.e(TAG, ex.getMessage(), ex);
                                                }
                                            }
                                        });
                                dialog.setNegativeButton("否",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                try {
                                                    doSync(ret.obj);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, ex.getMessage(), ex);
                                                }
                                            }
                                        });
                                dialog.show();
                            } else {
                                doSync(ret.obj);
                            }
                        } else {
                            doSync(null);
                        }
                    } else {
                        doSync(null);
                    }
                } catch (Exception ex) {
                    // A failure while handling the reply closes the dialog and tells the user.
                    closeProgressDialog();
                    Log.e(TAG, ex.getMessage(), ex);
                    Utils.alert(MainActivity.this, "错误", "无法获取到末次检查信息");
                }
            }

            // A transport error closes the dialog; a connection failure is only logged, and any
            // other error is also shown to the user.
            @Override
            public void onError(Exception ex) {
                closeProgressDialog();
                Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
                if (!Utils.isConnectError(ex)) {
                    Utils.alert(MainActivity.this, "服务端错误", "无法获取到末次检查信息");
                }
            }
        });
    }

    /**
     * Replaces the user's stored latest readings with the server list, deleting first so that
     * readings the server no longer reports do not linger; a null reply or an empty list leaves
     * the old rows. The download step is posted in every case.
     */
    private void doSync(JSONObject ret) throws Exception {
        if (ret != null) {
            JSONArray list = ret.getJSONArray("list");
            if (list != null && list.length() > 0) {
                SqlUtils.set(MainActivity.this, "delete from LastData where userId=?", new Object[]{userId});

                int cnt = list.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject obj = list.getJSONObject(i);
                    LastData lastData = new LastData();
                    lastData.setUserId(userId);
                    lastData.setType(obj.getString("cetype"));
                    lastData.setTypeName(obj.getString("cename"));
                    // The level arrives as a string and is parsed, so a non-numeric level throws
                    // here.
                    lastData.setLevel(Integer.parseInt(obj.getString("celevel")));
                    lastData.setLevelName(obj.getString("celevelname"));
                    lastData.setValue(obj.getString("cevalue"));
                    lastData.setDesc(obj.getString("remark"));
                    lastData.setTime(obj.getString("inputtime"));
                    DbHelper.setLastData(MainActivity.this, lastData);
                }
            }
        }
        sendAction(SYNC_DOWNLOAD);
    }

    /**
     * Moves on to the next table while the sync is running and tables remain. After index 8, or
     * once the sync is cancelled, it sets currTable back to -1 and posts the upload step, which
     * starts its own walk from index 0.
     */
    private void syncDownload() {
        if (syncing && currTable != (tblNames.length - 1)) {
            currTable = currTable + 1;
            updateProgressDialog("下载" + tipNames[currTable] + "数据");
            doDownload();
        } else {
            currTable = -1;
            sendAction(SYNC_UPLOAD);
        }
    }

    /**
     * Downloads the current table in batches: the listener receives a count, and a positive count
     * fetches the same table again while zero posts SYNC_DOWNLOAD to move on. A failure posts
     * SYNC_ERROR and ends the sync.
     */
    private void doDownload() {
        DbHelper.downloadData(this, "", tblNames[currTable], userId, typeIds[currTable], new HttpUtilListener() {
            @Override
            public void onFinish(String response) {
                int cnt = Integer.parseInt(response);
                if (cnt > 0) {
                    doDownload();
                } else {
                    sendAction(SYNC_DOWNLOAD);
                }
            }

            @Override
            public void onError(Exception e) {
                sendAction(SYNC_ERROR);
            }
        });
    }

    /**
     * Returns the sync to its start: it closes the dialog, drops any queued step messages and
     * clears the table, index, flag and pending ids, so the next SYNC_LAST begins again from table
     * -1.
     */
    private void resetSync(){
        closeProgressDialog();
        handler.removeMessages(SYNC_LAST);
        handler.removeMessages(SYNC_UPLOAD);
        handler.removeMessages(SYNC_DOWNLOAD);
        currTable = -1;
        currUploadIndex = -1;
        syncing = false;
        needUploadIds.clear();
    }

    /**
     * Uploads pending rows one table at a time. With currTable at -1 and no ids, the first call
     * falls to the else branch and loads table 0; each id is then sent with syncData, which
     * advances currUploadIndex, until the index equals the list size and the next table is loaded.
     * The chain ends, and the status panel is redrawn, once the last table (index 8) is done or
     * the sync has been cancelled.
     */
    private void syncUpload() {
        if (!syncing || (currTable == (tblNames.length - 1) && currUploadIndex == needUploadIds.size())) {
            resetSync();
            showHealthStatus();
        } else {
            if (needUploadIds.size() > 0 && currUploadIndex < needUploadIds.size()) {
                int id = needUploadIds.get(currUploadIndex);
                DbHelper.syncData(this, "", tblNames[currTable], id, new HttpUtilListener() {
                    @Override
                    public void onFinish(String response) {
                        currUploadIndex = currUploadIndex + 1;
                        sendAction(SYNC_UPLOAD);
                    }

                    @Override
                    public void onError(Exception e) {
                        sendAction(SYNC_ERROR);
                    }
                });
            } else {
                currTable = currTable + 1;
                updateProgressDialog("同步" + tipNames[currTable] + "数据");
                // The ids that findIdsBySync returns for this table, called with 1 as its third
                // argument, become the upload list; a null result is replaced by an empty list so
                // the size checks above still hold.
                needUploadIds = DbHelper.findIdsBySync(this, tblNames[currTable], 1);
                if (needUploadIds == null) {
                    needUploadIds = new ArrayList<Integer>();
                }
                // Index 0 with an empty list meets the end test when this is the last table, and
                // otherwise moves straight on to the next table.
                currUploadIndex = 0;
                sendAction(SYNC_UPLOAD);
            }
        }
    }

    /**
     * Maps the newest reading's type to a chart button id that is passed to ChartActivity; ecg
     * opens the ECG list instead, and an empty or unknown type does nothing.
     */
    private void showLastDataDetail() {
        int chartId = 0;
        if (lastDataType.equals("bp")) {
            chartId = R.id.btnRecordNib;
        } else if (lastDataType.equals("bg")) {
            chartId = R.id.btnRecordGlu;
        } else if (lastDataType.equals("bo")) {
            chartId = R.id.btnRecordSpo2;
        } else if (lastDataType.equals("temp")) {
            chartId = R.id.btnRecordTemp;
        } else if (lastDataType.equals("hr")) {
            chartId = R.id.btnRecordHr;
        }
        if (chartId > 0) {
            Intent intentChart = new Intent(MainActivity.this, ChartActivity.class);
            Bundle bundleChart = new Bundle();
            bundleChart.putInt("userId", userId);
            bundleChart.putInt("chartId", chartId);
            intentChart.putExtras(bundleChart);
            startActivity(intentChart);
        } else {
            if (lastDataType.equals("ecg")) {
                Intent intentRecordEcg = new Intent(MainActivity.this, EcgListActivity.class);
                Bundle bundleRecordEcg = new Bundle();
                bundleRecordEcg.putInt("userId", userId);
                intentRecordEcg.putExtras(bundleRecordEcg);
                startActivity(intentRecordEcg);
            }
        }
    }
}
