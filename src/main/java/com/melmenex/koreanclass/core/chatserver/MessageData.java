/*
 * Wraps a plain chat-server message and adds only its content text to the inherited user id,
 * nickname, avatar and type.
 */
package com.melmenex.koreanclass.core.chatserver;

import java.util.HashMap;

public class MessageData extends BaseChatServerData {
    public static final String KEY_CONTENT = "content";
    public MessageData(HashMap<String, Object> data) {
        super(data);
    }

    public String getContent() {
        return get(KEY_CONTENT);
    }
}
