package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Point;

import com.zalvibex.books.activities.ZalvibexPdfActivity;
import com.zalvibex.books.utils.LoadPDFManage;

/**
 * A page of the PDF. Bitmaps are drawn on the reader's LoadPDFManage thread, which holds the same
 * MuPDFCore, and come back through setBitmap.
 */
public class MainPDFPageView extends MainPageView {

	public MainPDFPageView(Context c, MuPDFCore core, Point parentSize) {
		super(c, parentSize);
	}

	@Override
	protected void drawPage(Point size) {
		// Nothing is drawn outside ZalvibexPdfActivity or once it has released its LoadPDFManage.
		if (getContext() instanceof ZalvibexPdfActivity) {
			LoadPDFManage loadPDFManage = ((ZalvibexPdfActivity) getContext()).getLoadPDFManage();
			if (loadPDFManage != null) {
				loadPDFManage.executeLoadBitmapThread(this,
						LoadPDFManage.LoadPdfBitmapType.DRAW_PAGE, size);
			}
		}
	}
}
