/*
 * A centered dialog with a title, a message and one button. The text is passed in through
 * instance() as fragment arguments and read back in onCreate. A click on the button is forwarded
 * to the OnClickButtonCallBack given to setCallBack. The dialog cannot be cancelled, and its
 * window is set to 400 by 250 when it resumes and after every configuration change.
 */
package com.zalvibex.books.fragments;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalvibex.books.R;

public class BooksDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String DIALOG_TITLE = "title";
    private static final String DIALOG_MSG = "msg";
    public static final String DIALOG_BTN_NAME = "btnName";
    private String title,msg,btnName;
    private OnClickButtonCallBack callBack;

    /**
     * Keeps the three strings in the arguments Bundle, which the framework restores when it
     * re-creates the fragment.
     */
    public static BooksDialogFragment instance(String title,String msg,String btnName){
        BooksDialogFragment booksDialogFragment = new BooksDialogFragment();

        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE,title);
        args.putString(DIALOG_MSG,msg);
        args.putString(DIALOG_BTN_NAME,btnName);
        booksDialogFragment.setArguments(args);

        return booksDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through instance(); otherwise getArguments returns null.
        this.title = getArguments().getString(DIALOG_TITLE);
        this.msg = getArguments().getString(DIALOG_MSG);
        this.btnName = getArguments().getString(DIALOG_BTN_NAME);
        // STYLE_NO_FRAME with theme 0 leaves the theme to the framework.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_dialog, container, false);
        TextView titleText  = (TextView)view.findViewById(R.id.titleText);
        titleText.setText(title);
        TextView suggestText = (TextView)view.findViewById(R.id.suggestText);
        suggestText.setText(msg);
        Button studyBtn = (Button) view.findViewById(R.id.studyBtn);
        studyBtn.setText(btnName);
        studyBtn.setOnClickListener(this);

        //设置中间显示
        getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Neither a touch outside nor the back key dismisses the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        //设置宽高
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The window is 400 by 250 in landscape and in portrait alike.
            getDialog().getWindow().setLayout(400, 250);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getDialog().getWindow().setLayout(400, 250);
        }
    }

    //设置按钮的点击事件
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.studyBtn:
                // callBack is called without a null check, so setCallBack has to be called before
                // the button can be pressed.
                callBack.onClickedCallBack();
                break;
        }
    }

    //设置按钮的回调
    public interface OnClickButtonCallBack{
        void onClickedCallBack();
    }

    public void setCallBack(OnClickButtonCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Applies the same 400 by 250 size again after a rotation.
            getDialog().getWindow().setLayout(400, 250);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getDialog().getWindow().setLayout(400, 250);
        }
    }
}
