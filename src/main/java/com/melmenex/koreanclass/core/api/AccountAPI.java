/*
 * Calls the account endpoints of the server. Each static method builds a request against the same
 * base URL and puts an action query parameter that picks the operation. It then adds its own
 * fields and passes the request, the result class and the listener to execute. Login, register and
 * requestUserInfo send their fields as POST body values; the other methods use GET and put every
 * field in the query string.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.FindPasswordResult;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.ModifyPasswordResult;
import com.melmenex.koreanclass.core.data.RandomNickNameResult;
import com.melmenex.koreanclass.core.data.UserIncomeResult;

/**
 * 用户相关的API的调用
 */

public class AccountAPI extends BaseAPI{
    /**
     * SNS type codes for the snstype parameter of loginBySNS; the values are not contiguous.
     */
    public static final int SNS_TYPE_SINA = 1;
    public static final int SNS_TYPE_QQ = 6;
    public static final int SNS_TYPE_WEIXIN = 7;

    /**
     * Values for the action query parameter; each of the ten methods below sends exactly one of
     * these, and none is shared.
     */
    private static final String VALUE_ACTION_LOGIN = "login";
    private static final String VALUE_ACTION_FIND_PASSWORD = "subnewpassword";
    private static final String VALUE_ACTION_MODIFY_PASSWORD = "changepassword";
    private static final String VALUE_ACTION_REGISTER = "register";
    private static final String VALUE_ACTION_RANDOM_NICKNAME = "randnickname";
    private static final String VALUE_ACTION_LOGIN_SNS = "loginbysns";  // sns的登录参数
    private static final String VALUE_ACTION_AUTHCODE = "getauthcode";  // 获取验证码
    private static final String VALUE_ACTION_USERINFO = "getuserinfo";  // 获取用户信息

    private static final String VALUE_ACTION_MODIFY_USERINFO = "full"; // 修改个人资料

    private static final String VALUE_ACTION_INCOME = "userbalance"; // 用户收入


    /**
     * Field names as sent to the server. PARAM_PASSWORD also carries the new password in
     * findPassword, while modifyPassword uses PARAM_NEW_PASSWORD.
     */
    private static final String PARAM_MOBILE_NO = "mobileno";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_OLD_PASSWORD = "oldpassword";
    private static final String PARAM_NEW_PASSWORD = "newpassword";
    private static final String PARAM_NICKNAME = "nickname";
    private static final String PARAM_AUTH_CODE = "authcode";
    private static final String PARAM_SNS_ID = "snsid"; // 第三方登陆的id
    private static final String PARAM_SNS_TYPE = "snstype";  // 第三方登陆的类型
    private static final String PARAM_AVATAR = "avatar";  // 头像
    private static final String PARAM_USERID = "userid";  // Userid

    private static final String PARAM_BIRTHDAY = "birthday";  // 生日
    private static final String PARAM_GENDER = "gender";  // 性别
    private static final String PARAM_JOB = "job";  // 工作
    private static final String PARAM_CITY_ID = "city_id";  // 城市id
    private static final String PARAM_PROV_ID = "prov_id";  // 省id
    private static final String PARAM_TOKEN = "apnstoken";  // Token
    private static final String PARAM_LABEL = "signature";  // 个性签名

    private static final String PARAM_START_TIME = "starttime";  // 开始日期
    private static final String PARAM_END_TIME = "endtime";  // 结束日期


    public static void login(String mobileNumber, String password, APIRequestListener<LoginResult> listener) {
        // addQueryParam infers APIPostRequest from this assignment, so action goes into the URL
        // while the credentials below go into the POST body.
        APIPostRequest request = new APIPostRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_LOGIN);

        request.addPostParam(PARAM_MOBILE_NO, mobileNumber);
        request.addPostParam(PARAM_PASSWORD, password);

