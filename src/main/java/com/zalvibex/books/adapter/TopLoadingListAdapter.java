/*
 * Shows books in the download list, each with a control button, a delete button and status text.
 * Each bind attaches listeners that capture that row's book: the control button hands it to
 * BookManage.addDownloadBookIntoDeque, and the delete button hands it to
 * deleteDownloadUnfinishedBook. The caller owns the list and changes it through setBooksList,
 * removeOneBook and clear, none of which redraws the list.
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
import com.zalvibex.books.database.BookManage;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.ViewHolder;
import com.zalvibex.books.views.TextViewEllipseEndFixed;

import java.util.List;

public class TopLoadingListAdapter extends BaseAdapter {
	private Context context;
	private List<Book> loadingList;
	private BookManage bookManage;

	public TopLoadingListAdapter(Context context) {
		this.context = context;
		bookManage = BookManage.instanceBookManage(context);
	}

	public void setBooksList(List<Book> list) {
		if (list != null) {
			loadingList = list;
		}
	}

	/**
	 * Removes by equals. No notifyDataSetChanged follows, so the caller must refresh the list.
	 */
	public void removeOneBook(Book rm) {
		if (loadingList != null) {
			loadingList.remove(rm); 
		}
	}

	public void clear() {
		if (loadingList != null) {
			loadingList.clear();
		}
	}

	@Override
	public int getCount() {
		return (loadingList != null  ) ? loadingList.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return (loadingList != null) ? loadingList.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.top_loading_list_item, viewGroup, false);
		}

		TextViewEllipseEndFixed bookName = ViewHolder.get(view, R.id.book_name);
		TextView loadingPercent = ViewHolder.get(view, R.id.book_load_percent);
		ImageView imgLoad = ViewHolder.get(view, R.id.img1);
		ImageView imgDelete = ViewHolder.get(view, R.id.img2);

		final Book book = loadingList.get(i);

		bookName.setText(book.getName());

		// Makes the same call whatever the status; only the icon tells loading, paused and waiting
		// apart.
		imgLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bookManage.addDownloadBookIntoDeque(book);
			}
		});

		imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bookManage.deleteDownloadUnfinishedBook(book);
			}
		});

		// Only "loading", "pause" and "waiting" are handled. Loading shows the pause icon and
		// book.getPercent(), and the other two show their button strings. Any other status keeps
		// the recycled row's icon and text.
		String bookStatus = book.getDownloadStatus();
		if (bookStatus.equals("loading")) {
			imgLoad.setImageResource(R.drawable.selector_top_loading_item_pause);
			loadingPercent.setText(book.getPercent());
		} else if (bookStatus.equals("pause")) {
			imgLoad.setImageResource(R.drawable.selector_top_loading_item_continue_loading);
			loadingPercent.setText(context.getString(R.string.book_pause_btn));
		} else if (bookStatus.equals("waiting")) {
			imgLoad.setImageResource(R.drawable.selector_top_loading_item_load);
			loadingPercent.setText(context.getString(R.string.book_waiting_btn));
		}

		imgDelete.setImageResource(R.drawable.selector_top_loading_item_delete);
		return view;
	}
}
