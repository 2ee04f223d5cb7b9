/*
 * Shows one book's details from the server, merged with the download state of any locally stored
 * copy, and lets the user download, read or favourite the book and open recommended books.
 * onCreate wires the views, applies the layout for the current orientation, then sends two GET
 * requests to the same book endpoint: one fills the detail views and the other fills the
 * recommendation grid. Download progress comes in through refreshSubClassView, an override of the
 * base activity, which posts the percent to mHandler. Each network callback checks isDestory first
 * because onDestroy nulls the view fields. onResume restarts the app when the server address in a
 * file or the signed-in account no longer matches the current session.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.books.R;
import com.zalvibex.books.adapter.BookDigestAdapter;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.database.BookManage;
import com.zalvibex.books.model.Abook;
import com.zalvibex.books.model.AllBooks;
import com.zalvibex.books.model.BaseMode;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.model.ResultError;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.FileCache;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.books.views.RateTextCircularProgressBar;
import com.zalvibex.books.views.TextViewEllipseEndFixed;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The anonymous Handler assigned to mHandler holds an implicit reference to this activity, so this
 * annotation suppresses the lint warning about it.
 */
@SuppressLint("HandlerLeak")
public class BookDetailsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GridView book_details_digest;
    private BookDigestAdapter bookDigestAdapter;
    private ImageView book_details_img;
    private TextView title_text;
    private TextView author_text;
    private TextView date_added_text;
    private TextView language_text;
    private TextView publishers_text;
    private TextView download_number_text;
    private TextViewEllipseEndFixed book_name_text;
    private TextView abstract_content_text;
    private ImageView updateView;
    private LinearLayout progress_lauout;
    private RateTextCircularProgressBar rateTextCircularProgressBar;
    private Button download_or_delete_btn;
    /**
     * Taken from the "book_id" extra. It is the local database key, part of the request URLs, and
     * the filter for progress events in refreshSubClassView.
     */
    private String bookId;
    private String seqId;
    /**
     * Stays null until the details request succeeds or the offline fallback supplies the local
     * row, so every click path checks it for null first.
     */
    private Book book;
    private Button collectionBtn;
    private Button readBtn;
    private BookListAdapter recommendationAdapter;
    /**
     * Set first thing in onDestroy. Network callbacks that arrive afterwards see it and return
     * before touching the fields that onDestroy nulls.
     */
    private boolean isDestory;
    private LinearLayout first_layout;
    private LinearLayout second_layout;
    private LinearLayout third_layout;
    private GridView book_details_recommend;
    /**
     * The ring's maximum is 100, so a progress value reads directly as a percent, which is why
     * mHandler tests for exactly 100.
     */
    private int progress_max = 100;
    private float progress_circleWidth = 10;

    /**
     * A favorite_id of 0 means the book is not favourited. Any other value is the server's
     * favourite record id, which deleteMyFavouriteUrl puts into the delete path.
     */
    private final int NOT_COLLECTION = 0;
    /**
     * True when the local copy's file_time differs from the server's. While it is set, the
     * download button re-downloads the book instead of opening the stale file.
     */
    private boolean isUpdate = false;
    /**
     * Handed to the recommendation adapter in initViews. The addAll in getRecommendationBooks
     * followed by notifyDataSetChanged is what fills the grid.
     */
    private List<Book> recommendationList = new ArrayList<Book>();
    public final int API_REQUEST_RECOMMENDATION_COUNT = 6;
    /**
     * These keys read the favourite-add response: the id under result becomes the book's
     * favorite_id.
     */
    private final String API_RESULT_RESULT_KEY = "result";
    private final String API_RESULT_ID = "id";
    private final String API_REQUEST_RES_ID = "res_id";

    /**
     * Shows the download progress; switches the buttons to "read" once it reaches 100.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the percent, because refreshSubClassView sends the progress with
            // sendEmptyMessage.
            int percent = msg.what;
            rateTextCircularProgressBar.setProgress(percent);
            // When the percent reaches 100, the ring goes back to 0 and hides, so the next
            // download starts empty. The book is marked loaded even if the status last stored was
            // something else.
            if (percent == 100) {
                rateTextCircularProgressBar.setProgress(0);
                progress_lauout.setVisibility(View.GONE);
                download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_loaded_btn);
                download_or_delete_btn.setText(getResources().getString(R.string.book_read));
                book.setDownloadStatus("loaded");
                readBtn.setVisibility(View.VISIBLE);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with this
        // content view already in place.
        setContentView(R.layout.activity_book_details);
        super.onCreate(savedInstanceState);
        setTopMenuLeftIcon(R.drawable.selector_back_btn);
        setTopMenuRightRefreshVisible(View.GONE);
        initViews();
        // This must come after initViews, because it resizes the layout fields that initViews
        // looks up.
        resetOrientationView();
        // The launching intent must carry extras holding "book_id" and "SEQ_ID"; getExtras returns
        // null when there are none.
        Bundle bundle = getIntent().getExtras();
        bookId = bundle.getString("book_id");
        seqId = bundle.getString("SEQ_ID");
        // Both requests hit the same /api/book/{id} URL. The details go into book, and the
        // "recommend" field of the same response feeds the grid.
        getBookDetails();
        getRecommendationBooks();
    }

    /**
     * In landscape, the second and third layouts sit side by side with weights 1.0 and 1.5, and
     * the recommendation grid narrows to two columns.
     */
    private void setLandView() {
        first_layout.setOrientation(LinearLayout.HORIZONTAL);

        second_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        third_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f));

        book_details_recommend.setNumColumns(2);

    }

    /**
     * In portrait, the layouts stack with equal weight, a 10-pixel right margin on the second and
     * a 10-pixel top margin on the third, and the grid has three columns.
     */
    private void setPortView() {
        first_layout.setOrientation(LinearLayout.VERTICAL);

        second_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        // This reads back the params just set, so the margin is added on top of the new weight
        // instead of replacing it.
        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) second_layout.getLayoutParams();
        params.rightMargin = 10;

        second_layout.setLayoutParams(params);
        third_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        LinearLayout.LayoutParams params1 = (android.widget.LinearLayout.LayoutParams) third_layout.getLayoutParams();
        params1.topMargin = 10;
        third_layout.setLayoutParams(params1);

        book_details_recommend.setNumColumns(3);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reached when the activity handles the rotation itself rather than being recreated. It
        // re-applies the layout for the new orientation.
        super.onConfigurationChanged(newConfig);
        resetOrientationView();
    }

    private void resetOrientationView() {
        // Any orientation other than landscape or portrait leaves the current layout as it is.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandView();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortView();
        }
    }

    /**
     * Parses the book response's result as JSON, takes its "recommend" string and parses that as
     * an AllBooks list.
     */
    private void getRecommendationBooks() {

        OAuthHelper.get(PrimerApi.getApiUrl("/api/book/" + bookId), new OAuthCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String s) {
                if (!isDestory) {
                    try {
                        BaseMode baseMode = JSON.parseObject(s, BaseMode.class);
                        // A state other than "OK" goes to onFailure, which shows a toast. Parse
                        // exceptions below are only logged, with no toast.
                        if ("OK".equals(baseMode.getState())) {
                            String strRecommend = JSON.parseObject(baseMode.getResult()).getString("recommend");
                            List<Book> list = JSON.parseObject(strRecommend, AllBooks.class).getList();
                            // A null list leaves the grid empty and skips the adapter refresh.
                            if (list != null) {
                                recommendationList.addAll(list);
                                recommendationAdapter.notifyDataSetChanged();
                            }
                        } else {
                            onFailure(1, s);
                        }
                    } catch (Exception e) {
                        Log.d("NewBook", "get recommend books error");
                        Log.d("NewBook", "s：" + s);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (!isDestory) {
                    BooksUtil.showToast(BookDetailsActivity.this);
                    Log.e("NewBook", errorMsg);
                }
            }
        });
    }

    private String getBookDetailsUrl() {
        String relativeUrl = "/api/book/" + bookId;

        return PrimerApi.getApiUrl(relativeUrl);
    }

    /**
     * The button is reset to its "unload" look first. getStatusChangeDownloadButton only changes
     * it for the loading, waiting, pause and loaded states.
     */
    private void getBookDetails() {
        download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
        download_or_delete_btn.setText(R.string.book_unload_btn);

        Book dBBook = null;
        try {
            // An SQLException is swallowed and treated the same as having no local copy.
            dBBook = getMyApplication().getDataBaseHelper().getBookDao().queryForId(bookId);
        } catch (SQLException e) {
        }

        // This is a final copy so the anonymous callback can capture the local row.
        final Book localDbBook = dBBook;

        // The loading spinner is dismissed in every callback path below.
        getLoadingProgress().show();

        OAuthHelper.get(getBookDetailsUrl(), new OAuthCallback() {

            @Override
            public void onSuccess(String s) {
                if (!isDestory) {
                    Abook aBook = JSONObject.parseObject(s, Abook.class);
                    if ("OK".equals(aBook.getState())) {
                        book = aBook.getResult();
                        book.setId(bookId);
                        book.setSeq_id(seqId);
                        // The details response gives no download state, so it comes from the local
                        // row, or "unload" when there is none.
                        if (localDbBook == null) {
                            book.setDownloadStatus("unload");
                        } else {
                            book.setDownloadStatus(localDbBook.getDownloadStatus());
                        }

                        showBookName();
                        getStatusChangeDownloadButton();
                        setDataToView(book);
                        // This runs after getStatusChangeDownloadButton, so an outdated local
                        // file's "re-download" button overrides the "read" state it set.
                        updateBook(book, localDbBook);
                        getLoadingProgress().dismiss();
                    } else {
                        // The whole body is passed on, and onFailure then tries to parse it as a
                        // ResultError.
                        onFailure(1, s);
                    }
                    getLoadingProgress().dismiss();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (!isDestory) {
                    getLoadingProgress().dismiss();
                    try {
                        ResultError resultError = JSONObject.parseObject(errorMsg, ResultError.class);
                        // A state of "ERROR" means the server has no such book. The update marker
                        // is shown, and the download and favourite buttons are hidden but keep
                        // their space.
                        if ("ERROR".equals(resultError.getState())) {
                            BooksUtil.showToast(BookDetailsActivity.this, R.string.no_book);
                            updateView.setVisibility(View.VISIBLE);
                            download_or_delete_btn.setVisibility(View.INVISIBLE);
                            collectionBtn.setVisibility(View.INVISIBLE);
                        } else {
                            // For any other state, the local row is shown instead, if there is
                            // one.
                            if (localDbBook != null) {
                                showOfflineData(localDbBook);
                            }
                        }

                    } catch (JSONException e) {
                        // When the message is not JSON, the activity falls back to offline data.
                        // showOfflineData does nothing for a null row.
                        showOfflineData(localDbBook);
                    }
                }
            }
        });
    }

    /**
     * Uses the local database row as book. It fills the same views as the online path and shows
     * BooksUtil's default toast.
     */
    private void showOfflineData(Book localDbBook) {
        if (localDbBook != null) {
            book = localDbBook;
            showBookName();
            getStatusChangeDownloadButton();
            setDataToView(book);
            BooksUtil.showToast(BookDetailsActivity.this);
        }
    }

    /**
     * Compares the server's file_time with the stored one. For example, stored "A" and server "B"
     * turn on isUpdate, set the button to re-download, hide the read button and show updateView.
     */
    private void updateBook(Book book, Book localBook) {
        if (localBook != null) {
            if (!localBook.getFile_time().equals(book.getFile_time())) {
                download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
                download_or_delete_btn.setText(getString(R.string.book_update_redownload));
                readBtn.setVisibility(View.INVISIBLE);
                updateView.setVisibility(View.VISIBLE);
                this.isUpdate = true;
            }

        }
    }

    /**
     * topLeftText is the top bar's title view, which this class does not declare.
     */
    private void showBookName() {
        topLeftText.setVisibility(View.VISIBLE);
        topLeftText.setText(book.getName());
    }

    private void setDataToView(Book book) {

        String name = book.getName();
        String author = book.getAuthor();
        String description = book.getDescription();
        String publisher = book.getPublisher();
        String thumb = book.getThumb();
        String publication_date = book.getPublication_date();
        String language = book.getLanguage();
        String download_number = book.getDownloads();
        List<String> tag = book.getTag();

        ImageLoader.getInstance().displayImage(thumb, book_details_img);
        title_text.setText(name);
        author_text.setText(author);
        // The download count is always shown with its label, while the three fields below get
        // their label only when they are non-empty.
        download_number_text.setText(getResources().getString(R.string.book_download_number) + download_number);
        book_name_text.setText(name);
        abstract_content_text.setText(Html.fromHtml(description));
        // An empty or null value is set without the label, so the view shows nothing rather than a
        // bare label.
        if (language != null && !"".equals(language)) {
            language_text.setText(getResources().getString(R.string.book_language) + language);
        } else {
            language_text.setText(language);
        }
        if (publication_date != null && !"".equals(publication_date)) {
            date_added_text.setText(getResources().getString(R.string.book_date_added) + publication_date);
        } else {
            date_added_text.setText(publication_date);
        }
        if (publisher != null && !"".equals(publisher)) {
            publishers_text.setText(getResources().getString(R.string.book_publishers) + publisher);
        } else {
            publishers_text.setText(publisher);
        }
        // Each call builds a new tag adapter from the book's tag list.
        bookDigestAdapter = new BookDigestAdapter(this);
        bookDigestAdapter.setList(tag);
        book_details_digest.setAdapter(bookDigestAdapter);
        // Tapping a tag opens BookListActivity as a search, with the tag text as the search
        // parameter.
        book_details_digest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BookDetailsActivity.this, BookListActivity.class);
                intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.SEARCH_WORD.getIndex());
                intent.putExtra("URL_PARAMS", (String) bookDigestAdapter.getItem(position));
                BookDetailsActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        this.setCenterLogoVisible(View.GONE);
        book_details_digest = (GridView) findViewById(R.id.book_details_digest);
        book_details_digest.setOverScrollMode(View.OVER_SCROLL_NEVER);
        book_details_img = (ImageView) findViewById(R.id.book_details_img);
        title_text = (TextView) findViewById(R.id.book_details_title);
        author_text = (TextView) findViewById(R.id.book_details_author);
        date_added_text = (TextView) findViewById(R.id.book_details_date_added);
        language_text = (TextView) findViewById(R.id.book_details_language);
        publishers_text = (TextView) findViewById(R.id.book_details_publishers);
        download_number_text = (TextView) findViewById(R.id.book_details_download_number);
        book_name_text = (TextViewEllipseEndFixed) findViewById(R.id.book_name);
        abstract_content_text = (TextView) findViewById(R.id.book_abstract_content);
        updateView = (ImageView) findViewById(R.id.updateView);
        readBtn = (Button) findViewById(R.id.read_book_btn);
        // this is registered as the click listener for the read, download and favourite buttons,
        // and their clicks are handled in onClick.
        readBtn.setOnClickListener(this);
        download_or_delete_btn = (Button) findViewById(R.id.download_or_delete_btn);
        download_or_delete_btn.setOnClickListener(this);

        progress_lauout = (LinearLayout) findViewById(R.id.progress_layout);
        rateTextCircularProgressBar = (RateTextCircularProgressBar) findViewById(R.id.book_details_progress);
        rateTextCircularProgressBar.setMax(progress_max);
        rateTextCircularProgressBar.setProgress(0);
        rateTextCircularProgressBar.getCircularProgressBar().setCircleWidth(progress_circleWidth);

        collectionBtn = (Button) findViewById(R.id.book_collection_btn);
        collectionBtn.setOnClickListener(this);

        book_details_recommend = (GridView) findViewById(R.id.book_details_recommend);
        book_details_recommend.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recommendationAdapter = new BookListAdapter(this);
        recommendationAdapter.setBookList(recommendationList);
        book_details_recommend.setAdapter(recommendationAdapter);
        book_details_recommend.setOnItemClickListener(this);

        first_layout = (LinearLayout) findViewById(R.id.first_layout);
        second_layout = (LinearLayout) findViewById(R.id.second_layout);
        third_layout = (LinearLayout) findViewById(R.id.third_layout);
        // The cover opens the book when it is loaded; otherwise it starts the same download path
        // as the button.
        book_details_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (book != null && "loaded".equals(book.getDownloadStatus())) {
                    openPdfBook();
                } else {
                    downloadOrDeletebook();
                }
            }
        });
    }

    /**
     * Maps the book's status string to the button's look and the read button's visibility. An
     * "unload" or unknown status leaves the button as getBookDetails reset it.
     */
    private void getStatusChangeDownloadButton() {
        if ("loaded".equals(book.getDownloadStatus())) {
            download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_loaded_btn);
            download_or_delete_btn.setText(getResources().getString(R.string.book_read));
            readBtn.setVisibility(View.VISIBLE);
        } else if ("loading".equals(book.getDownloadStatus())) {
            download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
            download_or_delete_btn.setText(getResources().getString(R.string.book_loading_btn));
            readBtn.setVisibility(View.GONE);
            progress_lauout.setVisibility(View.VISIBLE);
        } else if ("waiting".equals(book.getDownloadStatus())) {
            download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
            download_or_delete_btn.setText(getResources().getString(R.string.book_waiting_btn));
            readBtn.setVisibility(View.GONE);
        } else if ("pause".equals(book.getDownloadStatus())) {
            download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
            download_or_delete_btn.setText(getResources().getString(R.string.book_pause_btn));
            readBtn.setVisibility(View.GONE);
        }

        // favorite_id is parsed as an integer, and 0 selects the "add to favourites" label.
        if (Integer.valueOf(book.getFavorite_id()) == NOT_COLLECTION) {
            collectionBtn.setText(getResources().getString(R.string.book_collection_btn));
        } else {
            collectionBtn.setText(getResources().getString(R.string.book_have_collection_btn));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.download_or_delete_btn:
                // A loaded book opens only if no update is pending. Otherwise, the click re-queues
                // the download.
                if (book != null && "loaded".equals(book.getDownloadStatus()) && !isUpdate) {
                    openPdfBook();
                } else {
                    downloadOrDeletebook();
                }
                break;
            case R.id.read_book_btn:
                downloadOrDeletebook();
                break;
            case R.id.book_collection_btn:
                addOrDeleteMyFavourite();
                break;
            case R.id.top_menu_left_icon:
                if (!isFinishing()) {
                    this.finish();
                }
                break;
        }
    }

    /**
     * showDownloadViews first turns a loaded book back to "unload". With an update pending, the
     * local file is deleted through BookManage and the flag cleared before queuing. For example, a
     * loaded, outdated book ends up "unload", deleted and queued.
     */
    private void downloadOrDeletebook() {
        if (book == null) {
            BooksUtil.showToast(this, R.string.book_download_error);
        } else {
            showDownloadViews();
            if (isUpdate) {
                BookManage bm = BookManage.instanceBookManage(this);
                bm.deleteLoadedBook(book);
                book.setDownloadStatus("unload");
                updateView.setVisibility(View.GONE);
                isUpdate = false;
            }
            BookManage.instanceBookManage(this).addDownloadBookIntoDeque(book);
        }
    }

    /**
     * Adds or removes the favourite depending on whether favorite_id is 0.
     */
    private void addOrDeleteMyFavourite() {
        if (book == null) {
            BooksUtil.showToast(this, R.string.get_data_error);
        } else if (Integer.valueOf(book.getFavorite_id()) == NOT_COLLECTION) {
            buildMyFavourite();
        } else {
            deleteMyFavourite();
        }

    }

    /**
     * Posts res_type=book and the book id. On "OK", the returned result.id is stored as
     * favorite_id, so a later delete targets that record.
     */
    private void buildMyFavourite() {
        RequestParams params = new RequestParams();
        params.put("res_type", "book");
        params.put("res_id", bookId);

        OAuthHelper.post(PrimerApi.getApiUrl("/api/my/favorite/add"), params, new OAuthCallback() {

            @Override
            public void onSuccess(String s) {
                if (!isDestory) {
                    JSONObject object = JSON.parseObject(s);
                    if ("OK".equals(object.get("state"))) {

                        String id = object.getJSONObject(API_RESULT_RESULT_KEY).getString(API_RESULT_ID);
                        collectionBtn.setText(getResources().getString(R.string.book_have_collection_btn));
                        book.setFavorite_id(id);
                    } else {
                        onFailure(1, s);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (!isDestory) {
                    BooksUtil.showToast(BookDetailsActivity.this, R.string.add_my_favorite_error);
                }
            }
        });

    }

    /**
     * The path carries the current favorite_id, so it is only meaningful when that id is non-zero.
     */
    private String deleteMyFavouriteUrl() {
        String relativeUrl = "/api/my/favorite/delete/" + book.getFavorite_id();

        return PrimerApi.getApiUrl(relativeUrl);
    }

    private void deleteMyFavourite() {
        // The post sends no parameters. On "OK", favorite_id goes back to "0" and the button label
        // reverts.
        OAuthHelper.post(deleteMyFavouriteUrl(), null, new OAuthCallback() {

            @Override
            public void onSuccess(String s) {
                if (!isDestory) {
                    JSONObject jobj = JSON.parseObject(s);
                    if ("OK".equals(jobj.get("state"))) {
                        collectionBtn.setText(getResources().getString(R.string.book_collection_btn));
                        book.setFavorite_id(String.valueOf(NOT_COLLECTION));
                    } else {
                        onFailure(1, s);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (!isDestory) {
                    BooksUtil.showToast(BookDetailsActivity.this, R.string.remove_my_favorite_error);
                }
            }
        });
    }

    private void openPdfBook() {
        if (book == null) {
            BooksUtil.showToast(this, R.string.book_null);
        } else {
            // The file path is the books cache directory plus the file name that
            // book.getLoadingNameFromUrl derives.
            Uri uri = Uri.parse(FileCache.getBooksDirectory(this) + File.separator + book.getLoadingNameFromUrl());

            Intent intent = new Intent(this, ZalvibexPdfActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            // The reader gets the id, name and file_time as extras alongside the file URI.
            intent.putExtra("book_id", book.getId());
            intent.putExtra("BOOK_NAME", book.getName());
            intent.putExtra("BOOK_FILE_TIEM", book.getFile_time());

            startActivity(intent);
        }
    }

    /**
     * Acts only on a loaded book, switching it back to "unload" so that a queued download starts
     * from a clean state.
     */
    private void showDownloadViews() {
        if ("loaded".equals(book.getDownloadStatus())) {
            download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
            download_or_delete_btn.setText(getResources().getString(R.string.book_unload_btn));
            book.setDownloadStatus("unload");
            readBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshSubClassView(String bookId, int progress, String status) {

        // Events for other books, or those that arrive before book is set, are ignored.
        if (bookId.equals(this.bookId) && null != book) {
            // The percent goes through mHandler, which alone handles the 100 case and the switch
            // to "loaded". The status branches below cover the other states.
            mHandler.sendEmptyMessage(progress);
            book.setDownloadStatus(status);
            if ("unload".equals(book.getDownloadStatus())) {
                download_or_delete_btn.setText(getResources().getString(R.string.book_unload_btn));
                download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
                // An "unload" event clears and hides the ring, so a cancelled download shows no
                // stale percent.
                rateTextCircularProgressBar.setProgress(0);
                progress_lauout.setVisibility(View.GONE);
            } else if ("loading".equals(book.getDownloadStatus())) {
                progress_lauout.setVisibility(View.VISIBLE);
                download_or_delete_btn.setText(getResources().getString(R.string.book_loading_btn));
                download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
            } else if ("waiting".equals(book.getDownloadStatus())) {
                progress_lauout.setVisibility(View.GONE);
                download_or_delete_btn.setText(getResources().getString(R.string.book_waiting_btn));
                download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
            } else if ("pause".equals(book.getDownloadStatus())) {
                download_or_delete_btn.setText(getResources().getString(R.string.book_pause_btn));
                download_or_delete_btn.setBackgroundResource(R.drawable.selector_download_unload_btn);
                progress_lauout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BooksUtil.startBookDetailActivity(BookDetailsActivity.this, recommendationList.get(position));
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the fields are nulled, so pending callbacks see it and skip their
        // view updates.
        isDestory = true;
        book_details_digest = null;
        bookDigestAdapter = null;
        book_details_img = null;
        title_text = null;
        author_text = null;
        date_added_text = null;
        language_text = null;
        publishers_text = null;
        download_number_text = null;
        book_name_text = null;
        abstract_content_text = null;
        updateView = null;
        progress_lauout = null;
        rateTextCircularProgressBar = null;
        download_or_delete_btn = null;
        bookId = null;
        seqId = null;
        book = null;
        collectionBtn = null;
        readBtn = null;
        recommendationAdapter = null;
        recommendationList = null;
        book_details_recommend = null;
        super.onDestroy();
    }
    
    /**
     * Restarts the app when the server in server.txt or the signed-in account
     * no longer matches the current session.
     */
    @Override
	protected void onResume() {
    	super.onResume();
    	// These checks run only once a base API address has been set.
    	if (PrimerApi.getbaseApi()!=null) {
    		File file;
        	try {
    			// Reads the first line of server.txt in the external storage root, in key=value
    			// form. For example, "a=b" gives "b", which is then compared with the current base
    			// API.
    			file = new File(Environment.getExternalStorageDirectory()+"/server.txt"); 
    			if (file.exists()) {
    				BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
    				String line = br.readLine();
    				br.close();
    				// A line without '=' throws ArrayIndexOutOfBoundsException, and an empty file
    				// gives a null line and a NullPointerException. Both are caught and only
    				// logged.
    				String[] arrays = line.split("=");
    				Log.v("@@@@@@real", PrimerApi.getbaseApi());
    				if (!PrimerApi.getbaseApi().equals(arrays[1])) {
    					Log.v("&&&&&&&real",   "&&&&&&&");
    					// The launch intent is started before the process is killed, so the app
    					// comes back up in a fresh process.
    					openApp(this, "com.zalvibex.books");
    					android.os.Process.killProcess(android.os.Process.myPid());
    					Log.v("*******real",   "*******");
    				}else{
    					Log.v("$$$$$real",   "$$$$$");
    				}
    			}
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
    			e.printStackTrace();
    		}
            // Fetches the accounts of the sync type that the signed-in user name is checked
            // against.
            Account[] accounts = AccountManager.get(this)
                    .getAccountsByType("com.zalvibex.lms.sync");
            // A user name with no matching account of that type restarts the app.
            if (!PrimerApi.getUserName().equals("") && accounts.length==0) {
            	openApp(this, "com.zalvibex.books");
            	android.os.Process.killProcess(android.os.Process.myPid());
    		}
            // Each loop pass compares the user name with the first account's name, ignoring case.
            // An empty user name never triggers a restart.
            for (Account account : accounts) {
            	Log.i("--Get Account Example--", account.name);
                Log.i("--Get Account Example--", account.type);
            	if (PrimerApi.getUserName().equals("")) {
            		Log.v("startttt1",   "startttt1");
        		}else{
        			if (!PrimerApi.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())) {
        				Log.v("startttt2",   PrimerApi.getUserName());
        				openApp(this, "com.zalvibex.books");
        				android.os.Process.killProcess(android.os.Process.myPid());
        			}
        		}
            }
		}
		
	}
    
    /**
     * Returns false when the package has no launch intent. Otherwise, it adds the launcher
     * category, replaces all flags with FLAG_ACTIVITY_SINGLE_TOP and starts the activity.
     */
    public static boolean openApp(Context context, String packageName) { 
        PackageManager pManager = context.getPackageManager(); 
        Intent appIntent = pManager.getLaunchIntentForPackage(packageName); 
        if (appIntent == null) { 
            return false; 
        } 
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        context.startActivity(appIntent); 
        return true; 
    }
}
