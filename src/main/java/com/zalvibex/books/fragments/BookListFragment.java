/*
 * Base for fragments that show books in a pull-to-refresh grid. onCreateView wires the grid to a
 * BookListAdapter fed from booksList, and the subclass's getBooks fills that list after the
 * activity is created and on every pull. setInitData has to run before the view is created,
 * because onCreateView reads its flags. releaseResource and setData detach the list and attach it
 * again, keeping the scroll position. The column count follows the screen orientation.
 */
package com.zalvibex.books.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalvibex.books.R;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.NoDataCallBack;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class BookListFragment extends BaseFragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

    protected BookListAdapter bookListAdapter;
    /**
     * Subclasses change this list and then notify bookListAdapter.
     */
    protected List<Book> booksList = new ArrayList<Book>();

    protected PullToRefreshGridView gridView;
    /**
     * First visible grid position, saved by releaseResource and restored by setData.
     */
    protected int position;
    /**
     * Both default to true; setInitData can turn off long-press handling and pull-to-refresh.
     */
    protected boolean isOnItemLongClick = true,isGridViewOnRefreshListener = true;

    /**
     * Only takes effect if called before onCreateView, which reads the two flags.
     */
    public void setInitData(NoDataCallBack noDataCallBack, boolean onLongClick, boolean onGridViewOnRefresh) {
        this.noDataCallBack = noDataCallBack;
        isOnItemLongClick = onLongClick;
        isGridViewOnRefreshListener = onGridViewOnRefresh;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.grid_fragment_layout, container, false);
        gridView = (PullToRefreshGridView) view.findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this);

        if (isOnItemLongClick) {
        gridView.setOnItemLongClickListener(this);
        }

        if(isGridViewOnRefreshListener) {
            gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    getBooks();
                }
            });
        }else {
            // Without a refresh listener, pulling is disabled entirely so the grid acts as a plain
            // list.
            gridView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        bookListAdapter = new BookListAdapter(getActivity());
        bookListAdapter.setBookList(booksList);
        gridView.setAdapter(bookListAdapter);
        // Applies the column count for the current orientation; onConfigurationChanged applies it
        // again on rotation.
        setGridviewColumnsNumber();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading waits until the activity exists, because subclasses use getActivity and its
        // Application.
        getBooks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isDestory is set here as well as in onDestroyView.
        isDestory = true;
    }

    protected abstract void getBooks();

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        bookListAdapter.setItemEvenTypeRefresh(i, BookListAdapter.ItemEventType.CLICK);

        Book mBook = booksList.get(i);

        BooksUtil.startBookDetailActivity(getActivity(), mBook);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        bookListAdapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.LONG_CLICK);
        // Returning true consumes the long press; the only effect is the LONG_CLICK highlight.
        return true;
    }


    @Override
    public void refreshDataView() {
        // Resets the highlight and empties the list first, so the reload does not append to the
        // old entries.
        bookListAdapter.setItemEvenTypeNoRefresh(-1, BookListAdapter.ItemEventType.DEFAULT);
        booksList.clear();
        getBooks();
    }

    protected boolean isListEmpty(List<Book> list) {
        // Treats null the same as an empty list.
        return list == null || list.size() == 0;
    }

    @Override
    public void releaseResource() {
        // The adapter exists only after onCreateView, so nothing is saved or cleared before then.
        if (bookListAdapter != null) {
            position = gridView.getFirstVisiblePosition();
            bookListAdapter.clearBookList();
            bookListAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void setData() {
        if (bookListAdapter != null) {
            gridView.setSelection(position);
            bookListAdapter.setBookList(booksList);
            bookListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGridviewColumnsNumber();
    }

    private void setGridviewColumnsNumber() {
        // Landscape gets 5 columns and portrait 3; any other orientation leaves the count
        // unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(5);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(3);
        }
    }
}
