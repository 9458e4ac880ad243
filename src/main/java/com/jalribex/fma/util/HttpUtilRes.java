/*
 * Mutable holder for one HTTP request's outcome: a status code that starts at 0, which its comment
 * lists as success, the response body as a string, and an exception, both null until set.
 */
package com.jalribex.fma.util;

/**
 * HTTP返回
 * 
 */
public class HttpUtilRes {
	/**
	 * 0 成功（默认）, 1 失败
	 */
	private int status = 0;
	private String data;
	private Exception exception;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
