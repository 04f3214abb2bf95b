/*
 * Chat message from one user that keeps the sender's id, nickname and avatar next to the text held
 * by ChatContent; build() renders it as nickname, colon, content.
 */
package com.melmenex.koreanclass.app.course.classroom;

public class MessageContent extends ChatContent {
    private String mUseId;
    private String mNickname;
    private String mAvatar;

    public MessageContent(CharSequence content, String userId, String nickName, String avatar) {
        super(content);
        mUseId = userId;
        mNickname = nickName;
        mAvatar = avatar;
    }

    public String getUseId() {
        return mUseId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getAvatar() {
        return mAvatar;
    }

    @Override
    public CharSequence build() {
        // A null nickname is appended by StringBuilder as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(mNickname);
        sb.append(":");
        sb.append(getContent());
        return sb;
    }
}
