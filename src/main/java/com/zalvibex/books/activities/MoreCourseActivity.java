/*
 * Shows the user's course books for the course state passed in the launching intent as a paged,
 * pull-to-refresh grid, and lets the user search courses or open a course's chapter list. Each
 * page is fetched with OAuthHelper from a URL built from state and the before cursor; the success
 * callback appends the page to bookList, which the adapter shares, and moves before to the last
 * item's seq_id. The isFresh flag, set by the refresh menu, makes the next successful load clear
 * bookList first. onResume may relaunch the app and end the process when a server.txt file or the
 * system account no longer matches.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class MoreCourseActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Holds a reference to bookList, so changes to bookList only show after notifyDataSetChanged.
	 */
	private CourseBookAdapter adapter;
	@SuppressWarnings("unused")
	private String TAG = MoreCourseActivity.class.getSimpleName();
	private PullToRefreshGridView gridView;
	/**
	 * Course state from the launching intent; it is used both in the API path and in the extras
	 * passed to search.
	 */
	private String state;
	private List<Book> bookList = new ArrayList<Book>();
	/**
	 * True only between a menu refresh and the end of its load; it makes the next successful load
	 * replace the list rather than append to it.
	 */
	private boolean isFresh;
	/**
	 * Search field sent to SearchCourseActivity, either "name" or "id"; it keeps its value between
	 * dialogs because it is a field.
	 */
	private String search_item = "name";
	/**
	 * Paging cursor: an empty value asks for the first page and shows the loading spinner,
	 * otherwise it holds the seq_id of the last book loaded.
	 */
	private String before="";
	private TextView search_result_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_more_course);
		super.onCreate(savedInstanceState);
        
		setTopMenuRightSearchCourseVisible(View.VISIBLE);
		initViews();
		
		// getExtras() must not be null, so the launching intent must carry a "state" extra.
		state = getIntent().getExtras().getString("state");
		getCourseBook();
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setGridviewNumColumns();
	}
	
	private void setGridviewNumColumns(){
		// Orientations other than landscape and portrait leave the column count unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(BooksUtil.GRIDVIEW_COLUMNS_NUMBER_LANDSCAPE);
	    }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	    	gridView.setNumColumns(BooksUtil.GRIDVIEW_COLUMNS_NUMBER_PORTRAIT);
	    }
	}
	
	private void initViews(){
		search_result_text = (TextView)findViewById(R.id.search_result_text);
		gridView = (PullToRefreshGridView)findViewById(R.id.more_course);
		adapter = new CourseBookAdapter(this);
		adapter.setIsFragment(false);
		adapter.setCourseBookList(bookList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				getCourseBook();
			}
		});
		
		setGridviewNumColumns();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.top_menu_left_icon:
			finish();
			break;
		case R.id.top_menu_right_refresh:
			refreshViewData();
			break;
		case R.id.top_menu_right_search_course:
			searchCourse();
			break;
		}
	}
	
	private String getCourseBookUrl() {
		String relative;
		// count=20 must agree with the page-size check in getCourseBook; for example state "x" and
		// before "" give "/api/my/course/x?count=20&before=&res_type=all&app=book" before
		// PrimerApi adds the base.
		relative="/api/my/course/" + state + "?count=20&before="+ before +
				"&res_type=all&app=book";
		
		return PrimerApi.getApiUrl(relative);
	}

	private void getCourseBook() {
		if("".equals(before)){
			getLoadingProgress().show();
		}
		OAuthHelper.get(getCourseBookUrl(), new OAuthCallback() {
			@Override
			public void onSuccess(String result) {
				BookData bookData = JSON.parseObject(result, BookData.class);
				if ("OK".equals(bookData.getState())) {
					// Runs before the new page is added, so a refresh replaces old items while
					// pull-to-refresh paging appends to them.
					clearMoreCourseList();
					AllBooks allBooks = bookData.getResult();
					List<Book> list = allBooks.getList();
					getLoadingProgress().dismiss();
					
					// A null list shows a no-data dialog; an empty list instead shows the "no
					// class" text in place of the grid.
					if(list == null){
						BooksUtil.showNoDataDialog(MoreCourseActivity.this, R.string.BOOKSTORE,
								R.string.book_dialog_friendly_suggest, R.string.book_dialog_ensure_button);
					}else if(list.size() == 0){
						search_result_text.setVisibility(View.VISIBLE);
						search_result_text.setText(R.string.common_no_class);
					}else{
						int count = list.size();
						// A short page means there are no more items, so pulling is disabled; a
						// full page of 20 moves the cursor, so a later pull from the end requests
						// the items after that last seq_id.
						if(count < 20){
							gridView.setMode(PullToRefreshBase.Mode.DISABLED);
						}else{
							before=list.get(count-1).getSeq_id();
							gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						bookList.addAll(list);
						adapter.notifyDataSetChanged();
					}
					
				}else{
					// A non-OK state is handled as failure code 1, which dismisses the spinner and
					// shows a toast; the two lines after it then repeat the reset.
					onFailure(1, result);
				}
				isFresh = false;
				refreshFinished();
			}

			@Override
			public void onFailure(int code, String message) {
				refreshFinished();
				isFresh = false;
				adapter.notifyDataSetChanged();
				getLoadingProgress().dismiss();
				BooksUtil.showToast(MoreCourseActivity.this);
			}
			
		});
	}
	
	private  void refreshFinished(){
		if (gridView != null) {
			gridView.onRefreshComplete();
		}
	}
	
	private void jumpToActivity(String courseId){
		Intent intent=new Intent(this, ChapterListActivity.class);
		intent.putExtra("URL_PARAMS", courseId);
		intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.COURSE_BOOK.getIndex());
		startActivity(intent);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is used directly as the index into bookList, so grid positions and list
		// order must stay aligned.
		adapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
		String courseId = bookList.get(position).getId();
		jumpToActivity(courseId);
	}
	
	private void refreshViewData(){//refresh the newest data in this tab when choose refresh menu
		isFresh = true;
		before = "";
		// Resets the adapter's item state with position -1 before the list is reloaded.
		adapter.setItemEvenTypeNoRefresh(-1, BookListAdapter.ItemEventType.DEFAULT);
		getCourseBook();	
	}
	
	private void clearMoreCourseList(){
		if(isFresh && bookList != null){
			bookList.clear();
		}
	}
	
	private void searchCourse(){
		View alert_view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_search_course, null);
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
		// Dims the screen behind the dialog to 70 percent.
		params.dimAmount = 0.7f;
		alertDialog.getWindow().setAttributes(params);
		alertDialog.setView(alert_view, 0, 0, 0, 0);
		alertDialog.show();
		
		RadioGroup radioCodeType = (RadioGroup) alert_view.findViewById(R.id.radioCodeType);
		RadioButton radioCourseName =  (RadioButton) alert_view.findViewById(R.id.radioCourseName);
		// Called before the listener below is attached, so this default does not reset
		// search_item.
		radioCourseName.setChecked(true);
		RadioButton radioCourseID = (RadioButton) alert_view.findViewById(R.id.radioCourseID);
		
		final EditText  inputID = (EditText)alert_view.findViewById(R.id.edittext_course_id);
		
		radioCodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
		        case R.id.radioCourseID:// 单选课程编号
		            inputID.setHint(R.string.edittext_course_id_hint);
		            // Changing the field type clears the text, so a name typed earlier is not sent
		            // as an id.
		            inputID.setText("");
		            inputID.setInputType(InputType.TYPE_CLASS_NUMBER);
		            search_item = "id";
		            break;
		        case R.id.radioCourseName:// 单选课程名称
		        	inputID.setHint(R.string.edittext_course_name_hint);
		        	inputID.setText("");
		        	inputID.setInputType(InputType.TYPE_CLASS_TEXT);
		        	search_item = "name";
		            break;
				}
			}
		});
		Button button_confirm = (Button) alert_view.findViewById(R.id.button_confirm);
		button_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input does nothing and leaves the dialog open.
				if(!inputID.getText().toString().equals("")){
					Intent intent=new Intent(MoreCourseActivity.this, SearchCourseActivity.class);
					intent.putExtra("state", state);
					intent.putExtra("search_item", search_item);
					intent.putExtra("search_value", inputID.getText().toString());
					startActivity(intent);
				}
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The checks below run only once a base API URL exists.
		if(PrimerApi.getbaseApi() != null){
			try {
				// A server.txt on external storage overrides the API base. Its first line must
				// look like "key=value" (any other line is ignored), and a value that differs from
				// the current base restarts the app.
				File file = new File(Environment.getExternalStorageDirectory()+ "/server.txt");
				if(file.exists()){
					//run when txt file exists
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
					String line = br.readLine();
					br.close();
					String[] parts = line.split("=");
					Log.v("@@@@@@real",PrimerApi.getbaseApi());
					if(!PrimerApi.getbaseApi().equals(parts[1])){
						Log.v("&&&&&&&real", "&&&&&&&");
						openApp(this, "com.zalvibex.books");
						// Ending the process after openApp restarts the app so it starts again
						// with the new base.
						android.os.Process.killProcess(android.os.Process.myPid());
						Log.v("*******real", "*******");
						
					}else{
						Log.v("$$$$$real", "$$$$$");
					}
					
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
			AccountManager accountmanager = AccountManager.get(this);
			Account[] accounts = accountmanager.getAccountsByType("com.zalvibex.lms.sync");
			
			// A logged-in user with no account of this type on the device also restarts the app.
			if(!PrimerApi.getUserName().equals("") && accounts.length == 0){
				openApp(this, "com.zalvibex.books");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			for (Account a : accounts) {
                //Display all the system accounts in the Log
                Log.i("--Get Account Example--",a.name);
                Log.i("--Get Account Example--",a.type);
                //if the logged-in user no longer matches the system account, close the app
                if(PrimerApi.getUserName().equals("")){
                	Log.v("startttt1", "startttt1");
                }else if(!PrimerApi.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())){
                	Log.v("startttt2", PrimerApi.getUserName());
                	openApp(this, "com.zalvibex.books");
                	android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
		}
	}
	
	/**
	 * Returns false when the package has no launch intent; otherwise it starts that activity with
	 * FLAG_ACTIVITY_SINGLE_TOP and returns true.
	 */
	public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent open = manager.getLaunchIntentForPackage(packageName);
        if (open == null) {
            return false;
        }
        open.addCategory(Intent.CATEGORY_LAUNCHER);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(open);
        return true;
    }
}
