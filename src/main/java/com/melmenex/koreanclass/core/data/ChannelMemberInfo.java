/*
 * Describes one member of a channel from a Gson response: ids, user type, gender, add time,
 * fav_type status, city, VIP type, avatar, nickname, ban flags and a cost. The ban flags use the
 * same 0-or-1 int encoding as ChannelInfo and are exposed as booleans. Every field has a setter,
 * so a member can be built or changed locally.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChannelMemberInfo implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("channel_id")
    private int mChannelId;

    @SerializedName("user_type")
    private int mUserType;

    @SerializedName("gender")
    private int mGender;

    /**
     * A long, so times beyond the int range still fit.
     */
    @SerializedName("add_time")
    private long mAddTime;

    /**
     * fav_type is read into mFocusStatus, and its getter and setter take the field's name, not the
     * JSON key.
     */
    @SerializedName("fav_type")
    private int mFocusStatus;

    @SerializedName("city")
    private String mCityName;

    @SerializedName("vip_type")
    private int mVIPType;

    @SerializedName("avatar")
    private String mAvatar;

    @SerializedName("nickname")
    private String mNickname;

    /**
     * getIsBanChat reads only exactly 1 as banned; 0 or an absent key left at 0 reads as not
     * banned.
     */
    @SerializedName("ban_chat")
    private int mIsBanChat;

    @SerializedName("ban_voice")
    private int mIsBanVoice;

    /**
     * cost is a whole int here, while AliPayResultResult keeps its cost as a String.
     */
    @SerializedName("cost")
    private int mCost;

    public int getId() {
        return mId;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getUserType() {
        return mUserType;
    }

    public int getGender() {
        return mGender;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getFocusStatus() {
        return mFocusStatus;
    }

    public String getCityName() {
        return mCityName;
    }

    public int getVIPType() {
        return mVIPType;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public boolean getIsBanChat() {
        return mIsBanChat == 1;
    }

    public boolean getIsBanVoice() {
        return mIsBanVoice == 1;
    }

    public int getCost() {
        return mCost;
    }

    public void setCost(int cost) {
        mCost = cost;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUserType(int userType) {
        mUserType = userType;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public void setAddTime(long addTime) {
        mAddTime = addTime;
    }

    public void setFocusStatus(int focusStatus) {
        mFocusStatus = focusStatus;
    }

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public void setVIPType(int VIPType) {
        mVIPType = VIPType;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setIsBanChat(boolean isBanChat) {
        // Turns the boolean back into 1 or 0 so the value round-trips through getIsBanChat.
        mIsBanChat = isBanChat ? 1 : 0;
    }

    public void setIsBanVoice(boolean isBanVoice) {
        mIsBanVoice = isBanVoice ? 1 : 0;
    }
}
