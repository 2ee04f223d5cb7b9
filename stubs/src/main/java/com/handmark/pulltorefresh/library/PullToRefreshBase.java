/*
 * Wraps a list view made by the subclass and turns an overscrolling drag at an end the mode allows
 * into one refresh call, with the list methods the app uses passed straight through to the inner
 * view.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for the PullToRefresh library (the served 2.1.1 lacks members the app calls on it):
 * a FrameLayout filled by a real list view. Dragging past the start or the end that the mode
 * allows, where the list can scroll no further, calls the refresh listener once on release;
 * it is not called again until onRefreshComplete. The mode can come from ptr:ptrMode.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends FrameLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends AbsListView> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int NONE = 0, START = 1, END = -1;

    private final T refreshableView;
    private final int touchSlop;
    private final float pullThreshold;
    private Mode mode;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    private boolean refreshing;
    private float downY;
    private int pulling = NONE;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        int m = a.getInt(R.styleable.PullToRefresh_ptrMode, Mode.PULL_FROM_START.ordinal());
        a.recycle();
        mode = m >= 0 && m < Mode.values().length ? Mode.values()[m] : Mode.PULL_FROM_START;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = 48 * context.getResources().getDisplayMetrics().density;

        // The inner view takes the layout's list attributes (spacing, divider, selector...);
        // what belongs to this outer view is taken back from it.
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        refreshableView.setVisibility(View.VISIBLE);
        refreshableView.setBackground(null);
        refreshableView.setPadding(0, 0, 0, 0);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode == null ? Mode.DISABLED : mode;
        endPull();
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
        this.listener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener2 = listener;
        this.listener = null;
    }

    /** Ends the refreshing state, so a later pull calls the listener again. */
    public final void onRefreshComplete() {
        refreshing = false;
        endPull();
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        refreshableView.setOnItemClickListener(l);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
        refreshableView.setOnItemLongClickListener(l);
    }

    public void setSelection(int position) {
        refreshableView.setSelection(position);
    }

    public int getFirstVisiblePosition() {
        return refreshableView.getFirstVisiblePosition();
    }

    private boolean pullEnabled() {
        return mode != Mode.DISABLED && !refreshing && isEnabled();
    }

    /** The end being pulled for a drag of dy, or NONE while the list can still scroll that way. */
    private int pullDirection(float dy) {
        if (dy > touchSlop && mode.allowsStart() && !refreshableView.canScrollVertically(-1)) {
            return START;
        }
        if (dy < -touchSlop && mode.allowsEnd() && !refreshableView.canScrollVertically(1)) {
            return END;
        }
        return NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling == NONE) {
                    pulling = pullDirection(ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = NONE;
                break;
        }
        return pulling != NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullEnabled()) {
            return super.onTouchEvent(ev);
        }
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: // no child took it: follow the gesture here
                downY = ev.getY();
                pulling = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulling == NONE) {
                    pulling = pullDirection(dy);
                }
                if (pulling != NONE) {
                    // The library shows a header or footer with a label and progress indicator
                    // while pulling and keeps it visible during the refresh; this stub only shifts
                    // the list by half the drag, for example 100 px down for a 200 px pull, and
                    // resets it to 0 on release even while refreshing.
                    refreshableView.setTranslationY(pulling * Math.max(0f, pulling * dy) / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
                int end = pulling;
                endPull();
                if (end != NONE && end * dy >= pullThreshold) {
                    startRefresh(end);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endPull();
                return true;
        }
        return true;
    }

    private void endPull() {
        pulling = NONE;
        refreshableView.setTranslationY(0);
    }

    private void startRefresh(int end) {
        refreshing = true;
        if (listener != null) {
            listener.onRefresh(this);
        } else if (listener2 != null) {
            if (end == START) {
                listener2.onPullDownToRefresh(this);
            } else {
                listener2.onPullUpToRefresh(this);
            }
        }
    }
}
