/*
 * Keeps one book's bookmarks in step between a local database and a server. A full sync starts at
 * beginUploadCacheAddedBookmark, which uploads bookmarks queued as TO_UPLOAD, then moves on to
 * sending the ids queued as TO_DELETE, then downloads the server list and rewrites the local rows.
 * Each step is started only from the previous step's success callback, and a transport failure at
 * any step goes to synchronizeDataFailedHandle. uploadNewBookmark and removeBookmark handle single
 * edits and keep the bookmark locally when the request fails. Every outcome is written to the
 * shared status field and reported through the listener.
 */
package com.zalvibex.books.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.model.BookMarkResult;
import com.zalvibex.books.model.Bookmark;
import com.zalvibex.books.model.BookmarkAndNoteJson;
import com.zalvibex.books.model.IdsResult;
import com.zalvibex.books.model.OFFLINE_STATUS;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManage {

	private DataBaseHelper helper;
	private int bookId;
    /**
     * Receives every bookmark list this class reports; notifyActivity calls it only with a
     * non-null list.
     */
    private UpdateBookmarkSuccessListener listener;
    /**
     * Stamped onto each bookmark saved from the server list in deleteOldAndSaveNewBookmark.
     */
    private String fileTime;
    /**
     * Set when either offline queue is found non-empty, and cleared only after the TO_DELETE
     * upload gets an OK reply; while it is set, a successful uploadNewBookmark starts the full
     * sync again.
     */
    private boolean hasOfflineDataUnupload;

	public BookmarkManage(DataBaseHelper dataBaseHelper, int bookId,
                          UpdateBookmarkSuccessListener listener, String fileTime){
		helper = dataBaseHelper;
		this.bookId = bookId;
		this.listener = listener;
		this.fileTime = fileTime;
	}

	/**
	 * Entry point of a full sync. Returns without touching status when there is no helper or the
	 * queue query gives null; otherwise it marks SYNCHRONIZING_DATA before any request, so callers
	 * can tell a sync is under way.
	 */
	public void beginUploadCacheAddedBookmark(){
		if (helper == null) return;
		
		final List<Bookmark> list = helper.getBookmarkListByStatus(OFFLINE_STATUS.TO_UPLOAD);
		if (list == null) return;
        setStatus(RequestServerResult.SYNCHRONIZING_DATA);

		if (list.size() > 0) {
            hasOfflineDataUnupload = true;
			requestServerAddBookmarks(changeToBookmarkString(list), new OAuthCallback() {
                @Override
                public void onSuccess(String result) {
                    // Only an OK state moves the chain on to the delete step.
                    IdsResult ir = JSON.parseObject(result, IdsResult.class);
                    if ("OK".equals(ir.getState())) {
                        try {
                            // The queued rows are dropped once the server has them; an exception
                            // here is only logged, so the chain still goes on to the delete queue.
                            helper.deleteBookmarks(list);
                        } catch (Exception e) {
                            BooksUtil.LogE(e.getMessage());
                        }
                        beginUploadCacheDeletedBookmark();
                    }
                }

                @Override
                public void onFailure(int statusCode, String strResult) {
                    synchronizeDataFailedHandle();
                }
            });
		} else {
			// Nothing is queued for upload, so the sync goes straight to the delete step.
			beginUploadCacheDeletedBookmark();
		}
	}

	/**
	 * Second step of the sync: sends the ids of rows queued as TO_DELETE, then fetches the server
	 * list, either after an OK reply or at once when the queue is empty.
	 */
	private void beginUploadCacheDeletedBookmark(){
		if (helper == null) return;
		
		final List<Bookmark> list = helper.getBookmarkListByStatus(OFFLINE_STATUS.TO_DELETE);
		if (list == null) return;

		if (list.size() > 0) {
            hasOfflineDataUnupload = true;
			// The ids go as one comma-joined string; for example, rows 3 and 7 give "3,7,".
			requestServerDeleteBookmarks(changeToBookmarkStringIds(list), new OAuthCallback() {
                @Override
                public void onSuccess(String result) {
                    IdsResult ir = JSON.parseObject(result, IdsResult.class);
                    if ("OK".equals(ir.getState())) {
                        hasOfflineDataUnupload = false;
                        try {
                            helper.deleteBookmarks(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // update the list data when finish the cache data
                        updateLocalDataByServerData();
                    }
                }

                @Override
                public void onFailure(int statusCode, String strResult) {
                    synchronizeDataFailedHandle();
                }
            });
		} else {
			updateLocalDataByServerData();
		}
	}

    /**
     * Posts the JSON array built by changeToBookmarkString under the book_bookmark key; callers
     * parse the reply as IdsResult.
     */
    private void requestServerAddBookmarks(String BookmarkString, OAuthCallback callback){
        RequestParams params = new RequestParams();
        params.put("book_bookmark", BookmarkString);
        OAuthHelper.post(PrimerApi.getApiUrl("/api/book/bookmark/add"), params, callback);
    }

    /**
     * Takes either the comma-joined id list from the sync or a single id from removeBookmark, and
     * sends it under book_bookmark_id.
     */
    private void requestServerDeleteBookmarks(String ids, OAuthCallback callback){
        RequestParams params = new RequestParams();
        params.put("book_bookmark_id", ids);
        OAuthHelper.post(PrimerApi.getApiUrl("/api/book/bookmark/delete"), params, callback);
    }

	/**
	 * Uploads one bookmark outside the sync chain. On an OK reply, the first id in the result
	 * becomes the bookmark's server id and the bookmark is stored as OFFICIAL; any other state is
	 * handled like a transport failure by calling onFailure directly.
	 */
	public void uploadNewBookmark(final Bookmark newBookmark){
		final List<Bookmark> list = new ArrayList<Bookmark>();
		list.add(newBookmark);
		requestServerAddBookmarks(changeToBookmarkString(list), new OAuthCallback() {
            @Override
            public void onSuccess(String result) {
                IdsResult ir = JSON.parseObject(result, IdsResult.class);
                if ("OK".equals(ir.getState())) {
                    setStatus(RequestServerResult.NEW_ONE_DATA_SUCCESS);

                    Bookmark mark = list.get(0);
                    mark.setId(ir.getResult().getId()[0]);
                    mark.setStatus(OFFLINE_STATUS.OFFICIAL);
                    helper.saveBookmark(mark);

                    notifyActivity(list);
                    // Runs the queued sync again only if an earlier sync left offline rows behind.
                    checkWhetherHaveUnuploadBookmark();
                } else {
                    onFailure(1, result);
                }
            }

            @Override
            public void onFailure(int statusCode, String strResult) {
                // The bookmark is kept locally with the status the caller gave it, and the
                // listener still receives it.
                helper.saveBookmark(list.get(0));

                setStatus(RequestServerResult.NEW_ONE_DATA_FAILED);
                notifyActivity(list);
            }
        });
	}

	/**
	 * Deletes one bookmark. A TO_UPLOAD bookmark was never sent to the server, so it is removed
	 * locally without a request; any other bookmark is deleted on the server first.
	 */
	public void removeBookmark(final Bookmark removed){
		if (removed.getStatus() == OFFLINE_STATUS.TO_UPLOAD) {
			helper.deleteBookmark(removed);
			notifyRemoveResult(removed);
			
		} else {
			requestServerDeleteBookmarks(String.valueOf(removed.getId()), new OAuthCallback() {
                @Override
                public void onSuccess(String result) {
                    IdsResult ir = JSON.parseObject(result, IdsResult.class);
                    if ("OK".equals(ir.getState())) {
                        helper.deleteBookmark(removed);
                        notifyRemoveResult(removed);
                    } else {
                        onFailure(1, result);
                    }
                }

                @Override
                public void onFailure(int statusCode, String strResult) {
                    // On failure, or on a non-OK state routed here, the row is kept but marked
                    // TO_DELETE, so the next sync's delete step sends its id; the listener hears
                    // about the removal either way.
                    removed.setStatus(OFFLINE_STATUS.TO_DELETE);
                    helper.saveBookmark(removed);
                    notifyRemoveResult(removed);
                }
            });
		}
	}

	/**
	 * Sets DELETE_ONE_FINISHED whether the removal happened now or was deferred, and passes the
	 * bookmark as a one-element list.
	 */
	private void notifyRemoveResult(Bookmark removed) {
		setStatus(RequestServerResult.DELETE_ONE_FINISHED);
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		bookmarks.add(removed);
		notifyActivity(bookmarks);
	}

	private void checkWhetherHaveUnuploadBookmark(){
        if (hasOfflineDataUnupload) {
            beginUploadCacheAddedBookmark();
        }
	}

	/**
	 * Ends a failed sync. When the shared BooksUtil.isNetworkConnected flag is false, status
	 * becomes SYNCHRONIZE_FAILED and the listener gets all local bookmarks for the book; otherwise
	 * status becomes UNSYNCHRONIZED, and because list stays null the listener is not called.
	 */
	private void synchronizeDataFailedHandle(){
        List<Bookmark> list = null;
	    if (!BooksUtil.isNetworkConnected) {
            setStatus(RequestServerResult.SYNCHRONIZE_FAILED);

            list = helper.getAllBookmarksByBookId(bookId);
        } else {
	        setStatus(RequestServerResult.UNSYNCHRONIZED);
        }
        notifyActivity(list);
	}

	/**
	 * Last outcome written by any path, starting from UNSYNCHRONIZED; single edits and the sync
	 * chain overwrite each other's value.
	 */
	private RequestServerResult status = RequestServerResult.UNSYNCHRONIZED;
	
	public enum RequestServerResult {
		UNSYNCHRONIZED,
		SYNCHRONIZING_DATA,
		SYNCHRONIZE_SUCCESS,
		SYNCHRONIZE_FAILED,
		NEW_ONE_DATA_FAILED,
		NEW_ONE_DATA_SUCCESS,
		DELETE_ONE_FINISHED
	}
	
	public RequestServerResult getStatus() {
		return status;
	}
	
	public void setStatus(RequestServerResult status) {
		this.status = status;
	}

	private String getBookmarkUrl(){
		return PrimerApi.getApiUrl("/api/book/bookmark?book_id=" + bookId);
	}

	/**
	 * Final sync step, a GET of this book's bookmarks. An OK reply sets SYNCHRONIZE_SUCCESS,
	 * merges the server list into the database and reports it; a non-OK state is passed to
	 * onFailure, so it ends the same way as a network failure.
	 */
	private void updateLocalDataByServerData(){
		OAuthHelper.get(getBookmarkUrl(), new OAuthCallback() {
            @Override
            public void onSuccess(String responseString) {
                BookMarkResult bmr = JSON.parseObject(responseString, BookMarkResult.class);
                if ("OK".equals(bmr.getState())) {
                    setStatus(RequestServerResult.SYNCHRONIZE_SUCCESS);
                    Log.d("NewBook", "get bookmark success");
                    List<Bookmark> list = bmr.getResult().getList();
                    // A null server list leaves the local rows untouched and notifies nobody.
                    if (list != null){
                        deleteOldAndSaveNewBookmark(list);
                        notifyActivity(list);
                    }
                } else {
                    onFailure(1, responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, String strResult) {
                synchronizeDataFailedHandle();
            }
        });
	}

	private void notifyActivity(List<Bookmark> bookmarks) {
		if (bookmarks != null) {
			listener.onUpdateBookmarkSuccess(bookmarks);
        }
	}

	/**
	 * Makes the local rows for this book match serverData. Local rows whose id appears on the
	 * server are taken out of oldData and left in the database untouched, and server bookmarks
	 * with no local match collect in newBookmarks. Whatever is left in oldData, meaning local rows
	 * the server lacks, is then deleted, and the new bookmarks are saved. Example: local ids 1,2,3
	 * and server ids 2,4 leave oldData as 1,3, which are deleted; 4 is saved and 2 is kept.
	 */
	private void deleteOldAndSaveNewBookmark(List<Bookmark> serverData){
		if (serverData != null) {
			List<Bookmark> newBookmarks = new ArrayList<Bookmark>();

			//get oldBookmark list from local DB and delete all the local data
			//then update new data
			List<Bookmark> oldData = helper.getAllBookmarksByBookId(bookId);

			if (oldData != null) {
				if (oldData.size() == 0) {
					// With no local rows, every server bookmark is new, so the matching pass is
					// skipped.
					newBookmarks = serverData;
				} else {
					for (int i = 0; i < serverData.size(); i++) {
						Bookmark serverBookmark = serverData.get(i);
						removeLocalExistBookmark(serverBookmark, oldData, newBookmarks);
					}
				}
			}

            helper.deleteBookmarks(oldData);
            for (int i = 0; i < newBookmarks.size(); i++) {
                Bookmark bookmark = newBookmarks.get(i);
                // Server rows are tagged with this manager's book id and file time and marked
                // OFFICIAL before saving.
                bookmark.setBook_id(String.valueOf(bookId));
                bookmark.setFile_time(fileTime);
                bookmark.setStatus(OFFLINE_STATUS.OFFICIAL);

                helper.saveBookmark(bookmark);
            }
		}
	}

	/**
	 * Looks for serverBookmark's id in localBookmarks. A match is removed from localBookmarks,
	 * which shrinks the list that later calls scan; reaching the last index without a match adds
	 * the bookmark to newBookmarkList. Returning right after the removal keeps the loop from
	 * reading past the now shorter list.
	 */
	private void removeLocalExistBookmark(Bookmark serverBookmark, List<Bookmark> localBookmarks, List<Bookmark> newBookmarkList){
		if (serverBookmark == null || localBookmarks == null) return;

		int size = localBookmarks.size();
		Log.d("NewBook", "size = " + size);
		// An emptied local list means no later server bookmark can match; for example, with local
		// 5 and server 5,6, bookmark 5 is removed first, so 6 lands here.
		if (size <= 0) { newBookmarkList.add(serverBookmark); return; }

		for (int j = 0; j < size; j++) {
			Bookmark localBookmark = localBookmarks.get(j);

			if (serverBookmark.getId() == localBookmark.getId()) {
				localBookmarks.remove(localBookmark);
				return;
			} else {
				if (j == size - 1) {
					newBookmarkList.add(serverBookmark);
				}
			}
		}
	}

	/**
	 * Serializes only book id, file time, page and content into a JSON array; the local id and
	 * status are not sent.
	 */
	private String changeToBookmarkString(List<Bookmark> existBookmarks) {
        List<BookmarkAndNoteJson> rrList = new ArrayList<BookmarkAndNoteJson>();
		
		for (int i = 0; i < existBookmarks.size(); i++) {
			BookmarkAndNoteJson rr = new BookmarkAndNoteJson();
			Bookmark br = existBookmarks.get(i);

			rr.setBook_id(br.getBook_id());
			rr.setFile_time(br.getFile_time());
			rr.setPage(br.getPage());
			rr.setContent(br.getContent());
			rrList.add(rr);
		}
		
		return JSON.toJSONString(rrList);
	}
	
	/**
	 * Builds the id list for the delete endpoint; its only caller passes a non-empty list.
	 */
	private String changeToBookmarkStringIds(List<Bookmark> existBookmarks) {
		StringBuilder bookmarks = new StringBuilder();
		
		for (int i = 0; i < existBookmarks.size(); i++) {
			bookmarks.append(existBookmarks.get(i).getId()).append(",");
		}
		return bookmarks.toString();
	}

	/**
	 * Callback for every list this class reports: a full server list, the local fallback list, or
	 * a single added or removed bookmark.
	 */
	public interface UpdateBookmarkSuccessListener{
		void onUpdateBookmarkSuccess(List<Bookmark> bookmarks);
	}

}
