/*
 * Contract for writing one whole byte buffer to a device link, as BLUSender does.
 */
package com.fennolor.base;

/**
 * 数据发送接口
 */
public interface Isender {
	public void send(byte[] buf) throws Exception;
}
