/*
 * Describes one private message between two users, mapped by Gson from keys such as toid, fromid,
 * msg and ts. It also carries the nickname and avatar of each side and a voice clip with its
 * duration. The timestamp and the read flag are kept as the strings the JSON delivers.
 * getTimeStamp and isReaded parse them through NumberUtils, and their setters convert numbers back
 * to text. IS_UNREADED and IS_READED name the two values of that flag.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class PrivateMessageInfo implements Serializable {

    @SerializedName("id")
    private String mMessageId;

    @SerializedName("toid")
    private String mToId;

    @SerializedName("fromid")
    private String mFromId;

    @SerializedName("msg")
    private String mMessage;

    @SerializedName("ts")
    private String mTimeStamp;

    @SerializedName("isreaded")
    private String mIsReaded;

    @SerializedName("userkey")
    private String mUserKey;

    @SerializedName("fromnickname")
    private String mFromNickName;

    @SerializedName("fromavatar")
    private String mFromAvatar;

    @SerializedName("tonickname")
    private String mToNickName;

    @SerializedName("toavatar")
    private String mToAvatar;

    @SerializedName("voice")
    private String mVoice;

    @SerializedName("duration")
    private int mDuration;

    /**
     * These name the values of the read flag, but isReaded compares against the literal 1 rather
     * than IS_READED, so the constant and that literal have to stay equal.
     */
    public static final int IS_UNREADED = 0;

    public static final int IS_READED = 1;

    public String getMessageId() {
        return mMessageId;
    }

    public String getToId() {
        return mToId;
    }

    public String getFromId() {
        return mFromId;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Parses the ts string again on each call; no parsed value is kept.
     */
    public long getTimeStamp() {
        return NumberUtils.toLong(mTimeStamp);
    }

    /**
     * Any parsed value other than 1, for example 0 or 2, counts as unread.
     */
    public boolean isReaded() {
        return NumberUtils.toInt(mIsReaded) == 1;
    }

    public String getUserKey() {
        return mUserKey;
    }

    public String getVoice() {
        return mVoice;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public void setToId(String toId) {
        mToId = toId;
    }

    public void setFromId(String fromId) {
        mFromId = fromId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = NumberUtils.toString(timeStamp);
    }

    /**
     * Stores the number 1 or 0 as text through NumberUtils.toString, the same form that isReaded
     * parses back.
     */
    public void setIsReaded(boolean isReaded) {
        mIsReaded = NumberUtils.toString(isReaded ? 1 : 0);
    }

    public void setUserKey(String userKey) {
        mUserKey = userKey;
    }

    public String getFromNickName() {
        return mFromNickName;
    }

    public String getFromAvatar() {
        return mFromAvatar;
    }

    public String getToNickName() {
        return mToNickName;
    }

    public String getToAvatar() {
        return mToAvatar;
    }

    public void setFromNickName(String fromNickName) {
        mFromNickName = fromNickName;
    }

    public void setFromAvatar(String fromAvatar) {
        mFromAvatar = fromAvatar;
    }

    public void setToNickName(String toNickName) {
        mToNickName = toNickName;
    }

    public void setToAvatar(String toAvatar) {
        mToAvatar = toAvatar;
    }

    public void setVoice(String voice) {
        mVoice = voice;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

}
