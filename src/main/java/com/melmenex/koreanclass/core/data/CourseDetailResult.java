/*
 * Holds the Gson-parsed course detail response, in which the JSON "info" object is read into the
 * nested CourseDetailInfo and exposed through one getter. CourseDetailInfo maps each JSON key to a
 * field through @SerializedName and is read back through getters. Its only setter is
 * setMaxSignCount. Because it is Serializable, the detail object can be handed whole between
 * components that pass data by Java serialization. The outer result adds this payload on top of
 * whatever BaseData defines.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseDetailResult extends BaseData {
    /**
     * Null when the response has no "info" key or sends JSON null for it, so callers check it
     * before reading any detail field.
     */
    @SerializedName("info")
    private CourseDetailInfo mCourseDetailInfo;

    public CourseDetailInfo getCourseDetailInfo() {
        return mCourseDetailInfo;
    }

    /**
     * Gson fills these fields by reflection using the annotation strings. Renaming a Java field
     * leaves parsing unchanged, but editing an annotation string changes which JSON key is read.
     */
    public static class CourseDetailInfo implements Serializable {

        /**
         * Starts as an empty list, so a response without "coursehours" still yields a list to
         * iterate. An explicit JSON null would still replace it with null.
         */
        @SerializedName("coursehours")
        private List<TimetableItem> mTimetableItems = new ArrayList<>();

        @SerializedName("sign_id")
        private int  mSignId;
        @SerializedName("id")
        private String mId;
        @SerializedName("teacher_id")
        private String mTeacherId;
        @SerializedName("teacher_userid")
        private String mTeacherUserId;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("lang_type")
        private int mLangType;
        /**
         * The "course_hours" value is parsed into an int. A non-numeric value makes Gson fail the
         * whole parse.
         */
        @SerializedName("course_hours")
        private int mLessonCount;
        /**
         * Kept as a String here, while CourseInfo reads the same "course_type" key as an int, so
         * the two classes accept different payload shapes for it.
         */
        @SerializedName("course_type")
        private String mCourseType;
        @SerializedName("single_price")
        private int mUnitPrice;
        /**
         * Parsed as a double, unlike the int "single_price" above. A fractional total such as 99.5
         * parses here but would not fit mUnitPrice.
         */
        @SerializedName("price")
        private double mPrice;
        @SerializedName("max_sign_count")
        private int mMaxSignCount;
        @SerializedName("duration")
        private int mDuration;
        @SerializedName("isclass")
        private int mLessonStatus;
        /**
         * Defaults to an empty string, so getLessonTimeDes returns "" rather than null when the
         * key is missing.
         */
        @SerializedName("course_starttime")
        private String mLessonTimeDes = "";
        /**
         * A long, so values past the int limit of 2147483647 still parse.
         */
        @SerializedName("class_time")
        private long mLessonLapse;
        @SerializedName("desc")
        private String mDesc;
        @SerializedName("position")
        private String mPosition;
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
        @SerializedName("textbook_id")
        private int mTextBookId;
        @SerializedName("teacher_nickname")
        private String mTeacherNickname;
        /**
         * The "start_hour" and "start_min" values are parsed as separate ints. Nothing here checks
         * their ranges, so any int the server sends is kept.
         */
        @SerializedName("start_hour")
        private int mStartHour;
        @SerializedName("start_min")
        private int mStartMinute;

        public String getId() {
            return mId;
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

        /**
         * Returns the double total from "price". getUnitPrice gives the int "single_price" value
         * instead.
         */
        public double getmPrice() {
            return mPrice;
        }

        public int getMaxSignCount() {
            return mMaxSignCount;
        }

        public int getUnitPrice() {
            return mUnitPrice;
        }

        public int getLessonCount() {
            return mLessonCount;
        }

        public int getTextBookId() {
            return mTextBookId;
        }

        public String getCourseType() {
            return mCourseType;
        }

        public int getLangType() {
            return mLangType;
        }

        public String getLessonTimeDes() {
            return mLessonTimeDes;
        }

        public int getDuration() {
            return mDuration;
        }

        public int getLessonStatus() {
            return mLessonStatus;
        }

        public long getLessonLapse() {
            return mLessonLapse;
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

        public String getPosition() {
            return mPosition;
        }

        public int getStartHour() {
            return mStartHour;
        }

        public int getStartMinute() {
            return mStartMinute;
        }

        public int getSignId() {
            return mSignId;
        }

        /**
         * Lets callers overwrite the parsed sign-up limit in place on this shared object.
         */
        public void setMaxSignCount(int mMaxSignCount) {
            this.mMaxSignCount = mMaxSignCount;
        }

        public String getTeacherNickname() {
            return mTeacherNickname;
        }

        /**
         * Returns the list held by the object itself, so a caller's changes are seen by every
         * other holder of this detail.
         */
        public List<TimetableItem> getTimetableItems() {
            return mTimetableItems;
        }

    }
}
