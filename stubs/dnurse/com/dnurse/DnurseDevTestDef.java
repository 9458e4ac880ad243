// Stand-in for the Dnurse meter SDK (not available here): its callback type and the meter's limits.
package com.dnurse;

import android.util.SparseArray;

/**
 * 糖护士测试定义：测量回调和血糖仪的有效范围
 */
public final class DnurseDevTestDef {

	private DnurseDevTestDef() {
	}

	/**
	 * 测量回调。onSuccess 返回结果（1: 血糖值 Float mmol/L, 2: 测量时间 Calendar, 3: 设备序列号 String），
	 * onMeasuring 返回测量状态和进度（8 = 结果已通过 onSuccess 返回）
	 */
	public interface IMeasureDataResultCallback {
		void onSuccess(SparseArray<Object> results);

		void onMeasuring(int status, int nProgress);
	}

	/**
	 * 血糖仪的有效范围 (mmol/L)
	 */
	public static final class DnurseConstant {
		public static final float LOW_VALUE = 1.1f;
		public static final float HIGH_VALUE = 33.3f;

		private DnurseConstant() {
		}

		// 低于有效范围
		public static boolean isLowValue(float value) {
			return value < LOW_VALUE;
		}

		// 高于有效范围
		public static boolean isHighValue(float value) {
			return value > HIGH_VALUE;
		}
	}
}
