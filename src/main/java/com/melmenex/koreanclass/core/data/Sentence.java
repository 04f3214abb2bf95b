/*
 * One sentence within a section, with its section id, position, add time and voice link, and with
 * two text forms read from content and dialect_content. Gson fills every field, and only getters
 * are provided.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sentence implements Serializable {
    @SerializedName("id")
    private int mId;
    @SerializedName("section_id")
    private int mSectionId;
    @SerializedName("content")
    private String mContent;
    @SerializedName("dialect_content")
    private String mDialectContent;
    @SerializedName("position")
    private int mPosition;
    @SerializedName("add_time")
    private long mAddTime;
    /**
     * Filled from the voice key, although the getter exposes it as getVoiceUrl.
     */
    @SerializedName("voice")
    private String mVoiceUrl;

    public int getId() {
        return mId;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public String getContent() {
        return mContent;
    }

    public String getDialectContent() {
        return mDialectContent;
    }

    public int getPosition() {
        return mPosition;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public String getVoiceUrl() {
        return mVoiceUrl;
    }
}
