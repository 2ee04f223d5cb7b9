/*
 * Fetches the user's recently read books from a learning-log API and shows them as one block per
 * date, each block holding a date label, a grid of books and a "more" link. onCreateView inflates
 * the container and starts the request. On an "OK" response the result is parsed into date groups
 * kept in recentlyDateLists, and showBookView appends one inflated block per group, or
 * noDataCallBack reports an empty list. refreshDataView sets isRefresh so that cleanOldData drops
 * the old blocks before new ones are added. Children of recently_content are read by index in step
 * with recentlyDateLists, so both must stay in the same order.
 */
package com.zalvibex.books.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.model.BaseMode;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.model.RecentlyBook;
import com.zalvibex.books.model.RecentlyDateList;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.NoDataCallBack;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.books.views.FitScreenGridView;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.util.List;

public class RecentlyReadFragment extends BaseFragment {
	private LinearLayout recently_content;
	private int winWidth;
	private int leftMenuWidth;
	private int marginRight;
	private List<RecentlyDateList> recentlyDateLists;
	private boolean isRefresh = false;
	
	public RecentlyReadFragment() {
		request_count = 14;
		
	}
	
	private final int request_count;

	/**
	 * @param noDataCallBack
	 *            CallBack value
	 */
	public void setInitData(NoDataCallBack noDataCallBack) {
		this.noDataCallBack = noDataCallBack;
	}
	
