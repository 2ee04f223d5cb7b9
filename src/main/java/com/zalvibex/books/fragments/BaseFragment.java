/*
 * Base for the app's fragments. It keeps a flag that is set once the view is destroyed, so that
 * late network callbacks can return early. It passes "no data" notices to an optional callback and
 * borrows the hosting activity's loading indicator. Subclasses supply releaseResource,
 * refreshDataView and setData.
 */
package com.zalvibex.books.fragments;

import android.app.Fragment;

import com.zalvibex.books.activities.BaseActivity;
import com.zalvibex.books.utils.NoDataCallBack;
import com.zalvibex.books.views.LoadingProgress;

public abstract class BaseFragment extends Fragment {

    /**
     * Set true in onDestroyView; subclasses check it at the top of async callbacks before touching
     * views.
     */
    protected boolean isDestory;
    protected NoDataCallBack noDataCallBack;
    private LoadingProgress lp;

    protected void noDataCallBack(int stringResourceId) {
        if (noDataCallBack != null)
            noDataCallBack.noDataCallback(stringResourceId);
    }

    /**
     * The indicator is looked up once and cached; it stays null when the host is not a
     * BaseActivity, and then showOrDismissLoadingProgress does nothing.
     */
    private LoadingProgress getLoadingProgress() {
        if (lp == null && getActivity() instanceof BaseActivity) {
            lp = ((BaseActivity) getActivity()).getLoadingProgress();
        }
        return lp;
    }

    protected void showOrDismissLoadingProgress(boolean doShow) {
        if (getLoadingProgress() != null) {
            if (doShow) {
                lp.show();
            } else {
                lp.dismiss();
            }
        }
    }

    public abstract void releaseResource();

    public abstract void refreshDataView();

    public abstract void setData();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestory = true;
    }
}
