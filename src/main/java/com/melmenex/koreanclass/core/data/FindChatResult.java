/*
 * Parses a chat lookup response, turning the "info" object into FindChatInfo with a room id, a
 * chat id, a section id, a count and a user list. The room id and user list have defaults, so they
 * are non-null when their keys are missing.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FindChatResult extends BaseData {
    @SerializedName("info")
    private FindChatInfo mFindChatInfo;

    public FindChatInfo getFindChatInfo() {
        return mFindChatInfo;
    }

    public static class FindChatInfo implements Serializable {
        /**
         * Defaults to "", so callers can test for emptiness instead of null when "chat_room_id" is
         * absent. A JSON null still overrides this default.
         */
        @SerializedName("chat_room_id")
        private String mChatRoomId = "";
        @SerializedName("chat_id")
        private int mChatId;
        @SerializedName("section_id")
        private int mSectionId;
        /**
         * The server's "count" is stored apart from mUserInfos, so it need not equal the list
         * size.
         */
        @SerializedName("count")
        private int mCount;
        /**
         * getUserInfos returns this same list object, so edits to it reach this instance.
         */
        @SerializedName("userlist")
        private List<UserInfo> mUserInfos = new ArrayList<>();

        public int getSectionId() {
            return mSectionId;
        }

        public int getCount() {
            return mCount;
        }

        public String getChatRoomId() {
            return mChatRoomId;
        }

        public int getChatId() {
            return mChatId;
        }

        public List<UserInfo> getUserInfos() {
            return mUserInfos;
        }
    }
}
