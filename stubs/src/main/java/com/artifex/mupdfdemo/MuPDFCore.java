package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;

/**
 * Stand-in for MuPDF's native renderer (the JNI wrapper of MuPDF's Android demo library). It is
 * not a renderer: it opens the PDF with Apache PDFBox only to count its pages and read each page's
 * size, closes it again, and draws plain page bitmaps (a white page with its page number).
 * Sizes are in PDF points, as MuPDF gives them.
 */
public class MuPDFCore {

	private final int pageCount;
	private final float[] pageWidths;
	private final float[] pageHeights;

	/**
	 * Throws when the file is missing or is not a PDF that can be read.
	 */
	public MuPDFCore(Context context, String filename) throws Exception {
		PDDocument document = PDDocument.load(new File(filename));
		try {
			pageCount = document.getNumberOfPages();
			pageWidths = new float[pageCount];
			pageHeights = new float[pageCount];
			for (int i = 0; i < pageCount; i++) {
				PDPage page = document.getPage(i);
				PDRectangle box = page.getMediaBox();
				// A page turned by a quarter is shown with its sides swapped.
				if (page.getRotation() % 180 != 0) {
					pageWidths[i] = box.getHeight();
					pageHeights[i] = box.getWidth();
				} else {
					pageWidths[i] = box.getWidth();
					pageHeights[i] = box.getHeight();
				}
			}
		} finally {
			document.close();
		}
	}

	public synchronized int countPages() {
		return pageCount;
	}

	public synchronized PointF getPageSize(int page) {
		return new PointF(pageWidths[page], pageHeights[page]);
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH. Returns
	 * null for an empty patch.
	 */
	public synchronized Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY,
			int patchW, int patchH) {
		if (patchW <= 0 || patchH <= 0) {
			return null;
		}
		Bitmap bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		drawPageContent(new Canvas(bm), page, pageW, pageH, patchX, patchY);
		return bm;
	}

	/**
	 * Redraws the patch into the bitmap the holder keeps and returns it, or returns null when the
	 * holder has no bitmap.
	 */
	public synchronized Bitmap updatePage(BitmapHolder h, int page, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH) {
		Bitmap bm = h == null ? null : h.getBm();
		if (bm == null || !bm.isMutable()) {
			return null;
		}
		drawPageContent(new Canvas(bm), page, pageW, pageH, patchX, patchY);
		return bm;
	}

	/**
	 * Nothing stays open: the document was closed once its sizes were read.
	 */
	public synchronized void onDestroy() {
	}

	private void drawPageContent(Canvas canvas, int page, int pageW, int pageH, int patchX,
			int patchY) {
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(1, Math.min(pageW, pageH) / 8f));
		canvas.drawText(String.valueOf(page + 1), pageW / 2f - patchX, pageH / 2f - patchY,
				paint);
	}
}
