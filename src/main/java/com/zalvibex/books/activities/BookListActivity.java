/*
 * Shows a pull-to-refresh grid of books loaded page by page from one of five server list
 * endpoints. The endpoint is picked by a category number and a parameter string taken from the
 * launching Intent. getMoreBooksUrl builds each request from the category and the paging cursor
 * held in before. getBooksFromServer appends each returned page to bookList, which the adapter
 * shares, and then either stores the next cursor or turns off pulling when the page is short.
 * refreshViewData resets the cursor and sets isFresh, so the next good response replaces the list.
 * onResume restarts the app when the server setting file or the synced account no longer matches
 * the current session.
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.adapter.BookListAdapter;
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

public class BookListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	
	private TextView search_result_text ;
	/**
	 * Category number from the Intent, matched against the URL_CATEGORY indexes 1 to 5; any other
	 * value, including the default 0, makes getMoreBooksUrl return null.
	 */
	private int urlCategoryIndex;
	/**
	 * Value spliced into the URL: a course id, a date or a search word, depending on the category;
	 * in search mode it is also the keyword shown in the result count text.
	 */
	private String urlParamsValue;
	private PullToRefreshGridView gridView;
	private BookListAdapter adapter;
	/**
	 * Set only by refreshViewData and cleared after every response, so only a manual refresh makes
	 * the next good page replace the list instead of extending it.
	 */
	private boolean isFresh;
	
	/**
	 * The same list object is handed to the adapter, so adding to it and then calling
	 * notifyDataSetChanged updates the grid; reassigning it would leave the adapter with the old
	 * list.
	 */
	private List<Book> bookList=new ArrayList<Book>();
	
	/**
	 * Paging cursor: empty for the first page, then the seq_id of the last book received; it is
	 * sent as after for course books and as before for the other lists.
	 */
	private String before="";
	/**
	 * Takes the first total reported while it is still zero; the label itself always shows the
	 * count passed in.
	 */
	private int searchResultCount=0;
	
	public static final String URL_CATEGORY_KEY = "URL_CATEGORY_KEY";
	public static final String URL_PARAMS_KEY = "URL_PARAMS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_more_course);
		super.onCreate(savedInstanceState);
		
		

		
		
		Intent intent = getIntent();
		
		urlCategoryIndex=intent.getIntExtra(URL_CATEGORY_KEY, 0);
		urlParamsValue=intent.getStringExtra(URL_PARAMS_KEY);

		
		initViews();
		showSearchResultView();
		
		// The first request runs with an empty cursor, so it also shows the blocking loading
		// dialog.
		getBooksFromServer();
		
	}
	
	private void initViews() {
		
		gridView=(PullToRefreshGridView) findViewById(R.id.more_course);
		adapter=new BookListAdapter(this);
		
		adapter.setBookList(bookList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		// Pulling from the end requests the next page with the current cursor, so the gesture
		// pages forward rather than reloading.
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>(){
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {				
				getBooksFromServer();
			}
			
		});
		
		
		setGridviewColumnsNumber();
	}
	
	/**
	 * Five columns in landscape and three in portrait; any other orientation value leaves the
	 * current count unchanged.
	 */
	private void setGridviewColumnsNumber(){
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			gridView.setNumColumns( 5 );
		} 
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			gridView.setNumColumns( 3 );
		}
	}
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged( config );
		// Runs when a configuration change reaches the running activity, so the column count
		// follows the new orientation.
		setGridviewColumnsNumber();
	}
	
	private void showSearchResultView(){
		if(isSearchResultUI()){
			// The count label is looked up only in search mode; otherwise search_result_text stays
			// null, and showSearchResultCount checks for that.
			search_result_text=(TextView) findViewById(R.id.search_result_text);
			search_result_text.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isSearchResultUI(){
		return urlCategoryIndex== URL_CATEGORY.SEARCH_WORD.getIndex();
	}
	
	private void showSearchResultCount(int count,String keyWord){
		if(search_result_text!=null){
			if(searchResultCount==0){
				searchResultCount=count;
			}
			// R.string.search_result_title must take an integer and then a string in that order,
			// for example a count of 42 and the search word.
			String resultText=String.format(getString(R.string.search_result_title), count,keyWord);
			search_result_text.setText(resultText);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_menu_left_icon:
			finish();
			break;
		case R.id.top_menu_right_refresh:
			// The top-bar refresh restarts from the first page instead of paging forward.
			refreshViewData();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Tells the adapter which item was clicked, then opens the detail screen for the book at
		// the same position in bookList.
		adapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
		
	    BooksUtil.startBookDetailActivity(this, bookList.get(position));

	    
	}
	
	/**
	 * Each case ends its path with ? or & so the paging parameters can be appended directly. For
	 * example, category 2 with an empty cursor gives /api/flip/book/hot?before=&count= followed by
	 * API_REQUEST_MOST_COUNT, which PrimerApi then turns into a full URL.
	 */
	private String getMoreBooksUrl(){
		
		String relativeUrl=null;


		switch (urlCategoryIndex) {
		case 1:
			relativeUrl="/api/flip/book/new" +"?";
			break;
		case 2:
			relativeUrl="/api/flip/book/hot" + "?";
			break;
		case 3:
			relativeUrl="/api/my/course/book" + "?course_id="+urlParamsValue +"&";
			break;
		case 4:
			relativeUrl="/api/my/learning_log/more" + "?"+ "date="+ urlParamsValue+"&"+"res_type=book&";
			break;
			
		case 5:
			// Uri.encode percent-encodes the search word, so spaces or & inside it stay within the
			// search parameter.
			relativeUrl="/api/book" + "?"+ "search="+Uri.encode(urlParamsValue)+"&";
		default:
			break;
		}
		
		if(relativeUrl!=null){
			// course books page forward with "after", the other lists with "before"
			if(relativeUrl.indexOf("?course_id=")!=-1){
				relativeUrl+="after=" + before +"&count=" +PrimerApi.API_REQUEST_MOST_COUNT;
			}else{
				relativeUrl+="before=" + before +"&count=" +PrimerApi.API_REQUEST_MOST_COUNT;
			}			
			return PrimerApi.getApiUrl(relativeUrl);
		}
		
	
		
		
		
		// A null here makes getBooksFromServer show an error toast and send nothing.
		return null;
	}
	

	
	
	private void getBooksFromServer(){
		
		String url=getMoreBooksUrl();

		if(url==null){
			Toast.makeText(this, getString(R.string.url_error), Toast.LENGTH_LONG).show();
			return ;
		}else if("".equals(before)){
			// Only the first page, with an empty cursor, shows the blocking dialog; later pages
			// rely on the pull indicator.
			this.getLoadingProgress().show();
		}
		

	
		OAuthHelper.get(url, new OAuthCallback() {			
			@Override
			public void onSuccess(String result) {

				// Dismissed on every response, including pages that never showed the dialog.
				getLoadingProgress().dismiss();
				
				BookData bookData=JSON.parseObject(result, BookData.class);
			
				
				// Any state other than OK goes to onFailure, so both paths end the refresh
				// indicator and reset isFresh.
				if("OK".equals(bookData.getState())){

					// Clears only when isFresh is set, and only after the response is known to be
					// OK, so a failed refresh keeps the old list on screen.
					clearMoreBookList();
					
					AllBooks allBook=bookData.getResult();
					
					if(isSearchResultUI()){
						showSearchResultCount(allBook.getTotal_all(),urlParamsValue);
					}

					List<Book> listBook=allBook.getList();
					
					
					
					// A missing list shows the no-data dialog and leaves the pull mode as it was.
					if(listBook==null){
						BooksUtil.showNoDataDialog(BookListActivity.this, R.string.BOOKSTORE, R.string.book_dialog_friendly_suggest, R.string.book_dialog_ensure_button);
					}else{
						int size=listBook.size();
						
						
						if(size<PrimerApi.API_REQUEST_MOST_COUNT){// a page shorter than 20 items is the last one
							gridView.setMode(PullToRefreshBase.Mode.DISABLED);
						}else{
							// A full page passes its last seq_id on as the cursor for the next
							// request and keeps pulling from the end enabled.
							before=listBook.get(size-1).getSeq_id();
							gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						
						bookList.addAll(listBook);					
	
						adapter.notifyDataSetChanged();
					}

				}else{
					// Passes the raw response as the message; onFailure ignores both arguments and
					// shows a fixed toast.
					onFailure(1, result);
				}				
				refreshFinished();
				isFresh=false;
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				refreshFinished();
				isFresh=false;
				// Redraws so that adapter state changed by refreshViewData is shown even when no
				// data arrived.
				adapter.notifyDataSetChanged();
				getLoadingProgress().dismiss();
				Toast.makeText(BookListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}

	private void refreshFinished(){
		if(gridView!=null){
			gridView.onRefreshComplete();
		}		
	}

	
	/**
	 * Resets the cursor to empty and re-enables pulling, since an earlier short page may have
	 * disabled it; the empty cursor also brings back the loading dialog.
	 */
	private void refreshViewData(){
		isFresh=true;
		
		before="";
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		adapter.setItemEvenTypeNoRefresh(-1, BookListAdapter.ItemEventType.DEFAULT);
		getBooksFromServer();
	}
	
	
	//bookList clear up
	private void clearMoreBookList(){
		if(isFresh && bookList!=null){
			bookList.clear();
		}
	}
	

	/**
	 * Names the category numbers. Only SEARCH_WORD is compared by index in this class, while
	 * getMoreBooksUrl switches on the raw numbers, so the two must stay in step.
	 */
	public enum URL_CATEGORY{
		FLIP_BOOK_NEW(1),
		FLIP_BOOK_HOT(2),
		COURSE_BOOK(3),
		LEARNING_LOG_MORE(4),
		SEARCH_WORD(5);
		private int index;
		URL_CATEGORY(int index) {
			this.index=index;
		}
		public int getIndex(){
			return index;
		}
	}

	// Restarts the app when the configured server or the signed-in account has changed
	@Override
	protected void onResume() {
		super.onResume();
		if(PrimerApi.getbaseApi()!=null)
		{
			try {
				// The first line of server.txt in external storage is split on =, and parts[1],
				// the text between the first and second =, is compared with the current base API.
				// A missing line or a line without = throws, is caught and printed, and the
				// account check still runs.
				File file = new File(Environment.getExternalStorageDirectory()+"/server.txt");
				if(file.exists())
				{
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
					String line = br.readLine();
					br.close();
					String[] parts = line.split("=") ; 
	
					Log.v("@@@@@@real", PrimerApi.getbaseApi());
					// A different value launches this app's own package again and then kills the
					// current process, so the new launch starts from fresh state.
					if(!PrimerApi.getbaseApi().equals(parts[1]))
					{
						Log.v("&&&&&&&real", "&&&&&&&");
						openApp(this, "com.zalvibex.books");
						android.os.Process.killProcess(android.os.Process.myPid()) ;
						Log.v("*******real", "*******");
					}else
					{
						Log.v("$$$$$real", "$$$$$");
					}
				}
	
	
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} 
			
			// Restarts the same way when a user name is stored but no sync account exists.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
			if(!PrimerApi.getUserName().equals("") && accounts.length==0)
			{
				openApp(this, "com.zalvibex.books");
				android.os.Process.killProcess(android.os.Process.myPid()) ;
			}
			// Every pass compares the user name with accounts[0], ignoring case, so with several
			// accounts the same check repeats; an empty user name never triggers a restart.
			for (Account account : accounts) {
				Log.i("--Get Account Example--",account.name);
				Log.i("--Get Account Example--",account.type);
				
				if(PrimerApi.getUserName().equals(""))
				{
					Log.v("startttt1", "startttt1");
				}else if(!PrimerApi.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase()))
				{
					Log.v("startttt2", PrimerApi.getUserName());
					openApp(this, "com.zalvibex.books");
					android.os.Process.killProcess(android.os.Process.myPid()) ;
				}
			}
		}
	}
	
	/**
	 * Returns false when the package has no launch Intent; otherwise starts it with SINGLE_TOP,
	 * and setFlags replaces any flags the Intent already had.
	 */
	public static boolean openApp(Context context, String packagename) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packagename);
		if(intent == null)
			return false;
		else  {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
			return true;
		}
	}
}
