/*
 * Sends logging events to the server and does not wait for them. Each public method builds form
 * parameters from a resource id plus one detail, writes them to the debug log, and posts them
 * through OAuthHelper to an endpoint URL built by PrimerApi.getApiUrl. Responses and failures only
 * go to the debug log. Nothing is retried or returned to callers.
 */
package com.zalvibex.books.utils;

import android.util.Log;

import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.RequestParams;

public class LearningLog {

	static String TAG = LearningLog.class.getSimpleName();
	public static void playAudio(String res_id,String audio_type){
		RequestParams params = new RequestParams();
		params.put("id", res_id);
		params.put("type", audio_type);
		Log.d(TAG,params.toString());
		post(PrimerApi.getApiUrl(PrimerApi.API_LOG_AUDIO_PLAYING),params);
	}
	
	public static void hyperlink(String res_id,String url){
		RequestParams params = new RequestParams();
		params.put("id", res_id);
		params.put("url", url);
		Log.d(TAG,params.toString());
		post(PrimerApi.getApiUrl(PrimerApi.API_LOG_HYPERLINK),params);
	}
	
	
	  
    /**
     * Both log calls use this post. Its callback only logs, so a failed request means the event is
     * lost.
     */
    private static void post(String url,RequestParams params) {  
        OAuthHelper.post(url, params, new OAuthCallback() {  
            public void onSuccess(String s) {  
            	Log.d(TAG, s);
            }  
            public void onFailure(int failCode, String content) {  
            	Log.d(TAG, failCode + "");
            	Log.d(TAG, content);
            }  
        });  
  
    } 
}
