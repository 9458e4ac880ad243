/*
 * Shows the welcome layout, then after 1.5 s opens MainActivity and finishes itself so that Back
 * does not return here.
 */
package com.jalribex.fma;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * 欢迎页面：稍停片刻后进入首页
 */
public class WelcomeActivity extends BaseActivity {
	private static String TAG = "WelcomeActivity";
	private static final int WELCOME_DELAY = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_welcome);
			// Cleared at once, so this static flag asks for no further welcome screens for the
			// rest of the process.
			ActivityCollector.NEED_WELCOME = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
						finish();
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			}, WELCOME_DELAY);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
}
