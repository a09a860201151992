/*
 * Custom view that draws a circular progress indicator: a full ring, an arc starting at the top
 * that covers progress/max of the circle (an outline, or a filled wedge in FILL style), and
 * optionally the percentage centred inside. Colours, widths, max, text visibility and style come
 * from XML attributes, with defaults used when an attribute is absent. setProgress may be called
 * from any thread and schedules a redraw.
 */
package com.teltafen.bmh.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.teltafen.bmh.R;

/** 圆形进度条 */
public class RoundProgressBar extends View {
	/** 空心 */
	public static final int STROKE = 0;
	/** 实心 */
	public static final int FILL = 1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private int max;
	private int progress;
	private boolean textIsDisplayable;
	private int style;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.GRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.WHITE);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Subtracting half the stroke keeps the ring inside the view; for example, a 100×80 view
		// with stroke width 5 gives a radius of 40 − 2.5 = 37.5.
		float radius = Math.min(cx, cy) - roundWidth / 2;
		// 圆环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);
		// 进度
		paint.setColor(roundProgressColor);
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		// For example, progress 25 of max 100 sweeps 90 degrees clockwise from −90, which is the
		// top.
		float sweep = 360f * progress / max;
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawArc(oval, -90, sweep, true, paint);
		} else {
			canvas.drawArc(oval, -90, sweep, false, paint);
		}
		// 百分比
		if (textIsDisplayable) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			String text = progress * 100 / max + "%";
			// Shifting the baseline by half of ascent plus descent centres the glyphs vertically
			// on cy.
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	/** 设置进度, 线程安全 */
	public synchronized void setProgress(int progress) {
		// The value is clamped to 0..max so the arc never passes a full circle; postInvalidate
		// then asks for onDraw on the UI thread.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}
}
