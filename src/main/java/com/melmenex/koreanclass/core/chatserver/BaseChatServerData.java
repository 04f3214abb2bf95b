/*
 * Base for the chat-server payload wrappers. It holds the key-value map a message arrived with and
 * returns each entry as a String, and the numeric getters parse that String. Subclasses add their
 * own keys and read them through get.
 */
package com.melmenex.koreanclass.core.chatserver;

import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class BaseChatServerData {

    public static final String KEY_USERID = "userid";
    public static final String KEY_USERTYPE = "user_type";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_AVATAR = "avatar";
    /**
     * Kept by reference, not copied, so later changes to the caller's map show through; a null map
     * makes every get throw.
     */
    private HashMap<String, Object> mData;

    public BaseChatServerData(HashMap<String, Object> data) {
        mData = data;
    }

    public String get(String keyName) {
        Object obj = mData.get(keyName);
        if (obj instanceof String) {
            return (String)obj;
        }
        // A missing key or a null value becomes the four-letter text "null", not a null reference.
        return String.valueOf(obj);
    }

    public String getUserId() {
        return get(KEY_USERID);
    }

    public String getNickName() {
        return get(KEY_NICKNAME);
    }

    public String getAvatar() {
        return get(KEY_AVATAR);
    }

    public int getUserType() {
        return NumberUtils.toInt(get(KEY_USERTYPE));
    }
}
