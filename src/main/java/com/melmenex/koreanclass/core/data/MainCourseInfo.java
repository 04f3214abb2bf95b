/*
 * Gson-mapped course card in which nearly every value, numbers included, is kept as a String, so
 * callers must parse counts and prices themselves. The one int field comes from "isover", and
 * isCourseOver reduces it to a boolean. Only mCourseId has both a getter and a setter, so every
 * other field stays as parsed.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MainCourseInfo implements Serializable {
    @SerializedName("id")
    private String mId;
    @SerializedName("teacher_id")
    private String mTeacherId;
    @SerializedName("teacher_userid")
    private String mTeacherUserId;
    @SerializedName("title")
    private String mTitle;
    /**
     * Price, lesson count, status, sign count and the other number-like values are Strings here.
     * Integer.parseInt on them throws NumberFormatException if the server sends "" or a decimal
     * such as "9.5".
     */
    @SerializedName("price")
    private String mPrice;
    @SerializedName("course_hours")
    private String mLessonCount;
    @SerializedName("course_starttime")
    private String mLessonTimeDes;
    @SerializedName("isclass")
    private String mCourseStatus;
    @SerializedName("description")
    private String mDesc;
    @SerializedName("signcount")
    private String mSignCount;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("avatar")
    private String mAvatar;
    @SerializedName("hour_title")
    private String mIssueTitle;
    @SerializedName("status_name")
    private String mStatusName;
    @SerializedName("student_count")
    private String mStudentCount;
    /**
     * The "rate" key is a String here but an int in MainTeacherInfo.
     */
    @SerializedName("rate")
    private String mRate;
    /**
     * Kept as an int so isCourseOver can compare it. A missing key leaves 0, which reads as not
     * over.
     */
    @SerializedName("isover")
    private int mIsCourseOver;
    /**
     * The "course_id" key is stored apart from "id", and this is the one field in the class that
     * has a setter.
     */
    @SerializedName("course_id")
    private String mCourseId;

    public String getmCourseId() {
        return mCourseId;
    }

    public void setmCourseId(String mCourseId) {
        this.mCourseId = mCourseId;
    }

    public String getTeacherId() {
        return mTeacherId;
    }

    public String getTeacherUserId() {
        return mTeacherUserId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getLessonCount() {
        return mLessonCount;
    }

    public String getLessonTimeDes() {
        return mLessonTimeDes;
    }

    public String getCourseStatus() {
        return mCourseStatus;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getSignCount() {
        return mSignCount;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getGender() {
        return mGender;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getIssueTitle() {
        return mIssueTitle;
    }

    public String getStatusName() {
        return mStatusName;
    }

    public String getStudentCount() {
        return mStudentCount;
    }

    public String getRate() {
        return mRate;
    }

    /**
     * True only when "isover" is exactly 1; a value of 0, 2 or anything else gives false.
     */
    public boolean isCourseOver() {
        return mIsCourseOver == 1;
    }

}
