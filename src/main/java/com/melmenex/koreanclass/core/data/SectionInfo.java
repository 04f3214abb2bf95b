/*
 * Describes one section of a chapter: its ids, position, title, audio and audio duration, its
 * counts of students, likes and shares, and the sentences it contains. Gson fills every field, and
 * the class exposes them only through getters.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionInfo implements Serializable {
    @SerializedName("id")
    private int mId;
    /**
     * Mapped from chapter_id, so getIssueId returns the id of the chapter that this section
     * belongs to.
     */
    @SerializedName("chapter_id")
    private int mIssueId;
    /**
     * Read from the position key; getIndex returns it exactly as stored, with no shift between
     * zero-based and one-based counting.
     */
    @SerializedName("position")
    private int mIndex;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("voice")
    private String mVoice;
    @SerializedName("student_count")
    private int mStudentCount;
    @SerializedName("add_time")
    private long mAddTime;
    @SerializedName("like_count")
    private int mLikeCount;
    @SerializedName("share_count")
    private int mShareCount;
    @SerializedName("voice_duration")
    private int mVoiceDuration;
    @SerializedName("sentencelist")
    private List<Sentence> mSentences = new ArrayList<Sentence>();

    public int getId() {
        return mId;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getVoice() {
        return mVoice;
    }

    public int getStudentCount() {
        return mStudentCount;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public int getShareCount() {
        return mShareCount;
    }

    public int getVoiceDuration() {
        return mVoiceDuration;
    }

    public List<Sentence> getSentences() {
        return mSentences;
    }

}
