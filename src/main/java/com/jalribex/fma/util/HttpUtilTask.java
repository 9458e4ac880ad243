/*
 * Runs one HTTP request off the main thread and hands its outcome to the request's listener on the
 * main thread. onPreExecute optionally shows a blocking progress dialog. doInBackground picks the
 * GET, POST, multipart upload or file download routine from the request's action code, and each
 * routine records status 0 with the response body or status 1 with the error message and
 * exception. onPostExecute turns that status into onFinish or onError, alerts the user on
 * connection failures, then closes the dialog. Every routine attaches the stored token and
 * moduleId headers and treats any HTTP status other than 200 as a failure.
 */
package com.jalribex.fma.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP访问任务(单个)
 * 
 */
public class HttpUtilTask extends AsyncTask<HttpUtilReq, String, HttpUtilRes> {

	// 连接超时：3秒
	private static final int CONNECT_SECOND = 3;
	// 请求超时
	private static final int REQUEST_TIMEOUT = 1000;
	// 数据传输超时
	private static final int SO_TIMEOUT = 60000;

	// GET访问：数据等待1分钟
	private static final int MINUTE_GET = 1;
	// POST访问：数据等待1分钟
	private static final int MINUTE_POST = 1;
	// Upload访问：数据等待3分钟
	private static final int MINUTE_UPLOAD = 3;
	// Download访问：数据等待3分钟
	private static final int MINUTE_DOWNLOAD = 3;

	/**
	 * Action codes set by HttpUtil and switched on in doInBackground; they must stay distinct
	 * because each selects one routine.
	 */
	public static final int GET = 0;
	public static final int POST = 1;
	public static final int UPLOAD = 2;
	public static final int DOWNLOAD = 3;

	private Context context;
	private String tips;

	/**
	 * Stored in doInBackground so onPostExecute can reach its listener; AsyncTask makes the
	 * background write visible on the main thread.
	 */
	private HttpUtilReq req;

	/**
	 * Null when no tips text was given, which is how onProgressUpdate and onPostExecute know there
	 * is no dialog.
	 */
	private ProgressDialog progressDialog;

	public HttpUtilTask(Context context, String tips) {
		this.context = context;
		this.tips = tips;
	}

