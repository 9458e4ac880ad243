/*
 * Runs queued HTTP requests one at a time through a single shared instance. addTask appends to a
 * static queue and calls doTask, which starts the queue head only while the doing flag is clear.
 * It runs a copy of the request whose listener clears the flag and starts the next queued task,
 * and only then forwards the result to the original listener.
 */
package com.jalribex.fma.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * HTTP访问任务(多个)-管理器
 * 
 */
public final class HttpUtilTaskManager {
	private final static HttpUtilTaskManager singleInstance = new HttpUtilTaskManager();

	private static final Queue<HttpUtilTaskContext> taskQueue = new LinkedList<HttpUtilTaskContext>();

	private static boolean doing = false;

	public static HttpUtilTaskManager getInstance() {
		return singleInstance;
	}

	private synchronized void doTask() {
		if (!doing && taskQueue.size() > 0) {
			final HttpUtilTaskContext tc = taskQueue.poll();

			HttpUtilReq req0 = tc.getReq();
			final HttpUtilListener listener0 = req0.getListener();

			// 复制请求
			HttpUtilReq req = new HttpUtilReq();
			req.setAction(req0.getAction());
			req.setUrl(req0.getUrl());
			req.setParams(req0.getParams());
			req.setFileField(req0.getFileField());
			req.setFileName(req0.getFileName());
			// 监听
			req.setListener(new HttpUtilListener() {
				// 成功
				@Override
				public void onFinish(String json) {
					taskQueue.remove(tc);
					doing = false;
					// 执行下一个任务
					doTask();
					if (listener0 != null) {
						// 调用原请求的回调函数（如果有）
						listener0.onFinish(json);
					}
				}

				// 失败
				@Override
				public void onError(Exception e) {
					doing = false;
					// 执行下一个任务
					doTask();
					if (listener0 != null) {
						// 调用原请求的回调函数（如果有）
						listener0.onError(e);
					}
				}
			});
			HttpUtilTask task = new HttpUtilTask(tc.getContext(), tc.getTips());

			// doing is set before execute, so a later addTask waits in the queue instead of
			// starting a parallel task.
			doing = true;
			task.execute(req);
		}
	}

	public void addTask(HttpUtilTaskContext taskContext) {
		taskQueue.add(taskContext);
		doTask();
	}

	public synchronized boolean isEmpty() {
		return taskQueue.size() == 0;
	}

	public synchronized void clear() {
		if (taskQueue.size() > 0) {
			taskQueue.clear();
		}
	}

}
