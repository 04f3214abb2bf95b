/*
 * Plain View subclass whose three constructors only pass through to View; it adds no drawing,
 * state or behaviour of its own.
 */
package com.melmenex.koreanclass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AutoSwitcher extends View {

    public AutoSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSwitcher(Context context) {
        super(context);
    }
}
