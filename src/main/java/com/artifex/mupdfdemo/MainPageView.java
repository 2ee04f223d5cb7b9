package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page: its bitmap fills the view, and a small bookmark tag can show at the top right. The
 * page number set by blank or setPage is what getPage returns, and bitmaps rendered for another
 * page are ignored. A thumbnail is never attached to a window, so rendering starts from setPage
 * and the bitmap is also handed to the OnPreviewBitmapCallBack when one is set.
 */
public abstract class MainPageView extends ViewGroup {

	public final BitmapHolder mEntireBmh = new BitmapHolder();

	private final Point mParentSize;
	private final ImageView mEntire;
	private final View mBookmarkTag;
	private Point mSize;
	private int mPage;
	private OnPreviewBitmapCallBack mPreviewBitmapCallBack;

	public MainPageView(Context c, Point parentSize) {
		super(c);
		mParentSize = parentSize;
		// Until the page size is known the page takes its parent's size.
		mSize = new Point(parentSize.x, parentSize.y);
		setBackgroundColor(Color.WHITE);
		mEntire = new ImageView(c);
		mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mEntire);
		mBookmarkTag = new View(c);
		mBookmarkTag.setBackgroundColor(Color.RED);
		mBookmarkTag.setVisibility(View.INVISIBLE);
		addView(mBookmarkTag);
	}

	/**
	 * Asks for a bitmap of the page at the given size; it arrives through setBitmap.
	 */
	protected abstract void drawPage(Point size);

	public void setOnPreviewBitmapCallBack(OnPreviewBitmapCallBack callBack) {
		mPreviewBitmapCallBack = callBack;
	}

	/**
	 * Shows an empty page while the page's size is still unknown.
	 */
	public void blank(int page) {
		mPage = page;
		clearBitmap();
	}

	/**
	 * Scales the page to fit the parent size and starts drawing it.
	 */
	public void setPage(int page, PointF size) {
		mPage = page;
		clearBitmap();
		float scale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * scale), (int) (size.y * scale));
		requestLayout();
		if (mSize.x > 0 && mSize.y > 0) {
			drawPage(new Point(mSize.x, mSize.y));
		}
	}

	public int getPage() {
		return mPage;
	}

	public void setBookmarkTagVisible(boolean visible) {
		mBookmarkTag.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setBitmap(Bitmap bm, int page) {
		if (page != mPage) {
			return;
		}
		mEntireBmh.setBm(bm);
		mEntire.setImageBitmap(bm);
		if (mPreviewBitmapCallBack != null) {
			mPreviewBitmapCallBack.onPreviewBitmapCallBack(bm);
		}
	}

	/**
	 * The redrawn bitmap is shown just as a new one.
	 */
	public void updateBitmap(Bitmap bm, int page) {
		setBitmap(bm, page);
	}

	/**
	 * Drops the bitmap and the callback. The page number is cleared too, so that bitmaps still
	 * being drawn for this view are thrown away.
	 */
	public void releaseResources() {
		mPage = -1;
		mPreviewBitmapCallBack = null;
		clearBitmap();
	}

	private void clearBitmap() {
		mEntireBmh.drop();
		mEntire.setImageDrawable(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mSize.x, mSize.y);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		mEntire.layout(0, 0, w, h);
		// The tag keeps its size when the page is zoomed.
		float density = getResources().getDisplayMetrics().density;
		int tagW = (int) (16 * density);
		int tagH = (int) (28 * density);
		int margin = (int) (12 * density);
		mBookmarkTag.layout(w - margin - tagW, 0, w - margin, tagH);
	}

	public static interface OnPreviewBitmapCallBack {
		public void onPreviewBitmapCallBack(Bitmap bitmap);
	}
}