	/**
	 * A new client is built per request with timeouts in milliseconds: connectSecond is multiplied
	 * by 1000 and soTimeoutMinute by 60000. With CONNECT_SECOND = 3 and MINUTE_UPLOAD = 3, that is
	 * a 3000 ms connect timeout and a 180000 ms socket timeout.
	 */
	public HttpClient getHttpClient(int connectSecond, int soTimeoutMinute) {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectSecond * REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT * soTimeoutMinute);
		return new DefaultHttpClient(httpParams);
	}

	@Override
	protected void onPreExecute() {
		// An empty tips string means the request runs with no dialog; otherwise the user cannot
		// cancel the dialog, and it stays up until onPostExecute closes it.
		if (!Utils.isEmpty(tips)) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(tips);
			progressDialog.setCancelable(false);
			progressDialog.setInverseBackgroundForced(false);
			progressDialog.show();
		} else {
			progressDialog = null;
		}
	}

	@Override
	protected HttpUtilRes doInBackground(HttpUtilReq... params) {
		// Only the first request passed to execute is used.
		this.req = params[0];
		HttpUtilRes res = null;
		// An action code outside 0–3 leaves res null; onPostExecute then calls no listener but
		// still closes the dialog.
		switch (req.getAction()) {
		case HttpUtilTask.GET:// 0:doGet
			res = this.doGet(req.getUrl());
			break;
		case HttpUtilTask.POST:// 1:doPost
			res = this.doPost(req.getUrl(), req.getParams());
			break;
		case HttpUtilTask.UPLOAD:// 2:doUpload
			res = this.doUpload(req.getUrl(), req.getParams(), req.getFileField(), req.getFileName());
			break;
		case HttpUtilTask.DOWNLOAD:// 3:doDownload
			res = this.doDownload(req.getUrl(), req.getFileName());
			break;
		}
		return res;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (progressDialog != null) {
			progressDialog.setMessage(values[0]);
		}
	}

	@Override
	protected void onPostExecute(HttpUtilRes res) {
		try {
			// 异步调用回调
			HttpUtilListener listener = req.getListener();
			// Only status 0 and 1 reach a callback; a null result, a missing listener or any other
			// status skips both.
			if (res != null && listener != null) {
				switch (res.getStatus()) {
				// 成功
				case 0:
					listener.onFinish(res.getData());
					break;
				// 失败
				case 1:
					Exception e = res.getException();
					// For connection failures the user sees an alert before onError. A negative
					// network type is reported as no network; otherwise the message names the
					// connected network type and tells a connect timeout apart from other
					// failures.
					if (Utils.isConnectError(e)) {
						int networkType = Utils.getNetworkType(context);
						String tip = null;
						if (networkType < 0) {
							tip = "手机没连接网络，未能连接到服务器。";
						} else {
							String ntname = Utils.getNetworkTypeName(networkType);
							tip = ntname + "已连接";
							if (e instanceof ConnectTimeoutException) {
								tip += "，但网络不给力。";
							} else {
								tip += "，但未能连接到服务器。请联系宝心通客服人员。";
							}
						}
						Utils.alert(context, "提示", tip);
					}

					listener.onError(e);
					break;
				}
			}
		} catch (Exception e) {
			// Exceptions thrown by listeners are logged and swallowed so the dialog below is still
			// dismissed.
			Log.e("HttpUtilTask", e.getMessage(), e);
		}
		// 关闭进度条
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * 加上token
	 * 
	 * @param httpRequest
	 */
	private void addToken(HttpRequest httpRequest) {
		// Both headers come from the default SharedPreferences and are added only when non-empty,
		// so a request made before a token is stored goes out without one.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String token = preferences.getString("token", "");
		if (!Utils.isEmpty(token)) {
			// 加上token
			httpRequest.addHeader("token", token);
		}
		String moduleId = preferences.getString("moduleId", "");
		if (!Utils.isEmpty(moduleId)) {
			// 加上moduleId
			httpRequest.addHeader("moduleId", moduleId);
		}
	}

	private HttpUtilRes doGet(String url) {
		HttpUtilRes res = new HttpUtilRes();
		try {
			HttpGet httpGet = new HttpGet(url);
			// 加上token
			this.addToken(httpGet);

			HttpClient httpClient = getHttpClient(CONNECT_SECOND, MINUTE_GET);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			// A non-200 status is thrown so it is recorded like a transport error, with the status
			// line as the message.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// 请求失败
				throw new Exception(httpResponse.getStatusLine().toString());
			} else {
				// 请求成功
				HttpEntity entity = httpResponse.getEntity();
				// With a 200 response but no entity, res is returned without its status or data
				// being set here.
				if (entity != null) {
					String data = EntityUtils.toString(entity, "UTF-8");
					res.setStatus(0);
					res.setData(data);
				}
			}
		} catch (Exception e) {
			Log.e("HttpUtilTask", e.getMessage(), e);
			res.setStatus(1);
			// On failure, data carries the exception message alongside the exception itself.
			res.setData(e.getMessage());
			res.setException(e);
		}

		return res;
	}

	private HttpUtilRes doPost(String url, List<NameValuePair> params) {
		HttpUtilRes res = new HttpUtilRes();
		try {
			HttpPost httpPost = new HttpPost(url);
			// 加上token
			this.addToken(httpPost);

			HttpClient httpClient = getHttpClient(CONNECT_SECOND, MINUTE_POST);

			// The form body is URL-encoded as UTF-8 and set only when parameters exist; otherwise
			// the POST has no entity.
			if (params != null && params.size() > 0) {
				HttpEntity pEntity = new UrlEncodedFormEntity(params, "UTF-8");
				httpPost.setEntity(pEntity);
			}

			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// 请求失败
				throw new Exception(httpResponse.getStatusLine().toString());
			} else {
				// 请求成功
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String data = EntityUtils.toString(entity, "UTF-8");
					res.setStatus(0);
					res.setData(data);
				}
			}
		} catch (Exception e) {
			Log.e("HttpUtil", e.getMessage(), e);
			res.setStatus(1);
			res.setData(e.getMessage());
			res.setException(e);
		}
		return res;
	}

	private HttpUtilRes doUpload(String url, List<NameValuePair> params, String fileField, String fileName) {
		HttpUtilRes res = new HttpUtilRes();
		try {

			MultipartEntity pEntity = new MultipartEntity();

			// 参数
			if (params != null && params.size() > 0) {
				for (NameValuePair param : params) {
					String key = param.getName();
					String val = param.getValue();
					// Each parameter becomes a UTF-8 text part of the multipart body.
					pEntity.addPart(key, new StringBody(val, Charset.forName("UTF-8")));
				}
			}
			// 文件
			File f = new File(fileName);
			// A missing file is skipped without error, and the form is posted without it.
			if (f.exists()) {
				FileBody fileBody = new FileBody(f);
				pEntity.addPart(fileField, fileBody);
			}

			HttpPost httpPost = new HttpPost(url);
			// 加上token
			this.addToken(httpPost);
			httpPost.setEntity(pEntity);

			HttpClient httpClient = getHttpClient(CONNECT_SECOND, MINUTE_UPLOAD);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// 请求失败
				throw new Exception(httpResponse.getStatusLine().toString());
			} else {
				// 请求成功
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String data = EntityUtils.toString(entity, "UTF-8");
					res.setStatus(0);
					res.setData(data);
				}
			}
		} catch (Exception e) {
			Log.e("HttpUtilTask", e.getMessage(), e);
			res.setStatus(1);
			res.setData(e.getMessage());
			res.setException(e);
		}
		return res;
	}

	private HttpUtilRes doDownload(String url, String fileName) {
		HttpUtilRes res = new HttpUtilRes();
		try {
			HttpGet httpGet = new HttpGet(url);
			// 加上token
			this.addToken(httpGet);

			HttpClient httpClient = getHttpClient(CONNECT_SECOND, MINUTE_DOWNLOAD);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// 请求失败
				throw new Exception(httpResponse.getStatusLine().toString());
			}
			// 请求成功
			HttpEntity entity = httpResponse.getEntity();
			// A response with no streaming entity leaves res unset here, like an empty GET.
			if (entity != null && entity.isStreaming()) {
				InputStream in = null;
				FileOutputStream out = null;
				try {
					in = entity.getContent();

					File f = new File(fileName);

					// FileUtils.openOutputStream creates missing parent folders and overwrites any
					// existing file.
					out = FileUtils.openOutputStream(f);

					int cnt = 0;
					int total_cnt = 0;
					// The body is copied 1024 bytes at a time, and total_cnt counts the bytes
					// written.
					byte[] buff = new byte[1024];
					while (true) {
						cnt = in.read(buff, 0, buff.length);
						if (cnt == -1) {
							break;
						} else {
							total_cnt += cnt;
							out.write(buff, 0, cnt);
						}
					}
					// An empty body deletes the newly created file and fails with the URL in the
					// message.
					if (total_cnt <= 0) {
						// 没有内容
						FileUtils.deleteQuietly(f);
						throw new Exception("内容长度为零\r\nURL=" + url);
					}
					res.setStatus(0);
					res.setData("true");
				} catch (Exception e) {
					// 抛出
					throw e;
				} finally {
					// The nested finally blocks make sure out is closed even if closing in throws.
					try {
						if (in != null) {
							in.close();
						}
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("HttpUtilTask", e.getMessage(), e);
			res.setStatus(1);
			res.setData(e.getMessage());
			res.setException(e);
		}
		return res;
	}
}
