/*
 * Course screen with two grids built on TitleFragment: the top grid lists ongoing courses and the
 * bottom grid lists finished ones. getData fetches the user's courses, splits the result into
 * those two lists, shows an empty notice for each empty section and passes both lists to the
 * adapters. Tapping an item opens ChapterListActivity for that course. The "more" labels open
 * MoreCourseActivity with state teach or join. releaseResource and setData clear the adapters and
 * fill them again from the lists kept in the fields.
 */
package com.zalvibex.books.fragments;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.activities.ChapterListActivity;
import com.zalvibex.books.activities.MoreCourseActivity;
import com.zalvibex.books.adapter.BookListAdapter;
import com.zalvibex.books.adapter.CourseBookAdapter;
import com.zalvibex.books.model.AllBooks;
import com.zalvibex.books.model.BaseMode;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.util.List;

public class CourseBookFragment extends TitleFragment<CourseBookAdapter> {
    /**
     * Null until the first OK reply; the click handlers index into them by grid position.
     */
    private List<Book> booksList_teaching,booksList_finish;

    @Override
    protected CourseBookAdapter createAdapter() {
        CourseBookAdapter adapter = new CourseBookAdapter(getActivity());
        adapter.setIsFragment(true);
        return adapter;
    }

    @Override
    protected void setButtonName(TextView top, TextView bottom ) {
        top.setText(getResources().getString(R.string.course_teach));
        bottom.setText(getResources().getString(R.string.course_join));
    }

    @Override
    protected void setMoreText(TextView top, TextView bottom) {
        top.setText(getResources().getString(R.string.more_course));
        bottom.setText(getResources().getString(R.string.more_course));

        top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MoreCourseActivity.class);
                // The top label sends "teach" and the bottom one sends "join" as the state extra.
                intent.putExtra("state","teach");
                startActivity(intent);
            }
        });

        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MoreCourseActivity.class);
                intent.putExtra("state","join");
                startActivity(intent);
            }
        });
    }

    /*跳转到章节列表页面*/
    private void jumptoChapterListActivity(String courseId){
        Intent intent = new Intent(getActivity(), ChapterListActivity.class);
        // The course id goes in as URL_PARAMS together with the COURSE_BOOK category index, so the
        // chapter list is opened for a course.
        intent.putExtra("URL_PARAMS", courseId);
        intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.COURSE_BOOK.getIndex());
        startActivity(intent);
    }

    @Override
    protected void registerItemClickListenerListener() {
        topGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                topAdapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
                // The position indexes the same list that was last given to topAdapter.
                String courseId = booksList_teaching.get(position).getId();
                jumptoChapterListActivity(courseId);
            }
        });

        bottomGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bottomAdapter.setItemEvenTypeRefresh(position, BookListAdapter.ItemEventType.CLICK);
                String courseId = booksList_finish.get(position).getId();
                jumptoChapterListActivity(courseId);
            }
        });
    }

    private String getCourseBookUrl() {
        // Fixed query asking for all resource types for the book app.
        String relativeUrl = "/api/my/course?res_type=all&app=book";
        return PrimerApi.getApiUrl(relativeUrl);
    }

    @Override
    protected void getData() {
        // The indicator is dismissed in both callbacks, except when the view has been destroyed
        // first.
        showOrDismissLoadingProgress(true);
        OAuthHelper.get(getCourseBookUrl(), new OAuthCallback() {
            @Override
            public void onSuccess(String s) {
                // Returns before dismissing the indicator or touching the notice views once the
                // view is gone.
                if (isDestory) return;
                showOrDismissLoadingProgress(false);

                try {
                    BaseMode baseMode = JSON.parseObject(s, BaseMode.class);
                    if ("OK".equals(baseMode.getState())) {
                        // The result string is parsed once for each key, and each section is
                        // parsed again as an AllBooks to get its list.
                        String ongoing = JSON.parseObject(baseMode.getResult()).getString("ongoing");
                        String finished = JSON.parseObject(baseMode.getResult()).getString("finished");
                        AllBooks ongoing_book = JSON.parseObject(ongoing, AllBooks.class);
                        AllBooks finished_book = JSON.parseObject(finished, AllBooks.class);
                        booksList_teaching = ongoing_book.getList();
                        booksList_finish = finished_book.getList();

                        // Both lists empty reports once through noDataCallBack; each empty list
                        // also shows its own notice, and a filled one hides it.
                        if ((booksList_teaching == null || booksList_teaching.size()==0) && (booksList_finish == null || booksList_finish.size()==0)) {
                            noDataCallBack(R.string.BOOK_COURSE);
                        }
                        if((booksList_teaching == null || booksList_teaching.size()==0)){
                            tvNnotice1.setVisibility(View.VISIBLE);
                            tvNnotice1.setText(getResources().getString(R.string.common_no_class));
                        } else {
                            tvNnotice1.setVisibility(View.GONE);
                        }
                        if(booksList_finish == null || booksList_finish.size()==0){
                            tvNnotice2.setVisibility(View.VISIBLE);
                            tvNnotice2.setText(getResources().getString(R.string.common_no_class));
                        } else {
                            tvNnotice2.setVisibility(View.GONE);
                        }

                        // Runs after the notices are set, so a section can show its notice while
                        // its adapter receives an empty or null list.
                        notifyCourseBookSetChanged();

                    } else {
                        // A non-OK state takes the failure path, which shows a toast.
                        onFailure(1, s);
                    }
                } catch (Exception e) {
                    Log.d("NewBook", "get recommend books error");
                    Log.d("NewBook", "s：" + s);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorCode, String s) {
                // No toast is shown once the view is destroyed.
                if (isDestory) return;
                showOrDismissLoadingProgress(false);
                BooksUtil.showToast(getActivity());
            }
        });
    }

    private void notifyCourseBookSetChanged() {
        topAdapter.setCourseBookList(booksList_teaching);
        topAdapter.notifyDataSetChanged();

        bottomAdapter.setCourseBookList(booksList_finish);
        bottomAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The grid references are dropped with the view.
        topGridView = null;
        bottomGridView=null;
        isDestory = true;
    }

    @Override
    public void releaseResource() {
        // Each adapter is checked on its own, so either one can be cleared alone.
        if (topAdapter != null) {
            topAdapter.clearCourseBookList();
            topAdapter.notifyDataSetInvalidated();
        }
        if (bottomAdapter != null) {
            bottomAdapter.clearCourseBookList();
            bottomAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void setData() {
        // Restores whatever lists the last OK reply stored, which may still be null if none has
        // arrived.
        if (topAdapter != null) {
            topAdapter.setCourseBookList(booksList_teaching);
            topAdapter.notifyDataSetChanged();
        }
        if (bottomAdapter != null) {
            bottomAdapter.setCourseBookList(booksList_finish);
            bottomAdapter.notifyDataSetChanged();
        }
    }
}
