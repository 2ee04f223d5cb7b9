/*
 * Wraps a ProgressDialog with a centered, indeterminate loading message that the back key can
 * cancel but an outside touch cannot; the one-argument constructor passes theme 0.
 */
package com.zalvibex.books.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;

import com.zalvibex.books.R;

public class LoadingProgress {
	private ProgressDialog dialog;

	public LoadingProgress(Context con) {
		this(con, 0);
	}

	public LoadingProgress(Context con, int theme) {
		dialog = new ProgressDialog(con, theme);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(con.getResources().getString(R.string.loading_message));
		dialog.getWindow().setGravity(Gravity.CENTER);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
