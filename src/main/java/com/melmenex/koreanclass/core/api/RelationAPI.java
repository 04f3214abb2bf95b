/*
 * Wraps follow relations and class group messaging as static calls on the lesson server. Each
 * method builds a GET request, selects the operation through the action query parameter and adds
 * its arguments as query parameters. It then passes the request to the inherited execute with a
 * result class matching the listener. The focus and fans lists share one server action and differ
 * only in the type value; the paging calls pass the caller's id through as offsetid.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.ClassInfoResult;
import com.melmenex.koreanclass.core.data.ClassMessageListResult;
import com.melmenex.koreanclass.core.data.RelationInfoResult;
import com.melmenex.koreanclass.core.data.SendClassMessageResult;
import com.melmenex.koreanclass.core.data.ToggleFocusResult;
import com.melmenex.koreanclass.core.data.UserClassResult;

public class RelationAPI extends BaseAPI {

    /**
     * Values sent as type on the focuslist action: 1 selects the list fetched by requestFocus, 2
     * the one fetched by requestFans.
     */
    private static final int TYPE_FOCUS = 1;
    private static final int TYPE_FANS = 2;

    private static final String ACTION_FOCUS_LIST = "focuslist";
    private static final String ACTION_FOCUS_SWITCH = "switchfav";
    private static final String ACTION_GET_CLASS_MESSAGE = "classgetmsg";
    private static final String ACTION_SEND_CLASS_MESSAGE = "classsendmsg";
    private static final String ACTION_CLASS_INFO = "classinfo";
    private static final String ACTION_USER_CLASS = "userclass";

    private static final String PARAM_USER_ID = "userid";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_CLASS_ID = "class_id";
    private static final String PARAM_TOKEN = "MQQ_token";
    private static final String PARAM_CONTENT = "content";
    private static final String PARAM_DURATION = "duration";
    private static final String PARAM_VOICE = "voice";


    /**
     * messageId is passed as the offsetid paging value for the class given by classId.
     */
    public static void requestClassMessageList(int classId, int messageId, APIRequestListener<ClassMessageListResult>
            listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_GET_CLASS_MESSAGE)
                .addQueryParam(PARAM_CLASS_ID, classId)
                .addQueryParam("offsetid", messageId);
        execute(request, ClassMessageListResult.class, listener);
    }

    /**
     * Text, voice duration and voice address all go as query parameters of a GET request; duration
     * is an int sent unchanged and voiceUrl is passed as given.
     */
    public static void sendClassMessage(int classId, String content, int duration, String voiceUrl, APIRequestListener<SendClassMessageResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_SEND_CLASS_MESSAGE)
                .addQueryParam(PARAM_CLASS_ID, classId)
                .addQueryParam(PARAM_CONTENT, content)
                .addQueryParam(PARAM_DURATION, duration)
                .addQueryParam(PARAM_VOICE, voiceUrl);
        execute(request, SendClassMessageResult.class, listener);
    }


    public static void requestClassInfo(int classId, APIRequestListener<ClassInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CLASS_INFO)
                .addQueryParam(PARAM_CLASS_ID, classId);
        execute(request, ClassInfoResult.class, listener);
    }

    /**
     * Sends the action alone; the caller passes no user or class id.
     */
    public static void requestUserClass(APIRequestListener<UserClassResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_USER_CLASS);
        execute(request, UserClassResult.class, listener);
    }

    /**
     * Identical to requestFans except that it sends type 1 instead of 2; both reply with
     * RelationInfoResult.
     */
    public static void requestFocus(final String userId, int id, APIRequestListener<RelationInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_FOCUS_LIST)
                .addQueryParam(PARAM_USER_ID, userId)
                .addQueryParam(PARAM_TYPE, TYPE_FOCUS)
                .addQueryParam("offsetid", id);
        execute(request, RelationInfoResult.class, listener);
    }

    public static void requestFans(final String userId, int id, APIRequestListener<RelationInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_FOCUS_LIST)
                .addQueryParam(PARAM_USER_ID, userId)
                .addQueryParam(PARAM_TYPE, TYPE_FANS)
                .addQueryParam("offsetid", id);
        execute(request, RelationInfoResult.class, listener);
    }

    /**
     * Sends only the target user id with the switchfav action and no desired state, so the caller
     * cannot pick follow or unfollow here; the outcome comes back as ToggleFocusResult.
     */
    public static void toggleFocusState(String userId, APIRequestListener<ToggleFocusResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_FOCUS_SWITCH)
                .addQueryParam(PARAM_USER_ID, userId);
        execute(request, ToggleFocusResult.class, listener);
    }
}
