package com.zalvibex.books.utils;

public interface NoDataCallBack {
	/*
	 * if index position data no query
	 */
	public void noDataCallback(int position);
}
