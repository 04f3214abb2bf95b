/*
 * Wraps one chat-server push, decoded into a HashMap, and reads its fields by key through
 * BaseChatServerData.get. IChatServer builds one of these for each pushed message and matches
 * getFromId against the user being talked to. The duration and timestamp are turned into numbers
 * with NumberUtils.
 */
package com.melmenex.koreanclass.app.relation;

import com.melmenex.koreanclass.core.chatserver.BaseChatServerData;
import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

/**
 * Private message pushed by the chat server; the keys are those of PrivateMessageInfo.
 */
public class PrivateMessageData extends BaseChatServerData {
    /**
     * These keys must match the field names in the server's pushed JSON object.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_FROM_ID = "fromid";
    public static final String KEY_TO_ID = "toid";
    public static final String KEY_MSG = "msg";
    public static final String KEY_FROM_AVATAR = "fromavatar";
    public static final String KEY_FROM_NICKNAME = "fromnickname";
    public static final String KEY_VOICE = "voice";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_TS = "ts";

    public PrivateMessageData(HashMap<String, Object> data) {
        super(data);
    }

    public String getId() {
        return get(KEY_ID);
    }

    public String getFromId() {
        return get(KEY_FROM_ID);
    }

    public String getToId() {
        return get(KEY_TO_ID);
    }

    public String getMessage() {
        return get(KEY_MSG);
    }

    public String getFromAvatar() {
        return get(KEY_FROM_AVATAR);
    }

    public String getFromNickname() {
        return get(KEY_FROM_NICKNAME);
    }

    public String getVoice() {
        return get(KEY_VOICE);
    }

    /**
     * The stored value goes through get() and is then parsed by NumberUtils.toInt; getTimeStamp
     * does the same with toLong.
     */
    public int getVoiceDuration() {
        return NumberUtils.toInt(get(KEY_DURATION));
    }

    public long getTimeStamp() {
        return NumberUtils.toLong(get(KEY_TS));
    }
}
