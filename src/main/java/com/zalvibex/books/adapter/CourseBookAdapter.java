/*
 * Backs a grid of course books showing a cover, a name and a material count badge, and highlights
 * the clicked book. It shares selection state with ZalvibexBaseAdapter but has no delete panel and
 * ignores long clicks. Covers are loaded through ImageLoader only when a recycled view holds a
 * different URL, which bitmapCache tracks per view.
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
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.ViewHolder;
import com.zalvibex.books.views.TextViewEllipseEndFixed;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseBookAdapter extends ZalvibexBaseAdapter {
	private String TAG =CourseBookAdapter.class.getSimpleName();
	/**
	 * Counts above this value make the badge size itself to its text.
	 */
	private final int maxNumber=99;
	private Context context;
	private List<Book> bookList;
	private boolean isCourseFragment=false;
	private Map<String,String>bitmapCache=new HashMap<String, String>();
	
	public CourseBookAdapter(Context context) {
		this.context = context;
	}

	public void setCourseBookList (List<Book> list) {
		if (list != null) {
			bookList = list;
		}
	}

	public void clearCourseBookList() {
		bookList = null;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (bookList != null) {
			count = bookList.size();
			// An itemCount of 0 means no cap on the number of rows.
			if(itemCount!=0&&count>itemCount){
				count=itemCount;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// With no list, or an empty one, this returns Integer 0 instead of a book, so the result
		// is not always a Book.
		return (bookList==null||bookList.size()==0)?Integer.valueOf(0):bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {   
        	convertView= LayoutInflater.from(context).inflate(R.layout.course_book_item, parent, false);   
        }

		ImageView cover = ViewHolder.get(convertView, R.id.course_book_cover);
		TextViewEllipseEndFixed bookName = ViewHolder.get(convertView, R.id.course_book_name);
		TextView bookNumber = ViewHolder.get(convertView, R.id.course_book_number);
		RelativeLayout layout=ViewHolder.get(convertView, R.id.course_background_layout);
		
		String coverUrl=bookList.get(position).getThumb();
		
        if (!coverUrl.equals(bitmapCache.get(cover.toString()))) {
			ImageLoader.getInstance().displayImage(coverUrl, cover);
			bitmapCache.put(cover.toString(), coverUrl);
		}
	
		bookName.setText(bookList.get(position).getName());
		// The material value is parsed as a number. For example, 100 exceeds 99 and sets the badge
		// width to WRAP_CONTENT, while 42 leaves the width as it is.
		if(Integer.valueOf(bookList.get(position).getMaterial())>maxNumber){
			bookNumber.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
			
			}
		bookNumber.setText(bookList.get(position).getMaterial());
		// The cast needs the parent of course_background_layout to be a LinearLayout.
		if(isCourseFragment){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.topMargin = 0;
			layout.setLayoutParams(params);
		}
		switch (eventType) {
		case CLICK:
			if (selectPosition == position) {
				layout.setBackgroundResource(R.drawable.book_selected);
			} else {
				layout.setBackgroundResource(0);
			}
			break;
		// A long click leaves the background as the recycled view had it.
		case LONG_CLICK:
			break;
		default:
			layout.setBackgroundResource(0);
			break;
		}
		return convertView;
	}
	
	public void setIsFragment(boolean isCourseFragment) {
		this.isCourseFragment=isCourseFragment;
	}
}
