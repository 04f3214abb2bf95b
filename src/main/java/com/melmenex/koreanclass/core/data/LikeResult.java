/*
 * Reads the "fav_count" number from a response's "info" object into LikeInfo.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LikeResult extends BaseData{
    @SerializedName("info")
    private LikeInfo mLikeInfo;

    public LikeInfo getLikeInfo() {
        return mLikeInfo;
    }

    public static class LikeInfo implements Serializable{
        /**
         * An int field has no null state, so this stays 0 when "fav_count" is missing.
         */
        @SerializedName("fav_count")
        private int mLikeCount;

        public int getLikeCount() {
            return mLikeCount;
        }
    }
}
