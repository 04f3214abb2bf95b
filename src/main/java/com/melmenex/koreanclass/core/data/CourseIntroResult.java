/*
 * Carries the Gson-parsed course introduction. The "info" object becomes a CourseIntro holding a
 * title, an image, two prices, two counts and a list of LessonContent title and content pairs.
 * LessonContent is a static sibling class rather than an inner class of CourseIntro, so it can be
 * created without a CourseIntro instance.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseIntroResult extends BaseData {
    @SerializedName("info")
    private CourseIntro mCourseIntro;

    public CourseIntro getCourseIntro() {
        return mCourseIntro;
    }

    public static class CourseIntro implements Serializable{

        @SerializedName("title")
        private String mTitle;
        @SerializedName("img")
        private String mImg;
        /**
         * The "rmb" key, not "price", is what fills mPrice and getPrice.
         */
        @SerializedName("rmb")
        private int mPrice;
        @SerializedName("marketprice")
        private int mMarketPrice;
        /**
         * Empty by default, so a missing "course_content" key gives an empty list instead of null.
         */
        @SerializedName("course_content")
        private List<LessonContent> mLessonContents = new ArrayList<>();
        @SerializedName("course_hour_count")
        private int mLessonCount;
        @SerializedName("student_count")
        private int mStudentCount;

        public String getTitle() {
            return mTitle;
        }

        public String getImg() {
            return mImg;
        }

        public int getPrice() {
            return mPrice;
        }

        public int getMarketPrice() {
            return mMarketPrice;
        }

        /**
         * Returns the stored list itself, so edits by the caller change this object.
         */
        public List<LessonContent> getLessonContents() {
            return mLessonContents;
        }

        public int getLessonCount() {
            return mLessonCount;
        }

        public int getStudentCount() {
            return mStudentCount;
        }
    }

    public static class LessonContent implements Serializable{

        @SerializedName("title")
        private String mTitle;
        @SerializedName("content")
        private String mContent;

        public String getTitle() {
            return mTitle;
        }

        public String getContent() {
            return mContent;
        }
    }
}
