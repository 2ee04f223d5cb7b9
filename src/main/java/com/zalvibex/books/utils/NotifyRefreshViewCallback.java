package com.zalvibex.books.utils;

public interface NotifyRefreshViewCallback {
	public void refreshBookDownloadedPercent(String bookName,int percent,String bookID);
	public void refreshBookLoadingCount();
}
