/*
 * Turns a class start or end event into a chat line prefixed with the acting user's nickname. The
 * user id and avatar are kept for callers through getters and are not used in the text.
 */
package com.melmenex.koreanclass.app.course.classroom;

public class ClassActionContent extends ChatContent {
    private int mCourseStatus;
    private String mUserId;
    private String mNickname;
    private String mAvatar;

    public ClassActionContent(int courseStatus, String userId, String nickName, String avatar) {
        super("");
        mCourseStatus = courseStatus;
        mUserId = userId;
        mNickname = nickName;
        mAvatar = avatar;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getAvatar() {
        return mAvatar;
    }

    @Override
    public CharSequence build() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("%s:", mNickname));
        // Only courseStatus 1 gives the class-started message. Any other value, for example 2,
        // gives the class-over notice, so nickname "A" with status 2 renders as "A:" followed by
        // that notice.
        stringBuilder.append(mCourseStatus == 1 ? "上课喽~~" : "本节课已经结束，请到自学园地自学或到广场实战练习!");
        return stringBuilder;
    }
}
