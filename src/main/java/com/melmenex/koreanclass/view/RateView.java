/*
 * Five-icon rating bar. The constructor inflates rate_view, collects the five image views in order
 * and applies the optional rate XML attribute through setRate, which draws the first icons as
 * selected and the rest as normal.
 */
package com.melmenex.koreanclass.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmenex.koreanclass.R;

public class RateView extends LinearLayout {

    /**
     * Sets both the number of icons and the upper clamp bound in setRate.
     */
    private static final int MAX_RATE = 5;

    private ImageView[] mRateViewItems;

    private int mRate;

    public RateView(Context context) {
        this(context, null);
    }

    public RateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View rateView = LayoutInflater.from(context).inflate(R.layout.rate_view, this, true);
        mRateViewItems = new ImageView[] {
            (ImageView) rateView.findViewById(R.id.rate_1), (ImageView) rateView.findViewById(R.id.rate_2), (ImageView) rateView.findViewById(R.id.rate_3), (ImageView) rateView.findViewById(R.id.rate_4),
            (ImageView) rateView.findViewById(R.id.rate_5) };

        // With no rate attribute, mRate stays 0 and setRate(0) shows all five icons as normal.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RateView);
        if (array != null) {
            int count = array.getIndexCount();
            int idx;
            for (int i = 0; i < count; i++) {
                idx = array.getIndex(i);
                switch (idx) {
                    case R.styleable.RateView_rate:
                        mRate = array.getInt(idx, 0);
                        break;
                }
            }
            setRate(mRate);
        }
    }

    /**
     * Clamps the value to 0..5, so -2 shows no selected icons and 8 shows all five. For 3, indices
     * 0 to 2 get the selected drawable and 3 to 4 the normal one. The value is not written back to
     * mRate.
     */
    public void setRate(int rate) {
        if (rate < 0) {
            rate = 0;
        }
        if (rate > MAX_RATE) {
            rate = MAX_RATE;
        }
        for (int i = 0; i < rate; i++) {
            mRateViewItems[i].setImageResource(R.drawable.icon_rate_selected);
        }
        for (int i = rate; i < MAX_RATE; i++) {
            mRateViewItems[i].setImageResource(R.drawable.icon_rate_normal);
        }

    }
}
