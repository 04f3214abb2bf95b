/*
 * Holds the info payload of a class message: its id, add time and text content, a voice clip with
 * its duration, and the sender's user id, nickname and avatar. Unlike PrivateMessageInfo, which
 * keeps ts as text, this class reads add_time directly as a long. It has no setters.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SendClassMessageResult extends BaseData {
    @SerializedName("info")
    private SendClassMessageInfo mSendClassMessageInfo;

    public SendClassMessageInfo getSendClassMessageInfo() {
        return mSendClassMessageInfo;
    }

    public static class SendClassMessageInfo implements Serializable {
        /**
         * Mapped from add_time and read by Gson as a long, so getTime returns it without any
         * parsing.
         */
        @SerializedName("add_time")
        private long mTime;
        @SerializedName("id")
        private int mId;
        @SerializedName("content")
        private String mContent;
        @SerializedName("voice")
        private String mVoice;
        @SerializedName("duration")
        private int mDuration;
        @SerializedName("userid")
        private String mUserId;
        @SerializedName("nickname")
        private String mNickname;
        @SerializedName("avatar")
        private String mAvatar;

        public long getTime() {
            return mTime;
        }

        public int getId() {
            return mId;
        }

        public String getContent() {
            return mContent;
        }

        public String getVoice() {
            return mVoice;
        }

        public int getDuration() {
            return mDuration;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getNickname() {
            return mNickname;
        }

        public String getAvatar() {
            return mAvatar;
        }
    }
}
