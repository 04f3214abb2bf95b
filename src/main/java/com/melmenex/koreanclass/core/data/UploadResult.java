/*
 * Gson fills mUploadInfo from the response's "info" object and its mUrl from that object's "url"
 * string. Either one stays null when the JSON lacks the key.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadResult extends BaseData {
    @SerializedName("info")
    private UploadInfo mUploadInfo;

    public UploadInfo getUploadInfo() {
        return mUploadInfo;
    }

    public static class UploadInfo implements Serializable {
        @SerializedName("url")
        private String mUrl;

        public String getUrl() {
            return mUrl;
        }
    }
}
