/*
 * Maps the info object of a teacher-detail reply onto TeacherDetailInfo, which holds profile
 * fields, rating figures, follow and VIP state, and a course list. Several numeric values are
 * stored as the text received and only converted through NumberUtils when their getters run.
 * setFocusStatus is the only mutator, so the follow state is the one value callers can change in
 * place.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeacherDetailInfoResult extends BaseData {
    /**
     * Stays null when the reply has no info object, so callers must check the result of
     * getTeacherDetailInfo before using it.
     */
    @SerializedName("info")
    private TeacherDetailInfo mTeacherDetailInfo;

    public TeacherDetailInfo getTeacherDetailInfo() {
        return mTeacherDetailInfo;
    }

    public static class TeacherDetailInfo implements Serializable {
        @SerializedName("id")
        private int mId;
        @SerializedName("userid")
        private String mUserId;
        /**
         * rate, student_count, rate_count, add_time, cert_type and gender are kept as strings;
         * their getters convert them to numbers on every call.
         */
        @SerializedName("rate")
        private String mRate;
        @SerializedName("student_count")
        private String mStudentCount;
        @SerializedName("rate_count")
        private String mRatePeopleCount;
        @SerializedName("description")
        private String mDescription;
        @SerializedName("add_time")
        private String mAddTime;
        @SerializedName("avatar")
        private String mAvatar;
        /**
         * Read as certified only when the text converts to exactly 1; any other value reads as not
         * certified.
         */
        @SerializedName("cert_type")
        private String mIsCert;
        @SerializedName("nickname")
        private String mNickName;
        @SerializedName("city_name")
        private String mCityName;
        @SerializedName("gender")
        private String mGender;
        @SerializedName("fav_type")
        private int mFocusStatus;
        @SerializedName("vip_type")
        private int mVIPLevel;
        @SerializedName("name")
        private String mName;
        /**
         * Starts as an empty list, so a reply without courselist still gives a non-null list; an
         * explicit JSON null would replace it with null.
         */
        @SerializedName("courselist")
        private List<CourseInfo> mCourseInfos = new ArrayList<>();

        public int getId() {
            return mId;
        }

        public String getUserId() {
            return mUserId;
        }

        public int getRate() {
            return NumberUtils.toInt(mRate);
        }

        public int getStudentCount() {
            return NumberUtils.toInt(mStudentCount);
        }

        public int getRatePeopleCount() {
            return NumberUtils.toInt(mRatePeopleCount);
        }

        public String getDescription() {
            return mDescription;
        }

        public long getAddTime() {
            return NumberUtils.toLong(mAddTime);
        }

        public String getAvatar() {
            return mAvatar;
        }

        public boolean getIsCert() {
            return NumberUtils.toInt(mIsCert) == 1;
        }

        public String getNickName() {
            return mNickName;
        }

        public String getCityName() {
            return mCityName;
        }

        /**
         * Converts gender to an int here, whereas TeacherInfo.getGender returns the raw string.
         */
        public int getGender() {
            return NumberUtils.toInt(mGender);
        }

        public int getFocusStatus() {
            return mFocusStatus;
        }

        public int getVIPLevel() {
            return mVIPLevel;
        }

        public String getName() {
            return mName;
        }

        public void setFocusStatus(int focusStatus) {
            mFocusStatus = focusStatus;
        }

        public List<CourseInfo> getCourseInfos() {
            return mCourseInfos;
        }
    }
}
