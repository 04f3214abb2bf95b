/*
 * Pairs a vertical scroll view with a group of indicator images, both inflated from one layout. An
 * adapter supplies the pages, and notifyDataSetChanged rebuilds the pages plus one indicator per
 * page, so setAdapter must be called first. Each page change reported by the scroll view is stored
 * in mIndex and enables only that page's indicator.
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

public class IndicatedVerticalPager extends RelativeLayout {
	private VerticalScrollView mVerticalScrollView;
	private LinearLayout mIndicatorGroup;

	private VerticalPagerAdapter mVerticalPagerAdapter;
	/**
	 * Kept across rebuilds so the selected indicator is restored; if it is not below the new
	 * count, no indicator is enabled.
	 */
	private int mIndex;

	public IndicatedVerticalPager(Context context) {
		this(context, null);
	}

	public IndicatedVerticalPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IndicatedVerticalPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View inflate = LayoutInflater.from(context).inflate(R.layout.indicated_vertical_pager, this, true);
		mVerticalScrollView = (VerticalScrollView) inflate.findViewById(R.id.vertical_pager);
		mIndicatorGroup = (LinearLayout) inflate.findViewById(R.id.vertical_indicator);
		mVerticalScrollView.setOnPageChangedListener(new VerticalScrollView.OnPageChangedListener() {
			@Override
			public void onPageSelected(View view, int i) {
				mIndex = i;
				updateIndicator(i);
			}
		});
	}

	private void updateIndicator(int index) {
		int childCount = mIndicatorGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			mIndicatorGroup.getChildAt(i).setEnabled((i == index) ? true : false);
		}
	}

	public abstract static class VerticalPagerAdapter {

		public abstract int getCount();

		public abstract View getView(int index, ViewGroup container);
	}

	public void setAdapter(VerticalPagerAdapter verticalPagerAdapter) {
		mVerticalPagerAdapter = verticalPagerAdapter;
	}

	public void notifyDataSetChanged() {
		int count = mVerticalPagerAdapter.getCount();
		// Both groups are emptied first, so repeated calls do not duplicate pages or indicators.
		mVerticalScrollView.removeAllViews();
		mIndicatorGroup.removeAllViews();
		for (int i = 0; i < count; i++) {
			mVerticalScrollView.addView(mVerticalPagerAdapter.getView(i, mVerticalScrollView));

			ImageView indicatorView = new ImageView(getContext());
			indicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			indicatorView.setImageResource(R.drawable.indicator);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// A 4 dp margin on every side puts 8 dp between neighbouring indicators.
			int margin = DisplayUtils.dp2px(4);
			layoutParams.setMargins(margin, margin, margin, margin);
			mIndicatorGroup.addView(indicatorView, layoutParams);
		}
		updateIndicator(mIndex);
	}

}
