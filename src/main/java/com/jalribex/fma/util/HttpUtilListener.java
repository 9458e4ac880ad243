package com.jalribex.fma.util;

/**
 * HTTP访问监听
 * 
 */
public interface HttpUtilListener {
	/**
	 * 访问成功
	 * 
	 * @param json
	 */
	void onFinish(String json);

	/**
	 * 访问失败
	 * 
	 * @param e
	 */
	void onError(Exception e);
}
