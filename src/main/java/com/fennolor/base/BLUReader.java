/*
 * Adapts an InputStream to Ireader: read returns whatever InputStream.read gives, including -1 at
 * end of stream.
 */
package com.fennolor.base;

import java.io.InputStream;

/**
 * 蓝牙输入流读取
 */
public class BLUReader implements Ireader {
	private InputStream in;

	public BLUReader(InputStream in) {
		this.in = in;
	}

	@Override
	public int read(byte[] buf) throws Exception {
		return in.read(buf);
	}
}
