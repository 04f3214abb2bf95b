package com.melmenex.koreanclass.core.module.pay;

import android.text.TextUtils;

/**
 * The payment SDK's answer to pay(): "resultStatus={9000};memo={...};result={...}".
 * Only status 9000 means the payment went through; the server still has to confirm it.
 */
public class Result {

    private static final String STATUS_SUCCESS = "9000";

    private String mResultStatus;

    public Result(String rawResult) {
        mResultStatus = getValue(rawResult, "resultStatus");
    }

    public boolean isSuccess() {
        return STATUS_SUCCESS.equals(mResultStatus);
    }

    private static String getValue(String content, String key) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        int end = content.indexOf("}", start);
        return end < 0 ? null : content.substring(start, end);
    }
}
