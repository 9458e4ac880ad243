/*
 * Uses one CRC-8 routine both to build outgoing command frames and to check incoming frames.
 * checkIntactCnt scans a byte queue with checkFrame while it holds the queue's lock, so other
 * Vector calls wait until the count is finished. It drops only leading junk bytes and leaves the
 * counted frames in the queue.
 */
package com.fennolor.pc300;

import java.util.Vector;

/**
 * 帧校验。帧格式：AA 55 CMD LEN TYPE 数据... CS，LEN 为 TYPE、数据与 CS 的字节数（2..127），
 * CS 为其前面所有字节的 CRC-8（多项式 0x07，初值 0）。发送命令与设备帧使用同一格式。
 */
public class Verifier {
	public static final byte HEAD_0 = (byte) 0xAA;
	public static final byte HEAD_1 = (byte) 0x55;

	/** 除 LEN 所计字节外的帧长：2 字节帧头、CMD、LEN */
	public static final int FRAME_EXTRA = 4;

	/** CRC-8 */
	public static byte calcCheckSum(byte[] buf, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			// Masking stops negative bytes from sign-extending. For the single byte 0x01, the
			// eight shifts give 0x07.
			crc ^= buf[i] & 0xff;
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x80) != 0) {
					crc = ((crc << 1) ^ 0x07) & 0xff;
				} else {
					crc = (crc << 1) & 0xff;
				}
			}
		}
		return (byte) crc;
	}

	/**
	 * 返回队列开头连续完整且校验正确的帧数。开头不能构成有效帧的字节（帧头不对、长度不对、
	 * 校验错）被丢弃，直到队列以有效帧开始或数据不足；之后遇到不完整或无效的帧即停止计数。
	 */
	public static int checkIntactCnt(Vector<Byte> q) {
		int cnt = 0;
		synchronized (q) {
			int pos = 0;
			while (true) {
				int size = q.size() - pos;
				int state = checkFrame(q, pos, size);
				if (state > 0) {
					cnt++;
					pos += state;
				} else if (state < 0 && cnt == 0) {
					// Removing index 0 is correct here because cnt is 0, so pos is still 0.
					q.remove(0); // 丢弃无效字节
				} else {
					break;
				}
			}
		}
		return cnt;
	}

	/**
	 * 检查 pos 处的帧：返回帧长（有效），0（数据不足），-1（无效）
	 */
	private static int checkFrame(Vector<Byte> q, int pos, int size) {
		if (size < 1) {
			return 0;
		}
		if (q.get(pos) != HEAD_0) {
			return -1;
		}
		if (size < 2) {
			return 0;
		}
		if (q.get(pos + 1) != HEAD_1) {
			return -1;
		}
		if (size < FRAME_EXTRA) {
			return 0;
		}
		int len = q.get(pos + 3);
		if (len < 2) { // 含负数（>127）
			return -1;
		}
		int total = len + FRAME_EXTRA;
		if (size < total) {
			return 0;
		}
		// The frame is copied out so that calcCheckSum can work on a plain array.
		byte[] frame = new byte[total];
		for (int i = 0; i < total; i++) {
			frame[i] = q.get(pos + i);
		}
		if (calcCheckSum(frame, 0, total - 1) != frame[total - 1]) {
			return -1;
		}
		return total;
	}
}
