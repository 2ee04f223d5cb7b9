/*
 * Feeds chapter rows to an AdapterView. getView inflates chapter_list_item only for a new row and
 * keeps its two text views in a VH set as the row's tag. On a recycled row it reads them back from
 * the tag, then writes the chapter's number and name.
 */
package com.zalvibex.books.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.model.Resource;

import java.util.List;

/**
 * Chapter rows showing the chapter number and name. The list is held by reference, so the caller
 * refills it and calls notifyDataSetChanged.
 */
public class ChapterListAdapter extends BaseAdapter {
	private List<Resource> chapterList;
	private Context context;

	public ChapterListAdapter(Context con) {
		context = con;
	}

	public void setChapterList(List<Resource> list) {
		chapterList = list;
	}

	@Override
	public int getCount() {
		// setChapterList must have given a non-null list before the adapter is shown, since its
		// size is read here without a check.
		return chapterList.size();
	}

	@Override
	public Object getItem(int position) {
		return chapterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VH vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.chapter_list_item, parent, false);
			vh = new VH();
			vh.no = (TextView) convertView.findViewById(R.id.chapter_no);
			vh.name = (TextView) convertView.findViewById(R.id.chapter_name);
			convertView.setTag(vh);
		} else {
			vh = (VH) convertView.getTag();
		}
		Resource chapter = chapterList.get(position);
		// String.valueOf gives the number's text, e.g. 3 becomes "3".
		vh.no.setText(String.valueOf(chapter.getNo()));
		vh.name.setText(chapter.getName());
		return convertView;
	}

	class VH {
		protected TextView no, name;
	}
}
