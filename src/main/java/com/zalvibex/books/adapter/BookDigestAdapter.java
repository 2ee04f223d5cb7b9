/*
 * Backs an AdapterView of text cells. setList swaps in a list of strings, and getView inflates
 * book_digest_item only when no cell is recycled, then writes the string at that position into the
 * cell's text view.
 */
package com.zalvibex.books.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.utils.ViewHolder;

import java.util.List;

/**
 * A book's tags, one cell each. A book with no tags gives a null list, which shows no cells.
 */
public class BookDigestAdapter extends BaseAdapter {
	private List<String> list;
	private Context context;

	public BookDigestAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.book_digest_item, parent, false);
		}
		// A recycled convertView already holds the inflated layout, so only its text is replaced.
		TextView digest = ViewHolder.get(convertView, R.id.book_digest_text);
		digest.setText(list.get(position));
		return convertView;
	}
}
