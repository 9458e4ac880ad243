/*
 * Binds the logged-in user to a doctor found by phone number. The user id comes from default
 * preferences. On click, the phone field is checked, the stored user is loaded and a binddoctor
 * request is posted. When the server reports success with data, the returned doctor is saved
 * locally and linked to the user, its id is kept in preferences, and the screen closes.
 */
package com.jalribex.fma;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.HttpResult;
import com.jalribex.fma.util.HttpUtil;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.MD5;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 绑定医生
public class DoctorBindActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "DoctorBindActivity";

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	private EditText editDoctorPhone;
	private Button btnDoctorBind;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_doctor_bind);
			Utils.setTitleBar(this);

			pref = PreferenceManager.getDefaultSharedPreferences(this);
			// 0 when no user id has been stored.
			userId = pref.getInt("userId", 0);

			editDoctorPhone = (EditText) findViewById(R.id.editDoctorPhone);
			btnDoctorBind = (Button) findViewById(R.id.btnDoctorBind);

			btnDoctorBind.setOnClickListener(this);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnDoctorBind:
				bindDoctor();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void bindDoctor() {
		String docPhone = editDoctorPhone.getText().toString();
		if (Utils.isEmpty(docPhone)) {
			Utils.alert(this, "提示", "医生手机号不能为空");
			return;
		}

		// If no user is stored under userId, user.getPhone() below throws; onClick's catch only
		// logs this, so no request is sent.
		final User user = DbHelper.getUserById(this, userId);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clienttype", "1")); // 手机终端标识
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "binddoctor")); // 绑定医生功能码
		params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
		String token = MD5.encrypt(user.getPhone());
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("docphone", docPhone)); // 医生手机号
		HttpUtil.doPost(this, "绑定中", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				try {
					// A missing docinfo object or any parse error falls to the catch below and
					// shows the generic failure.
					HttpResult ret = Utils.isSuccess(response);
					// Both checks matter because ret.obj is read right after, so a success reply
					// without data is treated as a failure.
					if (ret.success && ret.obj != null) {
						// 保存医生信息
						User doctor = Utils.uiToUser(ret.obj.getJSONObject("docinfo"), 0);
						DbHelper.setUser(DoctorBindActivity.this, doctor);
						user.setDoctorId(doctor.getId());
						DbHelper.setUser(DoctorBindActivity.this, user);

						editor = pref.edit();
						editor.putInt("doctorId", doctor.getId());
						editor.commit();
						finish();
					} else {
						Utils.alert(DoctorBindActivity.this, "错误", "绑定医生失败" + ret.msg);
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					Utils.alert(DoctorBindActivity.this, "错误", "绑定医生失败");
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				// Connection errors get no alert from this screen.
				if (!Utils.isConnectError(ex)) {
					Utils.alert(DoctorBindActivity.this, "错误", "绑定医生失败");
				}
			}
		});
	}
}
