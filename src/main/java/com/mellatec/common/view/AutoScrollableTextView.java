/*
 * CheckedTextView that can report itself focused when it isn't, so marquee text keeps scrolling
 * without real focus. The flag comes from index 0 of its styleable or from setAutoScrollable.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.melmenex.common.R;

public class AutoScrollableTextView extends CheckedTextView {

    private boolean mIsAutoScrollable = false;

    public AutoScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public AutoScrollableTextView(Context context) {
        this(context,null);
    }

    public AutoScrollableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context,AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray=context.obtainStyledAttributes(attributeSet, R.styleable.AutoScrollableTextView);
            mIsAutoScrollable=typedArray.getBoolean(0, mIsAutoScrollable);
            typedArray.recycle();
        }
    }

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only while focused, so returning true while the flag is set
        // keeps the text moving.
        return mIsAutoScrollable || super.isFocused();
    }


    public void setAutoScrollable(boolean autoScrollable){
        // Takes effect at the next isFocused check; nothing is redrawn here.
        mIsAutoScrollable=autoScrollable;
    }
}
