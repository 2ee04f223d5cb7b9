package com.zalvibex.books.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A progress ring: a grey full circle with the done part drawn over it clockwise from the top.
 */
public class CircularProgressBar extends View {
	private int max = 100;
	private int progress;
	private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public CircularProgressBar(Context context) {
		super(context);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(Color.rgb(0x33, 0x99, 0xDD));
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * The ring's stroke width in pixels.
	 */
	public void setCircleWidth(float circleWidth) {
		backgroundPaint.setStrokeWidth(circleWidth);
		progressPaint.setStrokeWidth(circleWidth);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring is centred in the largest square that fits, inset by half the stroke so the
		// stroke is not clipped.
		float half = progressPaint.getStrokeWidth() / 2;
		float radius = Math.min(getWidth(), getHeight()) / 2f - half;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, 0, 360, false, backgroundPaint);
		canvas.drawArc(oval, -90, 360f * progress / max, false, progressPaint);
	}
}
