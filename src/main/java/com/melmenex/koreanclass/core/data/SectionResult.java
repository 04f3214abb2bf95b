/*
 * Holds a single SectionInfo read from the info key of the response.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class SectionResult extends BaseData{
    @SerializedName("info")
    private SectionInfo mSectionInfo;

    public SectionInfo getSectionInfo() {
        return mSectionInfo;
    }
}
