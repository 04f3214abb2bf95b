package com.melmenex.koreanclass.app.course.classroom;

/**
 * A row of the chat list: keeps the content text, and each kind renders its own line with build().
 */
public abstract class ChatContent {
    private CharSequence mContent;

    public ChatContent(CharSequence content) {
        mContent = content;
    }

    public CharSequence getContent() {
        return mContent;
    }

    public abstract CharSequence build();
}
