/*
 * Builds the side menu from an ordered list of string-resource ids. The adapter uses them as
 * labels, and the click listener reports them to the LeftMenuClickListener as the selected item. A
 * search box sits above the list and can be submitted with the hardware Enter key or the search
 * button. Both paths trim the text and show a toast if it is empty. Otherwise they clear focus,
 * hide the keyboard and open BookListActivity in SEARCH_WORD mode with the keyword.
 * setSelectedItemBg lets the host highlight an item once the views exist.
 */
package com.zalvibex.books.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.books.R;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.adapter.LeftListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuFragment extends Fragment {

    private ListView books_category_list;
    /**
     * The display order is the list order: a clicked position maps back to its resource id through
     * data.get(position).
     */
    private List<Integer> data;
    private LeftListAdapter adapter;
    private LeftMenuClickListener listener;
    private EditText searchEdit;
    private ImageView searchButton;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.left_menu, container, false);
        books_category_list = (ListView) rootView.findViewById(R.id.books_category_list);
        searchEdit = (EditText) rootView.findViewById(R.id.search_text);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME actions deliver no key event
                if (event != null && KeyEvent.ACTION_UP == event.getAction() && actionId == EditorInfo.IME_NULL) {
                    String key = v.getText().toString().trim();
                    if ("".equals(key)) {
                        Toast.makeText(getActivity(), getString(R.string.input_key_word), Toast.LENGTH_SHORT).show();
                    } else {
                        startSearchResultActivity(key);
                    }
                }
                // Returning true consumes every editor action, including those the check above
                // ignores.
                return true;
            }
        });
        searchButton = (ImageView) rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("".equals(searchEdit.getText().toString().trim())) {
                    Toast.makeText(getActivity(), getString(R.string.input_key_word), Toast.LENGTH_SHORT).show();
                } else {
                    startSearchResultActivity(searchEdit.getText().toString().trim());
                }

            }
        });
        adapter = new LeftListAdapter(getActivity());
        adapter.setList(getListData());
        books_category_list.setAdapter(adapter);
        registerListener();
        return rootView;
    }

    /**
     * Focus is cleared and the keyboard hidden before leaving, so the keyboard does not stay open
     * over the next screen.
     */
    private void startSearchResultActivity(String key) {
        clearEditTextFocus();
        Intent intent = new Intent(getActivity(), BookListActivity.class);
        intent.putExtra("URL_CATEGORY_KEY", BookListActivity.URL_CATEGORY.SEARCH_WORD.getIndex());
        // URL_PARAMS carries the trimmed keyword that BookListActivity searches for.
        intent.putExtra("URL_PARAMS", key);
        startActivity(intent);
    }


    private List<Integer> getListData() {
        // The list is rebuilt on each onCreateView, replacing the field that the item-click
        // listener reads.
        data = new ArrayList<Integer>();
        data.add(R.string.BOOK_COURSE);
        data.add(R.string.BOOKSTORE);
        data.add(R.string.BOOKCASE);
        data.add(R.string.BOOK_FAVORITE);
        data.add(R.string.BOOK_RECENTLY);
        data.add(R.string.VERSION_INFO);
        data.add(R.string.KNOWLEDGE_TREE);
        data.add(R.string.LOGOUT);
        return data;
    }

    private void registerListener() {
        books_category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored until a host registers a listener.
                if (listener != null) {
                    listener.onLeftMenuClicked(data.get(position));
                }
            }
        });
    }

    /**
     * The adapter exists only after onCreateView, so an earlier call does nothing.
     */
    public void setSelectedItemBg(int leftItemId) {
        if (adapter != null) {
            adapter.setSelectStringId(leftItemId);
            adapter.notifyDataSetChanged();
        }
    }

    public interface LeftMenuClickListener {
        void onLeftMenuClicked(int leftItemId);
    }

    public void setOnLeftMenuClickListener(LeftMenuClickListener listener) {
        this.listener = listener;
    }

    public void clearEditTextFocus() {
        if (searchEdit != null) {
            searchEdit.clearFocus();
            // The keyboard is hidden only if the input method manager reports itself active.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        }
    }
}
