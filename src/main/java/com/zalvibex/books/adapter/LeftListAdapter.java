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
 * Left menu rows. Each item is a string resource id, shown as its text; the row whose id was
 * given to setSelectStringId gets the selected background.
 */
public class LeftListAdapter extends BaseAdapter {
	private List<Integer> list;
	private Context context;
	private int selectStringId;

	public LeftListAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<Integer> list) {
		this.list = list;
	}

	/**
	 * Takes effect on the next notifyDataSetChanged.
	 */
	public void setSelectStringId(int selectStringId) {
		this.selectStringId = selectStringId;
	}

	@Override
	public int getCount() {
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.left_list_item, parent, false);
		}
		TextView itemText = ViewHolder.get(convertView, R.id.left_item_text);
		int stringId = list.get(position);
		itemText.setText(context.getString(stringId));
		if (stringId == selectStringId) {
			convertView.setBackgroundResource(R.color.left_item_selected);
		} else {
			convertView.setBackgroundResource(0);
		}
		return convertView;
	}
}
