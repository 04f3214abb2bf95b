/*
 * Holds the info payload for a lesson chapter: its id, its text and the sections under it. Gson
 * fills PrepareLessonInfo from the chapter keys and fills each PrepareSection from one entry of
 * the sections array. A section's ispreview flag arrives as an int but is read and written as a
 * boolean.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrepareLessonResult extends BaseData {
    @SerializedName("info")
    private PrepareLessonInfo mPrepareLessonInfo;

    public PrepareLessonInfo getPrepareLessonInfo() {
        return mPrepareLessonInfo;
    }

    public static class PrepareLessonInfo implements Serializable {
        @SerializedName("chapter_id")
        private int mChapterId;
        @SerializedName("chapter_content")
        private String mChapterContent;
        /**
         * Starts as an empty list, so when the sections key is absent, callers iterate nothing
         * instead of meeting null.
         */
        @SerializedName("sections")
        private List<PrepareSection> mPrepareSectionList = new ArrayList<>();

        public int getChapterId() {
            return mChapterId;
        }

        public String getChapterContent() {
            return mChapterContent;
        }

        public List<PrepareSection> getPrepareSectionList() {
            return mPrepareSectionList;
        }
    }

    public static class PrepareSection implements Serializable {
        @SerializedName("id")
        private int mId;
        @SerializedName("ispreview")
        private int mIsPrepared;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("position")
        private String mPosition;

        public int getId() {
            return mId;
        }

        /**
         * True only when the stored flag is exactly 1; 0, 2 or any other number reads as false.
         */
        public boolean getIsPrepared() {
            return mIsPrepared == 1;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getPosition() {
            return mPosition;
        }

        public void setId(int id) {
            mId = id;
        }

        /**
         * Writes 1 or 0, so a value set here reads back unchanged through getIsPrepared.
         */
        public void setIsPrepared(boolean isPrepared) {
            mIsPrepared = isPrepared ? 1 : 0;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setPosition(String position) {
            mPosition = position;
        }
    }
}
