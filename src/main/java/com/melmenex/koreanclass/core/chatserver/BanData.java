/*
 * Wraps a ban or unban notice from the chat server, reading the room id, the direction of the
 * change and the kind of ban out of the shared key map. getBanType returns the values named by the
 * two BAN_TYPE constants.
 */
package com.melmenex.koreanclass.core.chatserver;

import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class BanData extends BaseChatServerData {

    public static final String KEY_ROOMID = "room_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_BAN_TYPE = "ban_type";
    public static final int BAN_TYPE_TXT = 0;
    public static final int BAN_TYPE_VOICE = 1;

    public BanData(HashMap<String, Object> data) {
        super(data);
    }

    public String getRoomId() {
        return get(KEY_ROOMID);
    }

    /**
     * mType是 0 就是禁言 非0 是解除禁言
     */
    public boolean isBan() {
        // Only a type that NumberUtils.toInt turns into 0 counts as a ban; any other parsed value
        // counts as lifting it.
        return NumberUtils.toInt(get(KEY_TYPE)) == 0;
    }

    /**
     * 禁聊类型 0是禁文字 1是禁语音
     */
    public int getBanType() {
        return NumberUtils.toInt(get(KEY_BAN_TYPE));
    }
}
