/*
 * Uploads book reading records to the learning-log endpoint, with the local database as the
 * fallback. A new record is saved through DataBaseHelper if its upload fails, its response cannot
 * be parsed, or the state is not OK. uploadCacheRecord later sends all saved records and deletes
 * them once the server answers OK. Both paths serialize the records as a JSON array of res_id,
 * date_start and date_end and post it with res_type set to book. A single instance is kept in a
 * static field.
 */
package com.zalvibex.books.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.model.BookReadRecord;
import com.zalvibex.books.model.ReadRecord;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class ReadingRecordManage {

	private DataBaseHelper dBHelper;
	private static ReadingRecordManage recordManage;

	private ReadingRecordManage(DataBaseHelper dBHelper) {
		this.dBHelper = dBHelper;
	}

	/**
	 * Lazy singleton: the helper passed on the first call is kept, and helpers passed on later
	 * calls are ignored.
	 */
	public static ReadingRecordManage getInstance(DataBaseHelper dBHelper) {
		if (recordManage == null) {
			recordManage = new ReadingRecordManage(dBHelper);
		}
		return recordManage;
	}

	private void requestServer(final List<BookReadRecord> list, OAuthCallback oAuthCallback) {
		// A null or empty list sends nothing and never calls the callback, so no save or delete
		// happens.
		if(list == null || list.size() < 1){
			return;
		}
		RequestParams params = new RequestParams();
		params.put(PrimerApi.API_REQUEST_RES_TYPE_KEY,
				PrimerApi.API_REQUEST_RES_TYPE_VALUE);
		params.put("learning_log", changeToJsonString(list));
		
		OAuthHelper.post(PrimerApi.getApiUrl(PrimerApi.API_MY_LEARNING_LOG),
				params, oAuthCallback);
	}

	public void uploadNewRecord(int id, long beginTime, long endTime) {
		final List<BookReadRecord> list = new ArrayList<BookReadRecord>();
		final BookReadRecord br = new BookReadRecord();
		br.setRes_id(id);
		br.setDate_start(beginTime);
		br.setDate_end(endTime);
		list.add(br);
		requestServer(list, new OAuthCallback() {

			@Override
			public void onSuccess(String s) {
				try {
					com.alibaba.fastjson.JSONObject obj = JSON
							.parseObject(s);
					String state = obj.getString(PrimerApi.API_RESULT_STATE);
					if (PrimerApi.API_RESULT_STATE_OK.equals(state)) {
						Log.d("NewBook", "add reading record ok");
					} else {
						// A non-OK state is treated as a failure, so the record goes to the
						// database for a later upload. An unparseable response takes the same path
						// below.
						onFailure(1, s);
					}
				} catch (Exception e) {
					Log.d("NewBook", "add reading record error");
					Log.d("NewBook", "s：" + s);
					e.printStackTrace();
					onFailure(1, s);
				}
			}

			@Override
			public void onFailure(int failCode, String content) {
				// Stores the single-record list so that uploadCacheRecord can send it later.
				dBHelper.saveReadingRecord(list);
			}
		});
	}
	
	public void uploadCacheRecord(){
		final List<BookReadRecord> list = dBHelper.getBookReadingRecordFromDB();
		requestServer(list, new OAuthCallback() {

			@Override
			public void onSuccess(String s) {
				try {
					com.alibaba.fastjson.JSONObject obj = JSON
							.parseObject(s);
					String state = obj.getString(PrimerApi.API_RESULT_STATE);
					if (PrimerApi.API_RESULT_STATE_OK.equals(state)) {
						Log.d("NewBook", "add reading record ok");
						// Only the records in the sent list are passed for deletion. On a failure
						// or a non-OK state they stay in the database for another attempt.
						dBHelper.deleteReadRecordLongFromDb(list);
					}
				} catch (Exception e) {
					Log.d("NewBook", "upload cached reading records error");
				}
			}

			@Override
			public void onFailure(int failCode, String content) {
				
			}
		});
	}
	

	/**
	 * Copies res_id, date_start and date_end of each record into ReadRecord objects and serializes
	 * that list with fastjson. For example, one record gives a one-element JSON array.
	 */
	private String changeToJsonString(List<BookReadRecord> list) {
		List<ReadRecord> rrList = new ArrayList<ReadRecord>();
		for (int i = 0; i < list.size(); i++) {
			ReadRecord rr = new ReadRecord();
			BookReadRecord br = list.get(i);
			rr.setRes_id(br.getRes_id());
			rr.setDate_start(br.getDate_start());
			rr.setDate_end(br.getDate_end());
			rrList.add(rr);
		}
		return JSON.toJSONString(rrList);
	}

}
