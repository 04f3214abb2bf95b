/*
 * Carries one user's chat ban or unban event and turns it into a fixed system notice. The notice
 * text depends only on the ban flag and the ban type.
 */
package com.melmenex.koreanclass.app.course.classroom;

public class BanContent extends ChatContent {

    private String mUseId;
    private String mNickName;
    private int mBanType;
    private boolean mIsBan;

    public BanContent(String userId, String nickName, int banType, boolean isBan) {
        super("");
        mUseId = userId;
        mNickName = nickName;
        mBanType = banType;
        mIsBan = isBan;
    }

    public String getUseId() {
        return mUseId;
    }

    public String getNickName() {
        return mNickName;
    }

    public int getBanType() {
        return mBanType;
    }

    @Override
    public CharSequence build() {
        // banType 0 selects the text-chat wording and any other value the voice wording. isBan
        // picks imposed or lifted, so (isBan true, banType 1) gives the voice-ban notice.
        return mIsBan ? (mBanType == 0 ? "您被管理员禁止文聊" : "您被管理员禁止语音") :
                (mBanType == 0 ? "管理员恢复了您的文聊功能" : "管理员恢复了您的语音功能");
    }
}
