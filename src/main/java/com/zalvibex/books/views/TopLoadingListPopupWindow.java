package com.zalvibex.books.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalvibex.books.R;
import com.zalvibex.books.adapter.TopLoadingListAdapter;

/**
 * Fixed-width list popup whose height is chosen by the caller.
 */
public class TopLoadingListPopupWindow extends PopupWindow implements PopupWindow.OnDismissListener,
AdapterView.OnItemClickListener {

private TopLoadingListAdapter adapter;

public TopLoadingListPopupWindow(Context context, int height) {
	super(context);
	setWidth(300);
	setHeight(height);
	View view = LayoutInflater.from(context).inflate(
			R.layout.top_loading_list_layout, null);
	ListView listView = (ListView) view
			.findViewById(R.id.top_loading_listview);
	listView.setOnItemClickListener(this);

	adapter = new TopLoadingListAdapter(context);
	listView.setAdapter(adapter);

	setBackgroundDrawable(new BitmapDrawable());
	setContentView(view);

	setOutsideTouchable(true);
	setFocusable(true);
	this.setOnDismissListener(this);

}
public TopLoadingListAdapter getAdapter() {
	return adapter;
}
/**
 * Dismissing clears the adapter and sets it to null, so getAdapter returns null afterwards and the
 * list cannot be refilled through it. A later dismissal of the same popup has nothing to clear.
 */
@Override
public void onDismiss() {
	if (adapter != null) {
		adapter.clear();
		adapter.notifyDataSetChanged();
		adapter = null;
	}
}

@Override
public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
	Log.d("NewBook", "onItemClick");
}

}
