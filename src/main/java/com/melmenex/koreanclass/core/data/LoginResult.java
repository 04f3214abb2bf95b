/*
 * Wraps the response's "info" object as a UserInfo, which callers can also replace through the
 * setter.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class LoginResult extends BaseData {
    /**
     * Named codes let callers branch on meaning. Codes 101 to 105 are consecutive, while 401 and
     * 501 sit outside that run, so a new code must not reuse any of these seven values.
     */
    public static final int CODE_ERROR_PHONE = 101;
    public static final int CODE_EXIST_PHONE = 102;
    public static final int CODE_ERROR_AUTH_CODE = 103;
    public static final int CODE_DUPLICATE_NICKNAME = 104;
    public static final int CODE_ERROR_ELSE = 105;
    public static final int CODE_NOT_EXIST = 501;
    public static final int CODE_PASSWORD_ERROR = 401;
    @SerializedName("info")
    private UserInfo mUserInfo;

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }
}
