/*
 * Sends the request as an HTTP GET, passing the query parameter map to HttpRequest.doGetRequest
 * apart from the URL and printing only the URL.
 */
package com.melmenex.koreanclass.core.api;

import com.mellatec.common.lib.net.HttpRequest;

/**
 * Get方式的请求类
 */

public class APIGetRequest extends APIRequest{

    public APIGetRequest(String baseUrl, String subUrl) {
        super(baseUrl, subUrl);
    }

    @Override
    public HttpRequest.HttpRequestResult request() {
        // 参数中可能含有密码,不输出
        System.out.println("接口地址:" + getUrl());
        return HttpRequest.doGetRequest(getUrl(), null, getQueryParams());
    }
}
