/*
 * Lists resources by a localized type label and a name, keeping each row's views in a tagged VH.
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

public class ResourceListAdapter extends BaseAdapter {
	private List<Resource> resourceList;
	private Context context;

	public ResourceListAdapter(Context con) {
		context = con;
	}

	/**
	 * A null list is ignored. A list must be set before getCount or getItem runs, as both read it
	 * directly.
	 */
	public void setResourceList(List<Resource> list) {
		if (list != null) {
			resourceList = list;
		}
	}

	@Override
	public int getCount() {
		return resourceList.size();
	}

	@Override
	public Object getItem(int position) {
		return resourceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VH vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.resource_list_row, parent, false);
			vh = new VH();
			vh.res_type = (TextView) convertView.findViewById(R.id.res_type);
			vh.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(vh);
		} else {
			vh = (VH) convertView.getTag();
		}
		Resource resource=resourceList.get(position);
		// Maps the type string to a string resource; for example "audio" shows R.string.audio. Any
		// other value leaves the label as it was on the view.
		switch (resource.getRes_type()) {
		case "book":
			vh.res_type.setText(R.string.book);
			break;
		case "audio":
			vh.res_type.setText(R.string.audio);
			break;
		case "video":
			vh.res_type.setText(R.string.video);
			break;
		case "hyperlink":
			vh.res_type.setText(R.string.hyperlink);
			break;
		case "classroom":
			vh.res_type.setText(R.string.classroom);
			break;
		case "test":
			vh.res_type.setText(R.string.test);
			break;
		case "homework":
			vh.res_type.setText(R.string.homework);
			break;

		default:
			break;
		}
		vh.name.setText(resource.getName());
		return convertView;
	}

	/**
	 * Holds the two text views, found once per inflated row.
	 */
	class VH {
		protected TextView name;
		protected TextView res_type;
	}
}
