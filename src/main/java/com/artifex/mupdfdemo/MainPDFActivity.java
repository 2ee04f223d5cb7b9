package com.artifex.mupdfdemo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zalvibex.books.R;
import com.zalvibex.books.model.Bookmark;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.OnClickBookmarkListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the PDF reader. onCreate opens the file named by the Intent's data through MuPDFCore;
 * when it cannot be opened, core stays null and the activity finishes. The subclass builds its
 * button bars in initButtonsWhenCreateUI and calls createUI itself once it is ready. Pages are
 * 0-based here; bookmark pages are 1-based.
 */
public class MainPDFActivity extends FragmentActivity implements OnClickBookmarkListener,
		MainPreviewPageFragmentItem.OnClickPreviewCallback {

	protected MuPDFCore core;
	protected String mFileName;
	protected int pageCount;
	protected int bookId;
	protected List<Bookmark> listBookmark = new ArrayList<Bookmark>();
	protected boolean isDestory;
	protected MainReaderView mDocView;
	protected View mButtonsView;
	protected EditText currentPageText;
	protected boolean mButtonsVisible;
	protected boolean needStartY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri != null && uri.getPath() != null) {
			String path = uri.getPath();
			// A path given without a scheme is kept as written when decoding it names no file,
			// e.g. a file name holding "%20".
			if (uri.getScheme() == null && !new File(path).exists()) {
				path = uri.toString();
			}
			try {
				core = new MuPDFCore(this, path);
				pageCount = core.countPages();
				mFileName = new File(path).getName();
			} catch (Exception e) {
				e.printStackTrace();
				core = null;
			}
		}
		if (core == null) {
			BooksUtil.showToast(this, R.string.book_null);
			finish();
		}
	}

	/**
	 * Builds the screen: the reader, with mButtonsView from initButtonsWhenCreateUI laid over it,
	 * opened at getPdfLastAccessedIndex. The button bars start shown.
	 */
	protected void createUI() {
		if (core == null) {
			return;
		}
		mDocView = new MainReaderView(this, core) {
			@Override
			protected void onMoveToChild(int i) {
				if (core == null) {
					return;
				}
				updatePageNumView(i);
				scrollPreview(i);
			}

			@Override
			protected void onTapMainDocArea() {
				if (mButtonsVisible) {
					hideButtons();
				} else {
					showButtons();
				}
			}

			@Override
			protected void onChildSetup(int i, View v) {
				((MainPageView) v).setBookmarkTagVisible(hasBookmarkOnPage(i + 1));
			}
		};
		mButtonsVisible = true;
		initButtonsWhenCreateUI();
		FrameLayout layout = new FrameLayout(this);
		layout.addView(mDocView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (mButtonsView != null) {
			layout.addView(mButtonsView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setContentView(layout);
		// A page saved for an older copy of the file may be past its end.
		int page = getPdfLastAccessedIndex();
		if (page >= pageCount) {
			page = pageCount - 1;
		}
		if (page < 0) {
			page = 0;
		}
		gotoPage(page);
	}

	/**
	 * Hook for building mButtonsView; called by createUI before the screen is put together.
	 */
	protected void initButtonsWhenCreateUI() {
	}

	/**
	 * Hook called with the 0-based page each time the displayed page changes.
	 */
	protected void scrollPreview(int index) {
	}

	/**
	 * Hook giving the 0-based page to open at.
	 */
	protected int getPdfLastAccessedIndex() {
		return 0;
	}

	protected void showButtons() {
		if (!mButtonsVisible) {
			mButtonsVisible = true;
			if (mButtonsView != null) {
				mButtonsView.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void hideButtons() {
		if (mButtonsVisible) {
			mButtonsVisible = false;
			if (mButtonsView != null) {
				mButtonsView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Displays the 0-based page; pages out of range are ignored.
	 */
	protected void gotoPage(int page) {
		if (mDocView != null && page >= 0 && page < pageCount) {
			mDocView.setDisplayedViewIndex(page);
		}
	}

	/**
	 * Writes "n/total" for the 0-based index, e.g. "12/300" for index 11.
	 */
	protected void updatePageNumView(int index) {
		if (currentPageText != null) {
			currentPageText.setText((index + 1) + "/" + pageCount);
		}
	}

	protected boolean isCurrentPage(int page) {
		return mDocView != null && mDocView.getDisplayedViewIndex() == page;
	}

	protected int getCurrentPageNumberStartingAtOne() {
		return mDocView == null ? 0 : mDocView.getDisplayedViewIndex() + 1;
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null && currentPageText != null) {
			imm.hideSoftInputFromWindow(currentPageText.getWindowToken(), 0);
		}
	}

	/**
	 * Makes the next bottom-bar animation start from the bottom of the screen (after a
	 * configuration change).
	 */
	protected void setAnimationNeedStartY() {
		needStartY = true;
	}

	/**
	 * A thumbnail was tapped: show its 0-based page.
	 */
	@Override
	public void onClickPreviewCallback(int page) {
		gotoPage(page);
	}

	/**
	 * A bookmark in the list was tapped: show its page. Bookmark pages are 1-based.
	 */
	@Override
	public void onClickListPosition(int position) {
		if (listBookmark != null && position >= 0 && position < listBookmark.size()) {
			gotoPage(listBookmark.get(position).getPage() - 1);
		}
	}

	private boolean hasBookmarkOnPage(int pageNumber) {
		if (listBookmark != null) {
			for (Bookmark bookmark : listBookmark) {
				if (bookmark.getPage() == pageNumber) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The subclass may already have released core, mDocView and listBookmark.
	 */
	@Override
	protected void onDestroy() {
		isDestory = true;
		if (core != null) {
			core.onDestroy();
			core = null;
		}
		mDocView = null;
		super.onDestroy();
	}
}
