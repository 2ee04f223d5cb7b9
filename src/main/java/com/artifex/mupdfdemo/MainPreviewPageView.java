package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;

import com.zalvibex.books.R;
import com.zalvibex.books.activities.ZalvibexPdfActivity;
import com.zalvibex.books.utils.LoadPDFManage;

/**
 * Builds thumbnail page views of one fixed size for all pages, remembering page sizes by page
 * index.
 */
public class MainPreviewPageView {
	
	private final MuPDFCore mCore;
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	private final Context mContext;
	private MainPageView.OnPreviewBitmapCallBack previewBitmapCallBack;
	private LoadPDFManage loadPDFManage;
	/**
	 * Static, so the thumbnail size is computed once and shared by every instance. The width is
	 * 2/3 of the height, e.g. a height of 300 gives a width of 200.
	 */
	private static int height,width;
	public MainPreviewPageView(Context c, MuPDFCore core) {
		mContext = c;
		mCore = core;
		if(height == 0 || width == 0){
			height = c.getResources().getDimensionPixelSize(R.dimen.bottom_viewpager_height);
			width = height*2/3;
		}
		// Page sizes are only loaded when the context is ZalvibexPdfActivity. Otherwise pages without
		// a known size stay blank.
		if(c instanceof ZalvibexPdfActivity){
			loadPDFManage = ((ZalvibexPdfActivity)c).getLoadPDFManage();
		}
	}

	public void setPreviewBitmapCallBack(MainPageView.OnPreviewBitmapCallBack previewBitmapCallBack) {
		this.previewBitmapCallBack = previewBitmapCallBack;
	}

	public View getView(int position) {
		MainPDFPageView pageView = new MainPDFPageView(mContext, mCore, new Point(width, height));
		pageView.setOnPreviewBitmapCallBack(previewBitmapCallBack);
		PointF pageSize = mPageSizes.get(position);
		if (pageSize != null) {
			// We already know the page size. Set it up
			// immediately
			pageView.setPage(position, pageSize);
		} else {
			// Page size as yet unknown. Blank it for now, and
			// start a background task to find the size
			pageView.blank(position);
			if(loadPDFManage != null)loadPDFManage.executeLoadPageSizeThread(position, pageView, mPageSizes);
		}
		return pageView;
	}

}
