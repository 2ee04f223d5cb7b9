/*
 * Holds the selection state shared by the book grids: a row cap (0 for none), the event type, and
 * the selected position (-1 for none). The Refresh setter redraws through notifyDataSetChanged;
 * NoRefresh leaves that to the caller.
 */
package com.zalvibex.books.adapter;

import android.widget.BaseAdapter;

import com.zalvibex.books.adapter.BookListAdapter.ItemEventType;

public abstract class ZalvibexBaseAdapter extends BaseAdapter{
	protected int itemCount;
	protected ItemEventType eventType = ItemEventType.DEFAULT;
	protected int selectPosition = -1 ;
	
	public void setItemCount(int itemCount) {
	    this.itemCount = itemCount;
	}
	
	public void setItemEvenTypeRefresh(int position, ItemEventType eventType) {
		this.selectPosition = position;
		this.eventType = eventType;
		notifyDataSetChanged();
	}

    public void setItemEvenTypeNoRefresh(int position, ItemEventType eventType) {
      this.selectPosition = position;
      this.eventType = eventType;
    }
}
