/*
 * Sends notes to the server's /api/book/note endpoint as a JSON array built by
 * changeToBookNoteString, then reconciles the local database with the ids the server returns.
 * beginUploadCacheAddedBookNote pushes every TO_UPLOAD note in one request and raises the
 * uploading flag until a callback clears it. uploadNewBookNote sends a single note and reports the
 * saved note, or null, to the registered BookNoteCallback. getPublicNotes fetches public notes
 * from a given URL and falls back to the notes stored locally for that book; its callbacks call
 * the listener without a null check, so it must be set first.
 */
package com.zalvibex.books.utils;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.model.BookNote;
import com.zalvibex.books.model.BookNoteResult;
import com.zalvibex.books.model.BookmarkAndNoteJson;
import com.zalvibex.books.model.IdsResult;
import com.zalvibex.books.model.OFFLINE_STATUS;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记的管理类，封装了增加、同步（boolean uploading）
 *
 */
public class BookNoteManage {

	private DataBaseHelper helper;

	private BookNoteCallback listener;

	/**
	 * True from the moment a batch upload request starts until either callback runs, so
	 * isUploading reports whether a batch is in flight.
	 */
	private boolean uploading;

	public BookNoteManage(DataBaseHelper dataBaseHelper) {

		helper = dataBaseHelper;
	}

	/**
	 * 
	 * 向服务器请求增加离线保存的BookNote对象
	 * 
	 * 向服务器请求的过程为异步的方式
	 */
	public void beginUploadCacheAddedBookNote(){
		
		if (helper != null) {
			// Kept final so the callback can pair the returned ids with these same notes by
			// position.
			final List<BookNote> list = helper.getBookNoteListByStatus(OFFLINE_STATUS.TO_UPLOAD);
			if (list != null && list.size() > 0){
				uploading = true;
				requestServerAddBookNotes(changeToBookNoteString(list), new OAuthCallback() {
					
					@Override
					public void onSuccess(String response) {
						uploading = false;
						IdsResult idsResult = JSON.parseObject(response, IdsResult.class);
						if ("OK".equals(idsResult.getState())) {
							deleteOrUpdateLocalNote(list, idsResult.getResult().getId());
							
						}
					}
					
					@Override
					public void onFailure(int code, String message) {
						uploading = false;
					}
				});
			}
		
		}
		
	}
	
	/**
	 * Pairs list[i] with id[i]; if the counts differ, nothing changes and the notes stay
	 * TO_UPLOAD. Example: ids [12, 0] make the first note OFFICIAL with id 12 and delete the
	 * second.
	 */
	private void deleteOrUpdateLocalNote(List<BookNote> list, int [] serverBookNoteIds){
		int lSize = list.size();
		int idSize = serverBookNoteIds.length;
		if (lSize == idSize){
			List<BookNote> toDelete = new ArrayList<BookNote>();
			for(int i = 0; i < lSize; i++){
				int id = serverBookNoteIds[i];
				BookNote bn = list.get(i);
				// 服务器返回的id为0表示该笔记未能保存，删除本地记录
				if (id == 0){
					toDelete.add(bn);
				}else {
					bn.setStatus(OFFLINE_STATUS.OFFICIAL);
					bn.setId(id);
					helper.saveBookNote(bn); //保存一条数据
				}
			}
			helper.deleteBookNotes(toDelete);
		}
	}

	private void requestServerAddBookNotes(String jsonString, OAuthCallback oAuthCallback) {

		RequestParams params = new RequestParams();
		
		// The whole JSON array travels in a single form field named book_note.
		params.put("book_note", jsonString);
		
		OAuthHelper.post(PrimerApi.getApiUrl("/api/book/note"), params, oAuthCallback);
	}

	// 增加笔记
	public void uploadNewBookNote(final BookNote bookNote) {

		final List<BookNote> list = new ArrayList<BookNote>();

		list.add(bookNote);
		
		requestServerAddBookNotes(changeToBookNoteString(list), new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				// On an OK state the first returned id becomes the note's server id and the note
				// is marked OFFICIAL.
				IdsResult idsResult = JSON.parseObject(response, IdsResult.class);
				if ("OK".equals(idsResult.getState())) { //网络请求成功
					BookNote bookNote = list.get(0);
					bookNote.setId(idsResult.getResult().getId()[0]);
					bookNote.setStatus(OFFLINE_STATUS.OFFICIAL);
					helper.saveBookNote(bookNote);
					notifyActivity(bookNote);
				} else {
					// A non-OK state is handled exactly like a network failure, with code 1 and
					// the raw response as message.
					onFailure(1, response);
				}
			}
			
			@Override
			public void onFailure(int code, String message) {
				
				// On failure the note is still saved locally without changing its status; null is
				// reported only when that save fails.
				BookNote note = list.get(0);
				if (!helper.saveBookNote(note)){
					
					note = null;
				}
				
				notifyActivity(note);

			}
		});
	}
	
	private void notifyActivity(BookNote note){
		
		// Notifications are silently dropped when no callback is registered.
		if (listener != null){
			
			listener.addBookNoteCallback(note);
		}
	}


	/**
	 * 把BookNote 数组 转化为Json字符串
	 * 
	 * @param list
	 */
	private String changeToBookNoteString(List<BookNote> list) {

		// Only the four server fields are copied, so the local id and status never reach the
		// request.
		List<BookmarkAndNoteJson> rrList = new ArrayList<BookmarkAndNoteJson>();

		for (int i = 0; i < list.size(); i++) {

			BookmarkAndNoteJson rr = new BookmarkAndNoteJson();

			BookNote br = list.get(i);

			rr.setBook_id(br.getBook_id());

			rr.setFile_time(br.getFile_time());

			rr.setPage(br.getPage());

			rr.setContent(br.getContent());

			rrList.add(rr);
		}

		return JSON.toJSONString(rrList);
	}

	public boolean isUploading() {

		return uploading;

	}

	/**
	 * 设置笔记添加的回调接口
	 */
	public void setAddBookNoteCallback(BookNoteCallback callback) {

		listener = callback;
	}

	/**
	 * 笔记添加及获取公开笔记的回调接口
	 * 
	 *
	 */
	public interface BookNoteCallback {

		/**
		 * 网络笔记回调
		 * 
		 * @param note
		 */
		public void addBookNoteCallback(BookNote note);

		/**
		 * 公开笔记回调
		 * 
		 * @param list
		 *            返回的获取公开笔记的对象
		 * @param fromLocal
		 *            当前途径是本地还是服务器 true:表示一本书的笔记从当前数据库中读取 false :一本书的公开笔记从服务器获得
		 */
		public void getPublicNotesCallback(List<BookNote> list,
				boolean fromLocal);
	}

	// 获取公开笔记
	public void getPublicNotes(String url, final int bookId) {

		// bookId is used only in the failure path, which reads every locally stored note for that
		// book and flags fromLocal as true.
		OAuthHelper.get(url, new OAuthCallback() {

			@Override
			public void onSuccess(String response) {

				BookNoteResult noteResult = JSON.parseObject(response, BookNoteResult.class);

				if ("OK".equals(noteResult.getState())) {

					
					listener.getPublicNotesCallback(noteResult.getResult().getList(), false);
					
				} else {
					onFailure(1, response);
				}
			}

			@Override
			public void onFailure(int code, String message) {

				listener.getPublicNotesCallback(
						helper.getAllBookNotesByBookId(bookId), true);

			}
		});
	}
}
