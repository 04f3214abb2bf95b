/*
 * Builds Alipay payment requests for the server. Course, new-course and VIP payments all use the
 * alipayquick action and differ in pay_type (0, 3 and 1). They also differ in whether a course id
 * or a VIP length is sent. getPayResult looks up an order by its trade number, and every call
 * builds a GET request and hands it, with the result class and listener, to execute.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.AliPayInfoResult;
import com.melmenex.koreanclass.core.data.AliPayResultResult;

/**
 * 支付宝支付相关的接口
 */

public class AliPayAPI extends BaseAPI {

    /**
     * pay_type value for payCourseNew, while payCourse and payVIP pass 0 and 1 as literals.
     */
    private static final int PAY_TYPE_NEW = 3;


    // 快捷支付
    private static final String ACTION_ALI_PAY_QUICK = "alipayquick";

    // 查询支付结果
    private static final String ACTION_ALI_PLAY_QUCK_RESULT = "aliresult";

    // 签名
    private static final String ACTION_SIGN_PARAMS = "signparams";

    // 交易编号
    private static final String PARAM_OUT_TRADE_NO = "out_trade_no";

    // 课程id
    private static final String PARAM_COURSE_ID = "course_id";

    // 邀请码
    private static final String PARAM_CODE = "invitecode";
    // 手机号码
    private static final String PARAM_MOBILE = "mobileno";

    // 支付时候填写的金额(可能没有)
    private static final String PARAM_MONEY = "money";

    // 类型(0,购买课程 1,开通VIP 3,新的课程购买)
    private static final String PARAM_PAY_TYPE = "pay_type";
    // Vip开通时间
    private static final String PARAM_VIP_TIME = "vip_time";


    public static void payCourseNew(int liveCourseId, String inviteCode, float defedPrice, String mobile, APIRequestListener<AliPayInfoResult> listener) {
        // Calls in the middle of the chain return APIRequest because a receiver gives no target
        // type, so the cast restores APIGetRequest.
        APIGetRequest request = (APIGetRequest) new APIGetRequest("http://api.example", null)
                .addQueryParam("action", ACTION_ALI_PAY_QUICK)
                .addQueryParam(PARAM_COURSE_ID, liveCourseId)
                .addQueryParam(PARAM_CODE, inviteCode)
                .addQueryParam(PARAM_MOBILE, mobile)
                .addQueryParam(PARAM_PAY_TYPE, PAY_TYPE_NEW);
        // money is added only for a positive price: 0 or a negative value leaves it out, while
        // 19.9 adds money with that value.
        if (defedPrice > 0) {
            request.addQueryParam(PARAM_MONEY, defedPrice);
        }
        execute(request, AliPayInfoResult.class, listener);
    }

    // 0,购买课程 1,开通VIP
    public static void payCourse(int courseId, String inviteCode, double defedPrice, String mobile, APIRequestListener<AliPayInfoResult> listener) {
        APIGetRequest request = (APIGetRequest) new APIGetRequest("http://api.example", null)
                .addQueryParam("action", ACTION_ALI_PAY_QUICK)
                .addQueryParam(PARAM_COURSE_ID, courseId)
                .addQueryParam(PARAM_CODE, inviteCode)
                .addQueryParam(PARAM_MOBILE, mobile)
                .addQueryParam(PARAM_PAY_TYPE, 0);
        // The same rule as payCourseNew applies, but here the price is a double.
        if (defedPrice > 0) {
            request.addQueryParam(PARAM_MONEY, defedPrice);
        }
        execute(request, AliPayInfoResult.class, listener);
    }


    // 0,购买课程 1,开通VIP
    public static void payVIP(int vipMonth, float defedPrice, String mobile, APIRequestListener<AliPayInfoResult> listener) {
        // No course id or invite code is sent for VIP; vip_time carries the month count.
        APIGetRequest request = (APIGetRequest) new APIGetRequest("http://api.example", null)
                .addQueryParam("action", ACTION_ALI_PAY_QUICK)
                .addQueryParam(PARAM_VIP_TIME, vipMonth)
                .addQueryParam(PARAM_MOBILE, mobile)
                .addQueryParam(PARAM_PAY_TYPE, 1);
        if (defedPrice > 0) {
            request.addQueryParam(PARAM_MONEY, defedPrice);
        }

        // Prints the month count, phone number and price to standard output.
        System.out.println("开通会员: 时间" + vipMonth + ",手机" + mobile + ",价格:" + defedPrice);

        execute(request, AliPayInfoResult.class, listener);
    }

    public static void getPayResult(String outTradeNo, APIRequestListener<AliPayResultResult> listener) {
        // Queries the result of an earlier payment by its trade number, and only action and
        // out_trade_no are sent.
        APIGetRequest request = (APIGetRequest) new APIGetRequest("http://api.example", null)
                .addQueryParam("action", ACTION_ALI_PLAY_QUCK_RESULT)
                .addQueryParam(PARAM_OUT_TRADE_NO, outTradeNo);

        execute(request, AliPayResultResult.class, listener);
    }

}
