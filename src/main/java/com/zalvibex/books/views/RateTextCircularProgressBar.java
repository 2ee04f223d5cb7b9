/*
 * Stacks a CircularProgressBar and a centred TextView in one FrameLayout and keeps them in step,
 * since setMax and setProgress both forward to the ring and the text is recomputed from the same
 * max held here.
 */
package com.zalvibex.books.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A download progress ring with the percentage written in its middle.
 */
public class RateTextCircularProgressBar extends FrameLayout {
	private CircularProgressBar circularProgressBar;
	private TextView rateText;
	/**
	 * Kept alongside the ring's own max so the percentage can be computed; set it through this
	 * class, not through getCircularProgressBar(), or the ring and the text use different maxima.
	 */
	private int max = 100;

	public RateTextCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		circularProgressBar = new CircularProgressBar(context);
		addView(circularProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rateText = new TextView(context);
		rateText.setGravity(Gravity.CENTER);
		// Added after the ring and filling the same frame, so the text is drawn on top of it.
		addView(rateText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Makes the text read "0%" before any progress arrives.
		setProgress(0);
	}

	public void setMax(int max) {
		// Changing max does not rewrite the text; the new value shows only after the next
		// setProgress.
		this.max = max;
		circularProgressBar.setMax(max);
	}

	/**
	 * The text shows progress as a percentage of max, e.g. 30 of 60 shows "50%".
	 */
	public void setProgress(int progress) {
		circularProgressBar.setProgress(progress);
		// Integer arithmetic rounds down, e.g. 1 of 3 gives 100/3 = "33%"; max must stay above
		// zero for this division.
		rateText.setText(progress * 100 / max + "%");
	}

	public CircularProgressBar getCircularProgressBar() {
		return circularProgressBar;
	}
}
