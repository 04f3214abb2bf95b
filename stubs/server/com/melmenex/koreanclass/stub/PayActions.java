/*
 * Backend stand-in: the payment orders behind the billing SDK (alipayquick, aliresult). An order is created
 * unpaid and stays unpaid: only a test's own call (payNext) makes a user's next order paid. What a paid order
 * grants is up to the area that sells it, registered per pay_type with effect(); the effect runs once, on the
 * first aliresult that sees the order paid. Orders live in table "payorder".
 */
package com.melmenex.koreanclass.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PayActions {

    public interface Effect {
        /** refuses an order that can't be sold (throw Backend.Fail); may note extra fields in the order */
        void check(Backend.Call c, Map<String, Object> user, Map<String, Object> order) throws Backend.Fail;

        /** grants what the paid order bought */
        void paid(Map<String, Object> user, Map<String, Object> order);
    }

    private static final Map<Integer, Effect> EFFECTS = new ConcurrentHashMap<Integer, Effect>();
    private static final Set<String> PAY_NEXT = ConcurrentHashMap.newKeySet();
    private static boolean sRegistered;

    static synchronized void register() {
        if (sRegistered) {
            return;
        }
        sRegistered = true;
        Backend.action("alipayquick", c -> {
            Map<String, Object> user = c.requireUser();
            int payType = c.getInt("pay_type", -1);
            Effect effect = EFFECTS.get(payType);
            if (effect == null) {
                throw new Backend.Fail(1, "不支持的支付类型");
            }
            String userId = Backend.text(user.get("userid"));
            Map<String, Object> order = new LinkedHashMap<String, Object>();
            String outTradeNo = "KC" + System.currentTimeMillis() + Backend.nextId("payorder", "id");
            order.put("id", Backend.nextId("payorder", "id"));
            order.put("out_trade_no", outTradeNo);
            order.put("userid", userId);
            order.put("pay_type", payType);
            order.put("money", c.get("money"));
            order.put("invitecode", c.get("invitecode"));
            order.put("mobileno", c.get("mobileno"));
            effect.check(c, user, order);
            order.put("paid", PAY_NEXT.remove(userId));
            order.put("applied", false);
            Backend.table("payorder").add(order);

            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("out_trade_no", outTradeNo);
            info.put("params", "partner=\"stub\"&out_trade_no=\"" + outTradeNo + "\"&total_fee=\"" + order.get("money") + "\"");
            info.put("chat_time", 0);
            return info;
        });
        Backend.action("aliresult", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> order = Backend.find("payorder", "out_trade_no", c.get("out_trade_no"));
            if (order == null || !Backend.text(order.get("userid")).equals(Backend.text(user.get("userid")))) {
                throw new Backend.Fail(1, "订单不存在");
            }
            boolean paid = Boolean.TRUE.equals(order.get("paid"));
            if (paid && !Boolean.TRUE.equals(order.get("applied"))) {
                order.put("applied", true);
                EFFECTS.get(((Number) order.get("pay_type")).intValue()).paid(user, order);
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("cost", Backend.text(user.get("cost")));
            info.put("issuccess", paid ? "0" : "1");
            return info;
        });
    }

    /** what a paid order of this pay_type grants */
    public static void effect(int payType, Effect effect) {
        EFFECTS.put(payType, effect);
    }

    /** for tests only: the user's next order is paid */
    public static void payNext(String userId) {
        PAY_NEXT.add(userId);
    }

    /** whether a test made this user's next order paid (used up by the order that asks) */
    static boolean takePaid(String userId) {
        return PAY_NEXT.remove(userId);
    }
}
