/*
 * Serializable teacher summary, filled either by Gson from a reply or by hand through from, which
 * copies the teacher fields out of a MainCourseInfo. Rate, student count, rating count, add time
 * and certification are held as strings. Their setters turn numbers into text with NumberUtils and
 * their getters turn the text back, so both ways of filling the object produce the same stored
 * form. Every getter has a matching setter, so an instance can be patched field by field.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class TeacherInfo implements Serializable {
    @SerializedName("id")
    private int mId;
    @SerializedName("userid")
    private String mUserId;
    @SerializedName("rate")
    private String mRate;
    @SerializedName("max_sign_count")
    private int mMaxSignCount;
    @SerializedName("student_count")
    private String mStudentCount;
    @SerializedName("rate_count")
    private String mRatePeopleCount;
    /**
     * Read from the desc key, whereas TeacherDetailInfo reads its description from description.
     */
    @SerializedName("desc")
    private String mDescription;
    @SerializedName("add_time")
    private String mAddTime;
    @SerializedName("avatar")
    private String mAvatar;
    /**
     * Stored as text; setIsCert writes "1" or "0", and getIsCert is true only when the text
     * converts to 1, so the boolean round-trips.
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
    @SerializedName("sign_id")
    private int mSignId;
    @SerializedName("vip_type")
    private int mVIPLevel;
    @SerializedName("city")
    private String mCity;
    @SerializedName("room_id")
    private String mRoomId;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getRate() {
        return NumberUtils.toInt(mRate);
    }

    public int getMaxSignCount() {
        return mMaxSignCount;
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
     * Returns gender as the stored string, not as a converted number.
     */
    public String getGender() {
        return mGender;
    }

    public int getSignId() {
        return mSignId;
    }

    public int getVIPLevel() {
        return mVIPLevel;
    }

    public String getCity() {
        return mCity;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Stores the number as text through NumberUtils.toString, so getRate reads it back through
     * NumberUtils.toInt.
     */
    public void setRate(int rate) {
        mRate = NumberUtils.toString(rate);
    }

    public void setSignId(int signId) {
        mSignId = signId;
    }

    public void setMaxSignCount(int maxSignCount) {
        mMaxSignCount = maxSignCount;
    }

    public void setStudentCount(int studentCount) {
        mStudentCount = NumberUtils.toString(studentCount);
    }

    public void setRatePeopleCount(int ratePeopleCount) {
        mRatePeopleCount = NumberUtils.toString(ratePeopleCount);
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setAddTime(long addTime) {
        mAddTime = NumberUtils.toString(addTime);
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setIsCert(boolean isCert) {
        mIsCert = isCert ? "1" : "0";
    }

    public void setVIPLevel(int VIPLevel) {
        mVIPLevel = VIPLevel;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    public int getFocusStatus() {
        return mFocusStatus;
    }

    public void setFocusStatus(int focusStatus) {
        mFocusStatus = focusStatus;
    }

    /**
     * Builds a partial TeacherInfo holding only the id, nickname, avatar, gender and user id of
     * the course's teacher; every other field keeps its default of 0, false or null.
     * Integer.parseInt throws NumberFormatException when the teacher id is null or not a decimal
     * integer: "12" becomes 12, but "12a" fails.
     */
    public static TeacherInfo from(MainCourseInfo courseInfo) {
        TeacherInfo teacherInfo = new TeacherInfo();
        teacherInfo.setId(Integer.parseInt(courseInfo.getTeacherId()));
        teacherInfo.setNickName(courseInfo.getNickname());
        teacherInfo.setAvatar(courseInfo.getAvatar());
        teacherInfo.setGender(courseInfo.getGender());
        teacherInfo.setUserId(courseInfo.getTeacherUserId());

        return teacherInfo;
    }
}
