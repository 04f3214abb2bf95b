/*
 * Handles private-message operations: fetching conversation history and the recent-message list,
 * sending messages, and deleting or clearing them. Each is built as a request to the shared host
 * and run through BaseAPI.execute. sendMessage alone uses POST with body fields; the others are
 * GET queries. connectChat makes no HTTP call; it hands the user id and nickname to an
 * UltraNetConnection for the chat server.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.LastMessageResult;
import com.melmenex.koreanclass.core.data.MessageUserInfoListResult;
import com.melmenex.koreanclass.core.data.SendMessageResult;

import java.util.HashMap;

/**
 * 消息相关服务
 */
public class MessageAPI extends BaseAPI {

    private static final String VALUE_ACTION_GETMESSAGE = "getmessage";
    private static final String VALUE_ACTION_LAST_MESSAGE = "getlastmessage";
    private static final String VALUE_ACTION_MSG_USER_LIST = "getmsguser";
    private static final String VALUE_ACTION_SEND_MESSAGE = "sendmessage";
    private static final String VALUE_ACTION_DELETE_MESSAGE = "delmessage";
    private static final String VALUE_ACTION_CLEAR_ALL_MESSAGE = "clearmessage";

    /**
     * Both PARAM_OFFSETID here and the inherited PARAM_OFFSET_ID hold "offsetid".
     */
    public static final String PARAM_FROMID = "fromid";
    public static final String PARAM_TOID = "toid";
    public static final String PARAM_MESSAGE_ID = "id";
    public static final String PARAM_NICKNAME = "nickname";
    public static final String PARAM_MSG = "msg";
    public static final String PARAM_VOICE = "voice";
    public static final String PARAM_DURATION = "duration";
    public static final String PARAM_USERID = "userid";
    public static final String PARAM_OFFSETID = "offsetid";

    /**
     * 获取最新聊天内容
     */
    public static void getLastMessage(String fromId, String toId, int offsetid, APIRequestListener<LastMessageResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION_LAST_MESSAGE);
        request.addQueryParam(PARAM_FROMID, fromId);
        request.addQueryParam(PARAM_TOID, toId);
        request.addQueryParam(PARAM_OFFSETID, 0);
        request.addQueryParam(PARAM_OFFSETID, offsetid);

        execute(request, LastMessageResult.class, listener);
    }

    /**
     * 发送消息
     */
    public static void sendMessage(String fromId, String toId, String message, String voice, int duration, APIRequestListener<SendMessageResult> listener) {
        APIPostRequest request = new APIPostRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION_SEND_MESSAGE);
        request.addPostParam(PARAM_FROMID, fromId);
        request.addPostParam(PARAM_TOID, toId);
        request.addPostParam(PARAM_VOICE, voice);
        request.addPostParam(PARAM_DURATION, duration);
        request.addPostParam(PARAM_MSG, message);

        execute(request, SendMessageResult.class, listener);
    }

    /**
     * 连接到聊天服务器
     */
    public static void connectChat(UltraNetConnection connection, String chatUrl, String userId, String nickName) {
        HashMap<String, Object> connParam = new HashMap<>();
        connParam.put("userid", userId);
        connParam.put("nickname", nickName);
        connection.connect(chatUrl, connParam);

    }

    /**
     * 删除消息
     */
    public static void deleteMessage(String messageId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION_DELETE_MESSAGE);
        request.addQueryParam(PARAM_MESSAGE_ID, messageId);

        execute(request, BaseData.class, listener);
    }

    /**
     * 获取最新消息列表
     */
    public static void getMessageList(int offsetid, APIRequestListener<MessageUserInfoListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION_GETMESSAGE);
        request.addQueryParam(PARAM_OFFSETID, offsetid);

        execute(request, MessageUserInfoListResult.class, listener);
    }

    /**
     * 清空最近消息列表
     */
    public static void clearAllMessage(String userid, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION_CLEAR_ALL_MESSAGE);
        request.addQueryParam(PARAM_USERID, userid);

        execute(request, BaseData.class, listener);
    }

    /**
     * 消息列表内联系人列表
     */
    @Deprecated
    public static void getMessageUserList(APIRequestListener<MessageUserInfoListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION_MSG_USER_LIST);

        execute(request, MessageUserInfoListResult.class, listener);
    }

}
