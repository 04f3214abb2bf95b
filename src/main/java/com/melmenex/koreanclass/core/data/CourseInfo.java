/*
 * Flat, Gson-mapped record of one course's summary fields, read straight from a JSON object with
 * no nested wrapper. The class exposes getters and no setters, so an instance stays as parsed. It
 * carries course data together with teacher profile fields such as nickname, gender and avatar. A
 * fixed serialVersionUID lets Java-serialized copies be read back after compatible edits to the
 * class.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CourseInfo implements Serializable {
    /**
     * Fixed at 1, so previously serialized instances keep deserializing as long as field changes
     * stay compatible. Changing the number makes old serialized data unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Parsed as an int here, whereas CourseDetailInfo and MainCourseInfo read "id" as a String.
     */
    @SerializedName("id")
    private int mId;
    @SerializedName("teacher_id")
    private int mTeacherId;
    @SerializedName("teacher_userid")
    private String mTeacherUserId;
    @SerializedName("title")
    private String mTitle;
    /**
     * An int in this class, while the same key is a String in CourseDetailInfo.
     */
    @SerializedName("course_type")
    private int mCourseType;
    @SerializedName("lang_type")
    private int mLangType;
    /**
     * Read from "course_hours", the same key that CourseDetailInfo stores as mLessonCount.
     */
    @SerializedName("course_hours")
    private int mClassCount;
    /**
     * The "course_starttime" string is kept as sent, with no parsing into times. With no default,
     * it is null when the key is absent.
     */
    @SerializedName("course_starttime")
    private String mStartEndTime;
    /**
     * Despite the getter name getStartTime, this holds the "class_time" value. As a long, it takes
     * numbers beyond the int range.
     */
    @SerializedName("class_time")
    private long mStartTime;
    @SerializedName("single_price")
    private int mUnitPrice;
    /**
     * An int here, while CourseDetailInfo reads "price" as a double, so a fractional price would
     * fail to parse into this field.
     */
    @SerializedName("price")
    private int mPrice;
    @SerializedName("duration")
    private int mDuration;
    @SerializedName("isclass")
    private int mCourseStatus;
    /**
     * Read from "description", whereas CourseDetailInfo reads its description from "desc".
     */
    @SerializedName("description")
    private String mDesc;
    @SerializedName("add_time")
    private long mAddTime;
    @SerializedName("chapter_id")
    private int mChapterId;
    @SerializedName("chapter_title")
    private String mChapterTitle;
    @SerializedName("section_id")
    private int mSectionId;
    @SerializedName("section_title")
    private String mSectionTitle;
    @SerializedName("position")
    private int mPosition;
    @SerializedName("sign_count")
    private int mStudentApplyCount;
    @SerializedName("textbook_id")
    private int mTextbookId;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("gender")
    private int mGender;
    @SerializedName("avatar")
    private String mAvatar;
    /**
     * The "hour_title" key feeds mIssueTitle and getIssueTitle. The Java name differs from the
     * key, so trace payloads by the key.
     */
    @SerializedName("hour_title")
    private String mIssueTitle;
    @SerializedName("status_name")
    private String mStatusName;

    public int getId() {
        return mId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public String getTeacherUserId() {
        return mTeacherUserId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getPrice() {
        return mPrice;
    }

    public int getUnitPrice() {
        return mUnitPrice;
    }

    public int getClassCount() {
        return mClassCount;
    }

    public int getCourseType() {
        return mCourseType;
    }

    public int getLangType() {
        return mLangType;
    }

    public String getStartEndTime() {
        return mStartEndTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCourseStatus() {
        return mCourseStatus;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getDesc() {
        return mDesc;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getChapterId() {
        return mChapterId;
    }

    public String getChapterTitle() {
        return mChapterTitle;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public String getSectionTitle() {
        return mSectionTitle;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getStudentApplyCount() {
        return mStudentApplyCount;
    }

    public int getTextbookId() {
        return mTextbookId;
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

    public String getIssueTitle() {
        return mIssueTitle;
    }

    public String getStatusName() {
        return mStatusName;
    }
}
