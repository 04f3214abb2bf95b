/*
 * Parses one page of followed ids: "info" becomes FocusInfo, which holds the id strings, the page
 * number and a next-page flag.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FocusIdResult extends BaseData{
    @SerializedName("info")
    private FocusInfo mFocusInfo;

    public FocusInfo getFocusInfo() {
        return mFocusInfo;
    }

    public static class FocusInfo implements Serializable {
        @SerializedName("follows")
        private List<String> mFocusIds = new ArrayList<>();
        /**
         * Stored as the raw int from "ishaspage", and getHasNextPage turns it into a boolean.
         */
        @SerializedName("ishaspage")
        private int mHasNextPage;
        @SerializedName("page")
        private int mCurrentPage;

        /**
         * True only for 1. Values such as 0, 2 or -1 all give false, so paging stops on anything
         * but 1.
         */
        public boolean getHasNextPage() {
            return mHasNextPage == 1;
        }

        public int getCurrentPage() {
            return mCurrentPage;
        }

        public List<String> getFocusIds() {
            return mFocusIds;
        }
    }
}
