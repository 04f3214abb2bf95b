/*
 * Wraps one class-session chat message, which may carry text, a voice reference with its duration,
 * and the time it was added. The duration and the time are parsed from the String form of their
 * map entries, the time as a long.
 */
package com.melmenex.koreanclass.core.chatserver;

import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class ClassChatMessageData extends BaseChatServerData {
    public static final String KEY_CONTENT = "content";
    public static final String KEY_VOICE = "voice";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_ADD_TIME = "add_time";

    public ClassChatMessageData(HashMap<String, Object> data) {
        super(data);
    }

    public String getContent() {
        return get(KEY_CONTENT);
    }

    public String getVoice() {
        return get(KEY_VOICE);
    }

    public int getDuration() {
        return NumberUtils.toInt(get(KEY_DURATION));
    }

    public long getTime() {
        return NumberUtils.toLong(get(KEY_ADD_TIME));
    }
}
