package com.zalvibex.books.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always ends text too long for its lines with an ellipsis. The number of lines
 * comes from the layout (maxLines or singleLine).
 */
public class TextViewEllipseEndFixed extends TextView {

	public TextViewEllipseEndFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
