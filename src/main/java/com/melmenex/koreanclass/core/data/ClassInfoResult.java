/*
 * Response model whose "info" JSON object Gson reads into a ClassInfo with its member list.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class ClassInfoResult extends BaseData {

    @SerializedName("info")
    private ClassInfo mClassInfo;

    public ClassInfo getClassInfo() {
        return mClassInfo;
    }
}
