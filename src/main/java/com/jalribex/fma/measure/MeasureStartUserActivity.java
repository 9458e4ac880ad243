/*
 * Lists the patients of the logged-in account and opens MeasureStartDeviceActivity for the patient
 * tapped. The login id comes from the default shared preferences; loadUsers fetches the patients
 * through DbHelper, marks the first one as selected and binds SelectUserAdapter. Like the device
 * screen, it starts by reporting RESULT_CANCELED and passes RESULT_OK back up when the screens it
 * started report OK.
 */
package com.jalribex.fma.measure;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.util.List;

// 开始测量-选择用户
public class MeasureStartUserActivity extends BaseActivity {
	/**
	 * Same value as the device screen's code; each activity only receives results of its own
	 * launches, so they do not collide.
	 */
	private static int REQ_MEASURE = 1;

	private ListView lvSelectUser;
	private SharedPreferences pref;
	private int loginUserId;
	private List<User> users;
	/**
	 * -1 until a patient is chosen; loadUsers sets it to the first patient's id when the list is
	 * not empty.
	 */
	private int selectUserId = -1;
	private SelectUserAdapter userAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.activity_measure_start_user);

			Utils.setTitleBar(this);
			lvSelectUser = (ListView) findViewById(R.id.lvSelectUser);

			setResult(RESULT_CANCELED);

			pref = PreferenceManager.getDefaultSharedPreferences(this);
			// 0 when no login is stored, in which case the list gets no adapter and no click
			// handling.
			loginUserId = pref.getInt("userId", 0);

			if (loginUserId > 0) {
				loadUsers();

				lvSelectUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							if (users.size() > 0) {
								User user = users.get(position);
								selectUserId = user.getId();
								// Moves the marker to the tapped row; notifyDataSetInvalidated
								// makes the list redraw its rows so only this one shows the
								// marker.
								userAdapter.setSelectedIndex(position);
								userAdapter.notifyDataSetInvalidated();

								// A patient whose id is not positive is still marked but no device
								// screen opens.
								if (selectUserId > 0) {
									Intent intent = new Intent(MeasureStartUserActivity.this,
											MeasureStartDeviceActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("userId", selectUserId);
									intent.putExtras(bundle);
									startActivityForResult(intent, REQ_MEASURE);
								}
							}
						} catch (Exception ex) {
							Log.e("MeasureStartUserActivity", ex.getMessage(), ex);
						}
					}
				});
			}
		} catch (Exception ex) {
			Log.e("MeasureStartUserActivity", ex.getMessage(), ex);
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
			Log.e("MeasureStartUserActivity", ex.getMessage(), ex);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		try {
			if (requestCode == REQ_MEASURE) {
				if (resultCode == RESULT_OK) {
					// The device screen sends RESULT_OK only after one of its measuring screens
					// did, so OK here means a measurement was taken.
					setResult(RESULT_OK);
				}
			}
		} catch (Exception ex) {
			Log.e("MeasureStartUserActivity", ex.getMessage(), ex);
		}
	}

	// 读取患者列表
	private void loadUsers() {
		// The adapter is built over this list, so list positions and row positions match in the
		// click handler.
		users = DbHelper.findUsersByUserId(this, loginUserId);

		userAdapter = new SelectUserAdapter(this, R.layout.select_user_item, users);

		// With no patients the adapter keeps its selection at -1 and selectUserId stays -1.
		if (users.size() > 0) {
			userAdapter.setSelectedIndex(0);
			selectUserId = users.get(0).getId();
		}

		lvSelectUser.setAdapter(userAdapter);
	}
}
