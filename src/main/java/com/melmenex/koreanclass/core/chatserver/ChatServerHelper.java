/*
 * Sends client requests to the chat server over an UltraNetConnection: text messages, and the
 * start and end of a voice turn. Each static method first checks that the connection exists and is
 * connected. If it is not, the method shows a toast saying the service dropped because of network
 * trouble and returns without sending. Otherwise it builds one map keyed by the constants here and
 * calls the named remote method with a null second argument.
 */
package com.melmenex.koreanclass.core.chatserver;

import com.mellatec.common.lib.utils.ToastUtils;

import java.util.HashMap;

public class ChatServerHelper {

    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_USER_ID = "userid";
    public static final String KEY_NICK_NAME = "nickname";
    public static final String METHOD_SEND_MESSAGE = "sendMessage";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_USER_TYPE = "user_type";
    public static final String KEY_BAN_NICKNAME = "bannickname";
    public static final String KEY_BAN_USERID = "banuserid";
    public static final String METHOD_SEND_PRIVATE_MESSAGE = "sendPrivateMessage";
    public static final String METHOD_START_VOICE = "startvoice";
    public static final String METHOD_END_VOICE = "endvoice";
    public static final String KEY_IS_RECONNECT = "isreconnect";

    //观众发消息
    public static void sendMessage(UltraNetConnection lastConnection,
                                   String content, String nickName,
                                   String userId, String avatar) {
        // The null test comes first so connected() is never called on a null connection; the
        // content is not queued, so a failed send is simply lost.
        if (lastConnection == null || !lastConnection.connected()) {
            ToastUtils.show("由于网络问题服务断开，请稍后重试");
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_CONTENT, content);
        params.put(KEY_USER_ID, userId);
        params.put(KEY_NICK_NAME, nickName);
        params.put(KEY_AVATAR, avatar);
        // The map is wrapped in a one-element Object array, so the remote method gets a single
        // argument that holds every field.
        lastConnection.call(METHOD_SEND_MESSAGE, null, new Object[]{params});
    }

    //开始语音
    public static void startVoice(UltraNetConnection lastConnection,
                                  String userId, String nickname) {
        if (lastConnection == null || !lastConnection.connected()) {
            ToastUtils.show("由于网络问题服务断开，请稍后重试");
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_USER_ID, userId);
        params.put(KEY_NICK_NAME, nickname);
        // Only the user id and nickname are sent; endVoice builds the same map and changes only
        // the method name.
        lastConnection.call(METHOD_START_VOICE, null, new Object[]{params});
    }

    //结束语音
    public static void endVoice(UltraNetConnection lastConnection,
                                String userId, String nickname) {
        if (lastConnection == null || !lastConnection.connected()) {
            ToastUtils.show("由于网络问题服务断开，请稍后重试");
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_USER_ID, userId);
        params.put(KEY_NICK_NAME, nickname);
        lastConnection.call(METHOD_END_VOICE, null, new Object[]{params});
    }

}
