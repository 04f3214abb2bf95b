/*
 * Stand-in for the Alipay client SDK (com.alipay.android.app.sdk.AliPay), which can't be had.
 * pay() takes no money: it answers the SDK's "user cancelled" status (6001), so nothing is paid.
 * Only a test's own call to setPaid(true) makes it answer the success status (9000).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

    private static final String NOT_PAID = "resultStatus={6001};memo={操作已经取消。};result={}";
    private static final String PAID = "resultStatus={9000};memo={};result={success=\"true\"}";

    private static volatile boolean sPaid;
    private static volatile String sLastOrder;

    public AliPay(Activity activity, Handler handler) {
    }

    /** blocks like the SDK does; call it off the main thread */
    public String pay(String orderInfo) {
        sLastOrder = orderInfo;
        return sPaid ? PAID : NOT_PAID;
    }

    /** for tests only: whether the next payments go through */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** for tests only: the order string of the last pay() call */
    public static String lastOrder() {
        return sLastOrder;
    }
}
