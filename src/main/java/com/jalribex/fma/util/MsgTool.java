/*
 * Passes string messages through an Android Handler so that MsgListener callbacks run on the
 * thread the Handler is bound to, optionally after a fixed delay. send packs the text into a
 * Bundle under one key, together with a numeric code. The Handler sends codes 1 to 4 to the tips,
 * data, error and progress callbacks, and every other code to onHandleMessage.
 */
package com.jalribex.fma.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 描  述：消息工具
 */
public class MsgTool {

	private final static int SHOW_TIPS = 1;
	private final static int SHOW_DATA = 2;
	private final static int SHOW_ERROR = 3;
	private final static int SHOW_PROGRESS = 4;

	private final static String KEY = "data";

	private MsgListener listener;
	private Handler handler;
	private long delayMillis = 0;

	@SuppressLint("HandlerLeak")
	public MsgTool(MsgListener handlerListener, long delayMillis) {
		this.listener = handlerListener;
		this.delayMillis = delayMillis;
		// The no-argument Handler binds to the Looper of the thread that constructs it, so a
		// MsgTool must be created on a thread that has one.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (listener != null) {
						int what = msg.what;
						// A missing text arrives as an empty string.
						String data = msg.getData().getString(KEY, "");
						switch (msg.what) {
							case SHOW_TIPS:
								listener.onHandleTips(data);
								break;
							case SHOW_DATA:
								listener.onHandleData(data);
								break;
							case SHOW_ERROR:
								listener.onHandleError(data);
								break;
							case SHOW_PROGRESS:
								listener.onHandleProgress(data);
								break;
							default:
								listener.onHandleMessage(what, data);
								break;
						}
					}
				}
				catch (Exception ex) {
					// A callback that throws is logged and reported through onHandleError with a
					// fixed text; if that call also throws, nothing here catches it.
					if (listener != null) {
						Log.e("MsgTool", ex.getMessage(), ex);
						listener.onHandleError("消息分发失败");
					}
				}
			}
		};
	}

	/**
	 * 清空消息队列
	 */
	public void clear() {
		// A null token removes every pending message and callback of this Handler, including
		// delayed sends not yet delivered.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 发送消息
	 * 
	 * @param what 消息名称
	 * @param data 消息内容
	 */
	public void send(int what, String data) {
		Message msg = Message.obtain();
		Bundle dat = new Bundle();
		dat.clear();
		dat.putString(KEY, data);
		msg.setData(dat);
		// A custom code equal to 1 to 4 is delivered to the fixed callbacks instead of
		// onHandleMessage.
		msg.what = what;
		// delayMillis comes from the constructor; 0 sends at once.
		if (this.delayMillis > 0) {
			handler.sendMessageDelayed(msg, this.delayMillis);
		} else {
			handler.sendMessage(msg);
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param what 消息名称
	 */
	public void send(int what) {
		send(what, "");
	}

	/**
	 * 发送提示消息
	 * 
	 * @param data 消息内容
	 */
	public void sendTips(String data) {
		send(SHOW_TIPS, data);
	}

	/**
	 * 发送数据消息
	 * 
	 * @param data 消息内容
	 */
	public void sendData(String data) {
		send(SHOW_DATA, data);
	}

	/**
	 * 发送错误消息
	 * 
	 * @param data 消息内容
	 */
	public void sendError(String data) {
		send(SHOW_ERROR, data);
	}

	/**
	 * 发送进度消息
	 * 
	 * @param data 消息内容
	 */
	public void sendProgress(String data) {
		send(SHOW_PROGRESS, data);
	}
}
