/*
 * Holds the context, progress text and request for one queued call, from the moment it is enqueued
 * until HttpUtilTaskManager builds an HttpUtilTask from it.
 */
package com.jalribex.fma.util;

import android.content.Context;

/**
 * HTTP访问任务(多个)-上下文
 * 
 */
public class HttpUtilTaskContext {
	private Context context;
	private String tips;
	private HttpUtilReq req;

	public HttpUtilTaskContext() {

	}

	public HttpUtilTaskContext(Context context, String tips, HttpUtilReq req) {
		this.context = context;
		this.tips = tips;
		this.req = req;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public HttpUtilReq getReq() {
		return req;
	}

	public void setReq(HttpUtilReq req) {
		this.req = req;
	}

}
