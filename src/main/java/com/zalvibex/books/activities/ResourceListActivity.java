/*
 * Shows the resources of one course chapter in a list. onCreate reads the chapter id and title
 * from the launching intent, builds the list and adapter, then requests the chapter's resources
 * through OAuthHelper. The callback refills the shared resourceList, which the adapter was given
 * in initViews, so notifying the adapter redraws the rows. A row click branches on the resource's
 * res_type and opens a book screen, another installed app, an audio player or a web link. onResume
 * compares the server address stored on external storage, and the synced accounts, with
 * PrimerApi's state; on a mismatch it relaunches the books package and kills this process.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.adapter.ResourceListAdapter;
import com.zalvibex.books.model.AllResource;
import com.zalvibex.books.model.BaseMode;
import com.zalvibex.books.model.Resource;
import com.zalvibex.books.utils.LearningLog;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  教材资源
 */
public class ResourceListActivity extends BaseActivity {

	private String TAG = ResourceListActivity.class.getSimpleName();
	// ListView
	private ListView resource_listview;
	private ResourceListAdapter resourceListAdapter;
	/**
	 * The adapter holds this same list instance, so its contents are changed in place with clear
	 * and addAll rather than by assigning a new list. onDestroy sets the field to null.
	 */
	private List<Resource> resourceList = new ArrayList<Resource>();

	// Activity是否已销毁
	private boolean isDestory;
	// 章节ID
	private String course_chapter_id;
	// 章节号+章节名称
	private String course_chapter_no_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so the layout already exists when
		// BaseActivity.onCreate runs.
		setContentView(R.layout.activity_resource_list);
		super.onCreate(savedInstanceState);
		
		setTopMenuLeftIcon(R.drawable.selector_back_btn);
		// 所属章节的ID
		Intent intent = getIntent();
		// Either extra may be missing. A null title only leaves the top-left text unset.
		course_chapter_id = intent.getStringExtra("course_chapter_id");
		// 章节号+章节名称
		course_chapter_no_name = intent.getStringExtra("course_chapter_no_name");
		// initViews must run before getResource, because the success callback uses
		// resourceListAdapter and resource_listview.
		initViews();
		getResource();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 教材资源的URL
	 * @return
	 */
	private String getResourceUrl() {
		// For course_chapter_id "12" this gives
		// "/api/my/course/chapter/resource?res_type=all&course_chapter_id=12", which PrimerApi
		// turns into a full URL. The id is appended without encoding.
		String relativeUrl = "/api/my/course/chapter/resource?res_type=all&course_chapter_id=" + course_chapter_id;
		return PrimerApi.getApiUrl(relativeUrl);
	}

	/**
	 * 获取教材资源
	 */
	private void getResource() {
		// The progress shown here is dismissed on every callback path, except after the activity
		// is destroyed, where both callbacks return early.
		getLoadingProgress().show();
		
		OAuthHelper.get(getResourceUrl(), new OAuthCallback() {

			@Override
			public void onSuccess(String response) {
				// The callback can arrive after onDestroy has nulled resourceList and the adapter,
				// so it returns before touching them.
				if(isDestory){
					return ;
				}
				
				BaseMode baseMode = JSON.parseObject(response, BaseMode.class);
				if ("OK".equals(baseMode.getState())) {
					// The chapter title is shown only after an OK response.
					if(course_chapter_no_name !=null){
						setDataToView(course_chapter_no_name);
					}
					
					// The result is parsed to a JSON object and turned back into text, and only
					// then mapped to AllResource.
					AllResource allResource = JSON.parseObject(JSON.parseObject(baseMode.getResult()).toString(), AllResource.class);
					List<Resource> list = allResource.getResource();
					// A null list leaves the current rows as they are, while an empty list clears
					// them.
					if (list != null) {
						if (resourceList != null) {
							resourceList.clear();
						}
						resourceList.addAll(list);
						resourceListAdapter.notifyDataSetChanged();
						resource_listview.setAdapter(resourceListAdapter);
					}
					getLoadingProgress().dismiss();
				} else {
					// A non-OK state goes through onFailure, which dismisses the progress, and the
					// dismiss after the branch runs once more.
					onFailure(1, response);
				}
				getLoadingProgress().dismiss();
			}

			@Override
			public void onFailure(int code, String response) {
				if(isDestory){
					return ;
				}
				getLoadingProgress().dismiss();
			}

		});
	}

