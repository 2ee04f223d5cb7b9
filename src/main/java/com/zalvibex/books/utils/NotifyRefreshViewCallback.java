/*
 * Lets views refresh a book's download progress and loading count.
 */
package com.zalvibex.books.utils;

public interface NotifyRefreshViewCallback {
	public void refreshBookDownloadedPercent(String bookId,int percent,String downloadStatus);
	public void refreshBookLoadingCount();
}
