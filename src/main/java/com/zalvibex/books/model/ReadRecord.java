/*
 * Carries one reading span for a book: its id and start and end values as longs, with nothing that
 * checks that the end follows the start.
 */
package com.zalvibex.books.model;

/**
 * 用来转换阅读记录为JSON字符串的类
 */
public class ReadRecord {

	private int res_id; //书的id

	private long date_start;

	private long date_end;

	public int getRes_id() {
		return res_id;
	}

	public void setRes_id(int res_id) {
		this.res_id = res_id;
	}

	public long getDate_start() {
		return date_start;
	}

	public void setDate_start(long date_start) {
		this.date_start = date_start;
	}

	public long getDate_end() {
		return date_end;
	}

	public void setDate_end(long date_end) {
		this.date_end = date_end;
	}
}
