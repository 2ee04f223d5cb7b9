/*
 * Shows the books stored on the device and then asks the server whether they have changed.
 * getBooks reads them from the database and, if there are any, getBookUpdateData sends their ids.
 * On an OK reply, compareServerDataWithLocalData flags local books that need updating and gathers
 * into deleteList those the server returns with an empty file. Clicking a gathered book removes it
 * from the device instead of opening its detail page. bookDownloadedOrDeleted keeps the list in
 * step with downloads and deletions made elsewhere.
 */
package com.zalvibex.books.fragments;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.activities.PrimerApp;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.database.BookManage;
import com.zalvibex.books.model.AllBooks;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.model.BookData;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.util.ArrayList;
import java.util.List;

public class BookCaseFragment extends BookListFragment {

    /**
     * Set by compareBook whenever a book is flagged and cleared after the adapter is notified, so
     * each comparison pass refreshes the grid at most once.
     */
    boolean isUpdate = false;
    /**
     * Books the server reported with an empty file; rebuilt on every comparison and checked by
     * onItemClick.
     */
    List<Book> deleteList = new ArrayList<Book>();

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The item is highlighted before the deleted check, so the highlight is applied in both
        // branches.
        bookListAdapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);

        Book mBook = booksList.get(position);

        if (checkServerBookDeleted(mBook)) {
            Toast.makeText(getActivity(), getString(R.string.already_deleted), Toast.LENGTH_LONG).show();
            BookManage.instanceBookManage(getActivity()).deleteLoadedBook(mBook);
            booksList.remove(mBook);
            // After the removal the clicked position no longer points at the same book, so the
            // highlight is reset to no item (-1).
            bookListAdapter.setItemEvenTypeNoRefresh(-1, BookListAdapter.ItemEventType.DEFAULT);
            bookListAdapter.notifyDataSetChanged();
        } else {
            BooksUtil.startBookDetailActivity(getActivity(), mBook);
        }
    }

    private boolean checkServerBookDeleted(Book book) {
        // Uses List.contains, so the match depends on Book's equals.
        return deleteList.contains(book);
    }

    @Override
    protected void getBooks() {
        try {
            // Appends without clearing; refreshDataView clears booksList before it calls this.
            List<Book> list = getPrimerApp().getDataBaseHelper().getBookStoreList();
            booksList.addAll(list);
            bookListAdapter.notifyDataSetChanged();

            // An empty shelf reports the BOOKCASE notice and skips the server check, which would
            // have no ids to send.
            if (isListEmpty(list)) {
                noDataCallBack(R.string.BOOKCASE);
            } else {
                getBookUpdateData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PrimerApp getPrimerApp() {
        return (PrimerApp) getActivity().getApplication();
    }

    /**
     * 查看书籍是否有更新
     */
    private void getBookUpdateData() {
        // Null when no books are listed, and then no request is made.
        String bookIds = getLoadedBooksId();
        if (bookIds != null) {

            String relativeUrl = "/api/my/download/book?book_id=" + bookIds;
            String url = PrimerApi.getApiUrl(relativeUrl);
            OAuthHelper.get(url, new OAuthCallback() {
                @Override
                public void onSuccess(String s) {
                    // The reply is dropped if the view has been destroyed meanwhile.
                    if (isDestory) return;
                    BookData bd = JSON.parseObject(s, BookData.class);
                    if ("OK".equals(bd.getState())) {
                        AllBooks ab = bd.getResult();
                        // The total comes back as a string and is parsed; only a positive total
                        // leads to a comparison.
                        if (ab != null && Integer.parseInt(ab.getTotal()) > 0) {
                            compareServerDataWithLocalData(ab.getList());
                        }
                    } else {
                        // A non-OK state is handled as a failure with code 1, which logs the body
                        // and shows a toast.
                        onFailure(1, s);
                    }
                }

                @Override
                public void onFailure(int errorCode, String s) {
                    Log.e("NewBook", "check book update error: " + s);
                    BooksUtil.showToast(getActivity(), R.string.check_book_update_error);
                }
            });
        }

    }

    /**
     * Matches server books to local ones by id. It first tries the local book at the same index
     * and, failing that, scans every local book until compareBook reports a match. For example,
     * with local [A, B] and server [B]: at i=0, B against A fails, then the scan finds B at j=1
     * and compares them. Server books with no local match are ignored.
     */
    private void compareServerDataWithLocalData(List<Book> list) {
        int serverSize = list.size();
        int localSize = booksList.size();
        // Cleared first, so only the latest reply decides which books count as deleted.
        deleteList.clear();

        for (int i = 0; i < serverSize; i++) {
            Book serverBook = list.get(i);
            if (serverBook != null) {
                Book localBook = i < localSize ? booksList.get(i) : null;

                if (!compareBook(serverBook, localBook, deleteList)) {
                    for (int j = 0; j < localSize; j++) {
                        Book localBook1 = booksList.get(j);
                        if (!compareBook(serverBook, localBook1, deleteList)) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        if (isUpdate) {
            isUpdate = false;
            bookListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true whenever the ids match, whatever the outcome. An empty server file puts the
     * local book in deleteList and flags it; a different file_time only flags it. Either case sets
     * isUpdate.
     */
    private boolean compareBook(Book serverBook, Book localBook, List<Book> deleteList) {
        if (localBook != null && localBook.getId().equals(serverBook.getId())) {
            if ("".equals(serverBook.getFile())) {
                deleteList.add(localBook);
                localBook.setNeedUpdate(true);
                isUpdate = true;
            } else {
                if (!localBook.getFile_time().equals(serverBook.getFile_time())) {
                    localBook.setNeedUpdate(true);
                    isUpdate = true;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the ids with commas, for example 12 and 34 give "12,34"; the trailing comma is
     * removed. Returns null when the list is empty.
     */
    private String getLoadedBooksId() {
        String s = null;
        int size = booksList.size();
        if (booksList != null && size != 0) {
            StringBuilder stb = new StringBuilder();
            for (int i = 0; i < size; i++) {
                stb.append(booksList.get(i).getId() + ",");
            }
            stb.deleteCharAt(stb.length() - 1);
            s = stb.toString();
        }
        return s;
    }

    /**
     * "loaded" reads the book from the database and appends it; "unload" removes the listed book
     * with that id. Any other status, or a lookup that finds nothing, changes nothing.
     */
    public void bookDownloadedOrDeleted(String bookId, String status) {

        if ("loaded".equals(status)) {
            Book b = getPrimerApp().getDataBaseHelper().getBookById(bookId);
            if (b != null) {
                booksList.add(b);
                bookListAdapter.notifyDataSetChanged();
            }
        } else if ("unload".equals(status)) {
            Book b = getBookFromListById(bookId);
            if (b != null) {
                booksList.remove(b);
                bookListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear search that returns the first book with the id, or null.
     */
    private Book getBookFromListById(String id) {
        for (int i = 0; i < booksList.size(); i++) {
            Book book = booksList.get(i);
            if (id.equals(book.getId())) {
                return book;
            }
        }
        return null;
    }
}
