package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvibex.books.activities.ZalvibexPdfActivity;
import com.zalvibex.books.utils.LoadPDFManage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page at a time, fitted to the view. A horizontal fling or setDisplayedViewIndex moves
 * to another page, and the zoom scales the displayed page, which can then be dragged. Views are
 * kept only for the displayed page and the pages just before and after it; the others are
 * released. Subclasses hear about page moves, taps and new page views through the hooks below.
 */
public class MainReaderView extends ViewGroup implements GestureDetector.OnGestureListener {

	private static final float MIN_SCALE = 0.5f;
	private static final float MAX_SCALE = 3.0f;

	private final MuPDFCore mCore;
	private final int mCount;
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	private final GestureDetector mGestureDetector;
	private int mCurrent;
	private float mScale = 1.0f;
	private int mXScroll;
	private int mYScroll;

	public MainReaderView(Context context, MuPDFCore core) {
		super(context);
		mCore = core;
		mCount = core.countPages();
		mGestureDetector = new GestureDetector(context, this);
	}

	/**
	 * Called with the 0-based page that is now displayed.
	 */
	protected void onMoveToChild(int i) {
	}

	/**
	 * Called on a single tap on the page area.
	 */
	protected void onTapMainDocArea() {
	}

	/**
	 * Called when the view for page i has just been made.
	 */
	protected void onChildSetup(int i, View v) {
	}

	public int getCount() {
		return mCount;
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	/**
	 * Displays page i (0-based); pages out of range are ignored.
	 */
	public void setDisplayedViewIndex(int i) {
		if (i < 0 || i >= mCount) {
			return;
		}
		mCurrent = i;
		mXScroll = 0;
		mYScroll = 0;
		onMoveToChild(i);
		requestLayout();
	}

	/**
	 * The page views held now: the displayed page and its neighbours.
	 */
	public List<View> getDispalayedViews() {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < mChildViews.size(); i++) {
			views.add(mChildViews.valueAt(i));
		}
		return views;
	}

	/**
	 * The view of the given page, or null when that page has no view now.
	 */
	public View getNeedView(int page) {
		return mChildViews.get(page);
	}

	/**
	 * Adds factor to the scale of the displayed page, within MIN_SCALE and MAX_SCALE. A scale of 1
	 * fits the page to the view.
	 */
	public void beginZoomInOrZoomOut(float factor) {
		mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale + factor));
		requestLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mXScroll = 0;
		mYScroll = 0;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Pages are fitted to the view's size, so they are made again at the next layout.
		for (int i = 0; i < mChildViews.size(); i++) {
			((MainPageView) mChildViews.valueAt(i)).releaseResources();
		}
		mChildViews.clear();
		removeAllViewsInLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		if (w <= 0 || h <= 0) {
			return;
		}
		for (int i = mChildViews.size() - 1; i >= 0; i--) {
			int page = mChildViews.keyAt(i);
			if (page < mCurrent - 1 || page > mCurrent + 1) {
				View v = mChildViews.valueAt(i);
				removeViewInLayout(v);
				((MainPageView) v).releaseResources();
				mChildViews.removeAt(i);
			}
		}
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int last = Math.min(mCount - 1, mCurrent + 1);
		for (int page = Math.max(0, mCurrent - 1); page <= last; page++) {
			View v = mChildViews.get(page);
			if (v == null) {
				v = makePageView(page, new Point(w, h));
				addViewInLayout(v, -1, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT), true);
				mChildViews.put(page, v);
				onChildSetup(page, v);
			}
			v.measure(unspecified, unspecified);
			int cw = v.getMeasuredWidth();
			int ch = v.getMeasuredHeight();
			int left;
			int top;
			if (page == mCurrent) {
				cw = (int) (cw * mScale);
				ch = (int) (ch * mScale);
				mXScroll = clampScroll(mXScroll, cw, w);
				mYScroll = clampScroll(mYScroll, ch, h);
				left = (w - cw) / 2 + mXScroll;
				top = (h - ch) / 2 + mYScroll;
			} else {
				// Neighbours wait just outside the view, unscaled.
				left = (w - cw) / 2 + (page < mCurrent ? -w : w);
				top = (h - ch) / 2;
			}
			v.layout(left, top, left + cw, top + ch);
		}
	}

	/**
	 * A page smaller than the view stays centred; a larger one moves until its edge meets the
	 * view's edge.
	 */
	private static int clampScroll(int scroll, int pageSize, int viewSize) {
		int max = Math.max(0, (pageSize - viewSize) / 2);
		return Math.max(-max, Math.min(max, scroll));
	}

	/**
	 * The page is set at once when its size is known; otherwise it is blank until LoadPDFManage
	 * has read the size.
	 */
	private View makePageView(int page, Point parentSize) {
		MainPDFPageView pageView = new MainPDFPageView(getContext(), mCore, parentSize);
		PointF size = mPageSizes.get(page);
		if (size != null) {
			pageView.setPage(page, size);
		} else {
			pageView.blank(page);
			if (getContext() instanceof ZalvibexPdfActivity) {
				LoadPDFManage loadPDFManage = ((ZalvibexPdfActivity) getContext())
						.getLoadPDFManage();
				if (loadPDFManage != null) {
					loadPDFManage.executeLoadPageSizeThread(page, pageView, mPageSizes);
				}
			}
		}
		return pageView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		onTapMainDocArea();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		mXScroll -= (int) distanceX;
		mYScroll -= (int) distanceY;
		requestLayout();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A mostly horizontal fling turns the page, unless the zoomed page can still move that way.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) <= Math.abs(velocityY)) {
			return false;
		}
		View v = mChildViews.get(mCurrent);
		if (velocityX < 0 && (v == null || v.getRight() <= getWidth())) {
			setDisplayedViewIndex(mCurrent + 1);
		} else if (velocityX > 0 && (v == null || v.getLeft() >= 0)) {
			setDisplayedViewIndex(mCurrent - 1);
		}
		return true;
	}
}
