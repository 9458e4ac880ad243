/*
 * Wraps TextToSpeech so prompts are spoken only when the needTTS preference allows it, which
 * defaults to on, and the engine started with Chinese available. The enabled flag comes from the
 * preference, is cleared by the init callback on failure or missing language data, and is cleared
 * again by close.
 */
package com.jalribex.fma.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * 描 述：语音提示工具
 */
public class TtsTool {

	private static final String TAG = "TtsTool";

	private TextToSpeech tts = null;
	private boolean enabled = false;

	public TtsTool(Activity activity) {
		try {
			// 是否需要语音提示
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			enabled = pref.getBoolean("needTTS", true);
			if (enabled) {
				tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							// 没有中文语音数据时不再提示
							int ret = tts.setLanguage(Locale.CHINA);
							if (ret == TextToSpeech.LANG_MISSING_DATA || ret == TextToSpeech.LANG_NOT_SUPPORTED) {
								enabled = false;
							}
						} else {
							enabled = false;
						}
					}
				});
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	public void speak(String text) {
		if (enabled && tts != null && !Utils.isEmpty(text)) {
			// QUEUE_FLUSH drops any prompt still queued, so only the latest one is heard.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	public void close() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			// After close the tool stays silent; a new instance is needed to speak again.
			tts = null;
		}
		enabled = false;
	}
}
