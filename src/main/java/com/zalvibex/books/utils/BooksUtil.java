/*
 * Static helpers shared across the app: view animations, dp/px conversion from MainActivity's
 * density, launching book details, local broadcasts for download progress, a single no-network
 * dialog, toasts, a replaceable no-data dialog fragment, and logging under one tag. Two pieces of
 * static state live here. One is the no-network dialog reference, which is reused until a button
 * or a cancel clears it. The other is isNetworkConnected, which other classes read to choose
 * between offline and online handling.
 */
package com.zalvibex.books.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.zalvibex.books.R;
import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.fragments.BooksDialogFragment;
import com.zalvibex.books.model.Book;

public class BooksUtil {
	
	/**
	 * Tag used by LogD and LogE.
	 */
	public final static String     TAG                               = "NewBook";
	/**
	 * At most one no-network dialog is referenced at a time; it is set back to null when the user
	 * opens settings, presses no, or cancels, so the next call builds a fresh one.
	 */
	private static Dialog		   mNetworkInActiveDialog            = null;
	
	//服务所使用的Handler的区分参数
	public static final int 	   HANDLER_TAG_SERVICE				 = 2000;
		
	//首页中使用的intent的区分参数。
	public static final int        INTENT_TAG_BOOKCASE				 = 2001;
			
	public static final int   	   GRIDVIEW_COLUMNS_NUMBER_PORTRAIT  = 3;
	public static final int   	   GRIDVIEW_COLUMNS_NUMBER_LANDSCAPE = 5;
	
	public static final int   	   GRIDVIEW_COLUMNS_COUNT_PORTRAIT  = 6;
	public static final int   	   GRIDVIEW_COLUMNS_COUNT_LANDSCAPE = 5;

    public static final String BROADCAST_DOWNLOAD_PERCENT_ACTION = "BROADCAST_DOWNLOAD_PERCENT_ACTION";
    public static final String BROADCAST_KEY_BOOK_ID = "BROADCAST_KEY_BOOK_ID";
    public static final String BROADCAST_KEY_DOWNLOAD_PERCENT = "BROADCAST_KEY_DOWNLOAD_PERCENT";
    public static final String BROADCAST_KEY_STATUS = "BROADCAST_KEY_STATUS";

    /**
     * Read elsewhere, for example by BookmarkManage, to decide whether a failed sync falls back to
     * local data; nothing in this class sets it.
     */
    public static boolean isNetworkConnected = false;


