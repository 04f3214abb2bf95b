/*
 * Read-only view over a chat server data map that describes a channel, exposing its id, name,
 * image and password through fixed keys.
 */
package com.melmenex.koreanclass.app.plaza.chatroom;

import com.melmenex.koreanclass.core.chatserver.BaseChatServerData;
import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class ChannelSetData extends BaseChatServerData {

    public ChannelSetData(HashMap<String, Object> data) {
        super(data);
    }

    private final static String KEY_CHANNEL_ID = "channel_id";
    private final static String KEY_TITLE = "name";
    private final static String KEY_ICON = "img";
    private final static String KEY_PASSWORD = "password";

    /**
     * The map holds untyped values, so the id is converted with NumberUtils.toInt.
     */
    public int getChannelID() {
        return NumberUtils.toInt(get(KEY_CHANNEL_ID));
    }

    public String getTitle() {
        return get(KEY_TITLE);
    }

    public String getIcon() {
        return get(KEY_ICON);
    }

    public String getPassword() {
        return get(KEY_PASSWORD);
    }
}
