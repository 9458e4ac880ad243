package com.jalribex.fma.util;

import org.json.JSONObject;

/**
 * HTTP返回结果
 * 
 */
public final class HttpResult {
	/**
	 * 处理成功？
	 */
	public boolean success;
	/**
	 * 错误描述
	 */
	public String msg;
	/**
	 * 数据
	 */
	public JSONObject obj;
}
