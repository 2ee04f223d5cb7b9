/*
 * Single-method callback that receives a clicked position in a bookmark list.
 */
package com.zalvibex.books.utils;

public interface OnClickBookmarkListener {

	public void onClickListPosition(int position);

}
