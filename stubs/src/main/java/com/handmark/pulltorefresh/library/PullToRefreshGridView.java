/*
 * Wraps a plain GridView for pull-to-refresh; setNumColumns forwards to it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** Stand-in for the PullToRefresh library's grid (see PullToRefreshBase): a real GridView inside. */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        return new GridView(context, attrs);
    }

    public void setNumColumns(int numColumns) {
        getRefreshableView().setNumColumns(numColumns);
    }
}
