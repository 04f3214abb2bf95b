/*
 * Asks a view's parent not to intercept touch events, and does nothing for a view with no parent.
 */
package com.mellatec.common.lib.utils;

import android.view.View;
import android.view.ViewParent;

public class ViewUtils {

    public static void safeRequestParentDisallowInterceptTouchEvent(View view, boolean disallow) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            // The request is passed on up through the view's ancestors.
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