	/**
	 * @param panelleft - leftmenu width
	 */
	public void setLeftMenuWidth(int panelleft){
		leftMenuWidth = panelleft;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_recently, container, false);
		// moveViewlsitener uses this margin to keep each "more" link this far from the right edge
		// when it shifts the link.
		marginRight = getResources().getDimensionPixelSize(R.dimen.recently_more_btn_margin_right);
		recently_content = (LinearLayout) view
				.findViewById(R.id.resently_content);
		// A request starts each time the view is created, and the loading progress stays visible
		// until a response arrives.
		getRecentlyReadBook();
		return view;
	}
	
	private String getRecentlyReadBookUrl(){
		String relativeUrl = "/api/my/learning_log?res_type=book&count=14";
		return  PrimerApi.getApiUrl(relativeUrl);
	}
	
	private void getRecentlyReadBook() {

		showOrDismissLoadingProgress(true);
		OAuthHelper.get(getRecentlyReadBookUrl(), new OAuthCallback() {

			@Override
			public void onSuccess(String data) {
				// The response can arrive after the fragment is destroyed, so all UI work is
				// skipped once isDestory is set.
				if (!isDestory) {
					
					
					BaseMode baseMode = JSON.parseObject(data, BaseMode.class);
					// Any state other than "OK" goes through onFailure with code 1, so the user
					// sees the same toast and the progress is hidden.
					if ("OK".equals(baseMode.getState())) {
					    // This runs before the new list is assigned, so a refresh removes the
					    // earlier blocks; on a first load isRefresh is false and nothing is
					    // removed.
					    cleanOldData();
					    
						String dataContent = baseMode.getResult();
						RecentlyBook recentlyBook = JSON.parseObject(
								dataContent, RecentlyBook.class);
						recentlyDateLists = recentlyBook.getDate_list();
						
						// A missing or empty date_list shows the recently-read no-data message
						// instead of building blocks.
						if (recentlyDateLists == null
								|| recentlyDateLists.size() == 0) {
							noDataCallBack(R.string.BOOK_RECENTLY);
						} else {
							showBookView();
						}

						showOrDismissLoadingProgress(false);
					} else {
						onFailure(1, data);
					}

				}
			}

			@Override
			public void onFailure(int code, String msg) {
				if (!isDestory) {
					
					showOrDismissLoadingProgress(false);
					BooksUtil.showToast(getActivity());
				}

			}
		});
	}
	
	private void showBookView(){

		// recently_content is null after onDestroyView, so a call to setData then adds nothing.
		if (recentlyDateLists != null && recently_content != null) {
			for (int i = 0; i < recentlyDateLists.size(); i++) {
				RecentlyDateList dateList = recentlyDateLists.get(i);
				String date = dateList.getDate();
				List<Book> list = dateList.getList();
				recently_content.addView(addRecentlyBookItem(date, list));
			}
		}
	}

	/**
	 * Builds one date block. It is inflated without a parent, so its layout params come from the
	 * addView call in showBookView.
	 */
	private View addRecentlyBookItem(final String date, final List<Book> list) {

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View contentView = layoutInflater.inflate(R.layout.recently_book_item,
				null);
		TextView dateText = (TextView) contentView
				.findViewById(R.id.data_text);
		FitScreenGridView recently_gridView = (FitScreenGridView) contentView
				.findViewById(R.id.recently_gridView);
		TextView more_recently_text = (TextView) contentView
				.findViewById(R.id.more_recently_text);

		BookListAdapter adapter = new BookListAdapter(getActivity());
		
		
		dateText.setText(date);

		adapter.setBookList(list);
		recently_gridView.setAdapter(adapter);
		recently_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped position as CLICK on this block's adapter before opening the
				// book detail screen.
				adapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
				jumpToBookActivity(position, list);
			}
		});
		more_recently_text
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpToDateBookActivity(date);
					}
				});
		
		// A layout pass puts each "more" link back at its layout position, so the shift for an
		// open side panel is applied again after every layout of this block.
		contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {

				if (((MainActivity) getActivity()).isOpenPanel()) {
					moveViewlsitener(leftMenuWidth);
				}
			}
		});
		setGridviewColumnsNumber(recently_gridView, adapter);
		return contentView;
	}

	/**
	 * winWidth is refreshed here for moveViewlsitener. Landscape pairs 5 columns with an item
	 * count of 5, and portrait pairs 3 columns with 6. Any other orientation leaves the grid
	 * unchanged.
	 */
	private void setGridviewColumnsNumber(FitScreenGridView gridView, final BookListAdapter adapter) {
		winWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(5);
			adapter.setItemCount(5);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(3);
			adapter.setItemCount(6);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetAllGridviewColumns();
	}
	/**
	 * Visits the blocks by index and stops at the first missing child.
	 */
	private void resetAllGridviewColumns(){
		if (recentlyDateLists != null && recentlyDateLists.size()!=0) {
			for (int i = 0 ; i< recentlyDateLists.size(); i++){
				if (recently_content.getChildAt(i)!=null) {
					FitScreenGridView gridView = (FitScreenGridView) recently_content.getChildAt(i).findViewById(R.id.recently_gridView);
					setGridviewColumnsNumber(gridView, (BookListAdapter) gridView.getAdapter());
				}else{
					return;
				}
			}
		}
	}
	/**
	 * Go to book detail activity
	 * @param position
	 * @param list
	 */
	private void jumpToBookActivity(int position, List<Book> list){
		// The position indexes the list directly, because the same list was given to this block's
		// adapter.
		BooksUtil.startBookDetailActivity(getActivity(), list.get(position));
	}
	
	/**
	 * Open the book list activity
	 * @param date
	 */
	private void jumpToDateBookActivity(String date){
		Intent intent = new Intent(getActivity(), BookListActivity.class);
		// Passes the date together with the LEARNING_LOG_MORE category index as extras to
		// BookListActivity.
		intent.putExtra("URL_PARAMS", date);
		intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.LEARNING_LOG_MORE.getIndex());
		startActivity(intent);
	}
	
	@Override
	public void refreshDataView() {
		isRefresh = true;
		getRecentlyReadBook();
	}
	
	/**
	 * Clears only when a refresh was asked for, and resets the flag so later loads keep their
	 * blocks.
	 */
	private void cleanOldData() {
		if (isRefresh) {
			isRefresh = false;
			recently_content.removeAllViews();
			if(recentlyDateLists != null){
				recentlyDateLists.clear();
			}
		}
	}
	
	public void moveViewlsitener(int panelLeftCoord) {

		if (recentlyDateLists != null && recentlyDateLists.size()!=0) {
			for (int i = 0 ; i< recentlyDateLists.size(); i++){
				if (recently_content.getChildAt(i)!=null) {
					final TextView moreTextView = (TextView) recently_content.getChildAt(i).findViewById(R.id.more_recently_text);
					int top = moreTextView.getTop();
					int bottom = moreTextView.getBottom();
					int width = moreTextView.getWidth();
					// Example: winWidth 1080, panel at 300 and marginRight 40 give rightCoor 740,
					// so a link 120 wide spans 620 to 740, with its top and bottom unchanged.
					int rightCoor = winWidth - panelLeftCoord - marginRight;
					moreTextView.layout(rightCoor - width , top, rightCoor, bottom);
				}else{
					return;
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared here so that showBookView and releaseResource skip their work once the view is
		// gone.
		recently_content = null;
	}
	
	@Override
	public void releaseResource() {
		if (recently_content != null) {
			recently_content.removeAllViews();
		}
	}

	@Override
	public void setData() {
		// Rebuilds blocks from the current recentlyDateLists without a new request, appending to
		// whatever the container already holds.
		showBookView();
	}
}
