/*
 * Chat line announcing that a user was removed by the teacher; it passes empty content to
 * ChatContent, and build() renders the nickname followed by the fixed notice text.
 */
package com.melmenex.koreanclass.app.course.classroom;

public class KickContent extends ChatContent {
    private String mUseId;
    private String mNickName;

    public KickContent(String userId, String nickName) {
        super("");
        mUseId = userId;
        mNickName = nickName;
    }

    public String getUseId() {
        return mUseId;
    }

    public String getNickName() {
        return mNickName;
    }

    @Override
    public CharSequence build() {
        StringBuilder sb = new StringBuilder();
        sb.append(mNickName);
        sb.append("被老师踢出房间");
        return sb;
    }

}
