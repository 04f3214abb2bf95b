/*
 * Course record with getters only, so its values come solely from Gson parsing. It holds the
 * course and teacher ids, price, start time, type and status names, hour title, and the teacher's
 * nickname, gender and avatar. Price, add time, isclass and gender arrive as strings and are
 * converted with NumberUtils in their getters, while the ids are parsed into ints directly.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class UserCourseInfo implements Serializable {
    @SerializedName("id")
    private int mId;
    @SerializedName("userid")
    private String mUserId;
    @SerializedName("course_id")
    private int mCourseId;
    @SerializedName("teacher_id")
    private int mTeacherId;
    @SerializedName("teacher_userid")
    private String mTeacherUserId;
    @SerializedName("price")
    private String mPrice;
    @SerializedName("add_time")
    private String mAddTime;
    @SerializedName("title")
    private String mTitle;
    /**
     * Returned as the raw string with no conversion, unlike add_time, which getAddTime turns into
     * a long.
     */
    @SerializedName("course_starttime")
    private String mCourseTime;
    @SerializedName("type_name")
    private String mTypeName;
    @SerializedName("status_name")
    private String mStatusName;
    @SerializedName("hour_title")
    private String mIssue;
    /**
     * getIsGoing is true only when this text converts to exactly 1.
     */
    @SerializedName("isclass")
    private String mIsGoing;
    @SerializedName("nickname")
    private String mNickName;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("avatar")
    private String mAvatar;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public String getTeacherUserId() {
        return mTeacherUserId;
    }

    public int getPrice() {
        return NumberUtils.toInt(mPrice);
    }

    public long getAddTime() {
        return NumberUtils.toLong(mAddTime);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCourseTime() {
        return mCourseTime;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public boolean getIsGoing() {
        return NumberUtils.toInt(mIsGoing) == 1;
    }

    public String getIssue() {
        return mIssue;
    }

    public String getStatusName() {
        return mStatusName;
    }

    public String getNickName() {
        return mNickName;
    }

    public int getGender() {
        return NumberUtils.toInt(mGender);
    }

    public String getAvatar(){
        return mAvatar;
    }
}
