/*
 * Signs a user in with a login name and password, then pulls family and doctor records before
 * returning RESULT_OK to the screen that started this one. A click on the login button runs
 * doLogin, whose POST callback hands the reply to loginComplete. That method stores the user in
 * the local database and in default shared preferences, then calls getFamily, whose callback saves
 * the other records and finishes the activity. The register and get-password links open their own
 * screens for a result, and a successful return refills the name field from preferences.
 */
package com.jalribex.fma;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	private static String TAG=LoginActivity.class.getSimpleName();
	/**
	 * Request codes for the two child screens; onActivityResult handles both the same way.
	 */
	private static final int REQ_REGISTER=1;
	private static final int REQ_GET_PASS=2;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private EditText editUser;
	private EditText editPassword;
	private Button btnLogin;
	private TextView tvGetPass,tvRegisterUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		try{
			setContentView(R.layout.activity_login);
			
			// 登录页面初始化
			Utils.setTitleBar(this);
			pref=PreferenceManager.getDefaultSharedPreferences(this);
			
			editUser=(EditText)findViewById(R.id.editUser);
			editPassword=(EditText)findViewById(R.id.editPassword);
			btnLogin=(Button)findViewById(R.id.btnLogin);
			tvGetPass=(TextView)findViewById(R.id.tvGetPass);
			tvRegisterUser=(TextView)findViewById(R.id.tvRegisterUser);
			
			// Prefills the last name saved by loginComplete; the field is empty when no login has
			// been stored yet.
			String user=pref.getString("loginName", "");
			editUser.setText(user);

			btnLogin.setOnClickListener(this);
			tvGetPass.setOnClickListener(this);
			tvRegisterUser.setOnClickListener(this);
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
			switch(item.getItemId()){
			case android.R.id.home:
				// Leaving through the home arrow reports RESULT_CANCELED, so the caller can tell
				// it apart from a completed login.
				setResult(RESULT_CANCELED);
				this.finish();
				return true;
			}
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		try{
			switch(v.getId()){
			case R.id.btnLogin:
				doLogin();
				break;
			case R.id.tvGetPass:
				getPass();
				break;
			case R.id.tvRegisterUser:
				registerUser();
				break;
			}
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both child screens are expected to have written a new loginName into preferences before
		// returning RESULT_OK, so the name is reloaded and the old password is cleared. Any other
		// request or result leaves the fields as they are.
		if((requestCode==REQ_REGISTER || requestCode==REQ_GET_PASS) && resultCode==RESULT_OK){
			try{
				editUser.setText(pref.getString("loginName", ""));
				editPassword.setText("");
			}
			catch(Exception ex){
				Log.e(TAG,ex.getMessage(),ex);
			}
		}
	}
	
	// 注册用户
	private void registerUser(){
		Intent intent=new Intent(this,RegisterUserActivity.class);
		startActivityForResult(intent,REQ_REGISTER);
	}
	
	// 获取密码
	private void getPass(){
		Intent intent=new Intent(this,GetPassActivity.class);
		startActivityForResult(intent,REQ_GET_PASS);
	}

	// 登录
	private void doLogin(){
		String loginName=editUser.getText().toString();
		String password=editPassword.getText().toString();
		
		// Both empty checks run before any network call, and only the first missing field is
		// reported.
		if(Utils.isEmpty(loginName))
			Utils.alert(this, "提示", "用户不能为空");
		else if(Utils.isEmpty(password))
			Utils.alert(this, "提示", "密码不能为空");
		else{
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("clienttype","1"));
			params.add(new BasicNameValuePair("act","getdata"));
			params.add(new BasicNameValuePair("code","login"));
			params.add(new BasicNameValuePair("phone",loginName));
			params.add(new BasicNameValuePair("password",password));
			
			// The token is derived from the login name via MD5.encrypt. getFamily derives its
			// token from the stored phone of the same user.
			String token=MD5.encrypt(loginName);
			params.add(new BasicNameValuePair("token",token));
			
			// 调用接口
			HttpUtil.doPost(this,"登录中","",params,new HttpUtilListener(){
				@Override
				public void onFinish(String response) {
					loginComplete(response);
				}
				@Override
				public void onError(Exception e) {
					Log.e(TAG,"服务端错误："+e.getMessage(),e);
					// Connection failures raise no alert here; any other error shows one generic
					// message.
					if(!Utils.isConnectError(e))
						Utils.alert(LoginActivity.this,"错误","登录失败：用户或密码无效，或当前终端限制登录");
				}
			});
		}
	}

	// 登录成功后处理
	private void loginComplete(String response){
		User user=null;
		try{
			// user stays null unless the server reports success, returns an object, and uiToUser
			// builds a user from it. Every other path ends in the alert below, with the server's
			// message appended.
			HttpResult ret=Utils.isSuccess(response);
			if(ret.success && ret.obj!=null){
				user=Utils.uiToUser(ret.obj,0);	// 用户信息
				if(user!=null){
					DbHelper.setUser(this,user);
					
					// The name comes from the text field, not the server reply, so the next launch
					// shows exactly what was typed. userId is read later by MessageActivity to
					// find the member and their doctor.
					String loginName=editUser.getText().toString();
					editor=pref.edit();
					editor.putString("loginName",loginName);
					editor.putInt("userId",user.getId());
					editor.putInt("doctorId",user.getDoctorId());
					editor.putString("userName",user.getName());
					editor.commit();					
					
					// 获取同步家庭数据信息
					getFamily(user.getId(),user.getDoctorId());
					return;
				}
			}
			if(user==null)
				Utils.alert(this,"提示","登录失败"+ret.msg);
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
			Utils.alert(this,"错误","登录失败，用户或密码不正确");
		}
	}

	// 下载家庭信息
	private void getFamily(final int userId,final int doctorId){
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clienttype","1"));
		params.add(new BasicNameValuePair("act","getdata"));
		params.add(new BasicNameValuePair("code","getfamily"));
		// Relies on the record just written by loginComplete to supply the phone used for the
		// token.
		User user=DbHelper.getUserById(this,userId);
		String phone=user.getPhone();
		String token=MD5.encrypt(phone);
		params.add(new BasicNameValuePair("token",token));
		
		params.add(new BasicNameValuePair("userid",String.valueOf(userId)));
		
		// 调用接口
		HttpUtil.doPost(this,"","",params,new HttpUtilListener(){
			@Override
			public void onFinish(final String response) {
				try{
					HttpResult ret=Utils.isSuccess(response);
					if(ret.success && ret.obj!=null){
						JSONArray items=ret.obj.getJSONArray("list");
						if(items!=null && items.length()>0){
							for(int i=0;i<items.length();i++){
								// json->object
								JSONObject ui=items.getJSONObject(i);
								User user=Utils.uiToUser(ui,userId);
								// The list may contain the logged-in user; that entry is skipped
								// so the record saved by loginComplete is kept.
								if(user.getId()!=userId)
									DbHelper.setUser(LoginActivity.this,user);
							}
						}
						
						JSONObject obj=ret.obj.optJSONObject("docinfo");
						// The doctor record is stored only when the login reply carried a positive
						// doctorId.
						if(obj!=null && doctorId>0){
							User doctor=Utils.uiToUser(obj,0);
							if(doctor!=null)
								DbHelper.setUser(LoginActivity.this,doctor);
						}
						
						// This is the only place where this screen reports success to its caller.
						setResult(RESULT_OK);
						LoginActivity.this.finish();
					}
					else{
						Utils.alert(LoginActivity.this,"提示","登录失败，没有获取到医生信息"+ret.msg);
					}
				}
				catch(Exception ex){
					Log.e(TAG,ex.getMessage(),ex);
					Utils.alert(LoginActivity.this,"错误","登录失败，获取医生信息出错");
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG,"服务端错误："+e.getMessage(),e);
				if(!Utils.isConnectError(e))
					Utils.alert(LoginActivity.this,"错误","登录失败，获取医生信息服务端出错");
			}
		});
	}
	
}
