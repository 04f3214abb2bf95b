/*
 * Describes one banner from a Gson response: an image, a type that says what a tap leads to, and a
 * redirect id or url. The TYPE constants name the type values from 0 to 7.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerInfo implements Serializable {

    public static final int TYPE_NO_ACTION = 0;
    public static final int TYPE_WEB = 1;
    public static final int TYPE_CLASS_ROOM = 2;
    public static final int TYPE_CHAT_ROOM = 3;
    public static final int TYPE_TEACHER_INFO = 4;
    public static final int TYPE_COURSE_INFO = 5;
    public static final int TYPE_VIDEO_LIST = 6;
    public static final int TYPE_COURSE_INTRO = 7;

    /**
     * Stays 0, which is TYPE_NO_ACTION, when the JSON has no type, because Gson leaves an absent
     * field at its default.
     */
    @SerializedName("type")
    private int mType;
    @SerializedName("img")
    private String mImage;
    @SerializedName("redirect_id")
    private int mId;
    @SerializedName("redirect_url")
    private String mUrl;

    public int getType() {
        return mType;
    }

    public String getImage() {
        return mImage;
    }

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setId(int id) {
        mId = id;
    }
}
