/*
 * Runs the book download queue as a process-wide singleton. Books wait in a deque, and at most
 * FixedThreadSize of them (one) sit in loadingBooksMap while a DownloadTask runs on the
 * single-thread pool. Every status change is also saved to the database. User actions come in
 * through addDownloadBookIntoDeque and deleteDownloadUnfinishedBook. These change a book's status
 * and then call putDownloadBookTaskIntoExecutor to fill the free slot. Tasks report back through
 * serviceHandler, which frees the slot, broadcasts the book's status and starts the next queued
 * book.
 */
package com.zalvibex.books.database;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zalvibex.books.R;
import com.zalvibex.books.activities.PrimerApp;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.network.DownloadTask;
import com.zalvibex.books.utils.BookNoteManage;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.BrowsingTimesManage;
import com.zalvibex.books.utils.DownloadTimesManage;
import com.zalvibex.books.utils.FileCache;
import com.zalvibex.books.utils.ReadingRecordManage;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 书籍管理
 */
public class BookManage {
	/** 下载书籍的阻塞队列 */
	private LinkedBlockingDeque<Book> blockingDeque;
	/** 正在下载的书籍[bookId  Book] */
	private Map<String, Book> loadingBooksMap;
	/** 书籍管理单例 */
	private static BookManage bookManage;
	/** 下载图书线程池 */
	private final int FixedThreadSize = 1;
	private ExecutorService executorService = Executors.newFixedThreadPool(FixedThreadSize);
	/** 更新书籍处理 */
	private Handler serviceHandler;

	private DataBaseHelper dBHelper;
	private Context context;
	private BookNoteManage noteManage;

