/*
 * Sends user feedback to the server. The action goes in the query string and the text in the POST
 * body, then BaseAPI.execute delivers a BaseData status on the main thread.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;

public class FeedbackAPI extends BaseAPI {

    private static final String VALUE_ACTION = "feedback";
    private static final String PARAM_CONTENT = "content";

    public static void feedback(String feedback, APIRequestListener<BaseData> listener) {
        APIPostRequest request = new APIPostRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION);
        request.addPostParam(PARAM_CONTENT, feedback);
        execute(request, BaseData.class, listener);
    }

}
