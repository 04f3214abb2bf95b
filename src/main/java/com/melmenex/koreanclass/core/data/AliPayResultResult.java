/*
 * Gson response whose info object reports a payment outcome as two strings, cost and issuccess.
 * The success flag stays raw text, so any check on it has to compare strings. The nested class has
 * setters as well as getters.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AliPayResultResult extends BaseData {

    public static class AliPayResult implements Serializable {

        @SerializedName("cost")
        private String mCost;
        @SerializedName("issuccess")
        private String mIsSuccess;

        public String getmIsSuccess() {
            return mIsSuccess;
        }

        public void setmIsSuccess(String mIsSuccess) {
            this.mIsSuccess = mIsSuccess;
        }

        public String getmCost() {
            return mCost;
        }

        public void setmCost(String mCost) {
            this.mCost = mCost;
        }
    }

    @SerializedName("info")
    private AliPayResult mAliPayResult;

    public AliPayResult getAliPayResult() {
        return mAliPayResult;
    }
}
