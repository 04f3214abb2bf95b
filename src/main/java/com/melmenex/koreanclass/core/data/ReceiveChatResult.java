/*
 * Holds the info payload describing a user in a chat: a user id, a nickname, an avatar, a numeric
 * chat id and a string chat room id. There are only getters, so Gson sets these values when it
 * reads the JSON and this class offers no way to change them afterwards.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReceiveChatResult  extends BaseData{
    @SerializedName("info")
    private ReceiveChatInfo mReceiveChatInfo;

    public ReceiveChatInfo getReceiveChatInfo() {
        return mReceiveChatInfo;
    }

    public static class ReceiveChatInfo implements Serializable {
        @SerializedName("userid")
        private String mUserId;
        @SerializedName("nickname")
        private String mNickname;
        @SerializedName("avatar")
        private String mAvatar;
        @SerializedName("chat_id")
        private int mChatId;
        @SerializedName("chat_room_id")
        private String mChatRoomId;

        public String getUserId() {
            return mUserId;
        }

        public String getNickname() {
            return mNickname;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public String getChatRoomId() {
            return mChatRoomId;
        }

        public int getChatId() {
            return mChatId;
        }
    }
}
