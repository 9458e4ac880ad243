/*
 * Wraps the default Bluetooth adapter for classic device discovery and SPP connections, and
 * reports each outcome through an IBluetoothCallBack. discovery registers a broadcast receiver,
 * starts scanning and arms a 30 s timeout on the main looper. Whichever comes first, the finish
 * broadcast or the timeout, calls stopDiscovery, and the discovering flag keeps the other from
 * reporting again. Found devices are collected without duplicates in devices, which each new
 * discovery clears. connect cancels any scan and opens the socket on its own thread, so
 * OnConnected and OnConnectFail arrive off the main thread.
 */
package com.fennolor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 经典蓝牙操作：已配对设备、搜索、SPP 连接与断开
 */
public class BluetoothOpertion {
	private static final String TAG = "BluetoothOpertion";

	/** 串口服务 SPP */
	public static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** 搜索超时（毫秒） */
	private static final long DISCOVERY_TIMEOUT = 30000;

	private Context context;
	private IBluetoothCallBack callBack;
	private BluetoothAdapter adapter;
	private Handler handler = new Handler(Looper.getMainLooper());

	private boolean discovering = false;
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	public BluetoothOpertion(Context context, IBluetoothCallBack callBack) {
		this.context = context;
		this.callBack = callBack;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 已配对设备；没有蓝牙模块或蓝牙未打开时为空集合
	 */
	public Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> bonded = null;
		try {
			if (adapter != null && adapter.isEnabled()) {
				bonded = adapter.getBondedDevices();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		// Callers always get a set, and it is empty when there is no adapter, when Bluetooth is
		// off, or when the query threw.
		if (bonded == null) {
			bonded = new HashSet<BluetoothDevice>();
		}
		return bonded;
	}

	/**
	 * 搜索设备：每找到一个回调 OnFindDevice，结束时回调 OnDiscoveryCompleted
	 */
	public void discovery() {
		if (adapter == null) {
			callBack.OnException(2);
			return;
		}
		if (!adapter.isEnabled()) {
			callBack.OnException(0);
			return;
		}
		// Unregisters any receiver left from an earlier scan and cancels that scan before the
		// device list is reset.
		stopDiscovery();
		devices.clear();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
		// Set before startDiscovery so that the failure path below still unregisters the receiver.
		discovering = true;
		if (!adapter.startDiscovery()) {
			stopDiscovery();
			callBack.OnException(3);
			return;
		}
		handler.postDelayed(timeoutRunnable, DISCOVERY_TIMEOUT);
	}

	/**
	 * 停止搜索，可重复调用
	 */
	public void stopDiscovery() {
		// Removing the callback keeps a pending timeout from firing after the scan has already
		// ended.
		handler.removeCallbacks(timeoutRunnable);
		// Unregisters only while the receiver is registered, since unregistering a receiver that
		// is not registered throws.
		if (discovering) {
			discovering = false;
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
		try {
			if (adapter != null && adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * 在后台线程连接设备的 SPP 服务，结果回调 OnConnected 或 OnConnectFail
	 */
	public void connect(final BluetoothDevice device) {
		stopDiscovery();
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					callBack.OnConnected(socket);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					// A socket that failed to connect is closed before the failure is reported.
					if (socket != null) {
						disConnect(socket);
					}
					callBack.OnConnectFail(ex.getMessage());
				}
			}
		}, "bluetooth connect").start();
	}

	/**
	 * 断开连接
	 */
	public void disConnect(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// The flag is already false if the finish broadcast ended the scan, so in that case
			// the timeout reports nothing.
			if (discovering) {
				stopDiscovery();
				callBack.OnException(1);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// ACTION_FOUND can arrive more than once for one device during a scan; the
				// contains check keeps it to one callback per device.
				if (device != null && !devices.contains(device)) {
					devices.add(device);
					callBack.OnFindDevice(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (discovering) {
					// Stopping first lets the callback start a new discovery, and the copied list
					// is unaffected when that discovery clears devices.
					stopDiscovery();
					callBack.OnDiscoveryCompleted(new ArrayList<BluetoothDevice>(
							devices));
				}
			}
		}
	};
}
