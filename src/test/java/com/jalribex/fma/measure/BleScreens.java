// Test helper for the BLE screens: starts a screen for a user and runs the main looper while device stand-ins go on.
package com.jalribex.fma.measure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.jalribex.fma.entity.Device;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.portal.PortalServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

final class BleScreens {

	private BleScreens() {
	}

	/** the screen started as MeasureStartDeviceActivity starts it, with a speech engine that has Chinese */
	static <T extends Activity> T start(Class<T> screen, int userId) {
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("userId", userId);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// setup() has run onCreate through onResume, so the last engine made is the one this
		// screen created.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return activity;
	}

	static List<String> spoken() {
		// Only the last engine made is read, so this sees just the latest screen's speech.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** the records of a table that the portal stand-in received since it held `before` of them */
	static List<Map<String, String>> newRecords(PortalServer portal, String table, int before) {
		List<Map<String, String>> all = portal.records(table);
		// A `before` larger than the list gives an empty list instead of making subList throw;
		// before 5 with 3 records gives no records.
		return all.subList(Math.min(before, all.size()), all.size());
	}

	/** the devices stored for the user, as a screen stores each one it connects to */
	static int devices(Context ctx, int userId) {
		List<Device> list = DbHelper.findDevicesByUserId(ctx, userId);
		// A null list from the helper counts as no devices.
		return list == null ? 0 : list.size();
	}

	static void idle(long millis) {
		// Moves the main looper's clock ahead and runs what falls due, so delayed posts fire with
		// no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** today at hour:minute */
	static Calendar today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed so two calls with the same hour and minute compare
		// equal as times.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
