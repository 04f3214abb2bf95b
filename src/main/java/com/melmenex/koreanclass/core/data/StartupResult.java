/*
 * Holds the info payload of a startup response: a chat URL, a list of start image strings, a video
 * URL with its preview image, a color version number and two money amounts. Gson fills StartupInfo
 * from keys such as singlechat_url, start_imgs and mv_url. Setters on the outer class and on
 * StartupInfo let the payload, the URLs and the image list be replaced by hand.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class StartupResult extends BaseData{
    @SerializedName("info")
    private StartupInfo mInfo;

    public StartupInfo getStartupInfo() {
        return mInfo;
    }

    public void setInfo(StartupInfo info) {
        mInfo = info;
    }

    public static class StartupInfo implements Serializable {
        @SerializedName("singlechat_url")
        private String mChatUrl;
        /**
         * Empty by default, so a missing start_imgs key gives an empty list. setImgs replaces this
         * list with the caller's reference.
         */
        @SerializedName("start_imgs")
        private ArrayList<String> mImgs = new ArrayList<String>();
        @SerializedName("mv_url")
        private String mMVUrl;
        /**
         * Read from mv_startimg and exposed through getMVPreview.
         */
        @SerializedName("mv_startimg")
        private String mMVPreview;
        @SerializedName("color_version")
        private int mColorVersion;
        @SerializedName("invitecode_money")
        private double mInViteMoney;
        @SerializedName("proxyprice")
        private double mProxyPrice;

        public String getChatUrl() {

            return mChatUrl;
        }

        public void setChatUrl(String url) {
            mChatUrl = url;
        }

        public ArrayList<String> getImgs() {
            return mImgs;
        }

        public void setImgs(ArrayList<String> urls) {
            mImgs = urls;
        }

        public String getMVUrl() {
            return mMVUrl;
        }

        public String getMVPreview() {
            return mMVPreview;
        }

        public void setMVUrl(String url) {
            mMVUrl = url;
        }

        public void setMVPreview(String uri) {
            mMVPreview = uri;
        }

        public int getColorVersion() {
            return mColorVersion;
        }

        public double getInViteMoney() {
            return mInViteMoney;
        }

        public double getProxyPrice() {
            return mProxyPrice;
        }
    }
}
