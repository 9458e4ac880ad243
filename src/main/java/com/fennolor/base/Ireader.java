package com.fennolor.base;

/**
 * 数据读取接口：读到 buf 中，返回读到的字节数
 */
public interface Ireader {
	/**
	 * Implementations may fill fewer bytes than buf.length, or return -1, since BLUReader passes
	 * InputStream.read through.
	 */
	public int read(byte[] buf) throws Exception;
}
