/*
 * Maps the info object of a reply onto TickInfo, whose only value is the remaining chat time read
 * from chat_time as an int.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TickResult extends BaseData {

    @SerializedName("info")
    private TickInfo mTickInfo;

    public TickInfo getTickInfo() {
        return mTickInfo;
    }

    public static class TickInfo implements Serializable {
        @SerializedName("chat_time")
        private int mRemainTime; //对象剩余时长

        public int getRemainTime() {
            return mRemainTime;
        }
    }
}
