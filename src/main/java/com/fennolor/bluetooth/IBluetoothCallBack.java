package com.fennolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.List;

/**
 * 蓝牙搜索与连接回调
 */
public interface IBluetoothCallBack {

	/** 异常：0 蓝牙未打开，1 搜索超时，2 没有蓝牙模块，3 启动搜索失败 */
	public void OnException(int exCode);

	/** 搜索到设备 */
	public void OnFindDevice(BluetoothDevice device);

	/** 搜索结束，devices 为本次搜索到的全部设备 */
	public void OnDiscoveryCompleted(List<BluetoothDevice> devices);

	/** 连接失败 */
	public void OnConnectFail(String errorMsg);

	/** 连接成功 */
	public void OnConnected(BluetoothSocket socket);
}
