/*
 * Base for screens that share a top bar. It binds the bar's buttons to the subclass's onClick,
 * shows a count of book tasks taken from the database, and opens a drop-down list of books. A
 * DownloadPercentBroadcast is registered on LocalBroadcastManager for
 * BROADCAST_DOWNLOAD_PERCENT_ACTION and calls back into refreshBookDownloadedPercent and
 * refreshBookLoadingCount. Those callbacks update the count, the open list and the subclass's own
 * view. The top-bar views are looked up in onCreate, so a subclass must set its content view
 * before calling super.onCreate.
 */
package com.zalvibex.books.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.books.R;
import com.zalvibex.books.broadcast.DownloadPercentBroadcast;
import com.zalvibex.books.database.BookManage;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.NotifyRefreshViewCallback;
import com.zalvibex.books.views.LoadingProgress;
import com.zalvibex.books.views.TopLoadingListPopupWindow;

import java.util.List;

/**
 * 所有界面的父类，处理公共界面逻辑
 */

public abstract class BaseActivity extends Activity implements View.OnClickListener,NotifyRefreshViewCallback{
	protected TextView topLeftText;
	private ImageView topMenuLeftIcon;
	public ImageView topMenuRightEnrollCourse; // 注册课程
	private ImageView topMenuRightSearchCourse; // 搜索课程
	private ImageView topMenuRightRefresh;
	private RelativeLayout topLoadingLayout;
	private TextView topLoadingCountText;
	private List<Book> bookList;
	private ImageView centerLogo;
	/**
	 * Static, so calls from any activity reuse one Toast and only replace its view.
	 */
	private static Toast toast = null;
	private DownloadPercentBroadcast dpb;
	private BookManage bookManage;
	private TopLoadingListPopupWindow popupWindow;
	private LoadingProgress loadingProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById runs here, so the layout holding the top-bar ids must already be set;
		// otherwise the lookups return null and setOnClickListener throws.
		initTopView();
		bookManage = BookManage.instanceBookManage(this);
		initBroadcast();
		loadingProgress = new LoadingProgress(this);
	}

	/**
	 * The receiver forwards download progress to this activity; unRegisterBroadcast clears the
	 * callback and undoes the registration.
	 */
	private void initBroadcast() {
		dpb = new DownloadPercentBroadcast();
		dpb.setCallback(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(dpb,new IntentFilter("BROADCAST_DOWNLOAD_PERCENT_ACTION"));
	}

	private void unRegisterBroadcast() {
		dpb.setCallback(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dpb);
		dpb = null;
	}

	private void initTopView() {

		topMenuLeftIcon = (ImageView) findViewById(R.id.top_menu_left_icon);
		topMenuLeftIcon.setOnClickListener(this);

		topMenuRightRefresh = (ImageView) findViewById(R.id.top_menu_right_refresh);
		topMenuRightRefresh.setOnClickListener(this);

		topMenuRightSearchCourse = (ImageView) findViewById(R.id.top_menu_right_search_course);
		topMenuRightSearchCourse.setOnClickListener(this);

		topMenuRightEnrollCourse = (ImageView) findViewById(R.id.top_menu_right_enroll_course);
		topMenuRightEnrollCourse.setOnClickListener(this);

		topLoadingLayout = (RelativeLayout) findViewById(R.id.top_loading_layout);
		topLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTopLoadingList();
			}
		});
		topLoadingCountText = (TextView) findViewById(R.id.top_loading_count_text);
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		centerLogo = (ImageView) findViewById(R.id.center_logo);
	}

	protected PrimerApp getMyApplication(){
		return (PrimerApp)getApplication();
	}
	
	private void showTopLoadingList() {
		// A new popup is built on each tap, and it is shown only when the database query yields
		// books to list.
		popupWindow = new TopLoadingListPopupWindow(this,497);
		
		if (hasLoadingBookOfDB())
			popupWindow.showAsDropDown(topLoadingLayout, 0, 0);
	}

	private boolean hasLoadingBookOfDB() {
		// Caches the queried books in bookList; updateBookPercent later looks books up by id in
		// this cache.
		bookList = getMyApplication().getDataBaseHelper().getBooksListNotInObj("downloadStatus", "loaded");
		if (bookList != null && bookList.size() > 0) {
			popupWindow.getAdapter().setBooksList(bookList);
			popupWindow.getAdapter().notifyDataSetChanged();
			return true;
		} else {
			// With nothing to list, an already open popup is closed.
			if (loadingPopupWindowOpened())
				popupWindow.dismiss();
			return false;
		}
	}

	private void showOrHideTopLoadingBtn() {
		// A count above zero shows the button with that number; zero or less hides it, closes an
		// open popup and resets the text to 0.
		int count = bookManage.getBookTaskCountFromDB();
		if (count > 0) {
			topLoadingCountText.setText(String.valueOf(count));
			topLoadingLayout.setVisibility(View.VISIBLE);
		} else {
			if (loadingPopupWindowOpened())
				popupWindow.dismiss();
			topLoadingCountText.setText("0");
			topLoadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showOrHideTopLoadingBtn();
	}

	/**
	 * Only reached while the popup is showing. An id missing from bookList means the cache is
	 * stale, so the cache is cleared and reloaded from the database. The status "loaded" or
	 * "unload" removes the book from the list. Any other status updates the book in place; for
	 * example, percent 42 is stored as the string "42".
	 */
	private void updateBookPercent(String bid, int percent, String downloadStatus) {
		Book loadingBook = getBookByIdFromCache(bid);
		if (loadingBook == null) {
			bookList.clear();
			hasLoadingBookOfDB();
		} else {
			if("loaded".equals(downloadStatus)||"unload".equals(downloadStatus)){
				popupWindow.getAdapter().removeOneBook(loadingBook);
				popupWindow.getAdapter().notifyDataSetChanged();
			}else{
				loadingBook.setDownloadStatus(downloadStatus);
				loadingBook.setPercent("" + percent);
				popupWindow.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	protected void refreshSubClassView(String bid,int percent,String downloadStatus){
		// for subclasses to override
	}
	
	/**
	 * Linear search by id; returns null when bookList is null or no book matches.
	 */
	private Book getBookByIdFromCache(String id) {
		if (bookList != null) {
			for (int i = 0; i < bookList.size(); i++) {
				Book book = bookList.get(i);
				if (book.getId().equals(id))
					return book;
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Teardown order: close the popup, release the shared toast if it holds this activity's
		// view, drop view and helper references, and swap in an empty layout. Only then does the
		// base class run and the receiver get unregistered.
		if (loadingPopupWindowOpened())
			popupWindow.dismiss();
		popupWindow = null;
		// The shared toast holds the view this activity inflated, so it goes with the activity.
		if (toast != null && toast.getView() != null && toast.getView().getContext() == this)
			toast = null;
		topLoadingLayout = null;
		topLoadingCountText = null;
		topLeftText = null;
		centerLogo = null;
		topMenuLeftIcon = topMenuRightRefresh = topMenuRightSearchCourse = null;
		bookManage = null;
		bookList = null;
		if (loadingProgress != null) {
			loadingProgress.dismiss();
			loadingProgress = null;
		}
		setContentView(R.layout.view_null);
		super.onDestroy();
		unRegisterBroadcast();
	}

	public void setCenterLogoVisible(int visibility) {
		centerLogo.setVisibility(visibility);
	}

	public LoadingProgress getLoadingProgress() {
		return loadingProgress;
	}

	public void setTopMenuLeftIcon(int id) {
		topMenuLeftIcon.setBackgroundResource(id);
	}

	public void setTopMenuRightRefreshVisible(int visibility) {
		topMenuRightRefresh.setVisibility(visibility);
	}

	private boolean loadingPopupWindowOpened() {
		if (popupWindow != null && popupWindow.isShowing())
			return true;
		return false;
	}

	@Override
    public void refreshBookDownloadedPercent(String bid,int percent,String downloadStatus) {
		refreshSubClassView(bid,percent,downloadStatus);
		if (loadingPopupWindowOpened()) {
			updateBookPercent(bid,percent,downloadStatus);
		}
    }

	@Override
    public void refreshBookLoadingCount() {
		showOrHideTopLoadingBtn();
    }
	
	public void setTopMenuRightSearchCourseVisible(int visibility) {
		topMenuRightSearchCourse.setVisibility(visibility);
	}
	
	/**
	 * An empty message only cancels the current toast and, when an intent is given, starts it. A
	 * non-empty message ignores the intent and shows the static Toast. That Toast is created with
	 * the application context on first use and is given a freshly inflated view on each call.
	 */
	public void showToast(String message, int resId, final Intent intent) {
		View toast_view = LayoutInflater.from(this).inflate(R.layout.toast, null);
		TextView toastTV = (TextView) toast_view.findViewById(R.id.toastTV);
		ImageView toastIV = (ImageView) toast_view.findViewById(R.id.toastIV);
		toastIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
			
		});
		if (message.equals("")) {
			if (toast != null) {
				toast.cancel();
			}
			if(intent!=null)
				startActivity(intent);
		} else {
			if (toast == null) {
				toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.CENTER, 0, 0);// 跳出的位置居中
				toast.setDuration(Toast.LENGTH_SHORT);
			}

			toastTV.setText(message);
			toastIV.setImageResource(resId);
			toast.setView(toast_view);
			toast.show();
		}
	}
}
