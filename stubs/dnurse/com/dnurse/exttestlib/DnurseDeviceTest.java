// Stand-in for the Dnurse meter SDK (not available here): a test session that the meter stand-in (DnurseMeter) reports into.
package com.dnurse.exttestlib;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;

import com.dnurse.DnurseDevTestDef.IMeasureDataResultCallback;

import java.util.Calendar;

/**
 * 糖护士测试：startTest 后等待血糖仪插入，血糖仪的每一步和结果通过回调返回（在主线程上，一步一个消息）
 */
public class DnurseDeviceTest {
	// 最近启动、尚未停止的测试，插入的血糖仪向它报告
	private static DnurseDeviceTest current = null;

	private final Handler handler;
	private IMeasureDataResultCallback callback = null;
	// 已排好的下一步的时间
	private long nextAt = 0;

	public DnurseDeviceTest(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void startTest(IMeasureDataResultCallback callback) {
		stopTest();
		this.callback = callback;
		current = this;
		// 等待插入血糖仪
		report(0, 0, 0);
	}

	public void stopTest() {
		handler.removeCallbacksAndMessages(this);
		callback = null;
		if (current == this) {
			current = null;
		}
	}

	static DnurseDeviceTest current() {
		return current;
	}

	// 在 delay 毫秒后（接在已排好的步骤之后）报告一个状态
	void report(long delay, final int status, final int progress) {
		post(delay, new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onMeasuring(status, progress);
				}
			}
		});
	}

	// 报告结果：先 onSuccess 返回数值、时间、序列号，再报告状态 8
	void result(long delay, final float value, final String serial) {
		post(delay, new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					SparseArray<Object> result = new SparseArray<Object>();
					result.put(1, Float.valueOf(value));
					result.put(2, Calendar.getInstance());
					result.put(3, serial);
					callback.onSuccess(result);
					callback.onMeasuring(8, 100);
				}
			}
		});
	}

	private void post(long delay, Runnable step) {
		long now = SystemClock.uptimeMillis();
		nextAt = Math.max(nextAt, now) + delay;
		handler.postAtTime(step, this, nextAt);
	}
}
