/*
 * Chat line greeting a user who entered; it keeps the user's id, nickname and avatar, passes empty
 * content to ChatContent, and build() joins the greeting, nickname, entry word and a
 * caller-supplied suffix.
 */
package com.melmenex.koreanclass.app.course.classroom;

public class WelcomeContent extends ChatContent {
    private String mUseId;
    private String mNickName;
    private String mAvatar;
    private String mSufix;

    public WelcomeContent(String userId, String nickName, String avatar, String sufix) {
        super("");
        mUseId = userId;
        mNickName = nickName;
        mAvatar = avatar;
        mSufix = sufix;
    }

    public String getUseId() {
        return mUseId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    /**
     * The suffix follows the entry word with no space, so any separator must be part of the suffix
     * the caller passes.
     */
    @Override
    public CharSequence build() {
        StringBuilder sb = new StringBuilder();
        sb.append("欢迎 ");
        sb.append(mNickName);
        sb.append(" 进入");
        sb.append(mSufix);
        return sb;
    }

}
