package com.artifex.mupdfdemo;

import android.graphics.Bitmap;

/**
 * Stand-in for the bitmap holder of MuPDF's Android demo library: a page view keeps its whole-page
 * bitmap here so that MuPDFCore.updatePage can redraw into it.
 */
public class BitmapHolder {

	private Bitmap bm;

	public synchronized Bitmap getBm() {
		return bm;
	}

	public synchronized void setBm(Bitmap bm) {
		this.bm = bm;
	}

	/**
	 * Forgets the bitmap without recycling it, since a view may still be showing it.
	 */
	public synchronized void drop() {
		bm = null;
	}
}
