/*
 * Wraps the channel room endpoints: listing, details, creation, member lists and moderation. All
 * methods except the last build a GET request. In each, the action query parameter selects the
 * server operation and the arguments become query parameters, and the request goes to the
 * inherited execute with a result class matching the listener. setChannelPreference instead uses a
 * POST request: it keeps the action, channel id, name and icon in the query string and puts only
 * the password in the request body. No state is shared between calls.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChannelDetailResult;
import com.melmenex.koreanclass.core.data.ChannelListResult;
import com.melmenex.koreanclass.core.data.ChannelMemberResult;

public class PlazaAPI extends BaseAPI {

    private static final String ACTION_CHANNEL_LIST = "channellist";
    private static final String ACTION_CHANNEL_INFO = "channelinfo";
    private static final String ACTION_CREATE_CHANNEL = "signchannel";
    private static final String ACTION_CHANNEL_MEMBERS = "channeluserlist";
    private static final String ACTION_BAN_USER = "banchanneluser";
    private static final String ACTION_KICK_USER = "kickchanneluser";
    private static final String ACTION_SET_CHANNEL_ISSUE = "setchannelnotice";
    private static final String ACTION_SET_CHANNEL_PREF = "setchannel";
    /**
     * PARAM_INTRO and PARAM_ISSUE_CONTENT both map to the notice key, so the intro sent at
     * creation and a later notice update reach the server under the same name.
     */
    private static final String PARAM_MOBILE = "mobileno";
    private static final String PARAM_CHANNEL_ICON = "img";
    private static final String PARAM_QQ = "qq";
    private static final String PARAM_INTRO = "notice";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_CHANNEL_ID = "channel_id";
    private static final String PARAM_BAN_UID = "banuid";
    private static final String PARAM_BAN_TYPE = "ban_type";
    private static final String PARAM_KICK_USER_ID = "kickuid";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_ID = "id";
    private static final String PARAM_ISSUE_CONTENT = "notice";
    private static final String PARAM_PASSWORD = "password";

    public static void requestChannelList(int offset, APIRequestListener<ChannelListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CHANNEL_LIST)
                .addQueryParam("offsetid", offset);
        execute(request, ChannelListResult.class, listener);
    }

    /**
     * Channel details are keyed by id here, while the member, ban, kick and notice calls send the
     * same channel value under channel_id.
     */
    public static void requestChannelDetailInfo(int channelId, APIRequestListener<ChannelDetailResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CHANNEL_INFO)
                .addQueryParam(PARAM_ID, channelId);
        execute(request, ChannelDetailResult.class, listener);
    }

    /**
     * All five fields are sent as query parameters of one GET request, each passed as given, and
     * the reply carries only BaseData success or failure.
     */
    public static void createChannelRoom(String name, String mobileno,
                                         String qq, String intro, String img, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CREATE_CHANNEL)
                .addQueryParam(PARAM_NAME, name)
                .addQueryParam(PARAM_MOBILE, mobileno)
                .addQueryParam(PARAM_QQ, qq)
                .addQueryParam(PARAM_INTRO, intro)
                .addQueryParam(PARAM_CHANNEL_ICON, img);
        execute(request, BaseData.class, listener);
    }

    public static void requestChannelMembers(int channelId, APIRequestListener<ChannelMemberResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_CHANNEL_MEMBERS)
                .addQueryParam(PARAM_CHANNEL_ID, channelId);
        execute(request, ChannelMemberResult.class, listener);
    }

    /**
     * The boolean is inverted into the type parameter: isBan true sends type=0 and false sends
     * type=1, so lifting a ban is the same call with isBan false; banType is a separate value sent
     * as ban_type.
     */
    public static void banUser(int channelId, String banUserId, int banType, boolean isBan, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_BAN_USER)
                .addQueryParam(PARAM_CHANNEL_ID, channelId)
                .addQueryParam(PARAM_BAN_UID, banUserId)
                .addQueryParam(PARAM_BAN_TYPE, banType)
                .addQueryParam(PARAM_TYPE, isBan ? 0 : 1);
        execute(request, BaseData.class, listener);
    }

    /**
     * Removes the user from the channel; the id goes under kickuid, not userid.
     */
    public static void kickUser(int channelId, String userId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_KICK_USER)
                .addQueryParam(PARAM_CHANNEL_ID, channelId)
                .addQueryParam(PARAM_KICK_USER_ID, userId);
        execute(request, BaseData.class, listener);
    }

    public static void setChannelIssue(int channelId, String issueContent, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_SET_CHANNEL_ISSUE)
                .addQueryParam(PARAM_CHANNEL_ID, channelId)
                .addQueryParam(PARAM_ISSUE_CONTENT, issueContent);
        execute(request, BaseData.class, listener);
    }

    /**
     * The password is set on the request object after the chain and before execute, so it travels
     * in the POST body while name, icon and channel id stay in the URL.
     */
    public static void setChannelPreference(int channelId, String name, String img, String password, APIRequestListener<BaseData> listener) {
        APIPostRequest request = new APIPostRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_SET_CHANNEL_PREF)
                .addQueryParam(PARAM_CHANNEL_ID, channelId)
                .addQueryParam(PARAM_NAME, name)
                .addQueryParam(PARAM_CHANNEL_ICON, img);
        request.addPostParam(PARAM_PASSWORD, password);
        execute(request, BaseData.class, listener);
    }
}