    public static void showVersionText(Context context, View version) {
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.show_version_text);
        version.startAnimation(animation);
    }

    public static void closeVersionText(Context context, View version) {
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.close_version_text);
        version.startAnimation(animation);
    }

    /**
     * Adding 0.5 before truncation rounds positive values to the nearest pixel: at density 1.5,
     * 7dp gives 10.5 + 0.5 = 11.
     */
    public static int dip2px(float dipValue) {
        float scale = MainActivity.density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Same rounding in reverse: 11px at density 1.5 gives 7.33 + 0.5, which truncates to 7.
     */
    public static int px2dip(float pxValue) {
        float scale = MainActivity.density;
        return (int) (pxValue / scale + 0.5f);
    }

	public static void startBookDetailActivity(Context context, Book book){
		Intent intent = new Intent(context, BookDetailsActivity.class);
		intent.putExtra("book_id", book.getId());
		intent.putExtra("SEQ_ID", book.getSeq_id());
		context.startActivity(intent);
	}

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app see it; bookId,
     * percent and status travel under the BROADCAST_KEY extras.
     */
    public static void sendDownloadPercentBroadcast(Context context, String bookId, int percent, String status) {
        Intent intent = new Intent(BROADCAST_DOWNLOAD_PERCENT_ACTION);
        intent.putExtra(BROADCAST_KEY_BOOK_ID, bookId);
        intent.putExtra(BROADCAST_KEY_DOWNLOAD_PERCENT, percent);
        intent.putExtra(BROADCAST_KEY_STATUS, status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Reuses the download-percent action with no extras, so receivers of that action get it with
     * none of the keys set.
     */
    public static void sendBookLoadingCountBroadcast(Context context) {
        Intent intent = new Intent(BROADCAST_DOWNLOAD_PERCENT_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shows the dialog only while this app's task is on top. On the first call, initDialog both
     * builds and shows it, so the isShowing check skips a second show.
     */
    public static void showNetworkInActiveDialog(Context con){
    	if (isRunningForeground(con)) {
        	initDialog(con);
        	if (!mNetworkInActiveDialog.isShowing()) {
        		mNetworkInActiveDialog.show();
        	}
		}
    }
    
    private static void initDialog(Context con) {
    	if (mNetworkInActiveDialog == null) {
	    	// Built on the application context rather than the caller's, which is why the new-task
	    	// flag and the system window type below are needed.
	    	final Context context = con.getApplicationContext();
	    	
			// 标题内容监听(对dialog监听)
	        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	        {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					if (button == DialogInterface.BUTTON_POSITIVE) {
						Intent wifiIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);  
						// Starting an activity from a non-activity context requires
						// FLAG_ACTIVITY_NEW_TASK.
						wifiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(wifiIntent);
							// The reference is cleared only once settings have opened; if no
							// settings activity is found, the dialog stays referenced.
							mNetworkInActiveDialog = null;
						} catch (ActivityNotFoundException e) {
							LogE("can not startActivity");
						}
					}
					if (button == DialogInterface.BUTTON_NEGATIVE) {
						mNetworkInActiveDialog.dismiss();
						mNetworkInActiveDialog = null;
					}
				}
	        };

	        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
	        {
				@Override
				public void onCancel(DialogInterface dialog) {
					mNetworkInActiveDialog = null;
				}
	        };
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(context.getString(R.string.network_error)).setIcon(
	                android.R.drawable.ic_dialog_alert).setMessage(context.getString(R.string.no_network_using_offlinedata))
	                .setOnCancelListener(cancel_listener).setNegativeButton(context.getString(R.string.btn_no), listener)
	                .setPositiveButton(context.getString(R.string.btn_setting), listener);
	        mNetworkInActiveDialog = builder.create();
	        // A dialog on an application context has no activity window, so it is given the
	        // system-alert window type instead.
	        mNetworkInActiveDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mNetworkInActiveDialog.show();
       }
    }

    private static boolean isRunningForeground(Context con) {
    	Context context = con.getApplicationContext();
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the top activity of the most recent task and compares its package with this app's
		// package.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		
		String currentPackageName = cn.getPackageName();
		if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
			return true;
		}
		return false;
	}
	
	/**
	 * 弹出提示信息
	 * @param con
	 * @param textId
	 */
	public static void showToast(Context con, int textId) {
		Toast.makeText(con, con.getString(textId), Toast.LENGTH_LONG).show();
	}
	
	public static void showToast(Context con) {
		showToast(con, R.string.get_data_error);
	}

    /**
     * Replaces any dialog already shown under the no_data_dialog tag and adds the transaction to
     * the back stack. btnName is a string resource id that serves both as the button label and as
     * the key for what the click does.
     */
    public static void showNoDataDialog(final Activity activity, int title, int msg, final int btnName){
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("no_data_dialog");
        if (prev != null) ft.remove(prev);
        ft.addToBackStack(null);

        final BooksDialogFragment newFragment = BooksDialogFragment.instance(
                activity.getString(title),
                activity.getString(msg),
                activity.getString(btnName));
        newFragment.setCallBack(new BooksDialogFragment.OnClickButtonCallBack() {
            @Override
            public void onClickedCallBack() {
                newFragment.dismiss();
                onClickLeftMenu(activity, btnName);
            }

            // Only the book_dialog_button label on a MainActivity navigates, to the bookstore menu
            // entry; any other label just dismisses the dialog.
            private void onClickLeftMenu(Activity activity, int btnName) {
                if (btnName == R.string.book_dialog_button && activity instanceof MainActivity) {
                    ((MainActivity)activity).onLeftMenuClicked(R.string.BOOKSTORE);
                }
            }
        });
        newFragment.show(ft, "no_data_dialog");
    }
	
	public static void LogD(String strLog) {
		Log.d(TAG, strLog);
	}
	
	public static void LogE(String strLog) {
		Log.e(TAG, strLog);
	}

}
