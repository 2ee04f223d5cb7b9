/*
 * Extends SimpleAdapter so that each category row, besides the name bound by the parent class,
 * shows a drill-down arrow when the row has subcategories and a listener is registered. Tapping
 * the arrow looks up that row's id and hands it to the listener.
 */
package com.zalvibex.books.knowledgetree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.zalvibex.books.R;

import java.util.List;
import java.util.Map;

public class KnowledgeListAdapter extends SimpleAdapter {
	public interface ListImageListener {
		public void onClickNextLevel(String strCateID);
	}
	
    public LayoutInflater inflater = null;
    
    private Context mContext;
    private List<Map<String, String>> mData;
    private int nResID;
    private ListImageListener m_Listener;

	public KnowledgeListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast keeps the caller's list itself, so rows it adds later are seen here. Every
        // value must be a String, and each row needs an id and a subcount that parses as an
        // integer.
        mData = (List<Map<String, String>>)data;
        nResID = resource;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View vi = super.getView(position, convertView, parent);

            if (vi == null) {
            	vi = inflater.inflate(nResID, null);
            }
            
            // The arrow image is shown only for items that have subcategories, on a level that
            // has a next one (a registered listener)
            ImageView image = (ImageView)vi.findViewById(R.id.know_image);
            int nSubcount = Integer.parseInt(mData.get(position).get("subcount"));
            if (nSubcount == 0 || m_Listener == null) {
            	image.setVisibility(ViewGroup.GONE);
            } else {
            	image.setVisibility(ViewGroup.VISIBLE);
            }
            
            // The row position is stored on the image so the click handler can recover which row
            // was tapped, even after a recycled view is rebound.
            image.setTag(position);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					String strCateID = mData.get(Integer.parseInt(v.getTag().toString())).get("id");
					m_Listener.onClickNextLevel(strCateID);
                }
            });
                
            return vi;

    }
    
    public void registerListener(ListImageListener listener) {
    	m_Listener = listener;
    }

}
