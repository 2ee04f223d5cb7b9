package com.zalvibex.books.knowledgetree;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
	public static Animation inLeftToRight() {
		Animation mInineAni = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f
				); 
		mInineAni.setDuration(500);
		return mInineAni;
	}
	
	public static Animation outLeftToRight() {
		Animation mOutineAni = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0
				);
		mOutineAni.setDuration(500);
		return mOutineAni;
	}
	
	public static Animation inRightToLeft() {
		Animation mInineAni = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f
				); 
		mInineAni.setDuration(500);
		return mInineAni;
	}
	
	public static Animation outRightToLeft() {
		Animation mOutineAni = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f
				);
		mOutineAni.setDuration(500);
		return mOutineAni;
	}
}
