/*
 * Fetches one flip-book endpoint and splits its result into a "new" list for the top grid and a
 * "hot" list for the bottom grid of the TitleFragment layout. getData shows the loading indicator
 * and sends an OAuth GET. On an "OK" state it parses the two keyed sub-objects into AllBooks,
 * keeps both lists in fields, shows or hides each grid's notice, and pushes the lists into the
 * adapters. Item clicks index those same fields by grid position. setData rebinds the stored
 * lists, and releaseResource empties the adapters but leaves the fields as they are.
 */
package com.zalvibex.books.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.model.AllBooks;
import com.zalvibex.books.model.BaseMode;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.util.List;

public class FlippedLearningFragment extends TitleFragment<BookListAdapter> {
    /**
     * Backing list for the top grid, taken from the "new" key; it stays null until a fetch
     * succeeds. The hot field below feeds the bottom grid the same way.
     */
    private List<Book> booksList_new_book;
    private List<Book> booksList_hot_book;
    /**
     * Keys inside the response's result object: "hot" supplies the bottom grid and "new" supplies
     * the top grid.
     */
    private final String API_RESULT_BOOK_FLIPPED_HOT = "hot";
    private final String API_RESULT_BOOK_FLIPPED_NEW = "new";

    public FlippedLearningFragment() {

    }

    @Override
    protected BookListAdapter createAdapter() {
        BookListAdapter bookListAdapter = new BookListAdapter(getActivity());
        bookListAdapter.setFlippedLearningFragment(true);
        return bookListAdapter;
    }

    @Override
    protected void registerItemClickListenerListener() {
        topGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes booksList_new_book, which is the list bound to topAdapter,
                // so the two must keep being assigned together.
                topAdapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
                jumpToBookDetailsActivity(position, booksList_new_book);
            }
        });
        bottomGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bottomAdapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
                jumpToBookDetailsActivity(position, booksList_hot_book);
            }
        });
    }

    @Override
    protected void setButtonName(TextView top, TextView bottom) {
        top.setText(getResources().getString(R.string.new_book));
        bottom.setText(getResources().getString(R.string.popular_book));
    }

    @Override
    protected void setMoreText(TextView top, TextView bottom) {
        top.setText(getResources().getString(R.string.more_books));
        bottom.setText(getResources().getString(R.string.more_books));

        // Both "more" links open BookListActivity with a category index under URL_CATEGORY_KEY.
        // The top link uses FLIP_BOOK_NEW and the bottom uses FLIP_BOOK_HOT, matching the grids
        // above them.
        top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BookListActivity.class);
                intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.FLIP_BOOK_NEW.getIndex());
                startActivity(intent);
            }
        });

        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BookListActivity.class);
                intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.FLIP_BOOK_HOT.getIndex());
                startActivity(intent);
            }
        });
    }

    private void jumpToBookDetailsActivity(int position, List<Book> bookList) {
        // The position comes straight from the grid click and is not range-checked here.
        BooksUtil.startBookDetailActivity(getActivity(),bookList.get(position));
    }

    private String getFlippedLearningUrl() {
        return PrimerApi.getApiUrl("/api/flip/book");
    }

    @Override
    protected void getData() {
        // The indicator is hidden again in both callbacks, but only while the fragment is not
        // destroyed.
        showOrDismissLoadingProgress(true);
        OAuthHelper.get(getFlippedLearningUrl(), new OAuthCallback() {
            @Override
            public void onSuccess(String response) {
                // The callback can arrive after the fragment is gone, so all view work is skipped
                // once isDestory is set.
                if (!isDestory) {
                    showOrDismissLoadingProgress(false);
                    BaseMode mode = JSON.parseObject(response, BaseMode.class);
                    if ("OK".equals(mode.getState())) {
                        // getResult() holds a JSON object as text, and it is parsed once per key.
                        // Each key's value is then parsed again below into AllBooks.
                        String result_new = JSON.parseObject(mode.getResult()).getString(API_RESULT_BOOK_FLIPPED_NEW);
                        String result_hot = JSON.parseObject(mode.getResult()).getString(API_RESULT_BOOK_FLIPPED_HOT);

                        AllBooks new_book = JSON.parseObject(result_new, AllBooks.class);
                        AllBooks hot_book = JSON.parseObject(result_hot, AllBooks.class);

                        booksList_new_book = new_book.getList();
                        booksList_hot_book = hot_book.getList();

                        // When both lists are null or empty, the host is told through
                        // noDataCallBack with the BOOKSTORE id. Execution still goes on to set the
                        // notices and bind the adapters.
                        if ((null == booksList_new_book || booksList_new_book.size() == 0)
                                && (null == booksList_hot_book || booksList_hot_book.size() == 0)) {
                            noDataCallBack(R.string.BOOKSTORE);
                        }

                        // A single empty list only shows that grid's notice text; a filled one hides it.
                        if (null == booksList_new_book || booksList_new_book.size() == 0) {
                            tvNnotice1.setVisibility(View.VISIBLE);
                            tvNnotice1.setText(getResources().getString(R.string.common_no_books));
                        } else {
                            tvNnotice1.setVisibility(View.GONE);
                        }

                        if (null == booksList_hot_book || booksList_hot_book.size() == 0) {
                            tvNnotice2.setVisibility(View.VISIBLE);
                            tvNnotice2.setText(getResources().getString(R.string.common_no_books));
                        } else {
                            tvNnotice2.setVisibility(View.GONE);
                        }
                        notifyFlippedLearningBookDataSetChanged();
                    } else {
                        // A non-"OK" state goes through the same failure path with code 1, so the
                        // user sees the same toast as for a network error.
                        onFailure(1, response);
                    }
                }
            }

            @Override
            public void onFailure(int code, String response) {
                if (!isDestory) {
                    showOrDismissLoadingProgress(false);
                    BooksUtil.showToast(FlippedLearningFragment.this.getActivity());
                }
            }
        });
    }

    /**
     * Binds each stored list to its grid's adapter; it is called only after a successful parse.
     */
    private void notifyFlippedLearningBookDataSetChanged() {
        topAdapter.setBookList(booksList_new_book);
        topAdapter.notifyDataSetChanged();
        bottomAdapter.setBookList(booksList_hot_book);
        bottomAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the grids are dropped; the adapters and list fields survive, so setData can rebind
        // later.
        topGridView = null;
        bottomGridView = null;
    }

    @Override
    public void releaseResource(){
         // Clears only the adapters' contents; the list fields still hold the data that setData
         // restores.
         if (topAdapter != null) {
            topAdapter.clearBookList();
            topAdapter.notifyDataSetInvalidated();
        }
        if (bottomAdapter != null) {
            bottomAdapter.clearBookList();
            bottomAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void setData() {
        // The adapters may not exist yet, so each rebind is guarded separately.
        if (topAdapter != null) {
            topAdapter.setBookList(booksList_new_book);
            topAdapter.notifyDataSetChanged();
        }
         if (bottomAdapter != null) {
            bottomAdapter.setBookList(booksList_hot_book);
            bottomAdapter.notifyDataSetChanged();
        }
    }


}
