/*
 * Custom view that draws a background ring and a progress arc starting at the top and running
 * clockwise; in STROKE style it also draws the percentage in the centre. Colors, ring width, text
 * size, max, progress, text visibility and style come from XML attributes, with defaults. setMax
 * and setProgress reject negative values, and setProgress caps progress at max and posts a redraw.
 * onDraw then paints every part with one shared Paint that it reconfigures for each step.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melmenex.common.R;

/**
 * A ring with a progress arc over it and, optionally, the percentage in the middle. STROKE draws
 * the arc along the ring, FILL draws a filled sector.
 */
public class RoundProgressBar extends View {

	public static final int STROKE = 0;
	public static final int FILL = 1;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	private int mRoundColor;
	private int mRoundProgressColor;
	private float mRoundWidth;
	private int mTextColor;
	private float mTextSize;
	private int mMax;
	private int mProgress;
	private boolean mTextIsDisplayable;
	private int mStyle;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		mRoundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		// Dimension defaults are raw pixels: 5 for the ring and 15 for the text.
		mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		mTextColor = a.getColor(R.styleable.RoundProgressBar_textcolor, Color.GREEN);
		mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mProgress = a.getInteger(R.styleable.RoundProgressBar_progress, 0);
		mTextIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Geometry uses only the width, so the view is drawn as if square; a taller view leaves
		// empty space below.
		float centre = getWidth() / 2f;
		// Insetting by half the stroke keeps the ring inside the view: width 100 with ring width
		// 10 gives radius 45.
		float radius = centre - mRoundWidth / 2;

		mPaint.setColor(mRoundColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		canvas.drawCircle(centre, centre, radius, mPaint);

		int percent = getPercent();
		// FILL style never shows the percentage, even when text display is enabled.
		if (mTextIsDisplayable && mStyle == STROKE) {
			mPaint.setStrokeWidth(0);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			String text = percent + "%";
			float textWidth = mPaint.measureText(text);
			// Adding half the text size to the baseline puts the digits roughly at the vertical
			// centre.
			canvas.drawText(text, centre - textWidth / 2, centre + mTextSize / 2, mPaint);
		}

		mPaint.setStrokeWidth(mRoundWidth);
		mPaint.setColor(mRoundProgressColor);
		mOval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		// Progress 25 of 100 sweeps 90 degrees, a quarter turn starting from -90, the top; max 0
		// gives no sweep.
		float sweep = mMax > 0 ? 360f * mProgress / mMax : 0;
		if (mStyle == FILL) {
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// No sector is drawn at zero progress.
			if (mProgress != 0) {
				canvas.drawArc(mOval, -90, sweep, true, mPaint);
			}
		} else {
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(mOval, -90, sweep, false, mPaint);
		}
	}

	private int getPercent() {
		// Long arithmetic keeps progress * 100 from overflowing an int; max 0 gives 0%.
		return mMax > 0 ? (int) (mProgress * 100L / mMax) : 0;
	}

	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		mMax = max;
	}

	/**
	 * May be called from any thread.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Progress is capped at the current max, so set max first: with max 100, setProgress(150)
		// stores 100.
		mProgress = Math.min(progress, mMax);
		// postInvalidate schedules the redraw on the UI thread, which is what allows calls from
		// other threads.
		postInvalidate();
	}

}
