/*
 * Wraps a kick notice from the chat server and adds the room id to the inherited user fields.
 */
package com.melmenex.koreanclass.core.chatserver;

import java.util.HashMap;

public class KickData extends BaseChatServerData {
    public static final String KEY_ROOMID = "room_id";
    public KickData(HashMap<String, Object> data) {
        super(data);
    }

    public String getRoomId() {
        return get(KEY_ROOMID);
    }
}
