/*
 * Supplies a horizontal thumbnail strip with one MainPreviewPageFragmentItem per document page,
 * each sized so that ViewPager_Count of them fill the pager width. Fragments are cached by
 * position in listCatch until the pager destroys them. The selected fragment is tracked so
 * setCurrentPage can move the highlight. All fragments share one MainPreviewPageView, which builds
 * page views from MuPDFCore. An orientation change resets the per-screen count and forces every
 * item to be rebuilt.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class MainPreviewAdapter extends FragmentStatePagerAdapter{

	private final int countPages;
	private int ViewPager_Count;
	private MainPreviewPageView previewPage;
	private MainPreviewPageFragmentItem.OnClickPreviewCallback callBack;
	private SparseArray<MainPreviewPageFragmentItem> listCatch = new SparseArray<MainPreviewPageFragmentItem>();
	private int currentPage = -1;
	private MainPreviewPageFragmentItem previewPageFragmentItem;
	public MainPreviewAdapter(FragmentManager fm, MuPDFCore core,Context con,MainPreviewPageFragmentItem.OnClickPreviewCallback callBack) {
		super(fm);
		countPages = core.countPages();
		onConfigurationChanged(con.getResources().getConfiguration());
		this.callBack = callBack;
		previewPage = new MainPreviewPageView(con, core);
	}

	/**
	 * Clamps the per-screen count to the page count, so a 3-page document in portrait shows three
	 * items of width 1/3 instead of four.
	 */
	private void initViewPagerCount(){
		if(countPages < ViewPager_Count)ViewPager_Count = countPages;
	}
	@Override
	public Fragment getItem(int position) {
		MainPreviewPageFragmentItem pf = listCatch.get(position);
		if(pf == null){
			pf = new MainPreviewPageFragmentItem();
			pf.setArgument(position, previewPage, callBack);
			listCatch.put(position, pf);
			// A selection requested before this fragment existed is applied when the fragment is
			// first created.
			if(currentPage == position){
				pf.setSelected(true);
				previewPageFragmentItem = pf;
			}
		}
		return pf;
	}

	@Override
	public int getCount() {
		return countPages;
	}

	@Override
	public float getPageWidth(int position) {
		return 1.f/ViewPager_Count;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return FragmentStatePagerAdapter.POSITION_NONE;
	}

	/**
	 * If the target is not cached, the old highlight is cleared and the tracked item becomes null;
	 * getItem highlights the target later, when it creates that position.
	 */
	public void setCurrentPage(int currentPage){
		this.currentPage = currentPage;
		MainPreviewPageFragmentItem ppf = listCatch.get(currentPage);
		if(ppf != null)ppf.setSelectItem();
		if(previewPageFragmentItem != null && ppf != previewPageFragmentItem)previewPageFragmentItem.setUnSelectItem();
		previewPageFragmentItem = ppf;
	}
	
	  @Override
      public void destroyItem(ViewGroup container, int position, Object object){
          // Removed from the cache so a later getItem builds a fresh fragment instead of returning
          // the destroyed one.
          listCatch.remove(position);
          super.destroyItem(container, position, object);         
      }

	public int getViewPager_Count() {
		return ViewPager_Count;
	}
	
	/**
	 * Orientations other than landscape and portrait keep the previous count.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewPager_Count = 7;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			ViewPager_Count = 4;
		}
		initViewPagerCount();
		notifyDataSetChanged();
	}
}
