/*
 * Serializable profile of one person in a class list, which Gson reads from the annotated keys. It
 * holds user and teacher ids, course, nickname, gender, avatar, VIP level, online and ban flags,
 * city and follow type. Every field has a setter. The static from method builds an instance from a
 * TeacherInfo, so a teacher can be represented with the same type.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClassMemberInfo implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("teacher_id")
    private int mTeacherId;

    @SerializedName("course_id")
    private int mCourseId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("gender")
    private int mGender;

    @SerializedName("avatar")
    private String mAvatar;

    /**
     * Read from "vip_type", though the field and its accessors call it the VIP level; the number
     * is passed through unchanged.
     */
    @SerializedName("vip_type")
    private int mVIPLevel;

    @SerializedName("online")
    private int mIsOnline;

    @SerializedName("city")
    private String mCity;

    /**
     * Both ban flags stay plain integers here, while ClassRoomInfo turns its own ban_chat and
     * ban_voice into booleans by testing for 1.
     */
    @SerializedName("ban_chat")
    private int mIsBanChat;

    @SerializedName("ban_voice")
    private int mIsBanVoice;

    /**
     * Read from "fav_type"; the accessors call it the focus type and return the integer unchanged.
     */
    @SerializedName("fav_type")
    private int mFocusType;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getNickname() {
        return mNickname;
    }

    public int getGender() {
        return mGender;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getVIPLevel() {
        return mVIPLevel;
    }

    public int getIsOnline() {
        return mIsOnline;
    }

    public String getCity() {
        return mCity;
    }

    public int getIsBanChat() {
        return mIsBanChat;
    }

    public int getIsBanVoice() {
        return mIsBanVoice;
    }

    public void setIsBanChat(int isBanChat) {
        mIsBanChat = isBanChat;
    }

    public void setIsBanVoice(int isBanVoice) {
        mIsBanVoice = isBanVoice;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setTeacherId(int teacherId) {
        mTeacherId = teacherId;
    }

    public void setCourseId(int courseId) {
        mCourseId = courseId;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setVIPLevel(int VIPLevel) {
        mVIPLevel = VIPLevel;
    }

    public void setIsOnline(int isOnline) {
        mIsOnline = isOnline;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public int getFocusType() {
        return mFocusType;
    }

    public void setFocusType(int focusType) {
        mFocusType = focusType;
    }

    /**
     * Copies the teacher's id, city, user id, avatar, nickname and VIP level, and puts the same
     * teacher id into both id and teacherId. Online is always set to 1 whatever the teacher's
     * actual state, while courseId, the ban flags and focusType keep their default of 0.
     */
    public static ClassMemberInfo from(TeacherInfo teacherInfo) {
        ClassMemberInfo classMemberInfo = new ClassMemberInfo();
        classMemberInfo.setId(teacherInfo.getId());
        classMemberInfo.setCity(teacherInfo.getCity());
        classMemberInfo.setUserId(teacherInfo.getUserId());
        classMemberInfo.setAvatar(teacherInfo.getAvatar());
        classMemberInfo.setNickname(teacherInfo.getNickName());
        classMemberInfo.setIsOnline(1);
        // Integer.parseInt turns the teacher's string gender into an int, so "1" becomes 1. A
        // null, empty or non-numeric value throws NumberFormatException, and no instance is
        // returned.
        classMemberInfo.setGender(Integer.parseInt(teacherInfo.getGender()));
        classMemberInfo.setTeacherId(teacherInfo.getId());
        classMemberInfo.setVIPLevel(teacherInfo.getVIPLevel());
        return classMemberInfo;
    }
}
