/*
 * Base of the Gson response types. Every reply carries an action name, a status code, an error
 * message and an optional params object. The CODE constants name the status values, and
 * isLoginAtSomewhereElse tests for code 10. getExtra never hands out null and falls back to the
 * shared NULL_PARAMS.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseData implements Serializable {

    /** 请求处理成功 */
    public static final int CODE_SUCCESS = 200;
    /** 余额不足 */
    public static final int CODE_MONEY_NOT_ENOUGH = 100;
    /** 在其它地方登录了 */
    public static final int CODE_LOGIN_AT_SOMEWHERE_ELSE = 10;
    /** 被踢出聊天室 */
    public static final int CODE_KICKED_OUT = 11;

    @SerializedName("action")
    private String mAction;

    @SerializedName("code")
    private int mCode;

    @SerializedName("errormsg")
    private String mMessage;

    @SerializedName("params")
    private Params mExtra = Params.NULL_PARAMS; //如果什么参数都没有,默认使用NULL_PARAMS,尽量不要设置成null,下次使用params的时候省的再判断

    public String getAction() {
        return mAction;
    }

    public Params getExtra() {
        // The field default can still be replaced by null, for example by an explicit null params
        // in the JSON, so this check keeps the non-null rule.
        return mExtra == null ? Params.NULL_PARAMS : mExtra;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public boolean isLoginAtSomewhereElse() {
        return mCode == CODE_LOGIN_AT_SOMEWHERE_ELSE;
    }

    public static class Params implements Serializable {

        /**
         * A single instance shared by every response that lacks params, so a setOffsetId call on
         * it is seen by all of them.
         */
        public static final Params NULL_PARAMS = new Params();

        @SerializedName("offsetid")
        private int mOffsetId = 0;

        public int getOffsetId() {
            return mOffsetId;
        }

        public void setOffsetId(int offsetId) {
            mOffsetId = offsetId;
        }
    }
}
