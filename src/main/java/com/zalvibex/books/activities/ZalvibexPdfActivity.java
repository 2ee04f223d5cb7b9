/*
 * Shows a PDF book using the MuPDF-based reader base class, and adds animated top and bottom
 * toolbars, a thumbnail preview pager, page navigation and zoom, and bookmark and annotation
 * popups. onCreate reads the book id, file time and name from the launching intent before
 * initViews builds the managers, so BookmarkManage and the reading-record calls see real values.
 * Results of bookmark operations come back from BookmarkManage through onUpdateBookmarkSuccess,
 * which updates the shared listBookmark, the list adapter and the bookmark tags on page views.
 * Every toolbar show or hide path first calls initAnimationDistance, so the target y values match
 * the current display height. On pause the displayed page index is saved to the database, and
 * getPdfLastAccessedIndex reads it back.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.mupdfdemo.MainPDFActivity;
import com.artifex.mupdfdemo.MainPDFPageView;
import com.artifex.mupdfdemo.MainPageView;
import com.artifex.mupdfdemo.MainPreviewAdapter;
import com.zalvibex.books.R;
import com.zalvibex.books.adapter.BookMarkAdapter;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.model.Bookmark;
import com.zalvibex.books.model.ReadingPage;
import com.zalvibex.books.utils.BookNoteManage;
import com.zalvibex.books.utils.BookmarkManage;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.BrowsingTimesManage;
import com.zalvibex.books.utils.LoadPDFManage;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.books.utils.ReadingRecordManage;
import com.zalvibex.books.views.AnnotationPopupWindow;
import com.zalvibex.books.views.BookMarkPopupWindow;
import com.zalvibex.books.views.LoadingProgress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * This class represents a Activity displaying PDF Documents.
 */