	/**
	 * 在左上角显示章节号+章节名称
	 * @param data
	 */
	private void setDataToView(String data) {
		topLeftText.setVisibility(View.VISIBLE);
		topLeftText.setText(data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initViews() {
		this.setCenterLogoVisible(View.GONE);
		resourceListAdapter = new ResourceListAdapter(ResourceListActivity.this);
		resourceListAdapter.setResourceList(resourceList);
		
		resource_listview = (ListView) findViewById(R.id.resource_listview);
		resource_listview.setAdapter(resourceListAdapter);
		resource_listview.setAdapter(resourceListAdapter);
		
		resource_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				Resources resources = getResources();
				Configuration configuration = resources.getConfiguration();
				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				}

				// 课程资源类别(book|video|audio|classroom|homework|test|hyperlink)
				String itemType = resourceList.get(position).getRes_type();
				String viewmsg = "";
				// Each case reads the row at position from resourceList, the list the adapter
				// displays, so position maps directly to a resource. A res_type outside these
				// cases does nothing. A null res_type makes the string switch throw
				// NullPointerException.
				switch (itemType) {
					case "book":
						// book, audio and hyperlink call showToast with an empty message, icon 0
						// and the intent still null, then start their own intent.
						showToast(viewmsg, 0, intent);
						
						intent = new Intent(ResourceListActivity.this, BookDetailsActivity.class);
						intent.putExtra("book_id", resourceList.get(position).getRes_id());
						startActivity(intent);
						
						break;
					case "video":
						// getLaunchIntentForPackage returns null when that package is not
						// installed. In that case viewmsg keeps the string resource naming the
						// app; if the package is installed, viewmsg is cleared. showToast receives
						// the message, the icon and the possibly null intent.
						intent = getPackageManager().getLaunchIntentForPackage("com.zalvibex.video");
						viewmsg = getResources().getString(R.string.video_app);
						if(intent != null){
							viewmsg = "";
						}
						showToast(viewmsg, R.drawable.icon_video, intent);
						break;
					case "audio":
						// The play is logged before the player starts. res_url goes through
						// PrimerApi.getApiUrl, so it is treated as a server-relative path, and the
						// view intent targets any app that handles audio MIME types.
						LearningLog.playAudio(resourceList.get(position).getRes_id(), "audio");
						showToast(viewmsg, 0, intent);
						intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(PrimerApi.getApiUrl(resourceList.get(position).getRes_url())), "audio/*");
						startActivity(intent);
						break;
					case "test":
						intent = getPackageManager().getLaunchIntentForPackage("com.zalvibex.prova");
						viewmsg = getResources().getString(R.string.practice_app);
						if(intent != null){
							viewmsg = "";
						}
						showToast(viewmsg, R.drawable.icon_practice, intent);
						break;
					// homework repeats the test case: same package, message and icon.
					case "homework":
						intent = getPackageManager().getLaunchIntentForPackage("com.zalvibex.prova");
						viewmsg = getResources().getString(R.string.practice_app);
						if(intent != null){
							viewmsg = "";
						}
						showToast(viewmsg, R.drawable.icon_practice, intent);
						break;
					case "classroom":
						intent = getPackageManager().getLaunchIntentForPackage("com.zalvibex.classroom");
						viewmsg = getResources().getString(R.string.classroom_app);
						if(intent != null){
							viewmsg = "";
						}
						showToast(viewmsg, R.drawable.icon_classroom, intent);
						break;
					case "hyperlink":
						// Unlike audio, the hyperlink res_url is used as a URI exactly as it
						// stands.
						LearningLog.hyperlink(resourceList.get(position).getRes_id(), resourceList.get(position).getRes_url());
						showToast(viewmsg, 0, intent);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resourceList.get(position).getRes_url()));
						startActivity(intent);
						break;
				}
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The back icon set in onCreate finishes the activity. Refresh repeats the request, and
		// the rows are replaced only if a non-null list arrives.
		switch (v.getId()) {
			case R.id.top_menu_left_icon:
				if (!isFinishing()) {
					finish();
				}
				break;
			case R.id.top_menu_right_refresh:
				getResource();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// This is set first, so any callback still pending sees it and returns before using the
		// fields nulled below.
		isDestory = true;
		
		course_chapter_id = null;
		course_chapter_no_name = null;
		resourceList = null;
		resourceListAdapter = null;
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // All checks below run only when PrimerApi has a base API.
        if(PrimerApi.getbaseApi() != null){	
        	AccountManager am = AccountManager.get(this);
    		Account[] accounts = am.getAccountsByType("com.zalvibex.lms.sync");
        	
    			try {
    				  // The first line must look like "key=value", or it is ignored. The text after the
    				  // first '=' is compared with the base API; for "a=b=c" that text is "b".
    				  File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
    				  if (file.exists()) {											    
    		    	      BufferedReader bufreader = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/server.txt"));	      
    		    	      String line = bufreader.readLine();
    		    	      bufreader.close();
    		    	      String[] parts = line.split("=");
    					  Log.v("@@@@@@real",PrimerApi.getbaseApi());
    					  // When the stored address differs from the base API, the books package
    					  // is launched and this process is killed, so the app starts again
    					  // against the current setting.
    					  if(!PrimerApi.getbaseApi().equals(parts[1])){
    						  Log.v("&&&&&&&real","&&&&&&&");
    						  openApp(ResourceListActivity.this,"com.zalvibex.books");	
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
        	 
    	        // A non-empty user name with no account of this type restarts the app the same
    	        // way.
    	        if((!PrimerApi.getUserName().equals("")) && accounts.length == 0 ){
  						  openApp(ResourceListActivity.this,"com.zalvibex.books");	
  						  android.os.Process.killProcess(android.os.Process.myPid());
       	 }  
    	        
        // Every pass compares the user name with accounts[0], and account itself is used only for
        // logging. Case is ignored, so "User" matches "user".
        for(Account account : accounts){
       	 Log.i("--Get Account Example--", account.name);
       	 Log.i("--Get Account Example--", account.type);
       	 
       	 if(PrimerApi.getUserName().equals("")){
       		 Log.v("startttt1","startttt1");
       	 }else{
       		 if(!PrimerApi.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())){
       			 Log.v("startttt2",PrimerApi.getUserName());
						openApp(ResourceListActivity.this,"com.zalvibex.books");	
						android.os.Process.killProcess(android.os.Process.myPid());
       		 }
       	 }		                 		 	
        }
    }
	}
	
	 /**
	  * Returns false when the package has no launch intent, and true after starting it. setFlags
	  * overwrites any flags already on the launch intent rather than adding to them.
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
