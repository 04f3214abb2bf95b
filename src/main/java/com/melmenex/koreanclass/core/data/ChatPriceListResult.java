/*
 * Response model for a list of prices for chatting with a teacher. The "info" object carries a
 * chat_time number and a "coachprice" array of CoachPriceInfo, and the outer getters forward to
 * that nested object.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取私聊老师价格列表
 */
public class ChatPriceListResult extends BaseData {
    
    /**
     * Created at construction, so the forwarding getters below have an object to read before any
     * info value is assigned.
     */
    @SerializedName("info")
    private ChatPriceList mChatPriceList = new ChatPriceList();

    public List<CoachPriceInfo> getCoachPriceInfoList() {
        return mChatPriceList.getCoachPriceInfoList();
    }

    public int getChatTime() {
        return mChatPriceList.getChatTime();
    }

    /**
     * Declared as a non-static inner class, so each instance is tied to an enclosing
     * ChatPriceListResult.
     */
    public class ChatPriceList implements Serializable {

        @SerializedName("chat_time")
        private int mChatTime;

        @SerializedName("coachprice")
        private List<CoachPriceInfo> mCoachPriceInfoList = new ArrayList<>();

        public int getChatTime() {
            return mChatTime;
        }

        public List<CoachPriceInfo> getCoachPriceInfoList() {
            return mCoachPriceInfoList;
        }
    }
}
