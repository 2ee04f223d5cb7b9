/*
 * Maps a menu string-resource id to a new fragment and hands the NoDataCallBack to it through
 * setInitData. Ids with no case throw UnsupportedOperationException.
 */
package com.zalvibex.books.fragments;

import com.zalvibex.books.R;
import com.zalvibex.books.utils.NoDataCallBack;

public class FragmentFactory {
    public static BaseFragment getFragment(int resourceId, NoDataCallBack callback) {
        BaseFragment baseFragment = null;
        switch (resourceId) {
            // Each case builds a fresh instance, so repeated calls never share a fragment.
            case R.string.BOOK_RECENTLY:
                RecentlyReadFragment recentlyReadFragment = new RecentlyReadFragment();
                recentlyReadFragment.setInitData(callback);
                baseFragment = recentlyReadFragment;
                break;
            case R.string.BOOK_FAVORITE:
                MyFavoriteFragment myFavoriteFragment = new MyFavoriteFragment();
                // MyFavoriteFragment gets (false, true) and BookCaseFragment gets (true, false);
                // what the flags mean is decided inside setInitData.
                myFavoriteFragment.setInitData(callback, false, true);
                baseFragment = myFavoriteFragment;
                break;
            case R.string.BOOK_COURSE:
                CourseBookFragment courseBookFragment = new CourseBookFragment();
                courseBookFragment.setInitData(callback);
                baseFragment = courseBookFragment;
                break;
            case R.string.VERSION_INFO:
                VersionFragment versionFragment = new VersionFragment();
                versionFragment.setInitData(callback);
                baseFragment = versionFragment;
                break;
            case R.string.BOOKCASE:
                BookCaseFragment bookCaseFragment = new BookCaseFragment();
                bookCaseFragment.setInitData(callback, true, false);
                baseFragment = bookCaseFragment;
                break;
            // BOOKSTORE builds FlippedLearningFragment, which reports the same id back through
            // noDataCallBack when it has no data.
            case R.string.BOOKSTORE:
                FlippedLearningFragment flippedLearningFragment = new FlippedLearningFragment();
                flippedLearningFragment.setInitData(callback);
                baseFragment = flippedLearningFragment;
                break;
            default:
                // The menu also lists KNOWLEDGE_TREE and LOGOUT, which have no case here, so
                // callers must handle those ids before calling.
                throw new UnsupportedOperationException("resourceId not found :" + resourceId);

        }
        return baseFragment;
    }
}
