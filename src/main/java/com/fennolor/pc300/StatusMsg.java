package com.fennolor.pc300;

import com.fennolor.base.BaseDate;

import java.util.Vector;

/**
 * 设备状态（解析线程写入）
 */
public class StatusMsg {

	/** 心电导联状态 0 未知 1 导联正常 2 导联脱落 */
	public static int ECG_LEAD_STATUS = 0;

	/** 心电测量状态 */
	public static final int ECG_MEAUSESTATE_STOP = 0;
	public static final int ECG_MEAUSESTATE_START = 1;
	public static final int ECG_MEAUSESTATE_RUNING = 2;
	public static int ECG_MEAUSESTATE = ECG_MEAUSESTATE_STOP;

	/** 心电波形缓存 */
	public static Vector<BaseDate.ECGData> ECG_WAVE = new Vector<BaseDate.ECGData>();

	public static void cleanECGWAVE() {
		ECG_WAVE.clear();
	}

	/**
	 * 血压错误码表，下标为设备上报的序号（低7位），值为回调中的 nBPErr。
	 * 1 气袋没绑好，2 超压保护，3 测不到有效脉搏，4 干预太多，5 结果数值有误，6 漏气，
	 * 0 其他测量错误，11 仪器故障（10 表示测量成功，不在表中）。
	 */
	public static int[] NIBP_ERROR_0 = new int[128];
	public static int[] NIBP_ERROR_1 = new int[128];

	static {
		// 128 entries cover every 7-bit index. NIBP_ERROR_0 maps 1..6 to themselves and all other
		// indexes to 0; NIBP_ERROR_1 gives 11 for every index.
		for (int i = 0; i < 128; i++) {
			NIBP_ERROR_0[i] = (i >= 1 && i <= 6) ? i : 0;
			NIBP_ERROR_1[i] = 11;
		}
	}
}
