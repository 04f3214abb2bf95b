/*
 * Minimal user record that Gson maps from nickname and userid. It has setters too, so it can also
 * be built by hand, and both values are kept as strings.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BasicUserInfo implements Serializable {

    @SerializedName("nickname")
    private String mNickName;

    @SerializedName("userid")
    private String mUserId;

    public String getUserId() {
        return mUserId;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }
}
