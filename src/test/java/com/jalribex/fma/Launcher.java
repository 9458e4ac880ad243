package com.jalribex.fma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalribex.fma.util.Const;
import com.jalribex.portal.PortalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, with Robolectric as its host (not a test: surefire runs it only
 * when named, see the README). The portal stand-in starts on a loopback port unless the setting
 * fma.server.host names one; the launcher copies that setting into Const.SERVER_HOST. It follows
 * the welcome screen to home, writes target/home.png and prints the texts of the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		if (System.getProperty("fma.server.host") == null) {
			System.setProperty("fma.server.host", PortalServer.start(0).getUrl());
		}
		Const.SERVER_HOST = System.getProperty("fma.server.host");
		System.out.println("portal: " + Const.SERVER_HOST);

		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next;
		// getNextStartedActivity removes the intent it returns, so each started screen is built
		// once. The loop ends on the last screen started, and that is the one drawn.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("screen: " + activity.getClass().getSimpleName());
			// Two seconds of looper time let delayed steps, such as the welcome screen's hand-off,
			// run and queue the next screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}

		View root = activity.getWindow().getDecorView();
		// These sizes must match the layout and the bitmap below, 480 by 800, or the picture is
		// cropped or left partly empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		File png = new File("target/home.png");
		FileOutputStream fos = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("title: " + activity.getTitle());
		printTexts(root);
		System.out.println("png: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Returns before descending, so nothing inside a hidden group is printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
