/*
 * Builds payment page addresses instead of sending requests, which is why it does not extend
 * BaseAPI. Both builders fill a parameter map with the user id, amount, device id and app version.
 * They add the login token only when an account is signed in, then hand the map to
 * UrlUtils.buildUrl. The other methods return fixed result addresses, and the success address is
 * shared by both payment flows.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.Env;
import com.mellatec.common.lib.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

public class RechargeAPI {

    public static final String PARAM_APP_VERSION = "version";
    public static final String PARAM_CHANNEL = "source";
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_MAC = "mac";
    public static final String PARAM_MQQ_VERSION = "MQQ_version";
    public static final String PARAM_MQQ_TOKEN = "MQQ_token";
    private static final String PARAM_MONEY = "money";
    private static final String PARAM_USERID = "userid";

    public static String ePayUrl(String userId, float money) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_USERID, userId);
        params.put(PARAM_MONEY, money);
        // Env.DEVICE_ID is sent twice, under mac and under device_id, and the app version goes
        // under MQQ_version, not version.
        params.put(PARAM_MAC, Env.DEVICE_ID);
        params.put(PARAM_DEVICE_ID, Env.DEVICE_ID);
        params.put(PARAM_MQQ_VERSION, Env.APP_VERSION);

        // Logged-out users get a URL without MQQ_token; getUserInfo is reached only after isLogin
        // returns true.
        if (AccountManager.instance().isLogin()) {
            params.put(PARAM_MQQ_TOKEN, AccountManager.instance().getUserInfo().getToken());
        }

        return UrlUtils.buildUrl("http://m.lessons.example/pay.php", params);
    }

    public static String ePaySuccessUrl() {
        return "http://successpay.lessons.example";
    }

    public static String aliWapPayUrl(String userId, float money) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_USERID, userId);
        params.put(PARAM_MONEY, money);
        params.put(PARAM_MAC, Env.DEVICE_ID);
        params.put(PARAM_DEVICE_ID, Env.DEVICE_ID);
        params.put(PARAM_MQQ_VERSION, Env.APP_VERSION);

        if (AccountManager.instance().isLogin()) {
            params.put(PARAM_MQQ_TOKEN, AccountManager.instance().getUserInfo().getToken());
        }

        // Uses the same parameters as ePayUrl, but this base already carries the action in its
        // query string and is passed to buildUrl as the domain.
        String domain = "http://m.lessons.example?action=wapalipay";
        return UrlUtils.buildUrl(domain, params);
    }

    public static String aliWapPaySuccessUrl() {
        return "http://successpay.lessons.example";
    }

    public static String aliWapPayFailUrl() {
        return "http://m.lessons.example/wapfail.php";
    }
}
