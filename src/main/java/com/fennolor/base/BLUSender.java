/*
 * Adapts an OutputStream to Isender; each send writes the whole buffer and flushes it at once.
 */
package com.fennolor.base;

import java.io.OutputStream;

/**
 * 蓝牙输出流发送
 */
public class BLUSender implements Isender {
	private OutputStream out;

	public BLUSender(OutputStream out) {
		this.out = out;
	}

	@Override
	public void send(byte[] buf) throws Exception {
		out.write(buf);
		out.flush();
	}
}
