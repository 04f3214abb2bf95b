/*
 * Serializable class entry holding the class and course ids, the user id and class role, the class
 * name and avatar, a content text with its time and voice value, a ban flag and an unread count.
 * Every field has a getter and a setter. Only the ban flag changes form: it is stored as an int
 * but read and written as a boolean, and every other value passes through unchanged.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserClassInfo implements Serializable {
    @SerializedName("id")
    private int mId;
    @SerializedName("class_id")
    private int mClassId;
    @SerializedName("course_id")
    private int mCourseId;
    @SerializedName("userid")
    private String mUserId;
    /**
     * add_time and time are parsed by Gson directly into longs rather than kept as text, so a
     * non-numeric value in the reply makes parsing fail.
     */
    @SerializedName("add_time")
    private long mAddTime;
    @SerializedName("classname")
    private String mClassName;
    @SerializedName("class_role")
    private int mClassRole;
    @SerializedName("avatar")
    private String mAvatar;
    @SerializedName("content")
    private String mContent;
    @SerializedName("time")
    private long mTime;
    @SerializedName("voice")
    private String mVoice;
    /**
     * getIsBan is true only for 1, and setIsBan writes 1 or 0, so any other received value, such
     * as 2, reads as false.
     */
    @SerializedName("is_ban")
    private int mIsBan;
    /**
     * Mapped from the unreads key.
     */
    @SerializedName("unreads")
    private int mUnRed;

    public int getId() {
        return mId;
    }

    public int getClassId() {
        return mClassId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getClassRole() {
        return mClassRole;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getContent() {
        return mContent;
    }

    public long getTime() {
        return mTime;
    }

    public String getVoice() {
        return mVoice;
    }

    public boolean getIsBan() {
        return mIsBan == 1;
    }

    public int getUnRed() {
        return mUnRed;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setClassId(int classId) {
        mClassId = classId;
    }

    public void setCourseId(int courseId) {
        mCourseId = courseId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setClassRole(int classRole) {
        mClassRole = classRole;
    }

    public void setAddTime(long addTime) {
        mAddTime = addTime;
    }

    public void setClassName(String className) {
        mClassName = className;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setVoice(String voice) {
        mVoice = voice;
    }

    public void setIsBan(boolean isBan) {
        mIsBan = isBan ? 1 : 0;
    }


    public void setUnRed(int unRed) {
        mUnRed = unRed;
    }
}
