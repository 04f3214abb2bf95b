/*
 * Holds the info payload with a single share_count value, read by Gson as an int. A missing key
 * leaves it at 0.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShareResult extends BaseData {
    @SerializedName("info")
    private ShareResultInfo mShareResultInfo;

    public ShareResultInfo getShareResultInfo() {
        return mShareResultInfo;
    }

    public static class ShareResultInfo implements Serializable {
        @SerializedName("share_count")
        private int mShareCount;

        public int getShareCount() {
            return mShareCount;
        }
    }
}
