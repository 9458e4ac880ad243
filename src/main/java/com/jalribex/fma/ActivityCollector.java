/*
 * Keeps a synchronized list of live activities so that finishAll can close every screen at once.
 */
package com.jalribex.fma;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 描 述：界面管理，记录打开的界面
 */
public class ActivityCollector {

	/**
	 * 启动时先显示欢迎界面，欢迎界面显示后清除
	 */
	public static boolean NEED_WELCOME = true;

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity))
			activities.add(activity);
	}

	public static synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	// 关闭所有界面
	public static synchronized void finishAll() {
		// Loops over a copy, since finishing activities may call removeActivity on the shared
		// list.
		List<Activity> list = new ArrayList<Activity>(activities);
		for (Activity activity : list) {
			if (!activity.isFinishing())
				activity.finish();
		}
		activities.clear();
	}
}
