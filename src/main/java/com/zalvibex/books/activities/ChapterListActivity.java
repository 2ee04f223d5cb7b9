/*
 * Shows one course's header details and its chapter list, both loaded in a single server request
 * for the course id passed in the launching Intent. getChapter calls the course chapter endpoint
 * and parses the result text twice. Its course field fills the header views, and the whole result
 * read as AllResource supplies the chapters that replace chapterList, which the adapter holds.
 * Tapping a chapter opens ResourceListActivity with the chapter's id and a numbered title.
 * isDestory keeps late callbacks away from the fields that onDestroy nulls. onResume restarts the
 * app when the server setting or the synced account has changed.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.adapter.ChapterListAdapter;
import com.zalvibex.books.model.AllResource;
import com.zalvibex.books.model.BaseMode;
import com.zalvibex.books.model.Course;
import com.zalvibex.books.model.Resource;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChapterListActivity extends BaseActivity {
	private String TAG = ChapterListActivity.class.getSimpleName();
	private String course_id;
	private Course course;

	private TextView course_name1, course_name2, course_id2, admin_fullname;
	private TextView  admin_course_count,admin_favorite_count;
	private ImageView course_book_cover;

	private ListView listview;
	private List<Resource> chapterList = new ArrayList<Resource>();
	private ChapterListAdapter chapterListAdapter;
	/**
	 * Set in onDestroy; both async callbacks check it because onDestroy nulls chapterList and the
	 * adapter.
	 */
	private boolean isDestory;
	public static final String URL_PARAMS_KEY = "URL_PARAMS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_chapter_list);
		super.onCreate(savedInstanceState);
		setTopMenuLeftIcon(R.drawable.selector_back_btn);
		// If the extra is missing, string concatenation puts the text null into the request URL.
		course_id =getIntent().getStringExtra(URL_PARAMS_KEY);
		initViews();
		getChapter();
		

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * For example, course_id 12 gives /api/my/course/chapter?res_type=all&course_id=12, which
	 * PrimerApi expands into a full URL.
	 */
	private String getChapterUrl() {
		String relativeUrl = "/api/my/course/chapter"
				+ "?res_type=all&course_id=" + course_id;
		return PrimerApi.getApiUrl(relativeUrl);
	}

	/**
	 * Shows the dialog on every call, including top-bar refreshes; both callbacks dismiss it
	 * unless the activity is already destroyed.
	 */
	private void getChapter() {
		this.getLoadingProgress().show();
		OAuthHelper.get(getChapterUrl(), new OAuthCallback() {

			@Override
			public void onSuccess(String result) {
				// A response that arrives after onDestroy is dropped without parsing.
				if (!isDestory) {
					// BaseMode
					BaseMode baseMode = JSON.parseObject(result, BaseMode.class);
					if ("OK".equals(baseMode.getState())) {
						// course
						course = JSON.parseObject(JSON.parseObject(baseMode.getResult()).getString("course"), Course.class);
						// getResult is itself JSON text whose course field was parsed into Course;
						// the header is filled only when that field produced an object.
						if (course != null) {
							setDataToView(course);
						}

						// chapter list
						AllResource allResource = JSON.parseObject(JSON.parseObject(baseMode.getResult()).toString(),
								AllResource.class);

						// The chapters come from the whole result reparsed as AllResource; a null
						// list leaves the previous chapters on screen.
						List<Resource> resourceList = allResource.getResource();

						// listView data
						if (resourceList != null) {
							// Clearing first means a refresh replaces the chapters instead of
							// appending duplicates.
							if (chapterList != null) {
								chapterList.clear();
							}
							chapterList.addAll(resourceList);
							chapterListAdapter.notifyDataSetChanged();
							// Setting the adapter again after the notify also scrolls the ListView
							// back to the top.
							listview.setAdapter(chapterListAdapter);
						}
						getLoadingProgress().dismiss();

					} else {

						// A non-OK state goes to onFailure, which only dismisses the dialog; the
						// screen keeps whatever it already showed.
						onFailure(1, result);
					}
					getLoadingProgress().dismiss();


				}
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				if (!isDestory) {
					getLoadingProgress().dismiss();
				}
			}
		});
	}

	/**
	 * Puts the course name into the top-left title and both name views, and has ImageLoader load
	 * the thumbnail into the cover view asynchronously.
	 */
	private void setDataToView(Course course) {
		topLeftText.setVisibility(View.VISIBLE);
		topLeftText.setText(course.getCourse_name());
		ImageLoader.getInstance().displayImage(course.getThumb(),course_book_cover);
		course_name1.setText(course.getCourse_name());
		course_name2.setText(course.getCourse_name());
		course_id2.setText(course.getCourse_id());
		admin_fullname.setText(course.getAdmin_fullname());
		admin_course_count.setText(course.getAdmin_course_count());
		admin_favorite_count.setText(course.getAdmin_favorite_count());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Must run before getChapter, because the callback writes into these views and into the
	 * adapter created here.
	 */
	private void initViews() {
		setCenterLogoVisible(View.GONE);
		course_book_cover = (ImageView) findViewById(R.id.course_book_cover);
		course_name1 = (TextView) findViewById(R.id.course_name1);
		course_name2 = (TextView) findViewById(R.id.course_name2);
		course_id2 = (TextView) findViewById(R.id.course_id2);
		admin_fullname = (TextView) findViewById(R.id.admin_fullname);
		admin_course_count = (TextView) findViewById(R.id.admin_course_count);
		admin_favorite_count = (TextView) findViewById(R.id.admin_favorite_count);
		chapterListAdapter = new ChapterListAdapter(this);
		chapterListAdapter.setChapterList(chapterList);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(chapterListAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ChapterListActivity.this, ResourceListActivity.class);
				// Passes the chapter id and a title made from the chapter's number and name, such
				// as 3. Introduction, to ResourceListActivity.
				intent.putExtra("course_chapter_id", chapterList.get(position).getId());
				intent.putExtra("course_chapter_no_name", chapterList.get(position).getNo() + ". " + chapterList.get(position).getName());
				startActivity(intent);
			}
		});

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_menu_left_icon:
			// Skips finish when the activity is already closing.
			if (!isFinishing()) {
				finish();
			}
			break;
		case R.id.top_menu_right_refresh:
			// Reloads both the course header and the chapter list.
			getChapter();
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// The flag is set before the fields are nulled, so pending callbacks see it and return
		// without touching them.
		isDestory = true;
		course_id = null;
		course = null;
		chapterList = null;
		chapterListAdapter = null;

		super.onDestroy();
	}

	// Restarts the app when the configured server or the signed-in account has changed
	@Override
    protected void onResume() {
        super.onResume();
        if(PrimerApi.getbaseApi()!=null)
        {
            try {
                // Same server.txt check as the book list: the text after the first = on the first
                // line must equal the current base API, and parse errors are caught and skipped.
                File file = new File(Environment.getExternalStorageDirectory()+"/server.txt");
                if(file.exists())
                {
                    BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
                    String line = br.readLine();
                    br.close();
                    String[] parts = line.split("=") ;

                    Log.v("@@@@@@real", PrimerApi.getbaseApi());
                    // A mismatch relaunches this app's own package and kills the current process.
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

            // A stored user name with no sync account restarts the app.
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
            if(!PrimerApi.getUserName().equals("") && accounts.length==0)
            {
                openApp(this, "com.zalvibex.books");
                android.os.Process.killProcess(android.os.Process.myPid()) ;
            }
            // Each pass compares the user name with the first account's name, ignoring case; an
            // empty user name never restarts.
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
     * Returns false when there is no launch Intent; otherwise starts it with only SINGLE_TOP set,
     * because setFlags replaces the existing flags.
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
