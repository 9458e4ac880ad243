/*
 * Lets the user add a family member or edit an existing one, and saves the result on the server
 * and in the local database. onCreate reads the owner's account id and an optional User from the
 * launching intent, binds the form and prefills it through loadData. The birthday button opens a
 * date picker seeded from the field's current text. The save button runs submitData, which
 * validates the form and posts it; on success it stores the User locally and returns it to the
 * caller with RESULT_OK. Whether a User was passed in decides between adding (option "0") and
 * updating (option "1").
 */
package com.jalribex.fma;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.HttpResult;
import com.jalribex.fma.util.HttpUtil;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.MD5;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FamilyEditActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "FamilyEditActivity";
	
	/**
	 * Id of the account that owns the family member, taken from the "userId" extra; it is sent as
	 * "userid" and, when adding, is used to look up the owner's local record.
	 */
	private int userId;
	/**
	 * The member being edited, or null when adding one; this null check picks the add or update
	 * path in both loadData and submitData.
	 */
	private User user = null;

	private EditText editUserName;
	private RadioButton rbUserSexMale;
	private RadioButton rbUserSexFemale;
	private EditText editUserBirthday;
	private Button btnUserBirthday;
	private EditText editUserPoscode;
	private EditText editUserPhone;
	private Button btnUserSave;
	
	/**
	 * Form values captured by submitData before the request, so the asynchronous success callback
	 * can copy them into the saved User.
	 */
	private String name;
	private String sex;
	private String birthday;
	private String poscode;
	private String phone;
	
	/**
	 * Date last given to the picker; month is zero-based as Calendar returns it, so March is 2.
	 */
	private int year;
	private int month;
	private int day;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_family_edit);
			Utils.setTitleBar(this);
			
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			userId = bundle.getInt("userId");
			user = (User) bundle.getSerializable("user");

			editUserName = (EditText) findViewById(R.id.editUserName);
			rbUserSexMale = (RadioButton) findViewById(R.id.rbUserSexMale);
			rbUserSexFemale = (RadioButton) findViewById(R.id.rbUserSexFemale);
			editUserBirthday = (EditText) findViewById(R.id.editUserBirthday);
			// TYPE_NULL keeps the soft keyboard closed, so the birthday is entered through the
			// date picker rather than typed.
			editUserBirthday.setInputType(InputType.TYPE_NULL);
			editUserPoscode = (EditText) findViewById(R.id.editUserPoscode);
			editUserPhone = (EditText) findViewById(R.id.editUserPhone);
			btnUserBirthday = (Button) findViewById(R.id.btnUserBirthday);
			btnUserBirthday.setOnClickListener(this);
			btnUserSave = (Button) findViewById(R.id.btnUserSave);
			btnUserSave.setOnClickListener(this);
			
			// Must run after the views are bound, because loadData writes straight into them.
			loadData();
			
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
			case R.id.btnUserBirthday:
				selectBirthday();
				break;
			case R.id.btnUserSave:
				submitData();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
	
	// 用户出生日期选择框
	private void selectBirthday() {
		Date now = null;
		try {
			// Parses the current field text so the dialog opens on the date already chosen; an
			// empty field, or text Utils.toDate cannot turn into a date, falls back to today.
			String s = editUserBirthday.getText().toString();
			if (!Utils.isEmpty(s)) {
				now = Utils.toDate(s);
			}
			if (null == now) {
				now = new Date(System.currentTimeMillis());
			}
			final Calendar c = Calendar.getInstance();
			c.setTime(now);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			// The listener writes the picked day back into the same Calendar c, formats c with
			// Utils.formatDate and puts the text in the birthday field.
			new DatePickerDialog(FamilyEditActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							try {
								c.set(year, monthOfYear, dayOfMonth);
								String s = Utils.formatDate(c.getTime());
								editUserBirthday.setText(s);
							} catch (Exception ex) {
								Log.e(TAG, ex.getMessage(), ex);
							}
						}
					}, year, month, day).show();

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	// 显示本地数据
	private void loadData() {
		if (user != null) {
			editUserName.setText(user.getName());
			// Only the exact string that submitData stores for the male button checks male; any
			// other value checks the female button.
			if (user.getSex().equals("男")) {
				rbUserSexMale.setChecked(true);
				rbUserSexFemale.setChecked(false);
			} else {
				rbUserSexMale.setChecked(false);
				rbUserSexFemale.setChecked(true);
			}
			String birthday = user.getBirthday();
			// An empty stored birthday leaves the field blank, so the picker later opens on today.
			if (!Utils.isEmpty(birthday)) {
				editUserBirthday.setText(birthday);
			}

			// The form's poscode field shows the User's card number, and the success callback
			// writes it back with setCardNo.
			editUserPoscode.setText(user.getCardNo());
			editUserPhone.setText(user.getPhone());
		}
	}
	
	// 提交用户数据
	private void submitData() {
		// Checks run in the order name, birthday, phone and stop at the first empty one with an
		// alert; poscode may be left empty.
		name = editUserName.getText().toString();
		if (Utils.isEmpty(name)) {
			Utils.alert(this, "提示", "姓名不能为空");
			return;
		}
		
		if (rbUserSexMale.isChecked()) {
			sex = "男";
		} else {
			sex = "女";
		}
		
		birthday = editUserBirthday.getText().toString();
		if (Utils.isEmpty(birthday)) {
			Utils.alert(this, "提示", "出生日期不能为空");
			return;
		}
		
		phone = editUserPhone.getText().toString();
		if (Utils.isEmpty(phone)) {
			Utils.alert(this, "提示", "手机号码不能为空");
			return;
		}
		
		poscode = editUserPoscode.getText().toString();
		
		// With no User passed in, the request adds a member with an empty memid; otherwise it
		// updates the member with that User's id.
		String memId = "";
		String option = "0";
		if (user != null) {
			memId = String.valueOf(user.getId());
			option = "1";
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clienttype", "1"));
		params.add(new BasicNameValuePair("act", "getdata"));
		params.add(new BasicNameValuePair("code", "setfamily"));
		params.add(new BasicNameValuePair("option", option));
		// The token is the MD5.encrypt digest of the phone number, sent as returned.
		String token = MD5.encrypt(phone);
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
		params.add(new BasicNameValuePair("memid", memId));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("truename", name));
		// The server gets "0" for male and "1" for female, while the local User keeps the text
		// label set in sex.
		params.add(new BasicNameValuePair("sex", rbUserSexMale.isChecked() ? "0"
				: "1"));
		params.add(new BasicNameValuePair("poscode", poscode));
		params.add(new BasicNameValuePair("birthday", birthday));
		
		HttpUtil.doPost(this, "个人信息设置", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				try {
					HttpResult ret = Utils.isSuccess(response);
					if (ret.success && ret.obj != null) {
						// recordId is applied only when a new User is built; an edited member
						// keeps its own id.
						int recordId = ret.obj.getInt("memid");
						User usr = null;
						if (user == null) {
							usr = new User();
							usr.setId(recordId);
							usr.setUserId(userId);
							// A new member copies area, doctor and head icon from the owner's
							// local record, and gets group 2 with its fixed group name, member
							// count 0 and sync flag 0.
							User master = DbHelper.getUserById(FamilyEditActivity.this, userId);
							usr.setAreaId(master.getAreaId());
							usr.setDoctorId(master.getDoctorId());
							usr.setHeadIcon(master.getHeadIcon());
							usr.setGroupId(2);
							usr.setGroupName("家庭成员");
							usr.setMemNum(0);
							usr.setSync(0);
						} else {
							// The User received from the caller is modified in place and then
							// returned.
							usr = user;
						}
						usr.setName(name);
						usr.setPhone(phone);
						usr.setBirthday(birthday);
						usr.setCardNo(poscode);
						usr.setSex(sex);
						// The local database is written only after the server reports success, and
						// the saved User goes back to the caller under the "user" key.
						DbHelper.setUser(FamilyEditActivity.this, usr);
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("user", usr);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Utils.alert(FamilyEditActivity.this, "提示", "保存失败" + ret.msg);
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					Utils.alert(FamilyEditActivity.this, "错误", "保存失败");
				}
			}
			
			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
				// Errors that Utils.isConnectError reports as connection errors get no alert here;
				// any other error shows the save-failed alert.
				if (!Utils.isConnectError(ex)) {
					Utils.alert(FamilyEditActivity.this, "错误", "保存失败");
				}
			}
		});
	}
}
