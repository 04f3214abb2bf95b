/*
 * Gson response that holds payment order details under info: a chat-time value, a params string
 * and an out-trade number. Gson fills the fields from their serialized names, and there are no
 * setters, so the values are only read here.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AliPayInfoResult extends BaseData {


    @SerializedName("info")
    private AliPayInfo mAliPayInfo;

    public AliPayInfo getAliPayInfo() {
        return mAliPayInfo;
    }

    public static class AliPayInfo implements Serializable {

        @SerializedName("chat_time")
        private int mChatTime;    //聊天时长

        @SerializedName("params")
        private String mParams;

        @SerializedName("out_trade_no")
        private String mOutTradeNo;


        public int getChatTime() {
            return mChatTime;
        }

        public String getParams() {
            return mParams;
        }

        public String getOutTradeNo() {
            return mOutTradeNo;
        }
    }


}
