/*
 * Shows the app's version name after the label text set in the layout, and consumes every touch on
 * its root view. The data and resource hooks from BaseFragment do nothing here.
 */
package com.zalvibex.books.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.utils.NoDataCallBack;

public class VersionFragment extends BaseFragment implements View.OnTouchListener{
	
	public void setInitData(NoDataCallBack noDataCallBack) {
		this.noDataCallBack = noDataCallBack;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_version, container, false);
		view.setOnTouchListener(this);
		PackageInfo pInfo = null;
		TextView textVersion = (TextView) view.findViewById(R.id.textVersion);
		TextView userInfoText = (TextView)view.findViewById(R.id.textuserinfo);
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// The version name is appended to the label's layout text; if the package lookup
			// fails, the label keeps only that text and the stack trace is printed.
			textVersion.setText(textVersion.getText() + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	@Override
	public void setData() {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes each touch event on the root view, so it is not passed on to
		// other views.
		return true;
	}
	
	@Override
	public void releaseResource() {
	}

	@Override
	public void refreshDataView() {
		
	}
}