public class ZalvibexPdfActivity extends MainPDFActivity implements
        View.OnClickListener,
        BookmarkManage.UpdateBookmarkSuccessListener {
    private String TAG = ZalvibexPdfActivity.class.getSimpleName();
    private int topBtnHeight;
    private int bottomBtnHeight;
    private ImageView previewToggle;
    private AnnotationPopupWindow annotationPopup;
    private BookMarkPopupWindow bookMarkPopupWindow;
    private LoadPDFManage loadPDFManage;
    private ViewPager previewViewpager;
    private MainPreviewAdapter previewAdapter;
    private LinearLayout layoutBottomTools;
    private LinearLayout layoutTopTools;
    /**
     * Target y coordinates for the bottom toolbar, all derived from the display height in
     * initAnimationDistance. hideAll puts the bar's top edge at the screen bottom, showAll leaves
     * room for the buttons plus the preview pager, and onlyShow leaves room for the buttons only.
     */
    private int hideAllBottomHeight;
    private int showAllBottomHeight;
    private int onlyShowBottomBtnHeight;
    /**
     * Half of the preview adapter's pager count. scrollPreview subtracts it from the document page
     * index to choose the pager item, and clamps the result at zero.
     */
    private int offset_index;
    private BookmarkManage bookmarkManage;
    private BookNoteManage bookNoteManage;
    private BookMarkAdapter bookmarkAdapter;
    /**
     * Remembers that the user collapsed the thumbnails, so that showButtons restores only the
     * button row through getToYCoordinate.
     */
    private boolean hidingPreview = false;
    private ReadingRecordManage readingRecordManage;
    /**
     * Seconds since the epoch, refreshed on every resume.
     */
    private Long startReadTime;
    private LoadingProgress loadingDialog;
    private String bookFileTime;
    private DataBaseHelper dbHelper;
    /**
     * Display height used for the last distance calculation. It is also the start y of the bottom
     * bar when needStartY is set.
     */
    private float parentViewHeight;
    private String bookName;

    /**
     * Duration in milliseconds shared by the top and bottom toolbar animations.
     */
    private final int Duration_Time = 200;
    /**
     * Zoom step passed to the document view: positive to zoom in, negated to zoom out.
     */
    private final float zoom_factory = 0.2f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, because bookId and bookFileTime feed BookmarkManage and the
        // reading-record upload.
        getExtraIntent();
        initViews();
    }

    /**
     * init all widgets
     */
    private void initViews() {
        // All setup depends on the opened document core. When core is null, no manager is created
        // and those fields stay null.
        if (core != null) {
            dbHelper = ((PrimerApp) getApplication()).getDataBaseHelper();
            loadPDFManage = new LoadPDFManage(core);
            createUI();
            bookmarkManage = new BookmarkManage(dbHelper, bookId, this, bookFileTime);
            // Starts pushing locally cached bookmarks. addBookmark refuses new bookmarks until
            // this sync reports a finished status.
            bookmarkManage.beginUploadCacheAddedBookmark();
            bookNoteManage = new BookNoteManage(dbHelper);
            // Counts one browse each time the activity is created with a document.
            BrowsingTimesManage.getInstance(dbHelper).plusOneByBookId(bookId);
            readingRecordManage = ReadingRecordManage.getInstance(dbHelper);
            // Uploads a reading record whose start and end are both the current time in seconds.
            readingRecordManage.uploadNewRecord(bookId, getCurrentTime(), getCurrentTime());
        }
    }

    @Override
    protected void initButtonsWhenCreateUI() {
        loadingDialog = new LoadingProgress(this);
        // Inflates the toolbar overlay into mButtonsView, which the base class shows above the
        // document. Every button routes to onClick.
        mButtonsView = getLayoutInflater().inflate(
                R.layout.mupdf_layout, null);

        TextView book_name = (TextView) mButtonsView.findViewById(R.id.book_name);
        book_name.setText(bookName);
        ImageView left_back = (ImageView) mButtonsView.findViewById(R.id.img_left_back);
        left_back.setOnClickListener(this);
        ImageView right_one = (ImageView) mButtonsView.findViewById(R.id.img_right_one);
        right_one.setOnClickListener(this);
        ImageView right_two = (ImageView) mButtonsView.findViewById(R.id.img_right_two);
        right_two.setOnClickListener(this);
        ImageView right_three = (ImageView) mButtonsView.findViewById(R.id.img_right_three);
        right_three.setOnClickListener(this);

        previewToggle = (ImageView) mButtonsView.findViewById(R.id.preview_toggle);
        previewToggle.setOnClickListener(this);
        ImageView gotoStart = (ImageView) mButtonsView.findViewById(R.id.img_goto_start);
        gotoStart.setOnClickListener(this);
        ImageView prev = (ImageView) mButtonsView.findViewById(R.id.img_prev);
        prev.setOnClickListener(this);
        ImageView next = (ImageView) mButtonsView.findViewById(R.id.img_next);
        next.setOnClickListener(this);
        ImageView gotoLast = (ImageView) mButtonsView.findViewById(R.id.img_goto_last);
        gotoLast.setOnClickListener(this);
        ImageView zoomOut = (ImageView) mButtonsView.findViewById(R.id.img_zoom_out);
        zoomOut.setOnClickListener(this);
        ImageView zoomIn = (ImageView) mButtonsView.findViewById(R.id.img_zoom_in);
        zoomIn.setOnClickListener(this);
        ImageView paintbrush = (ImageView) mButtonsView.findViewById(R.id.img_paintbrush);
        paintbrush.setOnClickListener(this);
        ImageView annotation = (ImageView) mButtonsView.findViewById(R.id.img_annotation);
        annotation.setOnClickListener(this);
        currentPageText = (EditText) mButtonsView.findViewById(R.id.text_page_num);
        // Any editor action, for example pressing done on the keyboard, jumps to the typed page
        // and consumes the event.
        currentPageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                jumpToSpecifiedPage(v.getText().toString());
                return true;
            }
        });
        layoutBottomTools = (LinearLayout) mButtonsView.findViewById(R.id.layout_bottom_tools);
        layoutTopTools = (LinearLayout) mButtonsView.findViewById(R.id.mupdf_top);
        layoutBottomTools.setOnClickListener(this);
        layoutTopTools.setOnClickListener(this);

        previewViewpager = (ViewPager) mButtonsView.findViewById(R.id.preview_viewpager);
        previewAdapter = new MainPreviewAdapter(getSupportFragmentManager(), core, this, this);
        // Reads its count from previewAdapter, so it has to come after the adapter is constructed.
        initOffsetIndex();
        previewViewpager.setAdapter(previewAdapter);
        // On a fresh instance hidingPreview is still false, so the pager starts visible.
        setViewPagerVisibleWhenFirstOpenPdf();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_left_back://返回
                finish();
                break;
            case R.id.img_right_two://书签列表
                doHidePreview();
                showOrCloseBookMarkList();
                break;
            case R.id.img_right_three://添加书签
                doHidePreview();
                addBookmark();
                break;
            case R.id.preview_toggle://收起或展开缩略图
                // Distances are refreshed before visibility and target y are read, so a rotated
                // display uses the current heights.
                initAnimationDistance();
                if (isViewVisible(previewViewpager)) {
                    doHidePreview();
                } else {
                    previewToggle.setBackgroundResource(R.drawable.selector_pdf_page_toggle_opened);
                    hidingPreview = false;
                    // hidingPreview is cleared first so that later showButtons calls also return
                    // to the expanded position, showAllBottomHeight.
                    showOrHideBottomButtons(getToYCoordinate());
                }
                break;
            case R.id.img_goto_start://第一页
                gotoPage(0);
                break;
            case R.id.img_prev://上一页
                gotoPage(mDocView.getDisplayedViewIndex() - 1);
                break;
            case R.id.img_next://下一页
                gotoPage(mDocView.getDisplayedViewIndex() + 1);
                break;
            case R.id.img_goto_last://最后一页
                // pageCount minus one is the last zero-based page index.
                gotoPage(pageCount - 1);
                break;
            case R.id.img_zoom_out://缩小
                mDocView.beginZoomInOrZoomOut(-zoom_factory);
                break;
            case R.id.img_zoom_in://放大
                mDocView.beginZoomInOrZoomOut(zoom_factory);
                break;
            case R.id.img_annotation:
                doHidePreview();
                // false opens the full annotation view, which in portrait is placed against the
                // bottom toolbar.
                initWindow(false);
                break;
        }
    }

    private void addBookmark() {
        // Adding is refused while bookmarks are syncing. If they never synced, the upload is
        // restarted and the user is asked to wait. Only after a finished sync is the current
        // one-based page checked against listBookmark, so this path adds at most one bookmark per
        // page, and the popup opens in add-only mode.
        if (bookmarkManage.getStatus() == BookmarkManage.RequestServerResult.SYNCHRONIZING_DATA) {
            BooksUtil.showToast(this, R.string.please_wait);
        } else if (bookmarkManage.getStatus() == BookmarkManage.RequestServerResult.UNSYNCHRONIZED) {
            BooksUtil.showToast(this, R.string.please_wait);
            bookmarkManage.beginUploadCacheAddedBookmark();
        } else {
            Bookmark bookmark = checkBookmarkByPageNumberStartingAtOne(getCurrentPageNumberStartingAtOne());
            if (bookmark != null) {
                BooksUtil.showToast(this, R.string.bookmark_exist);
            } else {
                initWindow(true);
            }
        }
    }

    private void removeBookmark() {
        // Does nothing when the current page has no bookmark. The loading dialog shown here is
        // dismissed by onUpdateBookmarkSuccess in the DELETE_ONE_FINISHED case.
        Bookmark bookmark = checkBookmarkByPageNumberStartingAtOne(getCurrentPageNumberStartingAtOne());
        if (bookmark != null) {
            loadingDialog.show();
            bookmarkManage.removeBookmark(bookmark);
        }
    }

    private void initWindow(boolean onlyShowAddView) {
        // The popup is created once and reused. Each call refreshes its mode and target page and
        // then toggles it: a showing popup is dismissed, and a hidden one is shown. true places it
        // under the top toolbar in portrait.
        if (annotationPopup == null) {
            annotationPopup = new AnnotationPopupWindow(this, loadingDialog);
            annotationPopup.setManage(bookmarkManage, bookNoteManage);
        }
        annotationPopup.setOnlyShowAddView(onlyShowAddView);
        annotationPopup.setPageAndBookId(getCurrentPageNumberStartingAtOne(), bookId, bookFileTime);
        if (annotationPopup.isShowing()) {
            annotationPopup.onDismiss(true);
        } else {
            showPopupLocation(annotationPopup, onlyShowAddView);
        }
    }

    /**
     * x aligns the popup's right edge with the display: a 720-wide display and a 300-wide popup
     * give x 420. In landscape the popup fills the height between the toolbars, starting just
     * below the top bar: a height of 1080 with bars of 150 and 120 gives a height of 810 at y 150.
     * In portrait the height is the display width minus both bar heights, and isLocationTop picks
     * either y = topBtnHeight or placement just above the bottom bar. Other orientation values
     * show nothing.
     */
    private void showPopupLocation(PopupWindow popupWindow, boolean isLocationTop) {
        if (popupWindow != null) {
            Configuration config = getResources().getConfiguration();
            Display display = getWindowManager().getDefaultDisplay();
            int disW = display.getWidth();
            int disH = display.getHeight();
            int popupXOff = disW - popupWindow.getWidth();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int yHeight = disH - bottomBtnHeight - topBtnHeight;
                popupWindow.setHeight(yHeight);
                popupWindow.showAtLocation(mDocView, Gravity.NO_GRAVITY, popupXOff, topBtnHeight);
            } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
                int yHeight = disW - bottomBtnHeight - topBtnHeight;
                popupWindow.setHeight(yHeight);
                int y;
                if (isLocationTop) {
                    y = topBtnHeight;
                } else {
                    y = disH - yHeight - bottomBtnHeight;
                }
                popupWindow.showAtLocation(mDocView, Gravity.NO_GRAVITY, popupXOff, y);
            }
        }
    }

    private void showOrCloseBookMarkList() {
        // The popup and adapter are built once, and the adapter is handed listBookmark. Each call
        // shows the popup at the top position.
        if (bookMarkPopupWindow == null) {
            bookMarkPopupWindow = new BookMarkPopupWindow(this);
            bookmarkAdapter = new BookMarkAdapter(this);
            bookmarkAdapter.setBookMarkList(listBookmark);
            bookmarkAdapter.setBookmarkManage(bookmarkManage);
            bookMarkPopupWindow.setAdapter(bookmarkAdapter);
            bookMarkPopupWindow.setListener(this);
        }
        showPopupLocation(bookMarkPopupWindow, true);
    }

    private void doHidePreview() {
        // Collapses only the thumbnail pager and leaves the button row. Nothing happens when the
        // pager is not visible. The pager itself is hidden in the animation's end callback.
        initAnimationDistance();
        if (isViewVisible(previewViewpager)) {
            previewToggle.setBackgroundResource(R.drawable.selector_pdf_page_toggle_closed);
            hidingPreview = true;
            showOrHideBottomButtons(onlyShowBottomBtnHeight);
        }
    }

    /**
     * Applies hidingPreview to the pager's visibility when the toolbar UI is first built.
     */
    private void setViewPagerVisibleWhenFirstOpenPdf() {
        if (hidingPreview) {
            previewViewpager.setVisibility(View.GONE);
        } else {
            previewViewpager.setVisibility(View.VISIBLE);
        }
    }

    private void jumpToSpecifiedPage(String pageText) {
        // Empty input restores the shown number. Otherwise the text before the first slash is
        // parsed as a one-based page, clamped to 1..pageCount and made zero-based: "250/200" with
        // 200 pages becomes 200, then index 199.
        if ("".equals(pageText)) {
            updatePageNumView(mDocView.getDisplayedViewIndex());
        } else {
            String pageNumStr = pageText.split("/")[0];
            int page = Integer.parseInt(pageNumStr);
            if (page < 1) {
                page = 1;
            }
            if (page > pageCount) {
                page = pageCount;
            }
            page--;
            // Jumping to the page already shown changes nothing, so only the page text is
            // rewritten.
            if (!isCurrentPage(page)) {
                gotoPage(page);
            } else {
                updatePageNumView(mDocView.getDisplayedViewIndex());
            }
        }
        // Runs in every branch, so the field loses focus and the keyboard closes after any
        // submission.
        currentPageText.clearFocus();
        hideKeyboard();
    }

    private boolean isViewVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private int getToYCoordinate() {
        // The bottom bar's visible resting position: buttons only when the user collapsed the
        // preview, otherwise buttons plus the pager.
        return hidingPreview ? onlyShowBottomBtnHeight : showAllBottomHeight;
    }

    @Override
    protected void scrollPreview(int index) {
        // Syncs the thumbnails only while both the pager and the bottom bar are visible. With
        // offset_index 2, page index 7 selects pager item 5, and page index 1 gives -1, which is
        // clamped to 0. The adapter receives the raw page index and the pager receives the shifted
        // one.
        if (isViewVisible(previewViewpager)
                && layoutBottomTools.getVisibility() == View.VISIBLE) {
            int previewIndex = index - offset_index;
            if (previewIndex < 0) {
                previewIndex = 0;
            }
            previewAdapter.setCurrentPage(index);
            previewViewpager.setCurrentItem(previewIndex);
        }
    }

    @Override
    protected int getPdfLastAccessedIndex() {
        // Reads the page index stored by saveCurrentPageNum, keyed by the book id as a string.
        return dbHelper
                .getCachePageFromDb(String.valueOf(bookId));
    }

    @Override
    public void onUpdateBookmarkSuccess(final List<Bookmark> list) {
        // One callback serves every bookmark operation, and getStatus tells which one finished. It
        // is skipped once isDestory is set, because releaseAllSource nulls listBookmark and
        // loadingDialog. Bookmark pages are one-based, so one is subtracted to get a view index.
        if (!isDestory) {
            switch (bookmarkManage.getStatus()) {
                case SYNCHRONIZE_FAILED:
                    BooksUtil.showToast(this, R.string.offline_mode);
                    // falls through: the received list is still applied
                case SYNCHRONIZE_SUCCESS:
                    // A full sync replaces the whole list and re-tags every displayed page view.
                    if (list != null) {
                        listBookmark.clear();
                        listBookmark.addAll(list);
                        notifyDataSetChanged();
                        checkCurrentViewsIsBookmark();
                    }
                    break;
                case NEW_ONE_DATA_FAILED:
                case NEW_ONE_DATA_SUCCESS:
                    // Success and failure of an add both close the dialog and the popup. Any
                    // returned bookmark is prepended and its page view tagged.
                    loadingDialog.dismiss();
                    annotationPopup.onDismiss(true);
                    if (list != null) {
                        listBookmark.addAll(0, list);
                        notifyDataSetChanged();
                        if (list.size() > 0) {
                            showOrHideBookmarkTagByPageNumber(true, list.get(0).getPage() - 1);
                        }
                    }
                    break;
                case DELETE_ONE_FINISHED: {
                    loadingDialog.dismiss();
                    // The first element of the list is the deleted bookmark. It is removed from
                    // listBookmark and its page tag is cleared.
                    listBookmark.remove(list.get(0));
                    notifyDataSetChanged();
                    showOrHideBookmarkTagByPageNumber(false, list.get(0).getPage() - 1);
                }
            }

        }
    }

    private void notifyDataSetChanged() {
        // The adapter is refreshed only while the list popup exists and is showing.
        if (bookmarkAdapter != null && bookMarkPopupWindow.isShowing()) {
            bookmarkAdapter.notifyDataSetChanged();
        }
    }

    private void checkCurrentViewsIsBookmark() {
        // Page views are zero-based and bookmarks are one-based, so each view is looked up with
        // page plus one, and its tag is set to whether a match exists.
        List<View> list = mDocView.getDispalayedViews();
        for (int i = 0; i < list.size(); i++) {
            MainPageView pageView = (MainPageView) list.get(i);
            if (pageView != null) {
                pageView.setBookmarkTagVisible(checkBookmarkByPageNumberStartingAtOne(pageView
                        .getPage() + 1) != null);
            }
        }
    }

    private void showOrHideBookmarkTagByPageNumber(final boolean show,
                                                   final int pageNumber) {
        // Views other than the displayed page and its neighbours may be recycled for other pages,
        // so they are left alone. Their tags are set again by the page view code when reloaded.
        if (viewHaveReused(pageNumber)) {
            return;
        }
        View view = mDocView.getNeedView(pageNumber);
        if (view != null) {
            ((MainPDFPageView) view).setBookmarkTagVisible(show);
        }
    }

    private boolean viewHaveReused(int needPage) {
        // Returns false for the displayed page and its immediate neighbours, and true for any
        // other page. With page 5 displayed, 4, 5 and 6 give false and 8 gives true. On page 0
        // there is no previous neighbour, and on the last page there is no next one.
        boolean reused = false;
        int currentViewPage = mDocView.getDisplayedViewIndex();
        if (needPage != currentViewPage) {
            int lastPage = currentViewPage - 1;
            if (lastPage >= 0 && needPage == lastPage) {//正在使用的view是不会被重新加载数据的，所以返回. 说明：上一页、当前页、下一页，不会重新加载数据
                return false;
            } else {
                int nextPage = currentViewPage + 1;
                if (nextPage < mDocView.getCount() && needPage == nextPage) {
                    return false;
                } else {
                    reused = true;
                }
            }
        }
        return reused;
    }

    public Bookmark checkBookmarkByPageNumberStartingAtOne(
            final int pageNumber) {
        // Linear scan that returns the first bookmark whose one-based page matches, or null when
        // none does.
        for (final Bookmark bookmark : listBookmark) {
            if (bookmark.getPage() == pageNumber) {
                return bookmark;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a base API value is set, the first line of server.txt on external storage is split
        // on '='. The text between the first and second '=' is compared with that value, and on a
        // mismatch the app's own launcher is started and this process is killed. A missing file,
        // an empty file (readLine gives null) or a line without '=' ends in a caught exception and
        // skips the check.
        if(PrimerApi.getbaseApi() != null) {
            try {
                File file = new File(android.os.Environment.getExternalStorageDirectory() + "/server.txt");
                if(file.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(android.os.Environment.getExternalStorageDirectory() + "/server.txt"));
                    String line = br.readLine();
                    br.close();
                    String[] parts = line.split("=");
                    Log.v("@@@@@@real", PrimerApi.getbaseApi());
                    if (!PrimerApi.getbaseApi().equals(parts[1])) {
                        Log.v("&&&&&&&real", "&&&&&&&");
                        openApp(this, "com.zalvibex.books");
                        android.os.Process.killProcess(android.os.Process.myPid());
                        Log.v("*******real", "*******");
                    }else{
                        Log.v("$$$$$real", "$$$$$");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            AccountManager am = AccountManager.get(this);

            // A non-empty user name with no account of this type also relaunches and kills the
            // process. Every loop pass compares the user name, in lowercase, against the first
            // account's name, so additional accounts do not change the outcome.
            Account[] accs = am.getAccountsByType("com.zalvibex.lms.sync");

            if(!PrimerApi.getUserName().equals("")){
                if(accs.length == 0){
                    openApp(this, "com.zalvibex.books");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
            for(Account acc: accs) {
                Log.i("--Get Account Example--", acc.name);
                Log.i("--Get Account Example--", acc.type);

                if(PrimerApi.getUserName().equals("")){
                    Log.v("startttt1","startttt1");
                }else {
                    if (!PrimerApi.getUserName().toLowerCase().equals(accs[0].name.toLowerCase())) {
                        Log.v("startttt2",PrimerApi.getUserName());
                        openApp(this, "com.zalvibex.books");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
        }

        // Reset on every resume, in seconds.
        startReadTime = getCurrentTime();
    }

    private Long getCurrentTime() {
        // Whole seconds since the epoch, matching the times passed to uploadNewRecord.
        return System.currentTimeMillis() / 1000;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves only when a document was opened and the view still exists.
        if (mFileName != null && mDocView != null) {
            saveCurrentPageNum();
        }
    }

    private void saveCurrentPageNum() {
        ReadingPage readingPage = new ReadingPage();
        readingPage.setBookId(String.valueOf(bookId));
        // Stores the zero-based displayed index, which getPdfLastAccessedIndex returns on the next
        // open.
        readingPage.setPageNum(mDocView.getDisplayedViewIndex());
        dbHelper.saveCurrentPageNum(readingPage);
    }

    @Override
    public void onDestroy() {
        // Resources are released before the base class teardown runs.
        releaseAllSource();
        super.onDestroy();
    }

    private void releaseAllSource() {
        if (loadPDFManage != null) {
            loadPDFManage.clear();
            loadPDFManage = null;
        }
        if (core != null) {
            // core is nulled after onDestroy, so the null check in showButtons stops any later
            // toolbar animation.
            core.onDestroy();
            core = null;
        }
        previewAdapter = null;
        if (mDocView != null) {
            mDocView = null;
        }
        if (bookMarkPopupWindow != null) {
            bookMarkPopupWindow.dismiss();
            bookMarkPopupWindow = null;
        }
        bookmarkAdapter = null;
        listBookmark = null;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        previewToggle = null;
        currentPageText = null;
        layoutBottomTools = null;
        layoutTopTools = null;
        previewViewpager = null;
    }

    private void getExtraIntent() {
        Intent intent = getIntent();
        // book_id must be a numeric string. Integer.parseInt throws for anything else, including a
        // missing extra.
        bookId = Integer.parseInt(intent
                .getStringExtra("book_id"));
        bookFileTime = intent
                .getStringExtra("BOOK_FILE_TIEM");
        bookName = intent.getStringExtra("BOOK_NAME");
    }

    @Override
    protected void showButtons() {
        // mButtonsVisible keeps repeated calls from restarting the animations. The top bar slides
        // to y 0, and the bottom bar slides to the full or buttons-only position depending on
        // hidingPreview.
        if (core != null && !mButtonsVisible) {
            initAnimationDistance();
            mButtonsVisible = true;
            updatePageNumView(mDocView.getDisplayedViewIndex());
            showOrHideTopButtons(0);
            showOrHideBottomButtons(getToYCoordinate());
        }
    }

    @Override
    protected void hideButtons() {
        // The top bar moves up by its own height, off screen. The bottom bar moves to the display
        // height, below the visible area.
        if (mButtonsVisible) {
            mButtonsVisible = false;
            initAnimationDistance();
            showOrHideTopButtons(-topBtnHeight);
            showOrHideBottomButtons(hideAllBottomHeight);
        }
    }

    /**
     * 上方工具栏显示或隐藏的动画
     * @param toY
     */
    private void showOrHideTopButtons(final int toY) {
        // The bar becomes visible when the animation starts toward y 0. The only visibility change
        // when hiding happens in onAnimationCancel, so a completed hide leaves the bar positioned
        // off screen.
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(layoutTopTools, "y", toY);
        topAnimator.setDuration(Duration_Time);
        topAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (toY == 0) {
                    layoutTopTools.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (toY == -topBtnHeight) {
                    layoutTopTools.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        topAnimator.start();
    }

    /**
     * 底部工具栏显示或隐藏的动画
     * @param toY
     */
    private void showOrHideBottomButtons(final int toY) {
        ObjectAnimator bottomAnimator;
        // needStartY is set through setAnimationNeedStartY after a configuration change. For one
        // animation only, it starts the bar from the screen bottom instead of its current y, which
        // may belong to the old orientation.
        if (needStartY) {
            needStartY = false;
            bottomAnimator = ObjectAnimator.ofFloat(layoutBottomTools, "y", parentViewHeight, toY);
        } else {
            bottomAnimator = ObjectAnimator.ofFloat(layoutBottomTools, "y", toY);
        }
        bottomAnimator.setDuration(Duration_Time);
        bottomAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Any target other than fully hidden makes the bar visible before it moves, and
                // showAll also reveals the pager.
                if (toY == hideAllBottomHeight) {
                } else {
                    layoutBottomTools.setVisibility(View.VISIBLE);
                    if (toY == showAllBottomHeight) {
                        previewViewpager.setVisibility(View.VISIBLE);
                    }
                    // Runs after the visibility changes above, so scrollPreview's visibility check
                    // passes and the pager lands on the displayed page.
                    scrollPreview(mDocView.getDisplayedViewIndex());
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Fully hidden makes the bar invisible once it is off screen. Buttons-only hides
                // the pager after it has slid away and refreshes the adapter.
                if (toY == hideAllBottomHeight) {
                    layoutBottomTools.setVisibility(View.INVISIBLE);
                } else if(toY == onlyShowBottomBtnHeight){
                    previewViewpager.setVisibility(View.INVISIBLE);
                    previewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        bottomAnimator.start();
    }

    private void initAnimationDistance() {
        // With a height of 1920, a 120 button row and a 200 pager, the results are onlyShow 1800,
        // showAll 1600 and hideAll 1920. They are recomputed only when the display height changes,
        // and the first call always computes because parentViewHeight starts at 0.
        float parentHeight = getWindowManager().getDefaultDisplay().getHeight();
        if (parentViewHeight != parentHeight){
            parentViewHeight = parentHeight;
            bottomBtnHeight = getResources().getDimensionPixelOffset(R.dimen.pdf_bottom_btn_height);
            onlyShowBottomBtnHeight = (int) (parentHeight - bottomBtnHeight);
            showAllBottomHeight = (int) (parentHeight - bottomBtnHeight - getResources().getDimensionPixelOffset(R.dimen.bottom_viewpager_height));
            hideAllBottomHeight = (int) parentHeight;
            topBtnHeight = getResources().getDimensionPixelOffset(R.dimen.top_menu_title_height);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The change is passed to the document view and the preview adapter. Then the offset, the
        // one-off start y and the distances are recomputed for the new orientation.
        mDocView.onConfigurationChanged(newConfig);
        previewAdapter.onConfigurationChanged(newConfig);
        initOffsetIndex();
        setAnimationNeedStartY();
        initAnimationDistance();

        // Any open popup is dismissed and shown again so that its position and height follow the
        // new display size. The annotation popup keeps its add-only mode.
        if (annotationPopup != null && annotationPopup.isShowing()) {
            annotationPopup.onDismiss(false);
            showPopupLocation(annotationPopup, annotationPopup.isOnlyShowAddView());
        }
        if (bookMarkPopupWindow != null && bookMarkPopupWindow.isShowing()) {
            bookMarkPopupWindow.dismiss();
            showPopupLocation(bookMarkPopupWindow, true);
        }
    }

    private void initOffsetIndex() {
        // Integer division: a pager count of 5 gives an offset of 2.
        offset_index = previewAdapter.getViewPager_Count() / 2;
    }

    /**
     * Exposes the page loader, which is null before initViews and after releaseAllSource.
     */
    public LoadPDFManage getLoadPDFManage() {
        return loadPDFManage;
    }

    public static boolean openApp(Context context, String packageName) {
        // Returns false when the package has no launch intent. Otherwise it starts the package's
        // launcher activity, and setFlags replaces any existing flags with
        // FLAG_ACTIVITY_SINGLE_TOP.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }
    }

}
