/*
 * Shows a toast at a chosen gravity and pixel offset instead of the default position.
 */
package com.jalribex.fma.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 * 
 */
public class ToastUtils {

	// 在指定位置显示提示
	public static void showMessage(Context context, String text, int duration, int gravity, int xOffset, int yOffset) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(gravity, xOffset, yOffset);
		toast.show();
	}
}
