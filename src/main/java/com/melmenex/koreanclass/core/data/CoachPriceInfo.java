/*
 * Serializable price option for chatting with a coach, which Gson reads as three integers: a type
 * code, a chat_time amount and a price. All three are exposed only through getters.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CoachPriceInfo implements Serializable {

    @SerializedName("type")
    private int mType;

    @SerializedName("chat_time")
    private int mChatTime;

    /**
     * Whole-number price as sent; no unit or currency conversion happens here.
     */
    @SerializedName("price")
    private int mPrice;

    public int getType() {
        return mType;
    }

    public int getChatTime() {
        return mChatTime;
    }

    public int getPrice() {
        return mPrice;
    }
}
