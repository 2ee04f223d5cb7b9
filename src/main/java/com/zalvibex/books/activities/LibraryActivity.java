/*
 * Splash screen that waits three seconds, asks OAuthHelper to sign in, and then opens MainActivity
 * and finishes, on success and on failure alike; on failure it also shows a login error toast.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zalvibex.books.R;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

public class LibraryActivity extends Activity {

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_layout);		
		OAuthHelper.isDebugable=false;
		handler = new Handler();		
		// The delay is 3000 milliseconds, and the Handler was created on the main thread, so
		// initToken runs there.
		handler.postDelayed(new Runnable(){
			public void run(){
				initToken();
			}
			},3000);
	
	}
	
	private void initToken(){
		
		OAuthHelper.loginForAuthentication(this, new OAuthCallback() {				
			@Override
			public void onSuccess(String result) {
				startMainActivity();				
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				AccountManager am = AccountManager.get(LibraryActivity.this);
		
				// Sign-in failure does not block the app: MainActivity still opens after the error
				// toast.
				Account[] accounts = am.getAccountsByType("com.zalvibex.lms.sync");
				if(accounts.length ==0){
					Toast.makeText(LibraryActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(LibraryActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
				startMainActivity();
			}


			});		
	}
	
	/**
	 * finish removes the splash from the back stack, so Back from MainActivity does not return
	 * here.
	 */
	private void startMainActivity(){
		Intent intent=new Intent(this,MainActivity.class); 
		startActivity(intent); 
		finish(); 
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash before the delay ends drops the pending sign-in.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
