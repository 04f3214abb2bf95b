/*
 * Carries a push notification's type, an id and a chat room id, as read from JSON by Gson. The
 * TYPE_ constants name the type codes 0 through 9. The class has only getters, so these values
 * come from the JSON alone.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushData implements Serializable {
    @SerializedName("type")
    private int mType;
    @SerializedName("id")
    private int mId;
    @SerializedName("chat_room_id")
    private String mChatRoomId;

    /**
     * TYPE_NONE is 0, which is also the value mType keeps when the JSON has no type key.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_CLASSROOM = 2;
    public static final int TYPE_CHANNEL = 3;
    public static final int TYPE_TEACHER = 4;
    public static final int TYPE_VIDEO_LIST= 5;
    public static final int TYPE_MY_COURSE= 6;
    public static final int TYPE_MY_INCOME= 7;
    public static final int TYPE_CLASS_CIRCLE= 8;
    public static final int TYPE_P2P_CHAT= 9;




    public int getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    public String getChatRoomId() {
        return mChatRoomId;
    }
}
