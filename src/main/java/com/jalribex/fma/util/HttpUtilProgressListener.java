package com.jalribex.fma.util;

/**
 * HTTP访问监听(带进度)
 * 
 */
public interface HttpUtilProgressListener {
	/**
	 * 访问进度
	 * 
	 * @param progress
	 */
	void onProgress(String progress);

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
