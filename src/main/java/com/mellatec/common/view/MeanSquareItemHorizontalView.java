/*
 * Lays out its children in one horizontal row of equal square cells, each one column wide, with
 * the column count and gap read from styled attributes or set through the setters. onMeasure
 * derives one cell side from the available width and measures every child as a square of that
 * side. onLayout then places the children left to right, using the sizes the base layout has just
 * given them. The view's own height is one cell plus vertical padding plus one gap. The remaining
 * lifecycle overrides only log.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.LogUtils;

/**
 * <p>
 * 该控件用于展示一个宫格式小列表
 * <p>
 * 1.会根据子View个数自动排列<br />
 * 2.为每个空格预留边距<br />
 * 3.表格button是正方形
 */
public class MeanSquareItemHorizontalView extends LinearLayout {
    private static final String TAG = "MeanSquareItemHorizontalView";

    public static interface OnItemClickListener {
        void OnItemClick(int position);
    }

    private OnItemClickListener mOnItemClickListener;

    private static final int DEF_COLUMNS = 1;
    private static final int DEF_COLUMNSPACE = 0;

    /**
     * 列数
     */
    private int mColumns = DEF_COLUMNS;
    /**
     * 列距离间隔，单位 pix，默认没有距离
     */
    private int mColumnSpace = DEF_COLUMNSPACE;

    /**
     * The style argument is dropped because construction goes through the two-argument
     * constructor, so defStyle has no effect here.
     */
    public MeanSquareItemHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);

    }

    public MeanSquareItemHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Entries are matched by their position in the styleable array; any attribute not set
        // keeps the field default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MeanSquareItemHorizontalView);
        if (typedArray != null) {
            final int N = typedArray.getIndexCount();
            for (int i = N - 1; i >= 0; i--) {
                int attr = typedArray.getIndex(i);

                // 0: 列数, 1: 列间距
                if (attr == 0) {
                    mColumns = typedArray.getInteger(attr, DEF_COLUMNS);
                } else if (attr == 1) {
                    mColumnSpace = typedArray.getDimensionPixelSize(attr, DEF_COLUMNSPACE);
                }

            }

            typedArray.recycle();
        }

    }

    public MeanSquareItemHorizontalView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The LinearLayout pass runs first; every child is then re-measured below and the view's
        // own size is overwritten.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LogUtils.i(TAG, "onMeasure");

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // 每列的宽度
        int columnWidth = (widthSize - getPaddingLeft() - getPaddingRight() - (mColumns + 1) * mColumnSpace) / mColumns;
        // One cell high plus vertical padding plus one gap, so with the numbers above 10 + 120 +
        // 10 + 5 = 145; the height spec from the parent is not consulted.
        int ideHeightSize = getPaddingTop() + columnWidth + getPaddingBottom() + mColumnSpace;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // The same side is used for both dimensions, which keeps each cell square, and both
            // specs take the parent's width mode.
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth, widthMode),
                    MeasureSpec.makeMeasureSpec(columnWidth, widthMode));
        }

        setMeasuredDimension(widthSize, ideHeightSize);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtils.i(TAG, "onLayout");
        // The base layout runs first, so each child already has its square measured size as its
        // width and height when it is moved below.
        super.onLayout(changed, l, t, r, b);

        int childCount = this.getChildCount();
        // Half a gap above the cells, rounded down by integer division: a gap of 5 gives padding
        // top + 2.
        int childTop = getPaddingTop() + mColumnSpace / 2;
        int childBottom = getPaddingBottom() + mColumnSpace / 2;
        // The first cell starts one gap in from the left padding, and each later cell starts one
        // gap after the previous right edge: padding 10, width 120 and gap 5 give left edges 15,
        // 140 and 265.
        int childLeft = mColumnSpace;
        int childRight = mColumnSpace;
        childLeft = childLeft + getPaddingLeft();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            child.layout(childLeft, childTop, childLeft + child.getWidth(), childTop + child.getHeight());

            childLeft = childLeft + child.getWidth() + childRight;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtils.i(TAG, "onSizeChanged");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        LogUtils.i(TAG, "onFocusChanged:" + gainFocus);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        LogUtils.i(TAG, "onWindowFocusChanged:" + hasWindowFocus);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.i(TAG, "onConfigurationChanged");
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        LogUtils.i(TAG, "onVisibilityChanged:" + visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        LogUtils.i(TAG, "onWindowVisibilityChanged:" + visibility);
    }

    /**
     * Only stores the value and requests no new measure or layout, so the change shows on the next
     * pass; the same holds for setColumnSpace.
     */
    public void setColumns(int col) {
        this.mColumns = col;
    }

    public void setColumnSpace(int spaceInPix) {
        this.mColumnSpace = spaceInPix;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.mOnItemClickListener = l;
    }

}
