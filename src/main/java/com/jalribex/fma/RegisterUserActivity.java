/*
 * Creates a new account from a phone number, name and password. The form is checked field by
 * field, and the first problem found is shown as an alert; only after all checks pass is a
 * register request posted. On a successful reply with data, the phone is saved as loginName in
 * default preferences and the screen ends with RESULT_OK. Leaving through the home button ends it
 * with RESULT_CANCELED instead, so a caller can tell the two cases apart.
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

import com.jalribex.fma.util.HttpResult;
import com.jalribex.fma.util.HttpUtil;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.MD5;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 注册用户
public class RegisterUserActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "RegisterUserActivity";

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	private EditText editUserPhone;
	private EditText editUserName;
	private EditText editPassword;
	private EditText editPassword1;
	private Button btnRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_register_user);
			Utils.setTitleBar(this);

			pref = PreferenceManager.getDefaultSharedPreferences(this);

			editUserPhone = (EditText) findViewById(R.id.editUserPhone);
			editUserName = (EditText) findViewById(R.id.editUserName);
			editPassword = (EditText) findViewById(R.id.editPassword);
			editPassword1 = (EditText) findViewById(R.id.editPassword1);
			btnRegister = (Button) findViewById(R.id.btnRegister);

			btnRegister.setOnClickListener(this);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				// Tells the caller that no account was created.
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
			case R.id.btnRegister:
				register();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void register() {
		// Declared final so the response callback can store it after the request.
		final String phone = editUserPhone.getText().toString();
		String name = editUserName.getText().toString();
		String password = editPassword.getText().toString();
		String password1 = editPassword1.getText().toString();

		if (Utils.isEmpty(phone)) {
			Utils.alert(this, "提示", "手机号不能为空");
			return;
		}

		if (Utils.isEmpty(name)) {
			Utils.alert(this, "提示", "姓名不能为空");
			return;
		}

		if (Utils.isEmpty(password)) {
			Utils.alert(this, "提示", "密码不能为空");
			return;
		}

		if (Utils.isEmpty(password1)) {
			Utils.alert(this, "提示", "确认密码不能为空");
			return;
		}

		// Compared exactly as typed with no trimming, so a trailing space makes the two passwords
		// differ.
		if (!password.equals(password1)) {
			Utils.alert(this, "提示", "密码和确认密码不一致");
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clienttype", "1")); // 手机终端标识
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "register")); // 注册功能码
		params.add(new BasicNameValuePair("phone", phone)); // 手机号
		String token = MD5.encrypt(phone);
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("truename", name));
		params.add(new BasicNameValuePair("password", password));
		HttpUtil.doPost(this, "注册中", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				try {
					HttpResult ret = Utils.isSuccess(response);
					// A success reply without a result object counts as failure and shows ret.msg
					// after the prefix.
					if (ret.success && ret.obj != null) {
						// 保存登录名
						editor = pref.edit();
						editor.putString("loginName", phone);
						editor.commit();
						setResult(RESULT_OK);
						finish();
					} else {
						Utils.alert(RegisterUserActivity.this, "错误", "注册失败" + ret.msg);
					}
				} catch (Exception ex) {
					// Unlike onError, this path shows an alert without logging the exception.
					Utils.alert(RegisterUserActivity.this, "错误", "注册失败");
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				// Connection errors get no alert from this screen.
				if (!Utils.isConnectError(ex)) {
					Utils.alert(RegisterUserActivity.this, "错误", "注册失败");
				}
			}
		});
	}
}
