/*
 * Wraps a voice event; it adds nothing to the inherited user fields.
 */
package com.melmenex.koreanclass.core.chatserver;

import java.util.HashMap;

public class VoiceData extends BaseChatServerData {

    public VoiceData(HashMap<String, Object> data) {
        super(data);
    }
}
