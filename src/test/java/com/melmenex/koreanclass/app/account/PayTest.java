/*
 * Robolectric tests for the VIP purchase screen and the wap recharge WebView screen, run against
 * the Backend stub and the AliPay test class. The paid flag of AliPay is reset before and after
 * each test, so a test that leaves it true cannot leak into the next one. The VIP test makes three
 * purchases. Their outcomes are set by AliPay.setPaid and PayActions.payNext, and advance moves
 * the main looper's clock so the screen's delayed polls run. The wap test fetches the recharge
 * page over HTTP and pulls out its pay link. It then hands that link to the WebView client as a
 * navigation, and SettingsActions.payWapNext decides which outcome the link reports.
 */
package com.melmenex.koreanclass.app.account;

import static com.melmenex.koreanclass.app.account.SettingsTest.loginNewUser;
import static com.melmenex.koreanclass.app.account.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alipay.android.app.sdk.AliPay;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.PayActions;
import com.melmenex.koreanclass.stub.SettingsActions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Before
    public void setUp() {
        Backend.start();
        // with paid set to false the billing SDK reports a cancel until a test flips it.
        AliPay.setPaid(false);
    }

    @After
    public void tearDown() {
        AliPay.setPaid(false);
    }

    @Test
    public void vipStaysUnpaidUnlessTheTestPaysThenItIsGranted() {
        Map<String, Object> user = loginNewUser("0");
        ApplyVIPActivity vip = Robolectric.buildActivity(ApplyVIPActivity.class).setup().get();
        assertEquals("您当前剩余的会员天数:0", SettingsTest.text(vip, R.id.vip_left_day));

        // the billing SDK answers "cancelled": an order, no polling, nothing granted
        vip.findViewById(R.id.month_3_buy).performClick();
        // orderOf finds this user's out_trade_no in the stub's payorder table, and the wait ends
        // once the SDK has been handed an order that contains it.
        waitFor(() -> AliPay.lastOrder() != null && AliPay.lastOrder().contains(orderOf(user)));
        // twelve seconds of handler time pass, so any poll that had been scheduled would have run
        // and changed the VIP state.
        advance(12);
        assertEquals("0", user.get("vip_type"));
        assertEquals(0, AccountManager.instance().getUserInfo().getVIPLevel());

        // the SDK says paid but the server never confirms: five polls, then the failure toast
        AliPay.setPaid(true);
        vip.findViewById(R.id.month_1_buy).performClick();
        // each round either sees the failure toast or advances two seconds; advance returns true,
        // so !advance(2) is false and the round only ends the wait through the toast.
        waitFor(() -> "开通会员失败，请再试一次".equals(ShadowToast.getTextOfLatestToast()) || !advance(2));
        assertEquals("0", user.get("vip_type"));
        assertEquals(0, AccountManager.instance().getUserInfo().getVIPLevel());

        // paid by the test: the server confirms and VIP is granted
        PayActions.payNext((String) user.get("userid"));
        vip.findViewById(R.id.month_3_buy).performClick();
        // polls are let through one second at a time until the screen finishes.
        waitFor(() -> vip.isFinishing() || !advance(1));
        assertEquals("开通会员成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", user.get("vip_type"));
        // a three-month purchase gives 90 × 24 × 3600 = 7,776,000 seconds.
        assertEquals(90L * 24 * 3600, ((Number) user.get("vip_endtime")).longValue());
        assertEquals(1, AccountManager.instance().getUserInfo().getVIPLevel());
        assertEquals(90L * 24 * 3600, AccountManager.instance().getUserInfo().getVIPRemainTime());
        // the screen hands apply_result = true back to its caller.
        assertTrue(shadowOf(vip).getResultIntent().getBooleanExtra("apply_result", false));
    }

    @Test
    public void wapRechargePageEndsTheScreenWithTheOutcomeOfItsPayLink() throws IOException {
        Map<String, Object> user = loginNewUser("0");
        AliWapPayActivity unpaid = open(user);
        WebView web = unpaid.findViewById(R.id.aliwap_pay_webview);
        // getLastLoadedUrl is the recharge page the activity loaded; its pay link is offered to
        // shouldOverrideUrlLoading as it would be on a tap.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, payLink(shadowOf(web).getLastLoadedUrl()));
        assertTrue(unpaid.isFinishing());
        // without payWapNext the link ends in failure: the screen finishes with RESULT_CANCELED
        // and the failure toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).getResultCode());
        assertEquals("充值失败！", ShadowToast.getTextOfLatestToast());

        SettingsActions.payWapNext((String) user.get("userid"));
        AliWapPayActivity paid = open(user);
        web = paid.findViewById(R.id.aliwap_pay_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, payLink(shadowOf(web).getLastLoadedUrl()));
        assertTrue(paid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertEquals("充值成功！", ShadowToast.getTextOfLatestToast());

        // the fail page reached by a redirect is seen as it starts loading
        AliWapPayActivity redirected = open(user);
        web = redirected.findViewById(R.id.aliwap_pay_webview);
        // only onPageStarted is called here, with no override, and the fail page must still end
        // the screen as cancelled.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://m.lessons.example/wapfail.php?reason=1", null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(redirected).getResultCode());
        assertTrue(redirected.isFinishing());
    }

    private static AliWapPayActivity open(Map<String, Object> user) {
        // the amount travels as a float extra, 50f, next to the user id.
        Intent intent = new Intent().putExtra("user_id", (String) user.get("userid")).putExtra("_money", 50f);
        return Robolectric.buildActivity(AliWapPayActivity.class, intent).setup().get();
    }

    // the href of the recharge page's pay link, fetched as the WebView would
    private static String payLink(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the whole response body into the buffer.
        in.transferTo(out);
        in.close();
        // the pattern needs id="pay" to come right before href within the tag, and it captures the
        // href value; assertTrue fails the test when the page has no such link.
        Matcher link = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(out.toString(StandardCharsets.UTF_8.name()));
        assertTrue(link.find());
        return link.group(1);
    }

    /**
     * returns the out_trade_no of the first payorder row for this user, or "none" while no row
     * exists.
     */
    private static String orderOf(Map<String, Object> user) {
        for (Map<String, Object> order : Backend.table("payorder")) {
            if (user.get("userid").equals(order.get("userid"))) {
                return (String) order.get("out_trade_no");
            }
        }
        return "none";
    }

    // lets the polling handler's delays pass; always true
    private static boolean advance(int seconds) {
        // idleFor moves the Robolectric clock forward and runs every task that falls due; the
        // boolean return lets calls sit inside waitFor conditions joined with ||.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return true;
    }
}
