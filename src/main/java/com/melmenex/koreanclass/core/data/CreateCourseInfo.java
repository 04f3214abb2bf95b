/*
 * Gson-mapped course entry made of a name, a textbook id, a lesson count, a price and a list of
 * ChapterInfo, all exposed through getters only.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreateCourseInfo implements Serializable {
    @SerializedName("name")
    private String mName;
    @SerializedName("textbook_id")
    private int mTextBookId;
    /**
     * Here "coursehours" is parsed as an int count, while in CourseDetailInfo the same key holds a
     * list.
     */
    @SerializedName("coursehours")
    private int mLessonCount;
    @SerializedName("price")
    private int mPrice;
    /**
     * Starts empty, so getChapterInfos returns a list even when "chapters" is absent.
     */
    @SerializedName("chapters")
    private List<ChapterInfo> mChapterInfos = new ArrayList<>();

    public String getName() {
        return mName;
    }

    public int getTextBookId() {
        return mTextBookId;
    }

    public int getLessonCount() {
        return mLessonCount;
    }

    public int getPrice() {
        return mPrice;
    }

    public List<ChapterInfo> getChapterInfos() {
        return mChapterInfos;
    }
}
