/*
 * Binds a push client id to a user on the server, retrying on failure up to a fixed number of
 * attempts before reporting to the caller. A static counter shared by every call tracks the
 * attempts. Each call increments it, and both success and the final failure reset it.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;

public class PushAPI extends BaseAPI {

    private static final String ACTION_VALUE_BIND_CID = "setcid";

    private static final String PARAM_USERID = "userid";
    private static final String PARAM_CID = "igetcid";

    private static final int MAX_REQUEST_COUNT = 5;
    private static int mBindClienIdCount = 0;

    public static void bindClienId(final String userId, final String clientId, final APIRequestListener<BaseData>
            listener) {
        // Incremented before sending, so the first attempt sees a count of 1.
        mBindClienIdCount++;
        APIGetRequest request = new APIGetRequest("http://m.lessons.example", null)
                .addQueryParam("action", ACTION_VALUE_BIND_CID)
                .addQueryParam(PARAM_USERID, userId)
                .addQueryParam(PARAM_CID, clientId);
        execute(request, BaseData.class, new APIRequestListener<BaseData>() {
            @Override
            public void onAPIRequestSuccess(BaseData response) {
                mBindClienIdCount = 0;
                if (listener != null) {
                    listener.onAPIRequestSuccess(response);
                }
            }

            @Override
            public void onAPIRequestFail(BaseData response, String error) {
                // retry until the attempt limit is reached
                if (mBindClienIdCount < MAX_REQUEST_COUNT) {
                    bindClienId(userId, clientId, listener);
                } else {
                    mBindClienIdCount = 0;
                    if (listener != null) {
                        listener.onAPIRequestFail(response, error);
                    }
                }
            }
        });
    }
}
