/*
 * Feeds public note rows to an AdapterView. getView inflates public_anno_item only when no row is
 * recycled and caches its three text views in a VH set as the row's tag. On reuse it takes them
 * back from the tag, then fills them from the BookNote at that position.
 */
package com.zalvibex.books.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.model.BookNote;

import java.util.List;

/**
 * Public note rows showing the writer, the date and the note. The list is held by reference, so
 * the caller adds to it and calls notifyDataSetChanged.
 */
public class PublicAnnoAdapter extends BaseAdapter {
	private List<BookNote> list;
	private Context context;

	public PublicAnnoAdapter(Context context) {
		this.context = context;
	}

	public void setAnnoList(List<BookNote> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// setAnnoList must have given a non-null list before the adapter is shown, since its size
		// is read here without a check.
		return list.size();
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
		VH vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.public_anno_item, parent, false);
			vh = new VH();
			vh.user = (TextView) convertView.findViewById(R.id.anno_user);
			vh.date = (TextView) convertView.findViewById(R.id.anno_date);
			vh.content = (TextView) convertView.findViewById(R.id.anno_content);
			convertView.setTag(vh);
		} else {
			vh = (VH) convertView.getTag();
		}
		BookNote note = list.get(position);
		vh.user.setText(note.getUser());
		vh.date.setText(note.getEnterdate());
		vh.content.setText(note.getContent());
		return convertView;
	}

	/**
	 * Built once per inflated row, so rebinding a recycled row skips findViewById.
	 */
	class VH {
		protected TextView user, date, content;
	}
}
