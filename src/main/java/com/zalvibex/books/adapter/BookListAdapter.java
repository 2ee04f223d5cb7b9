/*
 * Backs a grid of book covers with names and an update marker, drawn from a list that the caller
 * supplies. How each row looks depends on the shared eventType and selectPosition: a plain click
 * highlights the selected cover, and a long click shows the delete panel on that cover only.
 * Callers change the selection through setItemEvenTypeRefresh so the grid is redrawn. One click
 * listener serves every delete button.
 */
package com.zalvibex.books.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.database.BookManage;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.ViewHolder;
import com.zalvibex.books.views.TextViewEllipseEndFixed;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of local books. Highlight and delete state come from eventType and selectPosition in
 * ZalvibexBaseAdapter.
 */
public class BookListAdapter extends ZalvibexBaseAdapter {
	/**
	 * Maps each cover ImageView, keyed by its toString(), to the URL last given to it. A recycled
	 * view that already shows the same thumb is then not reloaded.
	 */
	private Map<String, String> bitmapCache = new HashMap<String, String>();
	private Context context;
	private List<Book> bookList;
	private boolean isFlippedLearningFragment;
	/**
	 * Selection modes that getView reads, here and in the other subclasses of ZalvibexBaseAdapter.
	 */
	public  enum ItemEventType {
		DEFAULT,
		
		CLICK,
		
		LONG_CLICK,
	};
	
	public BookListAdapter(Context con) {
		context = con;
	}

	/**
	 * A null list is ignored and the previous list stays in place.
	 */
	public void setBookList(List<Book> list) {
		if (list != null) {
			bookList = list;
		}
	}
	
	public void clearBookList() {
		bookList = null;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (bookList != null) {
			count = bookList.size();
		    if(itemCount!=0&&count>itemCount){
		    	count=itemCount;
		    }
		} 
		return count;
	}


	@Override
	public Object getItem(int i) {
		return bookList == null ? null : bookList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {   
        	convertView= LayoutInflater.from(context).inflate(R.layout.book_item, parent,false);    
        }  
        ImageView cover = ViewHolder.get(convertView, R.id.cover);
		TextViewEllipseEndFixed bookName = ViewHolder.get(convertView, R.id.book_name);
		ImageView img_reload = ViewHolder.get(convertView, R.id.img_reload);
		RelativeLayout layout = ViewHolder.get(convertView, R.id.background_layout);

		RelativeLayout delete_or_share = ViewHolder.get(convertView, R.id.delete_or_share);
		TextView btnDelTextView = ViewHolder.get(convertView, R.id.text_del_book);
		btnDelTextView.setOnClickListener(listener);

		Book book = bookList.get(position);
        String coverUrl=book.getThumb();
        
        if (!coverUrl.equals(bitmapCache.get(cover.toString()))) {
			ImageLoader.getInstance().displayImage(coverUrl, cover);
			bitmapCache.put(cover.toString(), coverUrl);
		}
		bookName.setText(book.getName());

		if (book.isNeedUpdate()) {   //修改书更新红点显示
			img_reload.setVisibility(View.VISIBLE);
		} else {
			img_reload.setVisibility(View.GONE);
		}
		
		// The cast needs the parent of background_layout in book_item to be a LinearLayout.
		if (isFlippedLearningFragment) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.topMargin = 0;
			layout.setLayoutParams(params);
		}
		
		// Every branch sets both the background and the delete panel, because a recycled view
		// keeps whatever the previous row left on it.
		switch (eventType) {
		case CLICK:
			if (selectPosition == position) {
				layout.setBackgroundResource(R.drawable.book_selected);
			} else {
				layout.setBackgroundResource(0);
			}
			delete_or_share.setVisibility(View.GONE);
			break;
		case LONG_CLICK:
			if (selectPosition == position) {
				delete_or_share.setVisibility(View.VISIBLE);
			} else {
				delete_or_share.setVisibility(View.GONE);
			}
			layout.setBackgroundResource(0);
			break;

		default:
			layout.setBackgroundResource(0);
			delete_or_share.setVisibility(View.GONE);
			break;
		}
		
		return convertView;
	}

	private View.OnClickListener listener = new View.OnClickListener() {  //删除选中的书
		@Override
		public void onClick(View v) {
			// Acts on selectPosition rather than on the row the button sits in, so it only works
			// after a long click has set that position. A value of -1 or one out of range does
			// nothing. On success the book leaves the list and the state resets to no selection
			// with a redraw, which hides the panel. On failure the list is kept and a toast is
			// shown.
			if (selectPosition >= 0 && bookList != null && bookList.size() > selectPosition) {
				Book book = bookList.get(selectPosition);
				boolean delete = BookManage.instanceBookManage(context).deleteLoadedBook(book);
				if (delete) {
					bookList.remove(book);
					setItemEvenTypeRefresh(-1, ItemEventType.DEFAULT);
				} else {
					BooksUtil.showToast(context, R.string.delete_error);
				}
			}
		}
	};

	public void setFlippedLearningFragment(boolean isFlippedLearningFragment) {
		this.isFlippedLearningFragment = isFlippedLearningFragment;
	}

}
