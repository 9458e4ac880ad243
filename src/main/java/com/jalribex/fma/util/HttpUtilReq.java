/*
 * Mutable holder for one HTTP request: the action code, the URL, the form parameters as a list of
 * NameValuePair, a file field and file name, and the listener to call back. Nothing is checked or
 * defaulted here, so the object fields start as null and action starts at 0, which its field
 * comment lists as GET.
 */
package com.jalribex.fma.util;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP请求
 * 
 */
public class HttpUtilReq {
	/**
	 * 0 GET, 1 POST, 2 UPLOAD, 3 DOWNLOAD (HttpUtilTask)
	 */
	private int action;
	private String url;
	private List<NameValuePair> params;
	private String fileField;
	private String fileName;
	private HttpUtilListener listener;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<NameValuePair> getParams() {
		return params;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public String getFileField() {
		return fileField;
	}

	public void setFileField(String fileField) {
		this.fileField = fileField;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public HttpUtilListener getListener() {
		return listener;
	}

	public void setListener(HttpUtilListener listener) {
		this.listener = listener;
	}
}
