/*
 * Forwards download broadcasts to the registered callback: an intent without a book id refreshes
 * the loading count, and one with an id refreshes that book's percent and status.
 */
package com.zalvibex.books.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvibex.books.utils.NotifyRefreshViewCallback;

public class DownloadPercentBroadcast extends BroadcastReceiver {
	private NotifyRefreshViewCallback callback;

	@Override
	public void onReceive(Context context, Intent intent) {// context  接受广播的Context
		// Nothing happens until setCallback has been called, and a missing percent extra is read
		// as 0.
		if (callback != null && intent != null) {
			String bookId = intent.getStringExtra("BROADCAST_KEY_BOOK_ID");
			if (bookId == null) {
				callback.refreshBookLoadingCount();
			} else {
				String status = intent.getStringExtra("BROADCAST_KEY_STATUS");
				int percent = intent.getIntExtra("BROADCAST_KEY_DOWNLOAD_PERCENT", 0);
				callback.refreshBookDownloadedPercent(bookId, percent, status);
			}
		}
	}

	public void setCallback(NotifyRefreshViewCallback callback) {
		this.callback = callback;
	}

}
