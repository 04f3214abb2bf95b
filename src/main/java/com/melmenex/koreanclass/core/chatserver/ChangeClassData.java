/*
 * Reads the class-status flag of a chat-server message as an int by parsing the isclass entry with
 * NumberUtils.
 */
package com.melmenex.koreanclass.core.chatserver;

import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class ChangeClassData extends BaseChatServerData {
    public static final String KEY_IS_CLASS = "isclass";
    public ChangeClassData(HashMap<String, Object> data) {
        super(data);
    }

    public int courseStatus() {
        return NumberUtils.toInt(get(KEY_IS_CLASS));
    }
}
