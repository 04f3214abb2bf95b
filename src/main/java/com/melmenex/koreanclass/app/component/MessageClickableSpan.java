/*
 * A clickable text span that draws its text in a configurable color, underlined only when enabled.
 * On click it passes the user id and nickname it was built with to an optional listener.
 */
package com.melmenex.koreanclass.app.component;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class MessageClickableSpan extends ClickableSpan {
    private static final int DEFAULT_CLICKABLE_SPAN_COLOR = 0xffda444f;
    private int mClickableSpanColor = DEFAULT_CLICKABLE_SPAN_COLOR;
    private String mNickName;
    private String mUserId;
    private boolean mIsUnderlineEnable = false;
    private OnContentClickedListener mOnContentClickedListener;


    public MessageClickableSpan(String userId, String nickName, OnContentClickedListener listener) {
        mUserId = userId;
        mNickName = nickName;
        mOnContentClickedListener = listener;
    }

    public void setClickableSpanColor(int color) {
        mClickableSpanColor = color;
    }

    public void setUnderlineEnable(boolean isEnable) {
        mIsUnderlineEnable  = isEnable;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super is not called, so the paint's default link color and underline are replaced by
        // these two fields. The setters show up only when the span is next drawn.
        ds.setColor(mClickableSpanColor);
        ds.setUnderlineText(mIsUnderlineEnable);
    }

    @Override
    public void onClick(View widget) {
        if (mOnContentClickedListener != null) {
            mOnContentClickedListener.onContentClicked(mUserId, mNickName);
        }
    }

    public interface OnContentClickedListener {
        void onContentClicked(String userId, String nickName);
    }
}
