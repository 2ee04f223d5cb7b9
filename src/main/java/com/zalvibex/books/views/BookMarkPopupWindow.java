/*
 * Shows the caller's bookmark list in a 300 px popup and reports which row the user taps to the
 * OnClickBookmarkListener. Pull-to-refresh is turned off, so the list only displays rows.
 * setAdapter supplies the rows, and setListener must be called before the first tap.
 */
package com.zalvibex.books.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.zalvibex.books.R;
import com.zalvibex.books.adapter.BookMarkAdapter;
import com.zalvibex.books.utils.OnClickBookmarkListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class BookMarkPopupWindow extends PopupWindow implements
		PopupWindow.OnDismissListener, AdapterView.OnItemClickListener {

	private PullToRefreshListView listView;
	private OnClickBookmarkListener listener;

    public BookMarkPopupWindow(Context context) {
        super(context);
        setWidth(300);
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_bookmark, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.bookmark_listView);
        // With pulling disabled, no refresh gestures or loading headers appear.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnItemClickListener(this);

        setBackgroundDrawable(new BitmapDrawable());
        setContentView(view);

        setOutsideTouchable(true);
        setFocusable(true);
        this.setOnDismissListener(this);
        setAnimationStyle(R.style.BookMarkPopupAnimation);
    }

    public void setAdapter(BookMarkAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Nothing is reset on dismiss, so the adapter and list can be shown again as they are.
     */
    @Override
    public void onDismiss() {

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
		// Passes the position exactly as the list reports it; the listener maps it to a bookmark.
		listener.onClickListPosition(pos);
	}

	public void setListener(OnClickBookmarkListener listener) {
		this.listener = listener;
	}
}
