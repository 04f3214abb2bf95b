/*
 * Response model whose "info" JSON object Gson reads into one ChatInfo, which getChatInfo returns.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class ChatInfoResult extends BaseData {

    @SerializedName("info")
    private ChatInfo mChatInfo;

    public ChatInfo getChatInfo() {
        return mChatInfo;
    }
}
