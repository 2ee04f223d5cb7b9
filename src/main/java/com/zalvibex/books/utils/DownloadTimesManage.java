/*
 * Reports book downloads to the server, one book per request, with the book id in the URL path. A
 * shared instance is created on first use. plusOneByBookId caches a download in the database when
 * reporting fails, and uploadCacheTimes later sends each cached row separately and deletes it by
 * its row id on an OK reply.
 */
package com.zalvibex.books.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.model.DownloadCount;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.util.List;

public class DownloadTimesManage{

	private DataBaseHelper dBHelper;
	private static DownloadTimesManage manage;
	
	private DownloadTimesManage(DataBaseHelper dbHelper) {
		dBHelper = dbHelper;
	}

	/**
	 * Later calls reuse the helper passed in on the first call.
	 */
	public static DownloadTimesManage getInstance(DataBaseHelper dbHelper) {
		if (manage == null) {
			manage = new DownloadTimesManage(dbHelper);
		}
		return manage;
	}

	private void requestServer(DownloadCount dc, OAuthCallback callback){
		if (dc != null) {
            String url = PrimerApi.getApiUrl("/api/book/add_downloads/" + dc.getBookId());
			// No request body is sent; the book id is part of the URL.
			OAuthHelper.post(url, null, callback);
		}
	}

    public void plusOneByBookId(String bookId){
        final DownloadCount downloadCount = new DownloadCount();
        downloadCount.setBookId(bookId);
        requestServer(downloadCount, new OAuthCallback() {
            @Override
            public void onSuccess(String result) {
                String state = JSONObject.parseObject(result).getString("state");
                if ("OK".equals(state)) {
                    Log.d("NewBook", "add book scan count success");
                } else {
                    // A non-OK state is handled like a failure, so the download is cached for a
                    // later upload.
                    onFailure(1, result);
                }
            }

            @Override
            public void onFailure(int statusCode, String strResult) {
                dBHelper.saveUploadBookToDB(downloadCount);
            }
        });
    }

	public void uploadCacheTimes(){
		List<DownloadCount> bookIds = dBHelper.queryWaitingUploadBook();
		if (bookIds != null) {
			int count = bookIds.size();
			// One request per cached row; a failed request leaves that row in place for the next
			// call.
			for (int i = 0; i < count; i++) {
				final DownloadCount dc = bookIds.get(i);
				requestServer(dc, new OAuthCallback() {
					@Override
					public void onSuccess(String result) {
						if ("OK".equals(JSONObject.parseObject(result).getString("state"))) {
							dBHelper.deleteWaitingUploadFromDb(dc.getId());
						}
					}

					@Override
					public void onFailure(int statusCode, String strResult) {
					}
				});
			}
		}
	}
}
