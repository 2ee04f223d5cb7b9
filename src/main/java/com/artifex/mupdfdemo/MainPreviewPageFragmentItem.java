/*
 * Shows one page thumbnail in the preview strip and reports taps on it by page number. setArgument
 * must run before onCreateView. onCreateView first registers this fragment as the bitmap callback
 * on the shared MainPreviewPageView and then asks it for the page view, so the rendered bitmap
 * comes back through onPreviewBitmapCallBack into imageView. Selection is kept as a flag until the
 * view exists, and afterwards as the background colour of preview_item_bg.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvibex.books.R;

public class MainPreviewPageFragmentItem extends Fragment implements View.OnClickListener,MainPageView.OnPreviewBitmapCallBack{

	private int page;
	private MainPreviewPageView previewPage;
	private OnClickPreviewCallback callBack;
	private ImageView imageView;
	private View pageView;
	private boolean isSelected;
	private RelativeLayout preview_item_bg;
	public void setArgument(int page,MainPreviewPageView previewPage,OnClickPreviewCallback callBack) {
		this.page = page;
		this.previewPage = previewPage;
		this.callBack = callBack;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the instance across configuration changes, so the fields set by setArgument, which
		// are not saved in a Bundle, survive.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.preview_item_layout, container, false);
		imageView = (ImageView) view.findViewById(R.id.imageview_preview);
		imageView.setOnClickListener(this);
		preview_item_bg = (RelativeLayout) view.findViewById(R.id.preview_item_bg);
		// The shared view holds a single callback; setting it right before getView means the new
		// page view delivers its bitmap to this fragment.
		previewPage.setPreviewBitmapCallBack(this);
		pageView = previewPage.getView(page);
		// Selection set through setSelected before the view existed is applied here. setSelectItem
		// has no effect while preview_item_bg is null.
		if(isSelected){
			setSelectItem();
		}else{
			setUnSelectItem();
		}
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((MainPageView)pageView).releaseResources();
	}
	
	@Override
	public void onClick(View view) {
		callBack.onClickPreviewCallback(page);
	}
	
	public static interface OnClickPreviewCallback{
		public void onClickPreviewCallback(int page);
	}
	@Override
	public void onPreviewBitmapCallBack(Bitmap bitmap) {
		// Bitmaps that arrive before onCreateView has set imageView are dropped.
		if(imageView != null){
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void setSelected(boolean isSelected){
		this.isSelected = isSelected;
	}
	
	/**
	 * Red marks the selected thumbnail and black the others; both methods do nothing before the
	 * view is inflated.
	 */
	public void setSelectItem(){
		if(preview_item_bg != null)preview_item_bg.setBackgroundResource(R.color.red);
	}
	
	public void setUnSelectItem(){
		if(preview_item_bg != null)preview_item_bg.setBackgroundResource(R.color.black);
	}
	
	
}
