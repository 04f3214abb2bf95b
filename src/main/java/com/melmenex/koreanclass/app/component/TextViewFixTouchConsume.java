package com.melmenex.koreanclass.app.component;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Holder of the link movement used in list rows: a tap on a clickable span (a nickname) is handled by the
 * span, any other touch goes on to the row.
 */
public class TextViewFixTouchConsume {

    public static class FixTouchConsumeLinkMovementMethod extends LinkMovementMethod {
        private static FixTouchConsumeLinkMovementMethod sInstance;

        public static FixTouchConsumeLinkMovementMethod getInstance_2() {
            if (sInstance == null) {
                sInstance = new FixTouchConsumeLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                android.text.Layout layout = widget.getLayout();
                ClickableSpan[] links = new ClickableSpan[0];
                if (layout != null) {
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    links = buffer.getSpans(off, off, ClickableSpan.class);
                }
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    return true;
                }
                Selection.removeSelection(buffer);
            }
            // not on a span: leave the touch to the row
            return false;
        }
    }
}
