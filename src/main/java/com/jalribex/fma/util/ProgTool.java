/*
 * Wraps a cancelable ProgressDialog and forwards its cancel to a ProgListener. The dialog opens at
 * construction only when the tips text is non-empty. update shows it and changes the text, hide
 * keeps it for later reuse, and close dismisses it, after which every method does nothing.
 */
package com.jalribex.fma.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * 描 述：进度工具
 */
public class ProgTool {

	private ProgressDialog progressDialog;
	private ProgListener listener;

	public ProgTool(final Activity context, String tips, final ProgListener progListener) {
		listener = progListener;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(tips);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					if (listener != null) {
						// Exceptions from the listener are logged here, so they do not propagate
						// out of the dialog's cancel handling.
						listener.onCancel();
					}
				}
				catch (Exception ex) {
					Log.e("ProgTool", ex.getMessage(), ex);
				}
			}
		});
		if (!Utils.isEmpty(tips)) {
			progressDialog.show();
		}
	}

	/** 
	 * 更新进度提示内容
	 * @param tips 提示
	 * @return void
	 */
	public void update(String tips) {
		if (progressDialog != null) {
			progressDialog.show();
			progressDialog.setMessage(tips);
		}
	}

	/** 
	 * 隐藏进度对话框
	 * @return void
	 */
	public void hide() {
		if (progressDialog != null) {
			progressDialog.hide();
		}
	}

	/** 
	 * 关闭进度对话框
	 * @return void
	 */
	public void close() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
