/*
 * Loads a page in a WebView. The address comes from preferences under the key passed as prefKey,
 * with the webUrl extra used when that key holds nothing.
 */
package com.jalribex.fma;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalribex.fma.util.Utils;

/**
 * 网页页面：显示prefKey中保存的地址，没有时显示webUrl
 */
public class WebActivity extends BaseActivity {
	private static String TAG = "WebActivity";

	private WebView wvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_web);
			Utils.setTitleBar(this);

			Bundle bundle = getIntent().getExtras();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// With no extras, bundle is null; the exception is caught here and the page stays
			// blank.
			String url = pref.getString(bundle.getString("prefKey"), bundle.getString("webUrl"));
			Utils.setActivityTitle(this, bundle.getString("title"));

			wvContent = (WebView) findViewById(R.id.wvContent);
			// Setting a WebViewClient keeps followed links inside this WebView instead of handing
			// them to another app.
			wvContent.setWebViewClient(new WebViewClient());
			wvContent.loadUrl(url);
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
}
