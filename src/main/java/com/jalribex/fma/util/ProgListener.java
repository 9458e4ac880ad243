package com.jalribex.fma.util;

/**
 * 描  述：进度监听接口
 */
public interface ProgListener {

	/** 
	 * 取消事件 
	 * @return void
	 */
	public void onCancel();
}
