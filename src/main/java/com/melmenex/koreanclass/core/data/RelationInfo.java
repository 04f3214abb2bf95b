/*
 * Describes one user in a relation list: profile data, favourite state, the latest message and its
 * time, read state, VIP level and user type. The unreaded, gender and fav_type values arrive as
 * strings and are parsed through NumberUtils.toInt on each get. Their int setters convert back to
 * text, and unreaded and gender also have String setters that store the raw value. Values such as
 * vip_type, ts and isreaded are plain ints and longs that Gson fills directly.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class RelationInfo implements Serializable {
    public static final int STATE_ONLINE = 1;
    public static final int STATE_OFFLINE = 0;


    @SerializedName("userid")
    private String mUserId;
    @SerializedName("nickname")
    private String mNickName;
    @SerializedName("avatar")
    private String mAvatar;
    /**
     * Stored as text and parsed by getUnRed. It can be set from an int through setUnReaded or as a
     * raw string through setUnRed.
     */
    @SerializedName("unreaded")
    private String mUnRed;
    @SerializedName("id")
    private String mId;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("fav_type")
    private String mFavStatus;
    @SerializedName("msg")
    private String mLatestMessage;
    @SerializedName("vip_type")
    private int mVIPLevel;
    @SerializedName("city")
    private String mCity;
    /**
     * Read directly as a long, unlike the ts string in PrivateMessageInfo, which is parsed on each
     * access.
     */
    @SerializedName("ts")
    private long mTime;
    /**
     * A plain int with no parsing, so getIsRed returns whatever number the JSON held.
     */
    @SerializedName("isreaded")
    private int mIsRed;
    @SerializedName("voice")
    private String mVoice;
    @SerializedName("user_type")
    private int mUserType;

    public String getUserId() {
        return mUserId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getUnRed() {
        return NumberUtils.toInt(mUnRed);
    }

    public int getFavStatus() {
        return NumberUtils.toInt(mFavStatus);
    }

    public String getLatestMessage() {
        return mLatestMessage;
    }

    public int getVIPLevel() {
        return mVIPLevel;
    }

    public String getCity() {
        return mCity;
    }

    public int getIsRed() {
        return mIsRed;
    }

    public long getTime() {
        return mTime;
    }

    public String getVoice() {
        return mVoice;
    }

    public int getUserType() {
        return mUserType;
    }


    public void setUserId(String id) {
        mUserId = id;
    }

    public void setNickName(String name) {
        mNickName = name;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setUnReaded(int unReaded) {
        mUnRed = NumberUtils.toString(unReaded);
    }

    public String getId() {
        return mId;
    }

    public int getGender() {
        return NumberUtils.toInt(mGender);
    }

    public void setId(String id) {
        mId = id;
    }

    public void setGender(int gender) {
        mGender = NumberUtils.toString(gender);
    }

    public void setUnRed(String unRed) {
        mUnRed = unRed;
    }

    /**
     * Stores the text unchanged; it is turned into a number only when getGender parses it.
     */
    public void setGender(String gender) {
        mGender = gender;
    }

    public void setFavStatus(int status) {
        mFavStatus = NumberUtils.toString(status);
    }

    public void setLatestMessage(String message) {
        mLatestMessage = message;
    }

    public void setVIPLevel(int VIPLevel) {
        mVIPLevel = VIPLevel;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setIsRed(int isRed) {
        mIsRed = isRed;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setUSerType(int type) {
        mUserType = type;
    }
}
