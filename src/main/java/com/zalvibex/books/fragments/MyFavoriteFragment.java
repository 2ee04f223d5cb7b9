/*
 * Loads the user's favorite books in pages of 20, appending each page to booksList, which comes
 * from BookListFragment. The "before" cursor is empty for the first page; after a full page it
 * becomes the last item's seq_id, and pull-from-end is enabled. A short or null page disables
 * pulling. refreshDataView resets the cursor before the base class reloads. Item clicks open the
 * detail screen for the book at that position.
 */
package com.zalvibex.books.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.model.AllBooks;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.model.BookData;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

public class MyFavoriteFragment extends BookListFragment implements AdapterView.OnItemClickListener {

    /**
     * Paging cursor: an empty string means the first page; otherwise it holds the seq_id of the
     * last item loaded.
     */
    protected String before = "";

    private String getFavoriteBookUrl() {
        // Example: after a first full page, the next request asks for count=20 with before set to
        // the 20th item's seq_id.
        String url = "/api/my/favorite?res_type=book&count=20&before=" + before;
        return PrimerApi.getApiUrl(url);
    }

    @Override
    protected void getBooks() {
        // Only the first page shows the full loading indicator; later pages arrive through the
        // pull-to-refresh gesture.
        if (before.equals("")) {
            showOrDismissLoadingProgress(true);
        }
        OAuthHelper.get(getFavoriteBookUrl(), new OAuthCallback() {
            @Override
            public void onSuccess(String response) {
                if (!isDestory) {
                    BookData bookData = JSON.parseObject(response, BookData.class);
                    if ("OK".equals(bookData.getState())) {
                        AllBooks allBooks = bookData.getResult();
                        List<Book> newBook = allBooks.getList();
                        // The no-data callback fires only when this page and everything loaded so
                        // far are both empty. An empty later page falls into the else branch,
                        // where its size of 0 disables pulling and adds nothing.
                        if (isListEmpty(newBook) && isListEmpty(booksList)) {
                            noDataCallBack(R.string.BOOK_FAVORITE);
                        } else {
                            if (newBook == null) {
                                gridView.setMode(PullToRefreshBase.Mode.DISABLED);
                            } else {
                                int length = newBook.size();
                                // Example: a page of 7 disables pulling because it is the last
                                // page. A page of 20 stores the seq_id at index 19 as the next
                                // cursor and keeps pull-from-end on.
                                if (length < 20) {
                                    gridView.setMode(PullToRefreshBase.Mode.DISABLED);
                                    booksList.addAll(newBook);
                                } else {
                                    before = newBook.get(length - 1).getSeq_id();
                                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                                    booksList.addAll(newBook);
                                }
                            }

                        }
                        // Runs for every "OK" outcome, including no data, so the pull spinner
                        // always stops and the grid redraws.
                        gridView.onRefreshComplete();
                        bookListAdapter.notifyDataSetChanged();
                        showOrDismissLoadingProgress(false);
                    } else {
                        // A non-"OK" state takes the failure path with code 1, which also stops
                        // the refresh and shows a toast.
                        onFailure(1, response);
                    }
                }
            }

            @Override
            public void onFailure(int code, String response) {
                if (!isDestory) {
                    gridView.onRefreshComplete();
                    bookListAdapter.notifyDataSetChanged();
                    showOrDismissLoadingProgress(false);
                    BooksUtil.showToast(MyFavoriteFragment.this.getActivity());
                }
            }
        });
    }

    @Override
    public void refreshDataView(){
        // The cursor is reset before the base reload so that it starts again from the first page.
        before = "";
        super.refreshDataView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        bookListAdapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
        jumpToActivity(position);
    }

    private void jumpToActivity(int position) {
        BooksUtil.startBookDetailActivity(getActivity(), booksList.get(position));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting isDestory here makes late network callbacks skip their view updates once
        // gridView is null.
        isDestory = true;
        gridView = null;
    }
}
