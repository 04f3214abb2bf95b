/*
 * Flows children left to right inside a frame layout and starts a new row whenever the next child
 * would reach the right edge, with gaps taken from XML attributes or setters. An adapter supplies
 * the children, and notifyDataSetchanged replaces them all. onMeasure runs the same flow over
 * measured sizes to grow the height, then onLayout places each child; setSelection marks one child
 * as selected.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melmenex.common.R;

public class LinearHeapView extends FrameLayout {

	/**
	 * Defaults are in pixels, not dp.
	 */
	private static final int DEF_HORIZONTAL_SPACE = 20;
	private static final int DEF_VERTICAL_SPACE = 20;
	private int mHorizontalSpace = DEF_HORIZONTAL_SPACE;
	private int mVerticalSpace = DEF_VERTICAL_SPACE;
	private LinearHeapAdapter mLinearHeapAdapter;

	public LinearHeapView(Context context) {
		this(context, null);
	}

	public LinearHeapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LinearHeapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LinearHeapView);
		if (null != ta) {
			int count = ta.getIndexCount();
			for (int i = count - 1; i >= 0; i--) {
				int index = ta.getIndex(i);
				// styleable indices: 0 = horizontal space, 1 = vertical space
				switch (index) {
					case 0:
						mHorizontalSpace = ta.getDimensionPixelSize(index, DEF_HORIZONTAL_SPACE);
						break;
					case 1:
						mVerticalSpace = ta.getDimensionPixelSize(index, DEF_VERTICAL_SPACE);
						break;
				}
			}
			ta.recycle();
		}
	}

	public static abstract class LinearHeapAdapter {
		public abstract int getCount();

		public abstract View getView(int index);
	}

	public void setAdapter(LinearHeapAdapter linearHeapAdapter) {
		mLinearHeapAdapter = linearHeapAdapter;
	}

	public void notifyDataSetchanged() {
		removeAllViews();
		int count = mLinearHeapAdapter.getCount();
		for (int i = 0; i < count; i++) {
			addView(mLinearHeapAdapter.getView(i), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setSelection(int selection) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (selection == i) {
				getChildAt(i).setSelected(true);
			} else {
				getChildAt(i).setSelected(false);
			}
		}
	}

	/**
	 * Neither setter requests a layout, so a new gap applies from the next layout pass.
	 */
	public void setHorizontalSpace(int space) {
		mHorizontalSpace = space;
	}

	public void setVerticalSpace(int space) {
		mVerticalSpace = space;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs the rows as onLayout places them, so a wrap-content height covers every row.
		int count = getChildCount();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int bottom = 0;
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view.getMeasuredWidth() + x >= getMeasuredWidth()) {
				x = getPaddingLeft();
				y += view.getMeasuredHeight() + mVerticalSpace;
			}
			bottom = Math.max(bottom, y + view.getMeasuredHeight());
			x += view.getMeasuredWidth() + mHorizontalSpace;
		}
		// resolveSize keeps the grown height within the parent's spec, so an exact height stays as
		// given.
		setMeasuredDimension(getMeasuredWidth(),
				resolveSize(Math.max(getMeasuredHeight(), bottom + getPaddingBottom()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// super.onLayout has already placed the children, so getWidth and getHeight below hold
		// their laid-out sizes.
		super.onLayout(changed, left, top, right, bottom);

		int count = getChildCount();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			// A child wraps when its right edge would reach or pass the width. Example: width 300,
			// no padding, 100-wide children and a gap of 20 put the first two children at x 0 and
			// 120, and the third, needing 340, starts the next row. The row advances by the
			// wrapping child's height, not the height of the row's tallest child.
			if (view.getWidth() + x >= getWidth()) {
				x = getPaddingLeft();
				y += view.getHeight() + mVerticalSpace;
			}
			view.layout(x, y, x + view.getWidth(), y + view.getHeight());
			x += view.getWidth() + mHorizontalSpace;
		}
	}

}
