/*
 * Every subclass joins ActivityCollector on create and leaves it on destroy, so the list holds
 * only activities not yet destroyed.
 */
package com.jalribex.fma;

import android.app.Activity;
import android.os.Bundle;

/**
 * 描 述：所有界面的基类，登记到ActivityCollector以便统一关闭
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
