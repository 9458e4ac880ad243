package com.jalribex.fma.util;

/**
 * 描  述：消息监听接口
 */
public interface MsgListener {

	/**
	 * 接收提示消息
	 * @param tips 数据
	 * @return void
	 */
	public void onHandleTips(String tips);

	/**
	 * 接收数据消息
	 * @param data 数据
	 * @return void
	 */
	public void onHandleData(String data);

	/**
	 * 接收错误消息
	 * @param error 数据
	 * @return void
	 */
	public void onHandleError(String error);

	/**
	 * 接收进度消息
	 * @param progress 数据
	 * @return void
	 */
	public void onHandleProgress(String progress);

	/**
	 * 接收自定义消息
	 * @param what 消息名
	 * @param data 数据
	 * @return void
	 */
	public void onHandleMessage(int what, String data);
}
