/*
 * Gson response that carries the details of one channel under its info key.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class ChannelDetailResult extends BaseData {

    @SerializedName("info")
    private ChannelInfo mChannelInfo;

    public ChannelInfo getChannelInfo() {
        return mChannelInfo;
    }

}
