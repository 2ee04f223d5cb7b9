/*
 * Wraps a list of RecentlyDateList entries under date_list; toString prints that list through its
 * own toString, or null when unset.
 */
package com.zalvibex.books.model;

import java.util.List;

public class RecentlyBook {

	private List<RecentlyDateList> date_list;

	public List<RecentlyDateList> getDate_list() {
		return date_list;
	}

	public void setDate_list(List<RecentlyDateList> date_list) {
		this.date_list = date_list;
	}

	@Override
	public String toString() {
		return "RecentlyBook{date_list=" + date_list + "}";
	}
}