	private BookManage(Context con) {
		blockingDeque = new LinkedBlockingDeque<Book>();
		loadingBooksMap = new HashMap<String, Book>();
		// Created without a Looper, the handler uses the looper of the thread that first builds
		// the singleton, so task reports are handled on that thread.
		serviceHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Book b;
				switch (msg.what) {
				case BooksUtil.HANDLER_TAG_SERVICE:// 下载任务状态更新
					b = (Book) msg.obj;
					// arg2 codes: 1 loaded, 3 and 5 back to waiting, 4 pause, 6 delete. Any other
					// code only frees the slot.
					if (msg.arg2 == DownloadTask.LOADED_TAG) {// 下载完毕
						DownloadTimesManage.getInstance(dBHelper).plusOneByBookId(b.getId());// 下载次数加一
						doLoaded(b);
					} else if (msg.arg2 == DownloadTask.LOADING_TAG) {// 暂停当前任务
						doPause(b);
					} else if (msg.arg2 == DownloadTask.RELOAD_TAG) {// 重新加入等待队列
						doWaiting(b);
					} else if (msg.arg2 == DownloadTask.UNLOAD_TAG) {// 删除离线书籍
						deleteLoadedBook(b);
					} else if (msg.arg2 == DownloadTask.WAITING_TAG) {// its task has ended: queued again
						doWaiting(b);
					}
					// The slot must be freed before the next start, because
					// putDownloadBookTaskIntoExecutor only starts a book while loadingBooksMap is
					// below FixedThreadSize.
					loadingBooksMap.remove(b.getId());
					sendDownloadPercentBroadcastToRefreshBtnText(b);// 更新下载状态、下载百分比
					putDownloadBookTaskIntoExecutor();
					break;
				}
			}
		};
		// Only the application context is kept, and it must be a PrimerApp for the cast below.
		this.context = con.getApplicationContext();
		dBHelper = ((PrimerApp) context).getDataBaseHelper();
	}

	/**
	 * Builds the single instance on the first call; every later call returns it and ignores the
	 * context passed.
	 */
	public static BookManage instanceBookManage(Context context) {
		if (bookManage == null) {
			bookManage = new BookManage(context);
		}
		return bookManage;
	}

	// 从数据库读取未完成或者未存入到数据库的任务并启动
	public void continueUnfinishedTask() {
		try {
			continueDownloadBooks();
			DownloadTimesManage.getInstance(dBHelper).uploadCacheTimes();// 上传缓存的下载次数
			checkUnuploadBookNote();
			ReadingRecordManage.getInstance(dBHelper).uploadCacheRecord();// 上传缓存的阅读记录
			BrowsingTimesManage.getInstance(dBHelper).uploadCacheTimes();// 上传缓存的浏览次数
		} catch (Exception e) {
			// String.valueOf keeps a null exception message from reaching Log.e; an exception in
			// any step skips the steps after it.
			Log.e("NewBook", String.valueOf(e.getMessage()));
		}
	}

	// 上传未上传完成或者沒有上传的笔记
	private void checkUnuploadBookNote() {
		if (noteManage == null) {
			noteManage = new BookNoteManage(dBHelper);
		}
		if (!noteManage.isUploading()) {
			noteManage.beginUploadCacheAddedBookNote();
		}
	}

	// 从数据库读取未完成的任务并启动
	private void continueDownloadBooks() {
		// Skips reloading while a task is tracked, so books already in memory are not queued a
		// second time from the database.
		if (loadingBooksMap.size() > 0) {
			return;
		}
		List<Book> list = dBHelper.getBooksListNotInObj("downloadStatus", "loaded", "pause");
		if (null != list) {
			if (list.size() > 0) {
				blockingDeque.addAll(list);
			}

		}
		putDownloadBookTaskIntoExecutor();
	}

	/**
	 * 根据书籍当前的下载状态切换状态，需要下载时把任务加入到阻塞队列（双向链表）里面去
	 * 
	 * @param newBook
	 *            需要下载的书籍
	 */
	public void addDownloadBookIntoDeque(Book newBook) {
		if (newBook != null) {
			// The in-memory copy from the deque or loading map is preferred, so the status change
			// below lands on the same object the queue and the running task hold.
			Book book = getBookFromCacheById(newBook.getId());
			if (book == null) {
				book = newBook;
			}
			String downloadStatus = book.getDownloadStatus();
			boolean needSendPercentBroadcastToRefreshView = true;
			// Example: a paused book is set to waiting, saved and appended, then starts at once if
			// the slot is free.
			if ("unload".equals(downloadStatus) || "pause".equals(downloadStatus)) {// 加入等待队列
				doWaiting(book);
				putDownloadBookTaskIntoExecutor();
			} else if ("waiting".equals(downloadStatus)) {// 等待任务列表中点击加入下载状态
				// A waiting book is moved to the front rather than toggled, and its status stays
				// waiting, so no percent broadcast is sent.
				doForceDownload(book);
				needSendPercentBroadcastToRefreshView = false;
			} else if ("loading".equals(downloadStatus)) {// 暂停下载
				doPause(book);
			} else {// loaded
				// Any other status, including loaded or null, deletes the file and the database
				// row.
				deleteLoadedBook(book);
			}
			if (needSendPercentBroadcastToRefreshView) {
				sendDownloadPercentBroadcastToRefreshBtnText(book);
			}
		}
	}

	public void deleteDownloadUnfinishedBook(Book book) {
		Book mBook = getBookFromCacheById(book.getId());
		if (null != mBook) {// 未下载完毕
			String status = mBook.getDownloadStatus();
			if (status.equals("waiting")) {
				// The book is taken out of the deque first so the queue cannot start it after its
				// row is gone.
				blockingDeque.remove(mBook);

				if (deleteLoadedBook(mBook)) {
					sendDownloadPercentBroadcastToRefreshBtnText(mBook);
					notifyActivityShowOrHideTopLoadingBtn();
				}
			} else if (status.equals("pause")) {
				if (deleteLoadedBook(mBook)) {
					sendDownloadPercentBroadcastToRefreshBtnText(mBook);
					notifyActivityShowOrHideTopLoadingBtn();
				}
			} else if (status.equals("loading")) {
				// A loading book only has its in-memory status changed; no file or row is deleted
				// in this branch.
				mBook.setDownloadStatus("unload");
			}
		}
	}

	public boolean deleteLoadedBook(Book deletedBook) {
		// 删除文件夹中的文件
		boolean deleted = deleteFile(deletedBook);
		if (deleted) {// 删除该任务相关的数据库记录
			deletedBook.setDownloadStatus("unload");
			dBHelper.deleteReadingPageNumFromDb(deletedBook);// 删除阅读记录
			return dBHelper.deleteBookFromDBById(deletedBook.getId());
		}

		return false;
	}

	/**
	 * 从缓存查找，如果不存在，从数据库查找
	 */
	private Book getBookFromCacheById(String id) {
		// Lookup order is deque, then loading map, then database, so an object already held in
		// memory wins over a fresh database copy.
		Book book = getWaitingBookFromDequeById(id);
		if (book == null) {
			book = getLoadingBookFromThreadPoolById(id);
		}
		if (book == null) {
			book = dBHelper.getBookById(id);
		}
		return book;
	}

	/**
	 * 查找正在下载中的书籍
	 */
	private Book getLoadingBookFromThreadPoolById(String srcBookId) {
		return loadingBooksMap.get(srcBookId);
	}

	/**
	 * 查找等待队列中的书籍
	 */
	private Book getWaitingBookFromDequeById(String srcBookId) {
		for (Book book : blockingDeque) {
			if (book.getId().equals(srcBookId)) {
				return book;
			}
		}
		return null;
	}

	/**
	 * 获取第一个正在下载的书籍；若其已不在下载状态，则从缓存中移除并返回null
	 */
	private Book getAndRemoveFirstLoadingBook() {
		Set<String> set = loadingBooksMap.keySet();
		Book book = null;
		// Only the first key in HashMap order is examined; removing through the map inside the
		// loop works only because the loop breaks before the iterator is used again.
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			String key = it.next();
			book = loadingBooksMap.get(key);
			if (!"loading".equals(book.getDownloadStatus())) {
				loadingBooksMap.remove(key);
				book = null;
			}
			break;
		}
		return book;
	}

	private void putDownloadBookTaskIntoExecutor() {
		boolean isNetworkUnable = clearBlockingDequeWhenNetworkUnable();
		if (!isNetworkUnable) {
			// Each successful start recurses to fill any further free slot; with one thread, a
			// chain starts at most one book.
			if (hasIdleThread() && blockingDeque.size() > 0) {
				// 从堵塞队列中拿出一个Book来执行
				Book newLoading = blockingDeque.remove();
				// 把书籍状态改为下载中并保存到数据库
				boolean isSucceed = doLoading(newLoading);
				if (isSucceed) {
					DownloadTask downloadTask = new DownloadTask(newLoading, serviceHandler, context);
					executorService.execute(downloadTask);
					loadingBooksMap.put(newLoading.getId(), newLoading);
					putDownloadBookTaskIntoExecutor();
				} else {
					// A book whose loading status could not be saved goes back to the tail of the
					// deque and is not retried in this call.
					blockingDeque.add(newLoading);
					Log.e("NewBook", context.getString(R.string.save_book_failed));
					Toast.makeText(context, context.getString(R.string.book_download_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The loading-count broadcast is sent on every call, even when nothing started or the
		// network is down.
		notifyActivityShowOrHideTopLoadingBtn();
	}

	/**
	 * 检测网络连接，网络不可用时清空等待队列
	 * 
	 * @return 网络不可用时返回true
	 */
	private boolean clearBlockingDequeWhenNetworkUnable() {
		boolean unable = false;
		if (!BooksUtil.isNetworkConnected) {
			Log.e("NewBook", context.getString(R.string.network_unable));
			// Only the in-memory queue is cleared; statuses already saved as waiting stay in the
			// database.
			blockingDeque.clear();
			unable = true;
		}
		return unable;
	}

	private boolean hasIdleThread() {
		return loadingBooksMap.size() < FixedThreadSize;
	}

	/**
	 * 通知页面更新顶部右上角标识为正在下载同步
	 */
	public void notifyActivityShowOrHideTopLoadingBtn() {
		BooksUtil.sendBookLoadingCountBroadcast(context);
	}

	public int getBookTaskCountFromDB() {
		// A null list from the helper counts as 0.
		List<Book> list = dBHelper.getBooksListNotInObj("downloadStatus", "loaded");
		int count = 0;
		if (null != list) {
			count = list.size();
		}
		return count;
	}

	/**
	 * 发送广播去更新按钮进度条的进度值
	 * 
	 * @param book
	 *            书籍
	 */
	private void sendDownloadPercentBroadcastToRefreshBtnText(Book book) {
		// The percent is always 0. Receivers still get the book id, so they refresh that book's
		// status rather than the loading count.
		BooksUtil.sendDownloadPercentBroadcast(context, book.getId(), 0, book.getDownloadStatus());
	}

	private void doLoaded(Book book) {
		book.setDownloadStatus("loaded");
		book.setDownloadTime(System.currentTimeMillis());
		dBHelper.createOrUpdateBookToDB(book);
	}

	private void doPause(Book book) {
		book.setDownloadStatus("pause");
		dBHelper.createOrUpdateBookToDB(book);
	}

	private void doWaiting(Book book) {
		book.setDownloadStatus("waiting");
		dBHelper.createOrUpdateBookToDB(book);
		// The contains check keeps a book from being queued twice when it is set to waiting again.
		if (!blockingDeque.contains(book)) {
			blockingDeque.add(book);
		}
	}

	private void doForceDownload(Book book) {
		// Removing and then adding at the head moves an already queued book to the front instead
		// of duplicating it.
		blockingDeque.remove(book);
		blockingDeque.addFirst(book);
		// With one slot, an idle thread means no book is tracked as loading, so the front book can
		// start directly.
		if (hasIdleThread()) {
			// 加入队列之后，如果还有空闲的线程。那么执行队列中的第一个。
			putDownloadBookTaskIntoExecutor();
		} else {
			// 在下载中的任务里面找还未完成的

			Book loadingBook = getAndRemoveFirstLoadingBook();
			if (loadingBook != null) {
				// Marked waiting, its task stops at its next read; the book is queued again and
				// the slot freed when that task's message arrives.
				loadingBook.setDownloadStatus("waiting");
				dBHelper.createOrUpdateBookToDB(loadingBook);
			} else {
				// 下载中的任务已不在下载状态并已移除，直接执行队列中的任务
				putDownloadBookTaskIntoExecutor();
			}

		}
	}

	private boolean doLoading(Book book) {
		book.setDownloadStatus("loading");
		// The save result decides whether putDownloadBookTaskIntoExecutor submits a task for the
		// book.
		return dBHelper.createOrUpdateBookToDB(book);
	}

	private boolean deleteFile(Book book) {
		String realName = book.getLoadingNameFromUrl();
		if (realName != null) {
			// The file is looked up by the book's loading name inside the books directory given by
			// FileCache.
			File file = new File(FileCache.getBooksDirectory(context), realName);
			if (file.exists()) {
				return file.delete();
			}
		}
		return true;
	}
}
