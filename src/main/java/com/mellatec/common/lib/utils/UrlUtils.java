/*
 * Appends URL-encoded query parameters to a base URL, in the map's iteration order.
 */
package com.mellatec.common.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

    public static String buildUrl(String baseUrl, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return baseUrl;
        }
        StringBuilder builder = new StringBuilder(baseUrl);
        // Continues an existing query with & when the base already has a ?: buildUrl("/s?a=1", {q:
        // "x y"}) gives "/s?a=1&q=x+y".
        char separator = baseUrl.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                builder.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