        // Passes LoginResult.class, which matches the listener's type parameter.
        execute(request, LoginResult.class, listener);
    }


    public static void register(String mobileNumber, String password, String authCode, String nickName, int gender, APIRequestListener<LoginResult> listener) {
        APIPostRequest request = new APIPostRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_REGISTER);

        request.addPostParam(PARAM_MOBILE_NO, mobileNumber);
        request.addPostParam(PARAM_PASSWORD, password);
        request.addPostParam(PARAM_NICKNAME, nickName);
        // gender is an int here but a String in modifyUserInfo, and both are sent under the same
        // gender name.
        request.addPostParam(PARAM_GENDER, gender);
        request.addPostParam(PARAM_AUTH_CODE, authCode);

        execute(request, LoginResult.class, listener);
    }

    // 通过第三方登录
    public static void loginBySNS(String snsid, int snsType, int gender, String avatar, String nickName, String token, APIRequestListener<LoginResult> listener) {
        // All seven values, including the token and avatar, travel as GET query parameters, and
        // the int values are boxed as Integer in the map.
        APIGetRequest request = new APIGetRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_LOGIN_SNS);

        request.addQueryParam(PARAM_SNS_ID, snsid);
        request.addQueryParam(PARAM_SNS_TYPE, snsType);
        request.addQueryParam(PARAM_GENDER, gender);
        request.addQueryParam(PARAM_AVATAR, avatar);
        request.addQueryParam(PARAM_NICKNAME, nickName);
        request.addQueryParam(PARAM_TOKEN, token);

        execute(request, LoginResult.class, listener);
    }

    /**
     * Fetches a user's profile by id and uses the same LoginResult class as login for the reply.
     */
    public static void requestUserInfo(String userId, APIRequestListener<LoginResult> listener) {
        APIPostRequest request = new APIPostRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_USERINFO);

        request.addPostParam(PARAM_USERID, userId);

        execute(request, LoginResult.class, listener);
    }


    // 找回密码
    public static void findPassword(String mobileNumber, String newPassword, String authCode, APIRequestListener<FindPasswordResult> listener) {
        // The new password is sent under the password field, the same name login uses, next to the
        // mobile number and auth code.
        APIGetRequest request = new APIGetRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_FIND_PASSWORD);

        request.addQueryParam(PARAM_MOBILE_NO, mobileNumber);
        request.addQueryParam(PARAM_PASSWORD, newPassword);
        request.addQueryParam(PARAM_AUTH_CODE, authCode);

        execute(request, FindPasswordResult.class, listener);
    }

    // 修改密码
    public static void modifyPassword(String oldpassword, String newpassword, APIRequestListener<ModifyPasswordResult> listener) {
        // Sends only the old and new passwords; no user id or mobile number is added to this
        // request.
        APIGetRequest request = new APIGetRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_MODIFY_PASSWORD);

        request.addQueryParam(PARAM_OLD_PASSWORD, oldpassword);
        request.addQueryParam(PARAM_NEW_PASSWORD, newpassword);

        execute(request, ModifyPasswordResult.class, listener);
    }

    // 申请验证码
    public static void requestAuthCode(String mobileNumber, APIRequestListener<BaseData> listener) {
        // Asks for a verification code for the given number, and the reply is parsed as plain
        // BaseData.
        APIGetRequest request = new APIGetRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_AUTHCODE);

        request.addQueryParam(PARAM_MOBILE_NO, mobileNumber);

        execute(request, BaseData.class, listener);
    }

    // 申请随机昵称
    public static void randomNickName(APIRequestListener<RandomNickNameResult> listener) {
        // Only the action parameter is sent.
        APIGetRequest request = new APIGetRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_RANDOM_NICKNAME);

        execute(request, RandomNickNameResult.class, listener);
    }

    // 修改个人资料
    public static void modifyUserInfo(String userId, String nickName, String gender, String birthday, String avatar, String job,
                                      String label, int cityId, int provId, APIRequestListener<BaseData> listener) {
        // Every argument is added as given with no null or empty checks, and cityId and provId are
        // boxed ints.
        APIGetRequest request = new APIGetRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_MODIFY_USERINFO);

        request.addQueryParam(PARAM_USERID, userId);
        request.addQueryParam(PARAM_NICKNAME, nickName);
        request.addQueryParam(PARAM_GENDER, gender);
        request.addQueryParam(PARAM_BIRTHDAY, birthday);
        request.addQueryParam(PARAM_AVATAR, avatar);
        request.addQueryParam(PARAM_JOB, job);
        request.addQueryParam(PARAM_LABEL, label);
        request.addQueryParam(PARAM_CITY_ID, cityId);
        request.addQueryParam(PARAM_PROV_ID, provId);

        execute(request, BaseData.class, listener);
    }

    public static void requestIncome(long starInSeconds, long endInSeconds, APIRequestListener<UserIncomeResult> listener) {
        APIGetRequest request = new APIGetRequest("http://api.example", null)
                .addQueryParam("action", VALUE_ACTION_INCOME);

        // Both bounds are longs passed through unchanged; no range check is made, so a start after
        // the end is still sent.
        request.addQueryParam(PARAM_START_TIME, starInSeconds);
        request.addQueryParam(PARAM_END_TIME, endInSeconds);

        execute(request, UserIncomeResult.class, listener);
    }
}
