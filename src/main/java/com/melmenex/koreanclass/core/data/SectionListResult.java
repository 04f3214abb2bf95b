/*
 * Holds the info payload of a section listing: a section id, a title and the list array of
 * SectionInfo entries.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionListResult extends BaseData {
    @SerializedName("info")
    private SectionListInfo mSectionListInfo;

    public SectionListInfo getSectionListInfo() {
        return mSectionListInfo;
    }

    public static class SectionListInfo implements Serializable {
        @SerializedName("section_id")
        private int mSectionId;

        @SerializedName("title")
        private String mTitle;

        /**
         * Filled from the list key. It stays the empty list created here when that key is absent,
         * so callers can iterate without a null check.
         */
        @SerializedName("list")
        private List<SectionInfo> mSectionInfos = new ArrayList<>();

        public int getSectionId() {
            return mSectionId;
        }

        public String getTitle() {
            return mTitle;
        }

        public List<SectionInfo> getSectionInfos() {
            return mSectionInfos;
        }
    }
}
