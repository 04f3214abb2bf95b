/*
 * Maps the info object onto UserCourseWrap, which splits the user's courses into two
 * MainCourseInfo lists read from signcourse and teachercourse.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserCourseResult extends BaseData {

    @SerializedName("info")
    private UserCourseWrap mUserCourseWrap;

    public UserCourseWrap getUserCourseWrap() {
        return mUserCourseWrap;
    }

    public static class UserCourseWrap implements Serializable {
        /**
         * Both lists start empty, so an info object missing either key still gives a non-null
         * list; an explicit JSON null would replace it with null.
         */
        @SerializedName("signcourse")
        private List<MainCourseInfo> mSignCourses = new ArrayList<>();

        @SerializedName("teachercourse")
        private List<MainCourseInfo> mTeacherCourses = new ArrayList<>();

        public List<MainCourseInfo> getSignCourses() {
            return mSignCourses;
        }

        public List<MainCourseInfo> getTeacherCourses() {
            return mTeacherCourses;
        }
    }
}
