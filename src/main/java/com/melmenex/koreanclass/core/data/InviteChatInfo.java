/*
 * Gson-mapped invitation payload carrying a chat room id string, a numeric chat id and a section
 * id, readable through getters only.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InviteChatInfo implements Serializable {
    /**
     * Has no default, so this is null when "chat_room_id" is missing, unlike the "" default in
     * FindChatInfo.
     */
    @SerializedName("chat_room_id")
    private String mChatRoomId;
    @SerializedName("chat_id")
    private int mChatId;
    @SerializedName("section_id")
    private int mSectionId;

    public String getChatRoomId() {
        return mChatRoomId;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public int getChatId() {
        return mChatId;
    }
}
