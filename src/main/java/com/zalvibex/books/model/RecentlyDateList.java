/*
 * Pairs a date string with the books for it; both are plain fields, null until set, and the list
 * is stored as given, not copied.
 */
package com.zalvibex.books.model;

import java.util.List;

/**
 * The books read on one date.
 */
public class RecentlyDateList {

	private String date;

	private List<Book> list;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<Book> getList() {
		return list;
	}

	public void setList(List<Book> list) {
		this.list = list;
	}
}
