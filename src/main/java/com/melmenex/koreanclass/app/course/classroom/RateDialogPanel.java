/*
 * Dialog with three rating buttons, low, middle and high, each tied to a fixed score. Tapping a
 * button dismisses the dialog first, then reports that button's score to the OnRateListener given
 * to the constructor, if there is one. setSelect highlights the button that matches an existing
 * score by giving it the bg_button background and graying the other two.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.dialog.DialogPanel;

public class RateDialogPanel extends DialogPanel {
    private TextView mRateLow;
    private TextView mRateMiddle;
    private TextView mRateHigh;
    /**
     * Scores reported to the listener; setSelect also uses them as the lower bounds of three
     * bands.
     */
    public static final int TYPE_HIGH = 5;
    public static final int TYPE_MIDDLE = 3;
    public static final int TYPE_LOW = 1;

    public RateDialogPanel(Context context, final OnRateListener listener) {
        super(context);

        View view = getLayoutInflater().inflate(R.layout.rate_dialog_panel_layout, null, false);
        setContentView(view);
        mRateLow = (TextView)view.findViewById(R.id.rate_low);
        mRateMiddle = (TextView)view.findViewById(R.id.rate_middle);
        mRateHigh = (TextView)view.findViewById(R.id.rate_high);
        // With a null listener a tap only closes the dialog.
        mRateLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateDialogPanel.this.dismiss();
                if (listener != null) {
                    listener.onRate(TYPE_LOW);
                }
            }
        });
        mRateMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateDialogPanel.this.dismiss();
                if (listener != null) {
                    listener.onRate(TYPE_MIDDLE);
                }
            }
        });
        mRateHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateDialogPanel.this.dismiss();
                if (listener != null) {
                    listener.onRate(TYPE_HIGH);
                }
            }
        });
    }

    /**
     * Maps any score to a band by thresholds: 5 and above highlights high, 3 and 4 middle, 1 and 2
     * low, and 0 or below grays all three. For example, 4 fails the test against 5 but passes the
     * one against 3, so middle is highlighted.
     */
    public void setSelect(int rate){
        if(rate >= TYPE_HIGH){
            selectHigh();
        }else if(rate >= TYPE_MIDDLE){
            selectMiddle();
        }else if(rate >= TYPE_LOW){
            selectLow();
        }else{
            selectNone();
        }
    }

    private void selectNone() {
        mRateHigh.setBackgroundResource(R.drawable.bg_button_gray);
        mRateMiddle.setBackgroundResource(R.drawable.bg_button_gray);
        mRateLow.setBackgroundResource(R.drawable.bg_button_gray);
    }

    private void selectHigh() {
        mRateHigh.setBackgroundResource(R.drawable.bg_button);
        mRateMiddle.setBackgroundResource(R.drawable.bg_button_gray);
        mRateLow.setBackgroundResource(R.drawable.bg_button_gray);
    }

    private void selectMiddle() {
        mRateHigh.setBackgroundResource(R.drawable.bg_button_gray);
        mRateMiddle.setBackgroundResource(R.drawable.bg_button);
        mRateLow.setBackgroundResource(R.drawable.bg_button_gray);
    }

    private void selectLow() {
        mRateHigh.setBackgroundResource(R.drawable.bg_button_gray);
        mRateMiddle.setBackgroundResource(R.drawable.bg_button_gray);
        mRateLow.setBackgroundResource(R.drawable.bg_button);
    }

    /**
     * Receives one of TYPE_LOW, TYPE_MIDDLE or TYPE_HIGH.
     */
    public interface OnRateListener {
        public void onRate(int rate);
    }
}
