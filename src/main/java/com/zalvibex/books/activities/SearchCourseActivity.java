/*
 * Runs a course search and shows the matching courses in a pull-to-refresh grid whose column count
 * follows the screen orientation. onCreate takes state, search_item and search_value from the
 * intent and requests the first page. Each OK response appends its books to bookList, the list
 * shared with CourseBookAdapter. When a page is full, the response also stores the last seq_id in
 * before as the cursor for the next page. The refresh button resets before and sets isFresh, so
 * the next response clears the list first. Clicking a course opens its chapter list, and onResume
 * restarts the app when the stored server address or the synced account no longer matches
 * PrimerApi.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.adapter.CourseBookAdapter;
import com.zalvibex.books.model.AllBooks;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.model.BookData;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchCourseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private String TAG = SearchCourseActivity.class.getSimpleName();
	/**
	 * This is true from refreshViewData until the next response. While it is set, a successful
	 * response clears bookList before appending, so a refresh replaces the rows instead of adding
	 * to them.
	 */
	private boolean isFresh;
	
	private String state;
	private String search_item;
	private String search_value;
	private TextView search_result_text;
	/**
	 * The adapter shares this list by reference from initViews. It is only cleared and appended
	 * to, never reassigned.
	 */
	private List<Book> bookList = new ArrayList<Book>();
	private PullToRefreshGridView gridView;
	private CourseBookAdapter adapter;
	/**
	 * Paging cursor. An empty value asks for the first page and is also the only case that shows
	 * the loading dialog. After a full page it holds the seq_id of that page's last book.
	 */
	private String before = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_more_course);
		super.onCreate(savedInstanceState);
		// initViews does not read the extras, but getCourseBook below needs the adapter and the
		// grid it creates.
		initViews();
		
		// The extras bundle must be present. state, search_item and search_value go into the
		// request URL.
		Bundle bundle = getIntent().getExtras();
		state = bundle.getString("state");
		search_item = bundle.getString("search_item");
		search_value = bundle.getString("search_value");
		getCourseBook();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the column count for the new orientation.
		setGridviewNumColumns();
	}

	private void setGridviewNumColumns() {
		// Orientation values other than landscape and portrait leave the current column count
		// unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(BooksUtil.GRIDVIEW_COLUMNS_NUMBER_LANDSCAPE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(BooksUtil.GRIDVIEW_COLUMNS_NUMBER_PORTRAIT);
		}
	}

	private void initViews() {
		search_result_text = (TextView) findViewById(R.id.search_result_text);

		gridView = (PullToRefreshGridView) findViewById(R.id.more_course);
		adapter = new CourseBookAdapter(this);
		adapter.setIsFragment(false);
		adapter.setCourseBookList(bookList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pulling loads the next page with the current before cursor. isFresh stays false,
				// so the new books are appended.
				getCourseBook();
			}
		});
		setGridviewNumColumns();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_menu_left_icon:
			finish();
			break;
		case R.id.top_menu_right_refresh:
			refreshViewData();
			break;
		case R.id.top_menu_right_search_course:
			// The new instance repeats this search.
			Intent intent = new Intent(this, SearchCourseActivity.class);
			intent.putExtra("state", state);
			intent.putExtra("search_item", search_item);
			intent.putExtra("search_value", search_value);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取课程URL
	 * @return
	 */
	private String getCourseBookUrl() {
		// The count of 20 must match the page check in onSuccess. For example, state "study",
		// search_item "name" and search_value "math" give
		// "/api/my/course/study?count=20&before=&res_type=all&app=book&search_item=name&search_value=math".
		// search_item and search_value are URL-encoded.
		String relative = "/api/my/course/" + state + "?count=20&before=" + before + "&res_type=all&app=book&search_item=" + Uri.encode(search_item) + "&search_value=" + Uri.encode(search_value);
		return PrimerApi.getApiUrl(relative);
	}

	private void getCourseBook() {
		// The dialog appears only for a first-page request; later pages rely on the pull
		// indicator.
		if ("".equals(before)) {
			getLoadingProgress().show();
		}
		OAuthHelper.get(getCourseBookUrl(), new OAuthCallback() {

			@Override
			public void onSuccess(String response) {
				BookData bookData = JSON.parseObject(response, BookData.class);
				if ("OK".equals(bookData.getState())) {
					// With isFresh false, as for a next page, this keeps the rows and the new page
					// is appended.
					clearMoreCourseList();
					AllBooks allBooks = bookData.getResult();
					List<Book> list = allBooks.getList();
					getLoadingProgress().dismiss();
					if (list != null && list.size() != 0) {
						int count = list.size();
						// A page shorter than 20 is the last one, so pulling is disabled and
						// before keeps its old value. For a page of 20, before becomes the last
						// book's seq_id, so the next pull asks for the books that come before it.
						if (count < 20) {
							// 不需要分页的
							gridView.setMode(PullToRefreshBase.Mode.DISABLED);
						} else {
							before = list.get(count - 1).getSeq_id();
							gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						bookList.addAll(list);
						adapter.notifyDataSetChanged();
						search_result_text.setVisibility(View.GONE);
					} else if (bookList.isEmpty()) {
						// An empty later page leaves the rows already shown without this message.
						search_result_text.setVisibility(View.VISIBLE);
						search_result_text.setText(R.string.common_search_no_class);
					}
				} else {
					// Non-OK states reuse onFailure, which ends the refresh, dismisses the dialog
					// and shows the toast.
					onFailure(1, response);
				}
				// isFresh is reset on every outcome, so later pages append instead of clearing.
				isFresh = false;
				refreshFinished();
			}

			@Override
			public void onFailure(int code, String response) {
				refreshFinished();
				isFresh = false;
				adapter.notifyDataSetChanged();
				getLoadingProgress().dismiss();
				BooksUtil.showToast(SearchCourseActivity.this);
			}
		});
	}

	/**
	 * 下拉刷新结束
	 */
	private void refreshFinished() {
		if (gridView != null) {
			gridView.onRefreshComplete();
		}
	}
	
	/**
	 * 跳转到章节列表
	 * @param course_id
	 */
	private void jumpToActivity(String course_id){
		Intent intent = new Intent(this, ChapterListActivity.class);
		intent.putExtra("URL_PARAMS", course_id);
		intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.COURSE_BOOK.getIndex());
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked item is marked in the adapter before moving to the chapter list for that
		// course id.
		adapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
		String course_id = bookList.get(position).getId();
		jumpToActivity(course_id);
	}

	/**
	 * 刷新加载数据
	 */
	private void refreshViewData() {
		// before is reset so the request asks for the first page and shows the dialog, and isFresh
		// makes the response clear the old rows. The adapter's item event is reset to DEFAULT with
		// index -1 before reloading.
		isFresh = true;
		before = "";

		adapter.setItemEvenTypeNoRefresh(-1, BookListAdapter.ItemEventType.DEFAULT);
		getCourseBook();
	}

	/**
	 * 把要刷新的数据的列表清空
	 */
	private void clearMoreCourseList() {
		// bookList is assigned only at its declaration in this class, so in practice only isFresh
		// decides whether the list is cleared.
		if (isFresh && bookList != null) {
			bookList.clear();
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // These checks match ResourceListActivity.onResume: a stored server address that differs
        // from the base API, or a user name with no matching synced account, relaunches the books
        // package and kills this process.
        if(PrimerApi.getbaseApi() != null){	
        	AccountManager am = AccountManager.get(this);
    		Account[] accounts = am.getAccountsByType("com.zalvibex.lms.sync");
        	
    			try {
    				  File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
    				  if (file.exists()) {											    
    		    	      BufferedReader bufreader = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/server.txt"));	      
    		    	      String line = bufreader.readLine();
    		    	      bufreader.close();
    		    	      String[] parts = line.split("=");
    					  Log.v("@@@@@@real",PrimerApi.getbaseApi());
    					  // The text after the first '=' on the first line of server.txt is
    					  // compared with the base API.
    					  if(!PrimerApi.getbaseApi().equals(parts[1])){
    						  Log.v("&&&&&&&real","&&&&&&&");
    						  openApp(SearchCourseActivity.this,"com.zalvibex.books");	
    						  android.os.Process.killProcess(android.os.Process.myPid());
    						  Log.v("*******real","*******");
    					  }else{
    						  Log.v("$$$$$real","$$$$$");
    					  }
    				  }
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
    				e.printStackTrace();
    			}
        	 
    	        if((!PrimerApi.getUserName().equals("")) && accounts.length == 0 ){
  						  openApp(SearchCourseActivity.this,"com.zalvibex.books");	
  						  android.os.Process.killProcess(android.os.Process.myPid());
       	 }  
    	        
        // Each pass compares the user name with accounts[0], ignoring case.
        for(Account account : accounts){
       	 Log.i("--Get Account Example--", account.name);
       	 Log.i("--Get Account Example--", account.type);
       	 
       	 if(PrimerApi.getUserName().equals("")){
       		 Log.v("startttt1","startttt1");
       	 }else{
       		 if(!PrimerApi.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())){
       			 Log.v("startttt2",PrimerApi.getUserName());
						openApp(SearchCourseActivity.this,"com.zalvibex.books");	
						android.os.Process.killProcess(android.os.Process.myPid());
       		 }
       	 }		                 		 	
        }
    }
	}
	
	 /**
	  * Returns false when the package has no launch intent. The flags set here replace those
	  * already on the launch intent.
	  */
	 public static boolean openApp(Context context, String packName) {
	        PackageManager packageManager = context.getPackageManager();
	        Intent intent = packageManager.getLaunchIntentForPackage(packName);
	        if (intent == null) {
	            return false;
	        }
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        context.startActivity(intent);
	        return true;
	    }
	 

}
