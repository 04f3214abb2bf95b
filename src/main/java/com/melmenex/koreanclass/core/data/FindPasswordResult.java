/*
 * Wraps the "info" user object of the response and lets callers replace that UserInfo after
 * parsing.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class FindPasswordResult extends BaseData {
    @SerializedName("info")
    private UserInfo mUserInfo;

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }
}
