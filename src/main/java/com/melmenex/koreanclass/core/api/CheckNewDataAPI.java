/*
 * Asks the server, through the shared execute path, whether new information exists, and delivers a
 * NewDataInfoResult to the listener on the main thread.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.NewDataInfoResult;

/**
 * 检查新信息
 */
public class CheckNewDataAPI extends BaseAPI {

    private static final String VALUE_ACTION = "newinfo";

    public static void checkNewData(APIRequestListener<NewDataInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, VALUE_ACTION);
        execute(request, NewDataInfoResult.class, listener);
    }
}
