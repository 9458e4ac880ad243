/*
 * Resets a forgotten password using a phone number and an SMS verification code. onCreate fills
 * the phone field with the "loginName" stored in default shared preferences. Tapping the code
 * label calls getIdentifyCode to request a code. The button calls getPass, which validates the
 * form and posts the phone, code and new password. On success the phone is saved back as
 * "loginName" and the activity finishes with RESULT_OK, while the Up button finishes with
 * RESULT_CANCELED.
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
import android.widget.TextView;

import com.jalribex.fma.util.HttpResult;
import com.jalribex.fma.util.HttpUtil;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.MD5;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetPassActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "GetPassActivity";

	private SharedPreferences pref;
	/**
	 * Created only in getPass's success callback, when the login name is saved.
	 */
	private SharedPreferences.Editor editor;
	
	private EditText editUserPhone;
	private EditText editIdentifyCode;
	private TextView tvIdentifyCode;
	private EditText editPassword;
	private EditText editPassword1;
	private Button btnGetPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_get_pass);
			Utils.setTitleBar(this);
			
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			
			editUserPhone = (EditText) findViewById(R.id.editUserPhone);
			editIdentifyCode = (EditText) findViewById(R.id.editIdentifyCode);
			tvIdentifyCode = (TextView) findViewById(R.id.tvGetIdentifyCode);
			editPassword = (EditText) findViewById(R.id.editPassword);
			editPassword1 = (EditText) findViewById(R.id.editPassword1);
			btnGetPass = (Button) findViewById(R.id.btnGetPass);
			
			// Prefills the last saved login name, or leaves the field empty when none is stored.
			String user = pref.getString("loginName", "");
			editUserPhone.setText(user);
			
			btnGetPass.setOnClickListener(this);
			tvIdentifyCode.setOnClickListener(this);
			
			
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				// An explicit cancel result lets the caller tell a back-out apart from a
				// successful reset.
				setResult(RESULT_CANCELED);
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
			case R.id.tvGetIdentifyCode:
				getIdentifyCode();
				break;
			case R.id.btnGetPass:
				getPass();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Only the phone is checked before the request, and userid is fixed at "0"; the server's reply
	 * only confirms sending, and the user then types the received code into editIdentifyCode.
	 */
	private void getIdentifyCode() {
		String phone = editUserPhone.getText().toString();
		if (Utils.isEmpty(phone)) {
			Utils.alert(this, "提示", "手机号不能为空");
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clienttype", "1")); // 手机终端标识
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "sendsmscode")); // 发送验证码功能码
		params.add(new BasicNameValuePair("userid", "0")); // 当前用户编号
		params.add(new BasicNameValuePair("phone", phone)); // 手机号
		// Here the digest is lowercased before being sent as the token, unlike in getPass.
		String md5Phone = MD5.encrypt(phone).toLowerCase();
		params.add(new BasicNameValuePair("token", md5Phone)); // MD5组合值
		HttpUtil.doPost(this, "获取中", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				try {
					HttpResult ret = Utils.isSuccess(response);
					// Both the success flag and a non-null obj are required; if either is missing,
					// the failure alert shows with the server's message appended.
					if (ret.success && ret.obj != null) {					
						Utils.alert(GetPassActivity.this, "错误", "验证码已发送，请查看手机");
					} else {
						Utils.alert(GetPassActivity.this, "错误", "验证码获取失败" + ret.msg);
					}
				} catch (Exception ex) {
					Utils.alert(GetPassActivity.this, "错误", "验证码获取失败");
				}
			}
			
			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				if (!Utils.isConnectError(ex)) {
					Utils.alert(GetPassActivity.this, "错误", "验证码获取失败");
				}
			}
		});
	}
	
	/**
	 * Checks run in order and stop at the first failure: phone, code, new password, confirmation,
	 * then an exact, case-sensitive match of the two passwords.
	 */
	private void getPass() {
		// Declared final because the success callback saves it as the login name.
		final String phone = editUserPhone.getText().toString();
		String identifyCode = editIdentifyCode.getText().toString();
		String password = editPassword.getText().toString();
		String password1 = editPassword1.getText().toString();
		
		if (Utils.isEmpty(phone)) {
			Utils.alert(this, "提示", "手机号不能为空");
			return;
		}
		
		if (Utils.isEmpty(identifyCode)) {
			Utils.alert(this, "提示", "验证码不能为空");
			return;
		}
		
		if (Utils.isEmpty(password)) {
			Utils.alert(this, "提示", "新密码不能为空");
			return;
		}
		
		if (Utils.isEmpty(password1)) {
			Utils.alert(this, "提示", "确认密码不能为空");
			return;
		}
		
		if (!password.equals(password1) ) {
			Utils.alert(this, "提示", "新密码和确认密码不一致");
			return;
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("clienttype", "1")); // 手机终端标识
        params.add(new BasicNameValuePair("act", "getdata"));
        params.add(new BasicNameValuePair("code", "fogetpass")); // 忘记密码功能码
        params.add(new BasicNameValuePair("phone", phone)); // 手机号
        // The MD5.encrypt output is sent as returned, without the lowercasing used in
        // getIdentifyCode.
        String token = MD5.encrypt(phone);
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("smscode", identifyCode)); // 验证码
        params.add(new BasicNameValuePair("newpass", password));
        HttpUtil.doPost(this, "找回密码中", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				try {
					HttpResult ret = Utils.isSuccess(response);
					if (ret.success && ret.obj != null) {					
						// 保存登录名
						editor = pref.edit();
						editor.putString("loginName", phone);
						// commit writes the preference synchronously, before setResult and finish
						// run.
						editor.commit();
						setResult(RESULT_OK);
						finish();
					} else {
						Utils.alert(GetPassActivity.this, "错误", "找回密码失败" + ret.msg);
					}
				} catch (Exception ex) {
					Utils.alert(GetPassActivity.this, "错误", "找回密码失败");
				}
			}
			
			@Override
			public void onError(Exception ex) {
				// Errors that Utils.isConnectError reports as connection errors get no alert; any
				// other error shows the failure alert.
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				if (!Utils.isConnectError(ex)) {
					Utils.alert(GetPassActivity.this, "错误", "找回密码失败");
				}
			}
		});
		
	}

}
