/*
 * Runs MuPDF page work off the calling thread. A single-thread executor measures page sizes or
 * renders page bitmaps, then posts each result to the manager's Handler so views are updated on
 * that Handler's thread. Every task checks that its view still shows the same page three times:
 * before the work, after it, and again on the Handler thread. Results for views that have moved to
 * another page are dropped. After clear() shuts down the executor and nulls the core and handler,
 * the execute methods do nothing.
 */
package com.zalvibex.books.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.SparseArray;

import com.artifex.mupdfdemo.MainPDFPageView;
import com.artifex.mupdfdemo.MainPageView;
import com.artifex.mupdfdemo.MuPDFCore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadPDFManage {
	private MuPDFCore mCore;
	private ExecutorService executorService;
	private Handler handler;
	
	public LoadPDFManage(MuPDFCore mCore){
		this.mCore = mCore;
		// The Handler binds to the constructing thread's Looper, so the manager must be created on
		// a thread that has one. Results are delivered on that thread.
		handler = new Handler();
		// There is one worker thread, so page measuring and rendering run strictly one after
		// another, in submission order.
		executorService = Executors.newFixedThreadPool(1);
	}
	
	public void clear(){
		if(executorService != null){
			// shutdownNow interrupts a task that is running and discards the queued ones.
			executorService.shutdownNow();
			executorService = null;
		}
		mCore = null;
		handler = null;
	}
	
	public void executeLoadPageSizeThread(int position,MainPDFPageView pageView,SparseArray<PointF> mPageSizes){
		if(executorService != null){
			executorService.execute(new PageSizeThread(position, pageView,mPageSizes));
		}
	}
	
	public void executeLoadBitmapThread(MainPageView pageView,LoadPdfBitmapType type,Point point){
		if(executorService != null && pageView != null){
			executorService.execute(new BitmapThread(pageView,type,point));
		}
	}
	
	
	/**
	 * The executor runs this as a Runnable; it is never started as its own thread.
	 */
	private class PageSizeThread extends Thread{
		private int page;
		private MainPDFPageView pageView;
		private SparseArray<PointF> mPageSizes;
		
		public PageSizeThread(int page,MainPDFPageView view,SparseArray<PointF> mPageSizes){
			this.page = page;
			this.pageView = view;
			this.mPageSizes = mPageSizes;
		}
		
		public void run(){
			// Taken once, as clear() may set them to null meanwhile.
			MuPDFCore core = mCore;
			Handler h = handler;
			if(canSetPage() && core != null){
				PointF newPageSize = core.getPageSize(page);
				if(mPageSizes != null){
					// The size is written to the shared map before the view is checked again, so
					// it stays in the map even if the view no longer shows this page.
					mPageSizes.put(page, newPageSize);
					if(canSetPage()){
						h.post(new Runnable() {
							public void run() {
								if(canSetPage()){
									PointF mSize = mPageSizes.get(page);
									if (mSize != null) {
										pageView.setPage(page, mSize);
									}
								}
							}
						});
					}
				}
			}
		}
		
		
		/**
		 * True only while the view still shows this page and clear() has not run. For example, if
		 * the view moved from page 3 to page 7, a task for page 3 stops.
		 */
		private boolean canSetPage(){
			return (pageView.getPage() == page && handler != null);
		}
	}
	
	private class BitmapThread extends Thread{
		private int page;
		private LoadPdfBitmapType type;
		private Point mSize;
		private MainPageView pageView;
		public BitmapThread(MainPageView pageView,LoadPdfBitmapType type,Point mSize){
			// The page is captured when the task is created. If the view later changes page,
			// canSetPage fails and the result is thrown away.
			this.page = pageView.getPage();
			this.type = type;
			this.mSize = mSize;
			this.pageView = pageView;
		}
		
		public void run(){
			// Taken once, as clear() may set them to null meanwhile.
			MuPDFCore core = mCore;
			Handler h = handler;
			if(canSetPage() && core != null){
				Bitmap pageBM = null;
				// DRAW_PAGE renders a new bitmap of size mSize. UPDATE_PAGE passes the view's
				// mEntireBmh to core.updatePage. Both use the area from 0,0 to mSize.x,mSize.y,
				// which is the full size requested.
				if(type == LoadPdfBitmapType.DRAW_PAGE){
					pageBM = core.drawPage(page, mSize.x, mSize.y,
							0, 0,
							mSize.x, mSize.y);
				}else if(type == LoadPdfBitmapType.UPDATE_PAGE){
					pageBM = core.updatePage(pageView.mEntireBmh, page, mSize.x, mSize.y,
							0, 0,
							mSize.x, mSize.y);
				}
				// Checked again because rendering can take long enough for the view to switch
				// pages.
				if(canSetPage() && pageBM != null){
					final Bitmap bit = pageBM;
					h.post(new Runnable() {
						public void run() {
							// Rechecked on the Handler thread, the last point where the view could
							// have changed before the bitmap is applied.
							if(canSetPage()){
								if(type == LoadPdfBitmapType.DRAW_PAGE){
									pageView.setBitmap(bit, page);
								}else if(type == LoadPdfBitmapType.UPDATE_PAGE){
									pageView.updateBitmap(bit, page);
								}
							}
						}
					});
				}
				
			}
		}
		
		
		private boolean canSetPage(){
			return (pageView.getPage() == page && handler != null);
		}
	}
	
	public enum LoadPdfBitmapType{
		DRAW_PAGE,UPDATE_PAGE
	}
}
