/*
 * Describes one course chapter from a Gson response: id, position, content text, a section count,
 * a download url and its list of SectionInfo entries. The section list starts empty, so a chapter
 * without sectionlist gives an empty list.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChapterInfo implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("position")
    private int mPosition;

    @SerializedName("content")
    private String mContent;

    /**
     * The count is stored as sent, and no code here keeps it in step with the size of
     * mSectionInfos.
     */
    @SerializedName("section_count")
    private int mSectionCount;

    @SerializedName("download_url")
    private String mDownloadUrl;

    @SerializedName("sectionlist")
    private List<SectionInfo> mSectionInfos = new ArrayList<SectionInfo>();

    public int getId() {
        return mId;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getContent() {
        return mContent;
    }

    public int getSectionCount() {
        return mSectionCount;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public List<SectionInfo> getSectionInfos() {
        return mSectionInfos;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setSectionCount(int sectionCount) {
        mSectionCount = sectionCount;
    }

    /**
     * Replaces the list reference itself, so passing null undoes the empty default.
     */
    public void setSectionInfos(List<SectionInfo> sectionInfos) {
        mSectionInfos = sectionInfos;
    }
}
