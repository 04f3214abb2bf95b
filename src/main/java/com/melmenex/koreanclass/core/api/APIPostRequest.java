/*
 * Sends an HTTP POST: the query parameters are built into the URL, and values added through
 * addPostParam form the body map.
 */
package com.melmenex.koreanclass.core.api;

import com.mellatec.common.lib.net.HttpRequest;
import com.mellatec.common.lib.utils.UrlUtils;

import java.util.HashMap;

/**
 * Post方式的请求类
 */

public class APIPostRequest extends APIRequest{

    private HashMap<String, Object> mPostParams;

    public APIPostRequest(String baseUrl, String subUrl) {
        super(baseUrl, subUrl);
        mPostParams = new HashMap<>();
    }

    /**
     * Returns this for chaining, and a repeated key replaces the earlier value.
     */
    public APIPostRequest addPostParam(String key, Object value) {
        mPostParams.put(key, value);
        return this;
    }

    @Override
    public HttpRequest.HttpRequestResult request() {
        return HttpRequest.doPostRequest(UrlUtils.buildUrl(getUrl(), getQueryParams()), null, mPostParams);
    }
}
