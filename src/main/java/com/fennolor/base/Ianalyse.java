/*
 * Declares a single no-argument analyse step for components that parse received data.
 */
package com.fennolor.base;

/**
 * 数据解析接口
 */
public interface Ianalyse {
	public void analyse();
}
