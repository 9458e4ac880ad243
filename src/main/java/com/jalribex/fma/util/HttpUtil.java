/*
 * Builds queued HTTP requests: each method fills an HttpUtilReq with an action code from
 * HttpUtilTask, a full URL made by prefixing Const.SERVER_HOST to the given suffix, any parameters
 * or file name, and the caller's listener. The request is wrapped with the context and progress
 * text in an HttpUtilTaskContext and handed to the shared HttpUtilTaskManager. Each call therefore
 * returns immediately, and results arrive later through the listener.
 */
package com.jalribex.fma.util;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

public class HttpUtil {

	public static void doGet(Context context, String tips, String suffixUrl, //
			HttpUtilListener listener) {
		HttpUtilReq req = new HttpUtilReq();
		req.setAction(HttpUtilTask.GET);
		req.setUrl(Const.SERVER_HOST + suffixUrl);
		req.setListener(listener);
		HttpUtilTaskContext taskContext = new HttpUtilTaskContext(context, tips, req);
		HttpUtilTaskManager.getInstance().addTask(taskContext);
	}

	public static void doPost(Context context, String tips, String suffixUrl, //
			List<NameValuePair> params, //
			HttpUtilListener listener) {
		HttpUtilReq req = new HttpUtilReq();
		req.setAction(HttpUtilTask.POST);
		req.setUrl(Const.SERVER_HOST + suffixUrl);
		req.setParams(params);
		req.setListener(listener);
		HttpUtilTaskContext taskContext = new HttpUtilTaskContext(context, tips, req);
		HttpUtilTaskManager.getInstance().addTask(taskContext);
	}

	/**
	 * fileField names the multipart part, and fileName is a local path whose file is sent if it
	 * exists.
	 */
	public static void doUpload(Context context, String tips, String suffixUrl, //
			List<NameValuePair> params, //
			String fileField, String fileName, //
			HttpUtilListener listener) {
		HttpUtilReq req = new HttpUtilReq();
		req.setAction(HttpUtilTask.UPLOAD);
		req.setUrl(Const.SERVER_HOST + suffixUrl);
		req.setParams(params);
		req.setFileField(fileField);
		req.setFileName(fileName);
		req.setListener(listener);
		HttpUtilTaskContext taskContext = new HttpUtilTaskContext(context, tips, req);
		HttpUtilTaskManager.getInstance().addTask(taskContext);
	}

	/**
	 * Here fileName is the local path the response body is written to; on success the listener
	 * receives the text "true".
	 */
	public static void doDownload(Context context, String tips, String suffixUrl, //
			String fileName, //
			HttpUtilListener listener) {
		HttpUtilReq req = new HttpUtilReq();
		req.setAction(HttpUtilTask.DOWNLOAD);
		req.setUrl(Const.SERVER_HOST + suffixUrl);
		req.setFileName(fileName);
		req.setListener(listener);
		HttpUtilTaskContext taskContext = new HttpUtilTaskContext(context, tips, req);
		HttpUtilTaskManager.getInstance().addTask(taskContext);
	}

}
