/*
 * Holds a single SignParamInfo read from the info key of the response.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class SignParamResult extends BaseData {
    @SerializedName("info")
    private SignParamInfo mSignParamInfo;

    public SignParamInfo getSignParamInfo() {
        return mSignParamInfo;
    }
}
