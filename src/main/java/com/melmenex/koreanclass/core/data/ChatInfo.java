/*
 * Serializable record of a chat between two users, filled by Gson or by the setters. It holds the
 * sender's id, nickname, avatar and gender, and the same four fields for the receiver under "to_"
 * keys.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatInfo implements Serializable {

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("avatar")
    private String mAvatar;

    @SerializedName("to_userid")
    private String mToUserId;

    @SerializedName("to_nickname")
    private String mToNickname;

    @SerializedName("to_avatar")
    private String mToAvatar;

    /**
     * Parsed as a JSON number, while to_gender below is held as a string, so comparing the two
     * genders needs a conversion.
     */
    @SerializedName("gender")
    private int mGender;

    /**
     * Like gender, it has no setter, so only deserialization fills it.
     */
    @SerializedName("to_gender")
    private String mToGender;

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getToAvatar() {
        return mToAvatar;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToUserId() {
        return mToUserId;
    }

    public String getToNickname() {
        return mToNickname;
    }

    public int getGender() {
        return mGender;
    }

    public String getToGender() {
        return mToGender;
    }

    /**
     * Setters exist only for the six id, nickname and avatar fields, so a ChatInfo built locally
     * leaves both genders at their defaults.
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setToUserId(String toUserId) {
        mToUserId = toUserId;
    }

    public void setToNickname(String toNickname) {
        mToNickname = toNickname;
    }

    public void setToAvatar(String toAvatar) {
        mToAvatar = toAvatar;
    }
}
