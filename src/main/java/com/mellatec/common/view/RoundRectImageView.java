/*
 * Draws the image clipped to a rounded rectangle whose corner radius is mCornerLength. When
 * mFrameWidth is above zero, it then strokes a rounded frame of that width and colour along the
 * edge. The three values are read once from the view's styled attributes in the three-argument
 * constructor, which both shorter constructors reach. onDraw rebuilds the clip path and rectangle
 * on every frame from the current size, so a resize needs no extra handling.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melmenex.common.R;

/**
 * ImageView that clips its image to a rounded rectangle and draws a frame around it.
 */
public class RoundRectImageView extends ImageView {

	private float mCornerLength;
	private float mFrameWidth;
	private int mFrameColor;

	private Path mClipPath = new Path();
	private RectF mRect = new RectF();
	private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundRectImageView(Context context) {
		this(context, null);
	}

	public RoundRectImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView);
		mCornerLength = a.getDimension(R.styleable.RoundRectImageView_cornerLength, 0);
		mFrameWidth = a.getDimension(R.styleable.RoundRectImageView_frameWidth, 0);
		mFrameColor = a.getColor(R.styleable.RoundRectImageView_frameColor, Color.WHITE);
		a.recycle();
		mFramePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, mCornerLength, mCornerLength, Path.Direction.CW);
		// Saving and restoring around the clip keeps the clip from cutting off the frame, which is
		// drawn after the restore.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
		if (mFrameWidth > 0) {
			// A stroke straddles its path, so the rectangle is inset by half the width to keep the
			// whole frame inside the view; a width of 4 gives an inset of 2 on each side.
			float half = mFrameWidth / 2;
			mRect.set(half, half, getWidth() - half, getHeight() - half);
			mFramePaint.setColor(mFrameColor);
			mFramePaint.setStrokeWidth(mFrameWidth);
			canvas.drawRoundRect(mRect, mCornerLength, mCornerLength, mFramePaint);
		}
	}

}
