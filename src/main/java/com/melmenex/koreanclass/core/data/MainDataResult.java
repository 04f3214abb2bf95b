/*
 * Parses the home data response, turning the "info" object into a CourseDataWrap. The wrapper
 * holds one banner list and five course lists, each read from its own JSON key. All five course
 * lists share the MainCourseInfo type, so the same item-handling code can serve any of them.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainDataResult extends BaseData {
        /**
         * Null when "info" is missing, so check it before calling the list getters.
         */
        @SerializedName("info")
        private CourseDataWrap mCourseDataWrap;

    public CourseDataWrap getCourseDataWrap() {
        return mCourseDataWrap;
    }

    public static class CourseDataWrap implements Serializable {

        /**
         * Each list defaults to empty, so a response that omits a section yields an empty list
         * rather than null. An explicit JSON null still replaces the default.
         */
        @SerializedName("banner")
        private List<BannerInfo> mBannerInfos = new ArrayList<>();
        @SerializedName("usercourse")
        private List<MainCourseInfo> mUserCourseInfos = new ArrayList<>();
        @SerializedName("teachercourse")
        private List<MainCourseInfo> mTeacherCourseInfos = new ArrayList<>();
        @SerializedName("classcourse")
        private List<MainCourseInfo> mClassCourseInfos = new ArrayList<>();
        @SerializedName("signcourse")
        private List<MainCourseInfo> mSignCourseInfos = new ArrayList<>();
        @SerializedName("otherteachercourse")
        private List<MainCourseInfo> mOtherTeacherCourseInfos = new ArrayList<>();

        public List<BannerInfo> getBannerInfos() {
            return mBannerInfos;
        }

        /**
         * The getters return the stored lists directly, so a caller that sorts or filters one
         * changes it for every holder of this wrapper.
         */
        public List<MainCourseInfo> getUserCourseInfos() {
            return mUserCourseInfos;
        }

        public List<MainCourseInfo> getTeacherCourseInfos() {
            return mTeacherCourseInfos;
        }

        public List<MainCourseInfo> getClassCourseInfos() {
            return mClassCourseInfos;
        }

        public List<MainCourseInfo> getSignCourseInfos() {
            return mSignCourseInfos;
        }

        public List<MainCourseInfo> getOtherTeacherCourseInfos() {
            return mOtherTeacherCourseInfos;
        }
    }


}
