/*
 * Mutable teacher summary mapped by Gson, with a getter and a setter for each of its ten fields.
 * Instances can therefore come from JSON or be built and edited in code. Its user id key is
 * camel-cased, and its rate is an int rather than a String.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MainTeacherInfo implements Serializable {
    @SerializedName("id")
    private int mId;
    /**
     * Gson matches keys exactly, so only "userId" fills this field. A payload that sends "userid"
     * or "user_id" leaves it null.
     */
    @SerializedName("userId")
    private String mUserId;
    /**
     * Separate from mId, since "id" and "teacher_id" are two distinct ints in the payload.
     */
    @SerializedName("teacher_id")
    private int mTeacherId;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("avatar")
    private String mAvatar;
    @SerializedName("city_name")
    private String mCityName;
    /**
     * An int here, so a decimal rate such as 4.5 fails to parse, while MainCourseInfo keeps "rate"
     * as a String.
     */
    @SerializedName("rate")
    private int mRate;
    @SerializedName("user_type")
    private int mUserType;
    @SerializedName("student_count")
    private int mStudentCount;
    @SerializedName("description")
    private String mDescription;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getCityName() {
        return mCityName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getUserType() {
        return mUserType;
    }

    public int getRate() {
        return mRate;
    }

    public int getStudentCount() {
        return mStudentCount;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The setter parameters share the fields' names, so the this. prefix is what makes each
     * assignment reach the field.
     */
    public void setId(int mId) {
        this.mId = mId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setTeacherId(int mTeacherId) {
        this.mTeacherId = mTeacherId;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public void setCityName(String mCityName) {
        this.mCityName = mCityName;
    }

    public void setAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public void setUserType(int mUserType) {
        this.mUserType = mUserType;
    }

    public void setRate(int mRate) {
        this.mRate = mRate;
    }

    public void setStudentCount(int mStudentCount) {
        this.mStudentCount = mStudentCount;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }
}
