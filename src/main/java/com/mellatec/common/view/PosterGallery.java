/*
 * Shows a row of poster views in a ScrollableViewGroup with a matching row of indicator dots, both
 * built from an Adapter. notifyDataSetChanged clears and rebuilds the pages and dots, and wires
 * each page's click to the poster listener with its position. It then enables auto scroll and
 * marks the current dot. When the scroll group reports a new current view, its index is kept in
 * mIndex and the dots are updated so that only that one is enabled. setAdapter only stores the
 * adapter, and nothing is shown until notifyDataSetChanged is called.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

public class PosterGallery extends RelativeLayout {

    private ScrollableViewGroup mPosterScrollView;
    private LinearLayout mIconPageIndicator;

    private int mIndex;

    public PosterGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.poser_gallery, this, true);

        mPosterScrollView = (ScrollableViewGroup) findViewById(R.id.layout_gallery);
        mIconPageIndicator = (LinearLayout) findViewById(R.id.page_indicator_group);

        // The index is kept across rebuilds, so notifyDataSetChanged re-marks the same dot
        // afterwards.
        mPosterScrollView.setOnCurrentViewChangedListener(new ScrollableViewGroup.OnCurrentViewChangedListener() {

            @Override
            public void onCurrentViewChanged(View view, int currentview) {
                mIndex = currentview;
                updateIndicator(currentview);
            }
        });
        // Auto scroll stays off until notifyDataSetChanged has added pages.
        mPosterScrollView.setEnableAutoScroll(false);
    }


    public PosterGallery(Context context) {
        this(context, null);
    }


    public PosterGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void updateIndicator(int position) {
        int childCount = mIconPageIndicator.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = mIconPageIndicator.getChildAt(i);

            // The enabled state marks the current page. A position outside the dot range, such as
            // a kept index after the list shrank, leaves every dot disabled.
            child.setEnabled(i == position);
        }
    }

    /**
     * Only the pages are removed; any existing dots remain, and the first of them is marked
     * enabled.
     */
    public void displayDataEmptyView() {
        mPosterScrollView.removeAllViews();
        updateIndicator(0);
    }

    private Adapter mAdapter;

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            final int count = mAdapter.getCount();
            mPosterScrollView.removeAllViews();
            mIconPageIndicator.removeAllViews();
            for (int i = 0; i < count; i++) {
                View view = mAdapter.getItemView(i, mPosterScrollView);
                // A final copy of the loop index lets each click listener report its own page.
                final int position = i;
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener is looked up at click time, so one set after the rebuild
                        // still receives clicks.
                        if (mOnPosterClickListener != null) {
                            mOnPosterClickListener.onPosterItemClick(position);
                        }
                    }
                });

                mPosterScrollView.addView(view);

                ImageView page_1 = new ImageView(getContext());
                page_1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                page_1.setImageResource(R.drawable.indicator);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // Each dot gets a 4 dp margin on every side.
                int margin = DisplayUtils.dp2px(4);
                params.setMargins(margin, margin, margin, margin);
                mIconPageIndicator.addView(page_1, params);
            }
            mPosterScrollView.setEnableAutoScroll(true);
            updateIndicator(mIndex);
        }
    }

    public static abstract class Adapter {
        public abstract int getCount();

        public abstract View getItemView(int position, ViewGroup parent);
    }

    public interface OnPosterItemClickListener {
        void onPosterItemClick(int position);
    }

    private OnPosterItemClickListener mOnPosterClickListener = null;

    public void setOnPosterClickListener(OnPosterItemClickListener onPosterClickListener) {
        this.mOnPosterClickListener = onPosterClickListener;
    }
}
