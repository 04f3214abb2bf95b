/*
 * Describes one chat channel as sent in Gson responses: its ids, name, images, member counts,
 * notice, tag, status, mic-slot times, ban flags and contact strings. The two ban flags are stored
 * as the server's int values but read and written as booleans. The getters report true only for
 * exactly 1, and the setters write only 1 or 0. Every other field maps straight to its serialized
 * name and has a matching getter and setter.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChannelInfo implements Serializable {

    /**
     * The numeric id is kept apart from the string userid and room_id values below.
     */
    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("name")
    private String mTitle;

    @SerializedName("img")
    private String mIcon;

    @SerializedName("user_count")
    private int mUserCount;

    @SerializedName("max_count")
    private int mMaxCount;

    /**
     * add_time is a long, while the mic times below are plain ints.
     */
    @SerializedName("add_time")
    private long mAddTime;

    /**
     * Kept as a String, the same form that BanData and KickData return from getRoomId.
     */
    @SerializedName("room_id")
    private String mRoomId;

    @SerializedName("bg_img")
    private String mBackground; //背景图片url

    @SerializedName("notice")
    private String mIssueContent; //公告

    @SerializedName("tag_id")
    private int mTagId;         //标签ID

    @SerializedName("tag_name")
    private String mTagName;    //标签内容

    @SerializedName("status")
    private int mStatus;

    @SerializedName("mai_time")
    private int mMicTime;       //有麦位权限的起始时间

    @SerializedName("mai_expire_time")
    private int mMicExpireTime; //麦位权限到期时间

    @SerializedName("ban_chat")
    private int mIsBanChat; //是否禁言

    @SerializedName("ban_voice")
    private int mIsBanVoice;    //是否禁止发语音

    /**
     * The password and the contact strings that follow are stored exactly as the response sends
     * them, with no checks.
     */
    @SerializedName("password")
    private String mPassword;

    @SerializedName("mobileno")
    private String mMobile;


    @SerializedName("qq")
    private String mQQ;

    @SerializedName("chat_url")
    private String mChatUrl;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIcon() {
        return mIcon;
    }

    public int getUserCount() {
        return mUserCount;
    }

    public int getMaxCount() {
        return mMaxCount;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getBackground() {
        return mBackground;
    }

    public String getIssueContent() {
        return mIssueContent;
    }

    public String getTagName() {
        return mTagName;
    }

    public int getTagId() {
        return mTagId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getMicTime() {
        return mMicTime;
    }

    public int getMicExpireTime() {
        return mMicExpireTime;
    }

    public boolean getIsBanChat() {
        // Any value other than 1, such as 0, 2 or an absent key left at 0, reads as not banned.
        return mIsBanChat == 1;
    }

    public boolean getIsBanVoice() {
        return mIsBanVoice == 1;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getQQ() {
        return mQQ;
    }

    public String getChatUrl() {
        return mChatUrl;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public void setUserCount(int userCount) {
        mUserCount = userCount;
    }

    public void setMaxCount(int maxCount) {
        mMaxCount = maxCount;
    }

    public void setAddTime(long addTime) {
        mAddTime = addTime;
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    public void setBackground(String background) {
        mBackground = background;
    }

    public void setIssueContent(String issueContent) {
        mIssueContent = issueContent;
    }

    public void setTagId(int tagId) {
        mTagId = tagId;
    }

    public void setTagName(String tagName) {
        mTagName = tagName;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setMicTime(int micTime) {
        mMicTime = micTime;
    }

    public void setMicExpireTime(int micExpireTime) {
        mMicExpireTime = micExpireTime;
    }

    public void setIsBanChat(boolean isBanChat) {
        // Writes only 1 or 0, so getIsBanChat reads back exactly what was set.
        mIsBanChat = isBanChat ? 1 : 0;
    }

    public void setIsBanVoice(boolean isBanVoice) {
        // Uses the same 1-or-0 encoding as setIsBanChat, applied to the voice ban.
        mIsBanVoice = isBanVoice ? 1 : 0;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    public void setQQ(String QQ) {
        mQQ = QQ;
    }

    public void setChatUrl(String chatUrl) {
        mChatUrl = chatUrl;
    }
}
