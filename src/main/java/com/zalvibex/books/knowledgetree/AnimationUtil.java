/*
 * Builds four half-second horizontal slides that move a whole ViewFlipper page by one parent
 * width. Each call returns a new Animation. They are used in pairs: the two left-to-right ones
 * step back a page, and the two right-to-left ones step forward.
 */
package com.zalvibex.books.knowledgetree;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
	public static Animation inLeftToRight() {
		// Offsets are fractions of the parent's width. Here the view starts one full width to the
		// left (-1.0) and slides to its resting place at 0. Y stays at 0 throughout.
		Animation inAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f
				); 
		inAnimation.setDuration(500);
		return inAnimation;
	}
	
	public static Animation outLeftToRight() {
		Animation outAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0
				);
		outAnimation.setDuration(500);
		return outAnimation;
	}
	
	public static Animation inRightToLeft() {
		Animation inAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f
				); 
		inAnimation.setDuration(500);
		return inAnimation;
	}
	
	public static Animation outRightToLeft() {
		Animation outAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f
				);
		outAnimation.setDuration(500);
		return outAnimation;
	}
}
