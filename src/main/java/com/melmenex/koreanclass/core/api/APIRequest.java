/*
 * Base for requests that holds the target URL and a map of query parameters, while each subclass
 * decides the HTTP method in request().
 */
package com.melmenex.koreanclass.core.api;

import android.text.TextUtils;

import com.mellatec.common.lib.net.HttpRequest;
import com.mellatec.common.lib.utils.StringUtils;

import java.util.HashMap;

/**
 * API请求抽象类
 * 封装了url和QueryParams
 */

public abstract class APIRequest {
    public static final String URL_DELIMITER = "/";

    private String mUrl;

    private HashMap<String, Object> mQueryParams;

    /**
     * A null baseUrl throws. An empty or null subUrl keeps baseUrl alone, and otherwise both parts
     * go to StringUtils.join with the slash delimiter.
     */
    public APIRequest(String baseUrl, String subUrl) {
        if (baseUrl == null) throw new IllegalArgumentException("url should not be null");
        this.mUrl = baseUrl;
        if (!TextUtils.isEmpty(subUrl)) {
            this.mUrl = StringUtils.join(URL_DELIMITER, mUrl, subUrl);
        }
        this.mQueryParams = new HashMap<>();
    }

    public String getUrl() {
        return mUrl;
    }

    public HashMap<String, Object> getQueryParams() {
        return mQueryParams;
    }

    /**
     * T comes from the caller's target type and the cast is unchecked, so a wrong target type
     * fails only where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends APIRequest> T addQueryParam(String key, Object value) {
        mQueryParams.put(key, value);
        return (T) this;
    }

    public abstract HttpRequest.HttpRequestResult request();
}
