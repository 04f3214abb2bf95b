/*
 * Wraps the one-to-one chat and textbook endpoints of the lesson server as static calls. Each
 * method builds a GET request to the same base address and picks the server operation through the
 * action query parameter. It then appends its own arguments as further query parameters and hands
 * the request to the inherited execute, together with the result class that matches the listener's
 * type. The class keeps no state, so the calls are independent and can be made in any order.
 * Results and failures come back only through the listener passed in.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.AliPayInfoResult;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.ChatInfoResult;
import com.melmenex.koreanclass.core.data.ChatPriceListResult;
import com.melmenex.koreanclass.core.data.FindChatResult;
import com.melmenex.koreanclass.core.data.InviteChatResult;
import com.melmenex.koreanclass.core.data.ReceiveChatResult;
import com.melmenex.koreanclass.core.data.SectionResult;
import com.melmenex.koreanclass.core.data.TickResult;

public class P2pChatAPI extends BaseAPI {

    public static final int TYPE_NEW = 0;
    public static final int TYPE_OLD = 1;
    /**
     * Each ACTION_ value is sent as the action query parameter and selects the server operation;
     * the PARAM_ values are the query keys the server reads.
     */
    private static final String ACTION_CHAT_INFO = "getchatinfo";
    private static final String ACTION_INVITE_CHAT = "sendsinglechat";
    private static final String ACTION_REFUSE_CHAT = "bannotification";
    private static final String ACTION_PAY_FOR_TIME = "alipaybuytime";
    private static final String ACTION_CHAT_PRICE_LIST = "getprice";
    private static final String ACTION_FIND_CHAT = "findchat";
    private static final String ACTION_RECEIVE_CHAT = "receivechat";
    private static final String ACTION_HEART_BEAT = "interval";
    private static final String ACTION_CREDIT = "chatcredit";
    private static final String ACTION_FIND_COACH = "findinstructor";
    private static final String ACTION_CHAPTER_SECTION = "textbookchaptersection";
    private static final String ACTION_SECTION_SENTENCE = "getsectionsentences";
    private static final String ACTION_UPDATE_CHAT_TIME = "updatechattime";
    private static final String PARAM_USER_ID = "userid";
    private static final String PARAM_SECTION_ID = "section_id";
    private static final String PARAM_CHAT_ID = "chat_id";
    private static final String PARAM_TYPE = "type";

    /**
     * Asks for the details of one chat by its id; the class given to execute is ChatInfoResult,
     * the same type the listener is declared with, and the two must be changed together.
     */
    public static void requestChatInfos(int chatId, APIRequestListener<ChatInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CHAT_INFO)
                .addQueryParam(PARAM_CHAT_ID, chatId);
        execute(request, ChatInfoResult.class, listener);
    }

    /**
     * Sends an invitation for the user named by userId; the id goes out as a string under the
     * userid key.
     */
    public static void inviteChat(String userId, APIRequestListener<InviteChatResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_INVITE_CHAT)
                .addQueryParam(PARAM_USER_ID, userId);
        execute(request, InviteChatResult.class, listener);
    }

    /**
     * Sends only the action, with no chat or user id, and expects a plain BaseData reply.
     */
    public static void refuseChat(APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_REFUSE_CHAT);
        execute(request, BaseData.class, listener);
    }

    /**
     * Requests payment data for buying chat time; type is sent unchanged under the type key and
     * the reply is typed as AliPayInfoResult.
     */
    public static void payForTime(int type, APIRequestListener<AliPayInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_PAY_FOR_TIME)
                .addQueryParam(PARAM_TYPE, type);
        execute(request, AliPayInfoResult.class, listener);
    }

    public static void requestChatPriceList(APIRequestListener<ChatPriceListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CHAT_PRICE_LIST);
        execute(request, ChatPriceListResult.class, listener);
    }

    /**
     * Searches for a chat of the given type; unlike findCoach, offsetid is not taken from the
     * caller but is always sent as 1.
     */
    public static void findChat(int type, APIRequestListener<FindChatResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_FIND_CHAT)
                .addQueryParam(PARAM_TYPE, type)
                .addQueryParam("offsetid", 1);
        execute(request, FindChatResult.class, listener);
    }

    public static void receiveChat(int chatId, APIRequestListener<ReceiveChatResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_RECEIVE_CHAT)
                .addQueryParam(PARAM_CHAT_ID, chatId);
        execute(request, ReceiveChatResult.class, listener);
    }

    /**
     * Sends a single heartbeat for the chat named by chatId; any repetition is up to the caller,
     * since this method issues one request per call.
     */
    public static void ticky(int chatId, APIRequestListener<TickResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_HEART_BEAT)
                .addQueryParam(PARAM_CHAT_ID, chatId);
        execute(request, TickResult.class, listener);
    }

    /**
     * Sends the chatcredit action with the user id; only success or failure comes back, through
     * BaseData.
     */
    public static void credit(String userId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CREDIT)
                .addQueryParam(PARAM_USER_ID, userId);
        execute(request, BaseData.class, listener);
    }

    /**
     * offsetId is passed straight through as offsetid, and the reply uses FindChatResult, the same
     * type as findChat.
     */
    public static void findCoach(int offsetId, APIRequestListener<FindChatResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_FIND_COACH)
                .addQueryParam("offsetid", offsetId);
        execute(request, FindChatResult.class, listener);
    }

    public static void requestChapterSection(APIRequestListener<ChapterListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CHAPTER_SECTION);
        execute(request, ChapterListResult.class, listener);
    }

    /**
     * Loads the sentences of one section; sectionId goes out under the section_id key.
     */
    public static void requestSectionSentences(int sectionId, APIRequestListener<SectionResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_SECTION_SENTENCE)
                .addQueryParam(PARAM_SECTION_ID, sectionId);
        execute(request, SectionResult.class, listener);
    }

    /**
     * chatTime is passed as an int with no unit conversion here, so the caller must supply it in
     * whatever unit the server expects.
     */
    public static void requestChatTime(String userId, int chatTime, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_UPDATE_CHAT_TIME)
                .addQueryParam(PARAM_USER_ID, userId)
                .addQueryParam("chat_time", chatTime);
        execute(request, BaseData.class, listener);
    }

}
