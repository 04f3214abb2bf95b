/*
 * Holds the info payload as a PrivateMessageInfo, whose getters parse the string timestamp and
 * read flag.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class SendMessageResult extends BaseData {
    @SerializedName("info")
    private PrivateMessageInfo mPrivateMessageInfo;

    public PrivateMessageInfo getPrivateMessageInfo() {
        return mPrivateMessageInfo;
    }

    public void setPrivateMessageInfo(PrivateMessageInfo info) {
        mPrivateMessageInfo = info;
    }
}
