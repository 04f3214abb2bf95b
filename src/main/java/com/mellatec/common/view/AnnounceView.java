/*
 * Horizontal marquee that scrolls announcement texts from right to left. Each addAnnounce inflates
 * a TextView and places it past the window's right edge or past the previous item, whichever is
 * further. It then extends a single linear Scroller so the scroll position reaches the newest
 * item's right edge at a fixed speed. computeScroll advances the scroll each frame and drops an
 * item that has fully passed the left edge. When the scroll ends, it hides the view and notifies
 * the listener. Children are positioned by hand, and onLayout does nothing.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

public class AnnounceView extends ViewGroup {
    private Scroller mScroller;
    /**
     * Scroll speed is 30 dp per second rounded to whole pixels, for example 90 px at density 3.
     */
    private final int PIX_PER_SECOND;


    private static final int ANNOUNCE_MARGIN = 20;
    private int mAnnounceColor = Color.WHITE;

    private int makeDurationInMilliSecond(int distancePix) {
        // Converts a distance into a time at that speed: 180 px at 90 px/s gives 2000 ms. The
        // absolute value keeps the time positive for negative distances.
        return Math.abs(distancePix * 1000 / PIX_PER_SECOND);
    }

    public AnnounceView(Context context) {
        this(context, null);
    }

    public AnnounceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnnounceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context, new LinearInterpolator());
        PIX_PER_SECOND = (int) (30 * getResources().getDisplayMetrics().density + 0.5f);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnnounceView, defStyle, 0);
        if (typedArray != null) {
            int size = typedArray.getIndexCount();
            int attr;
            for (int i = 0; i < size; i++) {
                attr = typedArray.getIndex(i);

                // Index 0 of the AnnounceView styleable holds the text color.
                switch (attr) {
                    // announce text color attribute
                    case 0:
                        mAnnounceColor = typedArray.getColor(attr, Color.WHITE);
                        break;
                }
            }
            typedArray.recycle();
        }
    }

    public interface AnnounceListener {
        void onAnnounceFinished();

        void onAddAnnounce();
    }

    private AnnounceListener mAnnounceListener;

    public void setAnnounceListener(AnnounceListener announceListener) {
        mAnnounceListener = announceListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers. Children are measured in addAnnounce, not here.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            int childCount = getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    // An item whose right edge lies left of the scroll position has left the view.
                    // At most one such item is removed per frame.
                    if (child.getRight() < getScrollX()) {
                        removeViewInLayout(child);
                        break;
                    }
                }
            }
            // Requests another frame, which calls computeScroll again.
            invalidate();
        } else {
            // The scroller has finished, meaning the last item's right edge has reached the left
            // side, so the view hides itself.
            hide();
            if (mAnnounceListener != null) {
                mAnnounceListener.onAnnounceFinished();
            }
        }
    }

    public void setTextColor(int color) {
        mAnnounceColor = color;
    }

    public void addAnnounce(CharSequence text) {

        if (TextUtils.isEmpty(text)) {
            return;
        }


        // Makes the view visible again if a finished scroll had hidden it.
        show();

        TextView announceItem = (TextView) inflate(getContext(), R.layout.announce_item_layout, null);

        announceItem.setText(text);
        announceItem.setTextColor(mAnnounceColor);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);


        // addViewInLayout adds the item without requesting a layout pass, since the item is placed
        // by hand below.
        addViewInLayout(announceItem, -1, layoutParams);

        // The width is unconstrained so the text measures its full single-line length, while the
        // height is fixed to the view's.
        announceItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        int width = announceItem.getMeasuredWidth();
        int height = announceItem.getMeasuredHeight();

        int childCount = getChildCount();

        int left = getScrollX() + getWidth();

        int top = (getHeight() - height) / 2;
        top = top < 0 ? 0 : top;

        if (childCount > 1) {
            // Example: with scrollX 100, width 300 and the previous item ending at 520, left
            // becomes max(400, 520) = 520 before the margin, so items never overlap.
            left = Math.max(left, getChildAt(childCount - 2).getRight());
        }

        left += DisplayUtils.dp2px(ANNOUNCE_MARGIN);


        announceItem.layout(left, top, left + width, top + height);

        tryToScroll();

        if (mAnnounceListener != null) {
            mAnnounceListener.onAddAnnounce();
        }


    }

    private void tryToScroll() {
        if (getChildCount() > 0) {

            int lastRight = getChildAt(getChildCount() - 1).getRight();
            adjustScroll(lastRight);
            invalidate();
        }
    }

    private void adjustScroll(int tox) {
        // When idle, a new scroll starts from the last final X. In both cases the target moves to
        // tox. extendDuration sets the total time to elapsed time plus its argument, so the total
        // becomes the full-distance time and the speed stays constant. Example: start 0 and tox
        // 900 at 90 px/s give 10000 ms in total.
        if (mScroller.isFinished()) {
            int dis = tox - mScroller.getFinalX();
            mScroller.startScroll(mScroller.getFinalX(), 0, dis, 0, makeDurationInMilliSecond(dis));
        }
        mScroller.setFinalX(tox);
        int dis = tox - mScroller.getStartX();
        mScroller.extendDuration(makeDurationInMilliSecond(dis) - mScroller.timePassed());
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }


}
