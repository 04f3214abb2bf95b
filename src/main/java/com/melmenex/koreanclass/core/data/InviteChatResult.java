/*
 * Exposes the response's "info" object as an InviteChatInfo, which is null when that key is
 * absent.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class InviteChatResult extends BaseData {
    @SerializedName("info")
    private InviteChatInfo mInviteChatInfo;

    public InviteChatInfo getInviteChatInfo() {
        return mInviteChatInfo;
    }
}
