/*
 * Reports book views to the server and keeps failed reports in the database so they can be sent
 * later as one batch. A single shared instance is created on first use. plusOneByBookId reports
 * one view and caches it when reporting fails; uploadCacheTimes sends all cached rows in one
 * request and deletes them on an OK reply.
 */
package com.zalvibex.books.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.model.BookBrowsingTimes;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class BrowsingTimesManage {
	
	private DataBaseHelper dBHelper;
	private static BrowsingTimesManage manage;
	
	private BrowsingTimesManage(DataBaseHelper dbHelper) {
		dBHelper = dbHelper;
	}

	/**
	 * Lazily creates the shared instance; the helper passed on later calls is ignored.
	 */
	public static BrowsingTimesManage getInstance(DataBaseHelper dbHelper) {
		if (manage == null) {
			manage = new BrowsingTimesManage(dbHelper);
		}
		return manage;
	}
	
	private void requestServer(List<BookBrowsingTimes> browsingTimes, OAuthCallback callback){
		// A null or empty list sends nothing, and the callback is then never called.
		if (browsingTimes != null && browsingTimes.size()>=1) {
			RequestParams params = new RequestParams();
			params.put("book_id", changeToIdsString(browsingTimes));
			OAuthHelper.post(PrimerApi.getApiUrl("/api/book/add_views"), params, callback);
		}
	}

	public void plusOneByBookId(int bookId){
		final List<BookBrowsingTimes> list = new ArrayList<BookBrowsingTimes>();
		BookBrowsingTimes bbt = new BookBrowsingTimes();
		bbt.setBookId(String.valueOf(bookId));
		list.add(bbt);
		requestServer(list, new OAuthCallback() {
			@Override
			public void onSuccess(String result) {
				String state = JSONObject.parseObject(result).getString("state");
				if ("OK".equals(state)) {
					Log.d("NewBook", "add book scan count success");
				} else {
					// A non-OK state is treated like a network failure, so the view is cached as
					// well.
					onFailure(1, result);
				}
			}

			@Override
			public void onFailure(int statusCode, String strResult) {
				dBHelper.saveBrowsingTimes(list);
			}
		});
	}

	public void uploadCacheTimes(){
		final List<BookBrowsingTimes> list = dBHelper.getBookBrowsingTimesFromDB();
		requestServer(list, new OAuthCallback() {
			@Override
			public void onSuccess(String result) {
				// Cached rows are deleted only when the server answers an OK state.
				if ("OK".equals(JSONObject.parseObject(result).getString("state"))) {
					dBHelper.deleteBrowsingTimesBookFromDb(list);
				}
			}

			@Override
			public void onFailure(int statusCode, String strResult) {

			}
		});
	}

	/**
	 * Joins book ids with commas and drops the trailing one: ids 3 and 8 give "3,8".
	 */
	private String changeToIdsString(List<BookBrowsingTimes> browsingTimes) {
		StringBuilder stb = new StringBuilder();
		for (int i = 0; i < browsingTimes.size(); i++) {
			stb.append(browsingTimes.get(i).getBookId() + ",");
		}
		int len = stb.length();
		if (len > 0) {
			stb.deleteCharAt(len-1);
		}
		return stb.toString();
	}

}
