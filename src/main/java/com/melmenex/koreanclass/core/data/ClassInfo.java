/*
 * Serializable description of a class group: its id, owner user id, course id, name, time added,
 * chat URL, ban flag and a nested list of members. Gson fills the fields from the JSON keys in the
 * annotations. The setters let callers build or patch an instance locally, for example changing
 * the ban flag.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassInfo implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("course_id")
    private int mCourseId;

    @SerializedName("classname")
    private String mClassName;

    /**
     * Long time value from "add_time", stored as sent with no unit conversion.
     */
    @SerializedName("add_time")
    private long mAddTime;

    @SerializedName("chat_url")
    private String mChatUrl;

    /**
     * Kept as the raw integer from "is_ban". ClassRoomInfo turns its ban flags into booleans, but
     * getIsBan returns this value unconverted, so callers decide which values count as banned.
     */
    @SerializedName("is_ban")
    private int mIsBan;

    /**
     * Starts as an empty list, so a ClassInfo built with new and the setters has an empty member
     * list instead of null. getMembers returns this same list object, so changes made through it
     * alter this ClassInfo.
     */
    @SerializedName("members")
    private List<Member> mMembers = new ArrayList<>();

    /**
     * One member row of the class, with its own record id separate from the user id, the class and
     * course ids, a class_role value, the time added, a nickname and an avatar. Every field has a
     * setter, so members can be assembled locally.
     */
    public static class Member implements Serializable {

        @SerializedName("id")
        private int mId;

        @SerializedName("class_id")
        private int mClassId;

        @SerializedName("course_id")
        private int mCourseId;

        @SerializedName("userid")
        private String mUserId;

        /**
         * Integer role; ClassRole defines 0 for a student and 10 for a teacher.
         */
        @SerializedName("class_role")
        private int mClassRole;

        @SerializedName("add_time")
        private long mAddTime;

        @SerializedName("nickname")
        private String mNickName;

        @SerializedName("avatar")
        private String mAvatar;

        public int getId() {
            return mId;
        }

        public int getClassId() {
            return mClassId;
        }

        public int getCourseId() {
            return mCourseId;
        }

        public String getUserId() {
            return mUserId;
        }

        public int getClassRole() {
            return mClassRole;
        }

        public long getAddTime() {
            return mAddTime;
        }

        public String getNickName() {
            return mNickName;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public void setId(int id) {
            mId = id;
        }

        public void setClassId(int classId) {
            mClassId = classId;
        }

        public void setCourseId(int courseId) {
            mCourseId = courseId;
        }

        public void setUserId(String userId) {
            mUserId = userId;
        }

        public void setClassRole(int classRole) {
            mClassRole = classRole;
        }

        public void setAddTime(long addTime) {
            mAddTime = addTime;
        }

        public void setNickName(String nickName) {
            mNickName = nickName;
        }

        public void setAvatar(String avatar) {
            mAvatar = avatar;
        }
    }

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getClassName() {
        return mClassName;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public String getChatUrl() {
        return mChatUrl;
    }

    public int getIsBan() {
        return mIsBan;
    }

    /**
     * Stores the integer as given, with no range check, matching what getIsBan returns.
     */
    public void setIsBan(int isBan) {
        mIsBan = isBan;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setCourseId(int courseId) {
        mCourseId = courseId;
    }

    public void setClassName(String className) {
        mClassName = className;
    }

    public void setAddTime(long addTime) {
        mAddTime = addTime;
    }

    public void setChatUrl(String chatUrl) {
        mChatUrl = chatUrl;
    }

    public List<Member> getMembers() {
        return mMembers;
    }
}
