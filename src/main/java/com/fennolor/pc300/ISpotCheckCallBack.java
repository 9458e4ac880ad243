package com.fennolor.pc300;

import com.fennolor.base.BaseDate;

import java.util.List;

/**
 * 设备数据回调，在读/解析线程中调用
 */
public interface ISpotCheckCallBack {

	/** 蓝牙失去连接 */
	public void OnConnectLose();

	/** 设备ID */
	public void OnGetDeviceID(String deviceId);

	/** 设备版本与电量 */
	public void OnGetDeviceVer(int nHWMajor, int nHWMinor, int nSWMajor,
			int nSWMinor, int nPower, int nBattery);

	/** 心电开始/停止 */
	public void OnGetECGAction(boolean bStart);

	/** 心电实时数据 */
	public void OnGetECGRealTime(BaseDate.ECGData ecgData, int nHR,
			boolean bLeadOn);

	/** 心电测量结果 */
	public void OnGetECGResult(int nResult, int nHR);

	/** 心电模块版本 */
	public void OnGetECGVer(int nHWMajor, int nHWMinor, int nSWMajor,
			int nSWMinor);

	/** 血糖结果 */
	public void OnGetGlu(int nGlu, int nGluStatus);

	/** 血糖模块状态 */
	public void OnGetGluStatus(int nStatus, int nHWMajor, int nHWMinor,
			int nSWMajor, int nSWMinor);

	/** 血压开始/停止 */
	public void OnGetNIBPAction(boolean bStart);

	/** 血压实时袖带压 */
	public void OnGetNIBPRealTime(boolean bHeartbeat, int nBldPrs);

	/** 血压结果 */
	public void OnGetNIBPResult(boolean bHR, int nPulse, int nMAP, int nSYS,
			int nDIA, int nGrade, int nBPErr);

	/** 血压模块状态 */
	public void OnGetNIBPStatus(int nStatus, int nHWMajor, int nHWMinor,
			int nSWMajor, int nSWMinor);

	/** 血氧参数 */
	public void OnGetSpO2Param(int nSpO2, int nPR, int nPI, int nStatus,
			int nMode);

	/** 血氧波形 */
	public void OnGetSpO2Wave(List<BaseDate.Wave> waveData);

	/** 血氧模块状态 */
	public void OnGetSpO2Status(int nStatus, int nHWMajor, int nHWMinor,
			int nSWMajor, int nSWMinor);

	/** 体温结果 */
	public void OnGetTmp(boolean bManualStart, boolean bProbeOff, int nTmp,
			int nTmpStatus, int nResultStatus);

	/** 体温模块状态 */
	public void OnGetTmpStatus(int nStatus, int nHWMajor, int nHWMinor,
			int nSWMajor, int nSWMinor);

	/** 设备关机 */
	public void OnGetPowerOff();
}
