/*
 * Turns commands into frames and sends them to the device from a worker thread. The static methods
 * build each frame with makeFrame and put it on one static queue, so any code can queue a command
 * without a reference to the thread. run takes the frames in order and passes each one to the
 * Isender.
 */
package com.fennolor.pc300;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Isender;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 命令发送线程。命令由静态方法组帧后放入队列，由当前线程经 Isender 发出。
 * 命令字与设备应答相同：血压 0x40、心电 0x30、设备ID/版本/时间 0xFF 等。
 */
public class SpotSendCMDThread extends BaseThread {
	/** 待发命令 */
	private static LinkedBlockingQueue<byte[]> cmdQueue = new LinkedBlockingQueue<byte[]>();

	private Isender sender;

	public SpotSendCMDThread(Isender sender) {
		this.sender = sender;
		// 上次连接未发出的命令作废
		cmdQueue.clear();
	}

	@Override
	public void run() {
		super.run();
		try {
			// poll waits at most 100 ms, so a Stop is noticed within about that time even when the
			// queue is empty.
			while (!stop) {
				synchronized (this) {
					// The loop also checks stop so that Stop, which calls Continue, can end a
					// paused thread.
					while (pause && !stop) {
						wait();
					}
				}
				byte[] cmd = cmdQueue.poll(100, TimeUnit.MILLISECONDS);
				if (cmd != null) {
					sender.send(cmd);
				}
			}
		} catch (Exception e) {
			// 发送失败由读线程报告断开
			e.printStackTrace();
		}
	}

	/**
	 * 组帧：AA 55 CMD LEN TYPE 数据 CS
	 */
	public static byte[] makeFrame(int cmd, int type, byte... data) {
		// LEN counts TYPE and CS as well as the data. For example, SendDateAndTime passes 6 data
		// bytes, which gives LEN 8 and a 12-byte frame; data must stay within 125 bytes for LEN to
		// fit the 2..127 range that Verifier accepts.
		int len = data.length + 2;
		byte[] frame = new byte[len + Verifier.FRAME_EXTRA];
		frame[0] = Verifier.HEAD_0;
		frame[1] = Verifier.HEAD_1;
		frame[2] = (byte) cmd;
		frame[3] = (byte) len;
		frame[4] = (byte) type;
		System.arraycopy(data, 0, frame, 5, data.length);
		// The checksum covers every byte before it, including the two header bytes.
		frame[frame.length - 1] = Verifier.calcCheckSum(frame, 0,
				frame.length - 1);
		return frame;
	}

	private static void sendCMD(int cmd, int type, byte... data) {
		cmdQueue.offer(makeFrame(cmd, type, data));
	}

	/** 开始测量血压 */
	public static void SendStartMeasure() {
		sendCMD(0x40, 1);
	}

	/** 停止测量血压 */
	public static void SendStopMeasure() {
		sendCMD(0x40, 2);
	}

	/** 开始测量心电 */
	public static void SendStartECG() {
		sendCMD(0x30, 1);
	}

	/** 停止测量心电 */
	public static void SendStopECG() {
		sendCMD(0x30, 2);
	}

	/** 查询设备版本与电量 */
	public static void SendCMDID() {
		sendCMD(0xFF, 2);
	}

	/** 查询血压模块状态 */
	public static void QueryBPStatus() {
		sendCMD(0x41, 0);
	}

	/** 查询血氧模块状态 */
	public static void QuerySPO2Status() {
		sendCMD(0x54, 0);
	}

	/** 查询血糖模块状态 */
	public static void QueryGULStatus() {
		sendCMD(0xE1, 0);
	}

	/** 查询体温模块状态 */
	public static void QueryTEMPStatus() {
		sendCMD(0x71, 0);
	}

	/** 查询心电模块版本 */
	public static void SendCMDECGVer() {
		sendCMD(0x31, 1);
	}

	/** 请求补发心电数据包 */
	public static void SendReissueECGPack() {
		sendCMD(0x32, 0);
	}

	/** 设备请求时间：年(后两位) 月 日 时 分 秒 */
	public static void SendDateAndTime() {
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence the +1, and only the last two digits of the year are
		// sent.
		sendCMD(0xFF, 3, (byte) (c.get(Calendar.YEAR) % 100),
				(byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH),
				(byte) c.get(Calendar.HOUR_OF_DAY),
				(byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND));
	}
}
