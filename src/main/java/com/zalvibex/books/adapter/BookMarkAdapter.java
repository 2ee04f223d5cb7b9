/*
 * Lists bookmarks with their page number and text, and gives each row a delete button. Rows keep
 * their views in a tagged VH, so the lookups happen only when a row is first inflated. Deleting
 * goes straight to the BookmarkManage given through setBookmarkManage; the adapter itself neither
 * changes its list nor redraws.
 */
package com.zalvibex.books.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.model.Bookmark;
import com.zalvibex.books.utils.BookmarkManage;

import java.util.List;

public class BookMarkAdapter extends BaseAdapter {
	private List<Bookmark> list;
	private Context context;
	private BookmarkManage bookmarkManage;

	public BookMarkAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null list is ignored. A list must be set before getCount is called, since getCount reads
	 * it directly.
	 */
	public void setBookMarkList (List<Bookmark> list) {
		if (list != null)
			this.list = list;
	}

	public void setBookmarkManage (BookmarkManage bookmarkManage) {
		this.bookmarkManage = bookmarkManage;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so rows cannot be fetched through this adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VH vh = null;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.fragment_bookmark_item, parent, false);
			vh = new VH();
			vh.content = (TextView)convertView.findViewById(R.id.bookMarkContext);
			vh.pageNum = (TextView)convertView.findViewById(R.id.bookMarkNumber);
			vh.deleteBtn = (ImageView)convertView.findViewById(R.id.bookMarkDeleteBtn);
			convertView.setTag(vh);
		}else{
			vh= (VH) convertView.getTag();
		}
		Bookmark bookmark = list.get(position);
		vh.pageNum.setText(String.valueOf(bookmark.getPage()));
		vh.content.setText(bookmark.getContent());
		// Each bind creates a new listener that captures this row's bookmark and the manager
		// current at that moment. For that reason setBookmarkManage must be called before rows are
		// drawn.
		MyOnClickListener bookDeleteClickListener = new MyOnClickListener(bookmark,bookmarkManage);
		vh.deleteBtn.setOnClickListener(bookDeleteClickListener);
		return convertView;
	}

	class MyOnClickListener implements View.OnClickListener {
		private Bookmark bookmark;
		private BookmarkManage bookmarkManage;

		public MyOnClickListener(Bookmark bookmark, BookmarkManage bookmarkManage) {
			this.bookmark = bookmark;
			this.bookmarkManage = bookmarkManage;
		}

		@Override
		public void onClick(View v) {
			bookmarkManage.removeBookmark(bookmark);
		}
	}

	class VH {
		protected TextView pageNum, content;
		protected ImageView deleteBtn;
	}



}
