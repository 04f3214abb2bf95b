/*
 * Wraps a welcome message from the chat server, reading a count from num and an id from
 * voiceuserid; both keys are private to this class.
 */
package com.melmenex.koreanclass.core.chatserver;

import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class WelcomeData extends BaseChatServerData {
    private static final String KEY_VOICE_USER = "voiceuserid";
    private static final String KEY_NUM = "num";

    public WelcomeData(HashMap<String, Object> data) {
        super(data);
    }

    public int getNum() {
        return NumberUtils.toInt(get(KEY_NUM));
    }

    public String getVoiceUserId() {
        return get(KEY_VOICE_USER);
    }
}
