/*
 * Builds full server URLs by putting a host in front of endpoint paths, and holds the endpoint
 * paths, request keys and response-state values shared by the app's requests. The host is resolved
 * once and cached in a static field. It comes from AppConfig only when the app is debuggable and
 * the config gives a non-empty value; otherwise the TW host constant is used. setbaseApi overrides
 * the cached host directly. A user name is also kept in a static field.
 */
package com.zalvibex.books.utils;

import com.zalvibex.learnmode.config.client.AppConfig;

public class PrimerApi {

	/**
	 * An empty value means the host is not resolved yet; getCurrentAPIHOST fills it on first use.
	 */
	private static String baseApi = "";
	public static String locale;
	public static final String API_HOST_TW = "http://lms.tw-host.example";
	public static final String API_HOST_CN = "http://lms.cn-host.example";

	public static final String API_LOG_AUDIO_PLAYING = "/api/log/audio_playing";
	public static final String API_LOG_HYPERLINK = "/api/log/hyperlink";

	public static final String API_FLIP_BOOK = "/api/flip/book";
	/**
	 * Derived paths are appended to the base path; for example, API_FLIP_BOOK_NEW is
	 * /api/flip/book/new.
	 */
	public static final String API_FLIP_BOOK_NEW = API_FLIP_BOOK + "/new";
	public static final String API_FLIP_BOOK_HOT = API_FLIP_BOOK + "/hot";

	public static final String API_AUTH_AUTH_TOKEN = "/auth/auth/token";
	public static final String API_VERSION_CHECK = "/api/app_version?app=textbook";
	public static final String APP_VERSION = "/api/app_version?app=textbook";
	
	
	public static final String API_BOOK = "/api/book/";
	/**
	 * API_BOOK ends with a slash, so sub-paths are appended without one, giving for example
	 * /api/book/add_downloads/.
	 */
	public static final String API_BOOK_ADD_DOWNLOADS = API_BOOK
			+ "add_downloads/";
	public static final String API_BOOK_ADD_VIEWS = API_BOOK + "add_views";
	public static final String API_BOOK_BOOKMARK_ADD = API_BOOK
			+ "bookmark/add";
	public static final String API_BOOK_BOOKMARK_DELETE = API_BOOK
			+ "bookmark/delete";
	public static final String API_BOOK_NOTE = API_BOOK + "note";
	public static final String API_BOOK_BOOKMARK = API_BOOK + "bookmark";
	/**
	 * This is the same path as API_BOOK but without the trailing slash.
	 */
	public static final String API_SEARCH_BOOK = "/api/book";

	public static final String API_MY_FAVORITE_ADD = "/api/my/favorite/add";
	public static final String API_MY_FAVORITE_DELETE = "/api/my/favorite/delete";
	public static final String API_MY_COURSE_BOOK = "/api/my/course/book";
	public static final String API_MY_LEARNING_LOG = "/api/my/learning_log";
	public static final String API_MY_LEARNING_LOG_MORE = API_MY_LEARNING_LOG
			+ "/more";
	public static final String API_ADD_COURSE = "/api/my/validate_join_course/Check_Course_Id_and_Join";
	public static final String API_MY_DOWNLOAD_BOOK = "/api/my/download/book";
	public static final String API_MY_PROFILE = "/api/my/profile";
	public static final String API_MY_FAVORITE = "/api/my/favorite";

	/**
	 * The key and expected value of the status field in JSON responses, checked by
	 * ReadingRecordManage.
	 */
	public static final String API_RESULT_STATE = "state";
	public static final String API_RESULT_STATE_OK = "OK";

	public static final String API_SEARCH_VALUE = "search_value";
	public static final String API_SEARCH_ITEM = "search_item";
	public static final String API_REQUEST_RES_TYPE_KEY = "res_type";
	public static final String API_REQUEST_RES_TYPE_VALUE = "book";
	public static final String API_REQUEST_RES_ALL = "all";
	
	public static final String API_MY_COURSE = "/api/my/course";
	public static final String API_MY_COURSE_CHAPTER = "/api/my/course/chapter";
	public static final String API_MY_COURSE_CHAPTER_RESOURCE = "/api/my/course/chapter/resource";
	public static final String API_RESULT_STATE_ONGOING = "ongoing";
	public static final String API_RESULT_STATE_FINISHED = "finished";
	public static final String API_RESULT_STATE_JOIN = "join";
	public static final String API_RESULT_STATE_TEACH = "teach";

	public static final int API_REQUEST_MOST_COUNT = 20;// normal request count

	private static String UserName = "";

	private static String getCurrentAPIHOST() {

		// "".equals(null) is false and does not throw, so both an empty and a null host trigger
		// resolution. The result is cached until setbaseApi changes it.
		if ("".equals(baseApi) || baseApi == null) {
			baseApi = getApiInner();
			BooksUtil.LogE("server url: " + baseApi);
		}
		return baseApi;
	}

	private static String getApiInner() {
		String api = null;
		// The config host is consulted only in debuggable builds. Any exception while reading it
		// is logged, and the default host is used instead.
		if (AppConfig.getInstance().isDebugable()) {
			try {
				api = AppConfig.getInstance().getHost("textbook");
			} catch (Exception e) {
				BooksUtil.LogE("config information init fialure");
			}
		}
		if (api == null || "".equals(api)) {
			api = API_HOST_TW;
		}
		return api;
	}

	public static String getApiUrl(String url) {
		// A null, empty or blank path gives an empty URL rather than the bare host. Otherwise the
		// path is appended directly to the host with no separator added, so paths must start with
		// a slash.
		if (url == null || url.trim().equals(""))
			return "";
		return getCurrentAPIHOST() + url;
	}

	/**
	 * Replaces the cached host. Passing null or an empty string makes the next getApiUrl call
	 * resolve it again.
	 */
	public static void setbaseApi(String baseApi) {
		PrimerApi.baseApi = baseApi;
	}

	public static String getbaseApi() {
		return PrimerApi.baseApi;
	}

	public static void setUserName(String userName) {
		PrimerApi.UserName = userName;
	}

	public static String getUserName() {
		return PrimerApi.UserName;
	}
}
