package com.zalvibex.books.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalvibex.books.R;
import com.zalvibex.books.knowledgetree.KnowledgeSearchActivity;
import com.zalvibex.books.utils.NoDataCallBack;

/**
 * Opens the knowledge tree browser and shows the id of the knowledge point picked there.
 */
public class KnowledgeTreeFragment extends BaseFragment implements View.OnClickListener {
	private static final int REQUEST_KNOWLEDGE = 1;
	private TextView knowledgePointText;

	public static KnowledgeTreeFragment instance(NoDataCallBack noDataCallBack) {
		KnowledgeTreeFragment knowledgeTreeFragment = new KnowledgeTreeFragment();
		knowledgeTreeFragment.noDataCallBack = noDataCallBack;
		return knowledgeTreeFragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_knowledge_tree, container, false);
		Button searchBtn = (Button) view.findViewById(R.id.knowledge_search_btn);
		searchBtn.setOnClickListener(this);
		knowledgePointText = (TextView) view.findViewById(R.id.knowledge_point_text);
		return view;
	}

	@Override
	public void onClick(View v) {
		openKnowledgeSearch();
	}

	private void openKnowledgeSearch() {
		startActivityForResult(new Intent(getActivity(), KnowledgeSearchActivity.class), REQUEST_KNOWLEDGE);
	}

	/**
	 * A cancelled search, or one closed by a network error, keeps the point shown before.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_KNOWLEDGE && resultCode == Activity.RESULT_OK) {
			knowledgePointText.setText(data.getCharSequenceExtra("knowid"));
		}
	}

	@Override
	public void releaseResource() {
	}

	/**
	 * The tree is loaded by the search screen, so refreshing opens it again.
	 */
	@Override
	public void refreshDataView() {
		openKnowledgeSearch();
	}

	@Override
	public void setData() {
	}
}
