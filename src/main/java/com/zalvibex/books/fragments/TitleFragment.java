/*
 * Base for screens that show two titled book grids, top and bottom, in one shared layout.
 * Subclasses supply the adapter type, the button labels, the "more" text, the click listeners and
 * the data loading through abstract methods. onCreateView calls setButtonName, then createAdapter
 * for each grid, then setMoreText, registerItemClickListenerListener and the column setup, in that
 * order. getData runs later, in onActivityCreated. Both grids always get the same column count and
 * item count, chosen from the screen orientation.
 */
package com.zalvibex.books.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.adapter.ZalvibexBaseAdapter;
import com.zalvibex.books.utils.NoDataCallBack;

public abstract class TitleFragment<T extends ZalvibexBaseAdapter> extends BaseFragment {

    protected T topAdapter;
    protected T bottomAdapter;
    protected GridView topGridView;
    protected GridView bottomGridView;
    public TextView tvNnotice1;
    public TextView tvNnotice2;

    private TextView moreTextTop;
    private TextView moreTextBottom;
    private int leftMenuWidth;

    public void setInitData(NoDataCallBack noDataCallBack) {
        this.noDataCallBack = noDataCallBack;
    }

    public void setLeftMenuWidth(int panelleft){
        leftMenuWidth = panelleft;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.course, container, false);
        TextView topButtonName = (TextView) view.findViewById(R.id.underway_text);
        TextView bottomButtonName = (TextView) view.findViewById(R.id.finished_text);
        setButtonName(topButtonName, bottomButtonName);
        topGridView = (GridView) view.findViewById(R.id.gridview_teaching);
        // createAdapter is called once per grid, and each grid keeps the adapter returned for it.
        topAdapter = createAdapter();
        topGridView.setAdapter(topAdapter);
        bottomGridView = (GridView) view.findViewById(R.id.gridview_finish);
        bottomAdapter = createAdapter();
        bottomGridView.setAdapter(bottomAdapter);

        tvNnotice1 = (TextView) view.findViewById(R.id.tvNnotice1);
        tvNnotice2 = (TextView) view.findViewById(R.id.tvNnotice2);

        moreTextTop = (TextView) view.findViewById(R.id.more_text_first);
        moreTextBottom = (TextView) view.findViewById(R.id.more_text_second);
        setMoreText(moreTextTop, moreTextBottom);
        // Listeners are registered only after both grids and adapters exist, so subclasses can
        // attach them to topGridView and bottomGridView.
        registerItemClickListenerListener();
        setGridviewColumnsNumber();
        // Casts the host to MainActivity. While its panel is open, this shifts the "more" links
        // again after every layout pass, since layout would otherwise restore their positions.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                if (((MainActivity) getActivity()).isOpenPanel()) {
                    moveViewlsitener(leftMenuWidth);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the activity exists; the grids and adapters are already set from
        // onCreateView by then.
        getData();
    }

    @Override
    public void refreshDataView() {
        // Both adapters are reset with position -1 and the DEFAULT event type before the data is
        // reloaded.
        topAdapter.setItemEvenTypeRefresh(-1, BookListAdapter.ItemEventType.DEFAULT);
        bottomAdapter.setItemEvenTypeRefresh(-1, BookListAdapter.ItemEventType.DEFAULT);
        getData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGridviewColumnsNumber();
    }

    /**
     * Landscape uses 5 columns and an item count of 5, portrait uses 3 columns and 6; any other
     * orientation leaves both grids unchanged.
     */
    private void setGridviewColumnsNumber(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setGridviewNumColumns(5, 5);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setGridviewNumColumns(3, 6);
        }
    }

    private void setGridviewNumColumns(int numColumns, int count){
        topGridView.setNumColumns(numColumns);
        bottomGridView.setNumColumns(numColumns);
        topAdapter.setItemCount(count);
        bottomAdapter.setItemCount(count);
    }

    protected abstract void setMoreText(TextView moreTextTop, TextView moreTextBottom);

    protected abstract T createAdapter();

    protected abstract void setButtonName(TextView topButtonName, TextView bottomButtonName);

    protected abstract void getData();

    protected abstract void registerItemClickListenerListener();

    public void moveViewlsitener(int panelLeftCoord) {
        int winWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Uses a fixed 40-pixel right margin. Example: a width of 1080 with the panel at 300 gives
        // 740 as the right edge of both links.
        int rightCoor = winWidth - panelLeftCoord - 40;

        moreTextTop.layout(rightCoor - moreTextTop.getWidth(),
                moreTextTop.getTop(), rightCoor, moreTextTop.getBottom());

        moreTextBottom.layout(rightCoor - moreTextBottom.getWidth(),
                moreTextBottom.getTop(), rightCoor, moreTextBottom.getBottom());
    }
}
