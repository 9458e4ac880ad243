/*
 * Shows the logged-in user and the family members stored under the same user id. loadUsers puts
 * the user's own record in the header and the other records in the list. The add button and a tap
 * on a member both open FamilyEditActivity, and the list is reloaded only when that screen returns
 * RESULT_OK. Logout calls Utils.logout and finishes with RESULT_OK.
 */
package com.jalribex.fma;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

// 用户中心：本人及家庭成员
public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "UserCenterActivity";
	/**
	 * Request code that identifies results coming back from FamilyEditActivity.
	 */
	private static final int REQ_FAMILY = 1;

	private TextView tvUserInfo;
	private ListView lvFamily;
	private Button btnFamilyAdd;
	private Button btnLogout;
	private int userId;
	private List<User> members = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_user_center);
			Utils.setTitleBar(this);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			userId = pref.getInt("userId", 0);

			tvUserInfo = (TextView) findViewById(R.id.tvUserInfo);
			lvFamily = (ListView) findViewById(R.id.lvFamily);
			btnFamilyAdd = (Button) findViewById(R.id.btnFamilyAdd);
			btnLogout = (Button) findViewById(R.id.btnLogout);

			btnFamilyAdd.setOnClickListener(this);
			btnLogout.setOnClickListener(this);
			lvFamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The tapped position indexes members directly because loadUsers builds
						// members and the adapter rows in the same order.
						editFamily(members.get(position));
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			});

			loadUsers();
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
			case R.id.btnFamilyAdd:
				editFamily(null);
				break;
			case R.id.btnLogout:
				Utils.logout(this);
				setResult(RESULT_OK);
				finish();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled edits leave the list unchanged.
		if (requestCode == REQ_FAMILY && resultCode == RESULT_OK) {
			try {
				loadUsers();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	// 添加（user为空）或修改家庭成员
	private void editFamily(User user) {
		Intent intent = new Intent(this, FamilyEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("userId", userId);
		// When there is no "user" extra, the editor adds a new member.
		if (user != null)
			bundle.putSerializable("user", user);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQ_FAMILY);
	}

	// 显示本人及家庭成员
	private void loadUsers() {
		// Cleared first so that a reload after editing does not duplicate members.
		members.clear();
		List<String> names = new ArrayList<String>();
		// A null result leaves the list empty.
		List<User> users = DbHelper.findUsersByUserId(this, userId);
		if (users != null) {
			for (User user : users) {
				// If no record matches userId, the header keeps its previous text.
				if (user.getId() == userId) {
					tvUserInfo.setText(user.getName() + "  " + user.getPhone());
				} else {
					members.add(user);
					names.add(user.getName() + "  " + user.getPhone());
				}
			}
		}
		lvFamily.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
