/*
 * Serializable message posted in a class chat, which Gson reads from the annotated keys. It holds
 * the sender's id, nickname and avatar, the class id, the time added, text content, a voice value
 * and a duration. Every field except duration has both a getter and a setter, and duration has
 * both too, so messages can also be assembled locally.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClassMessage implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("avatar")
    private String mAvatar;

    @SerializedName("class_id")
    private int mClassId;

    /**
     * Long time value from "add_time", stored as sent.
     */
    @SerializedName("add_time")
    private long mAddTime;

    @SerializedName("content")
    private String mContent;

    /**
     * Held as a string alongside content; nothing here makes the two exclusive, so a message may
     * carry both.
     */
    @SerializedName("voice")
    private String mVoice;

    /**
     * Integer length from "duration"; its unit comes from whoever produces the data, not from this
     * class.
     */
    @SerializedName("duration")
    private int mDuration;

    public int getId() {
        return mId;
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

    public int getClassId() {
        return mClassId;
    }

    public String getContent() {
        return mContent;
    }

    public String getVoice() {
        return mVoice;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setClassId(int classId) {
        mClassId = classId;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setVoice(String voice) {
        mVoice = voice;
    }

    public void setAddTime(long addTime) {
        mAddTime = addTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
