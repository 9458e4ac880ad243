/*
 * Runs a background thread that reads raw bytes from an Ireader and appends them to a static
 * Vector. AnalyseData drains that Vector from its head. Start replaces any running reader, and
 * Pause and Continue forward to it. Continue also empties the buffer first, so bytes received
 * before the pause are never parsed. When the read loop ends or fails, the thread marks the link
 * as down, and any failure calls OnConnectLose.
 */
package com.fennolor.pc300;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Ireader;

import java.io.EOFException;
import java.util.Vector;

public class Receive {

	// 静态向量动态数组用于存放串口接收到的原始数据
	public static Vector<Byte> originalData = new Vector<Byte>();

	/** 蓝牙连接状态 */
	public static boolean BLUETOOTH_STATE = true;

	/** 读线程 */
	private RecvThread recvThread; // 串口读消息线程

	private Ireader is;
	private ISpotCheckCallBack callBack;

	public Receive(Ireader is, ISpotCheckCallBack callBack) {
		this.is = is;
		this.callBack = callBack;
	}

	/**
	 * 开启读线程
	 */
	public void Start() {
		// Stopping the old thread first keeps a single reader appending to the shared buffer at a
		// time.
		if (recvThread != null) {
			recvThread.Stop();
			recvThread = null;
		}

		recvThread = new RecvThread();
		recvThread.start();
	}

	/**
	 * 停止读线程
	 */
	public void Stop() {
		if (recvThread != null) {
			recvThread.Stop();
			recvThread = null;
		}
	}

	/**
	 * 暂停读线程
	 */
	public void Pause() {
		if (recvThread != null)
			recvThread.Pause();
	}

	/**
	 * 恢复读线程
	 */
	public void Continue() {
		cleanData();
		if (recvThread != null)
			recvThread.Continue();
	}

	public void cleanData() {
		if (originalData != null)
			originalData.clear();
	}

	/**
	 * 
	 * @功能 串口读消息线程
	 */
	protected class RecvThread extends BaseThread {
		/**
		 * A single read fills at most 64 bytes; the loop appends only the len bytes it got.
		 */
		private byte[] buffer = new byte[64];

		@Override
		public void run() {
			super.run();
			this.setName(this.getClass().toString());
			BLUETOOTH_STATE = true;
			int len = 0;
			try {
				synchronized (this) {
					// A read of 0 adds nothing and the loop reads again; -1 (end of stream) is a lost link.
					while (!this.stop && is != null) {
						if (this.pause) {
							this.wait();
						}
						len = is.read(buffer);
						if (len < 0)
							throw new EOFException();
						for (int i = 0; i < len; i++) {
							originalData.add(buffer[i]);
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including the end-of-stream exception above, reports a lost
				// connection through the callback.
				callBack.OnConnectLose();
				e.printStackTrace();
			} finally {
				// This runs on every exit, including a normal stop.
				BLUETOOTH_STATE = false;
				is = null;
			}
		}
	}
}
