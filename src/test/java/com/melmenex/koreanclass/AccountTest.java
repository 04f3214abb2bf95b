/*
 * Drives the account screens through Robolectric against the in-process Backend, then checks both
 * the widgets and the state of the shared AccountManager. Each test puts rows into Backend tables,
 * either through addUser or through the code the register and find-password screens ask for, fills
 * and clicks the screen's views, and then polls with waitFor until the asynchronous answer has run
 * on the main looper. setUp starts Backend, logs out any user left over in the AccountManager
 * singleton and registers an observer that records login and logout in mEvents. tearDown
 * unregisters that observer so observers do not pile up across tests. Refusals are read back from
 * the latest dialog with dialogText.
 */
package com.melmenex.koreanclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenex.koreanclass.app.account.AuthCodeHelpActivity;
import com.melmenex.koreanclass.app.account.FindPasswordActivity;
import com.melmenex.koreanclass.app.account.LoginActivity;
import com.melmenex.koreanclass.app.account.RegisterActivity;
import com.melmenex.koreanclass.app.account.ServiceClauseActivity;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.Backend;
import com.mellatec.common.activity.StickActionBarActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Holds the observer callbacks in arrival order, as "login <userid>" or "logout". JUnit builds
     * a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * onUserInfoModified records nothing, so mEvents holds only login and logout events.
     */
    private final AccountManager.AccountObserver mObserver = new AccountManager.AccountObserver() {
        @Override
        public void onLogin(UserInfo userInfo) {
            mEvents.add("login " + userInfo.getUserId());
        }

        @Override
        public void onLogout(UserInfo userInfo) {
            mEvents.add("logout");
        }

        @Override
        public void onUserInfoModified(UserInfo userInfo) {
        }
    };

    @Before
    public void setUp() {
        Backend.start();
        // AccountManager's state outlives each test. Logging out before the observer is registered
        // makes every test start logged out, and that logout never reaches mEvents.
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
        AccountManager.instance().registerAccountObserver(mObserver);
    }

    @After
    public void tearDown() {
        AccountManager.instance().unregisterAccountObserver(mObserver);
    }

    @Test
    public void phoneLoginHoldsTheServersUserAndCloses() {
        Map<String, Object> row = addUser("13911110001", "secret1");
        LoginActivity login = login("13911110001", "secret1");

        // The login answer comes back on a background request, so the test polls instead of
        // asserting right after the click.
        waitFor(() -> AccountManager.instance().isLogin());
        // The client must hold the exact userid and SY_token of the row that addUser put into
        // Backend.
        assertEquals(row.get("userid"), AccountManager.instance().getUserInfo().getUserId());
        assertEquals(row.get("SY_token"), AccountManager.instance().getUserInfo().getToken());
        assertTrue(login.isFinishing());
        // Index 0 is the first event because setUp logged out before registering the observer.
        assertEquals("login " + row.get("userid"), mEvents.get(0));
    }

    @Test
    public void loginFailuresClearTheRejectedFieldAndBadPhoneSendsNothing() {
        addUser("13911110002", "secret1");
        LoginActivity wrong = login("13911110002", "wrong12");
        // A wrong password clears only the password field and keeps the account. The next case, an
        // unknown user, clears the account field instead.
        waitFor(() -> text(wrong, R.id.login_password).isEmpty());
        assertEquals("密码错误", dialogText());
        assertEquals("13911110002", text(wrong, R.id.login_account));

        LoginActivity unknown = login("13911119999", "secret1");
        waitFor(() -> text(unknown, R.id.login_account).isEmpty());
        assertEquals("用户不存在", dialogText());

        // The size of Backend's request log is taken here. A seven-digit number must be refused on
        // the device, so after the click the log must still have this size.
        int requests = Backend.log().size();
        LoginActivity malformed = login("1391111", "secret1");
        // There is no positive condition to wait for here, so idle gives any request a fixed time
        // to show up in the log.
        idle();
        assertEquals(requests, Backend.log().size());
        assertFalse(AccountManager.instance().isLogin());
        assertFalse(malformed.isFinishing());
    }

    @Test
    public void registerWithAuthCodeAndRandomNicknameLogsTheNewUserIn() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String phone = "13922220001";
        // fillRegister asks for a code, generates a nickname, types the password and the code
        // Backend stored, and then submits.
        fillRegister(register, phone);

        waitFor(() -> AccountManager.instance().isLogin());
        Map<String, Object> row = Backend.find("user", "mobileno", phone);
        assertEquals(row.get("userid"), AccountManager.instance().getUserInfo().getUserId());
        assertEquals(text(register, R.id.nickname_edit), AccountManager.instance().getUserInfo().getNickName());
        // "secret2" is the password that fillRegister typed into both password fields.
        assertEquals("secret2", row.get("password"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerRefusesAUsedPhoneAndAWrongAuthCode() {
        addUser("13922220002", "secret1");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillRegister(register, "13922220002");
        // The waits inside fillRegister pass before the submit, so this refusal is the dialog that
        // the submit click produces.
        waitFor(() -> "该手机号已被注册，请重换手机号".equals(dialogText()));

        // A new screen for the second case. No code was asked for 13922220003 in this test, so
        // "000000" matches nothing in Backend.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        setText(register, R.id.phone_numb, "13922220003");
        setText(register, R.id.password, "secret2");
        setText(register, R.id.confirm_password, "secret2");
        setText(register, R.id.auth_code, "000000");
        register.getActionText().performClick();
        waitFor(() -> "短信验证码错误，请重新输入".equals(dialogText()));
        assertFalse(AccountManager.instance().isLogin());
        // The refusal must also leave no user row behind.
        assertEquals(null, Backend.find("user", "mobileno", "13922220003"));
    }

    @Test
    public void findPasswordSetsTheNewPasswordThatLogsIn() {
        addUser("13933330001", "oldpass");
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        setText(find, R.id.phone_numb, "13933330001");
        find.findViewById(R.id.get_auth_code).performClick();
        // After a successful code request, the button's label changes and the button is disabled
        // (checked on the next line).
        waitFor(() -> "已发送验证码".equals(text(find, R.id.get_authcode_txt)));
        assertFalse(find.findViewById(R.id.get_auth_code).isEnabled());

        setText(find, R.id.new_password, "newpass");
        setText(find, R.id.new_password_confirm, "newpass");
        // The action only becomes enabled once the phone, both passwords and the code are all
        // filled.
        setText(find, R.id.auth_code, authCode("13933330001"));
        assertTrue(find.getActionText().isEnabled());
        find.getActionText().performClick();
        waitFor(() -> "找回密码成功^0^".equals(dialogText()));

        // The new password is proved through the normal login screen, not by reading Backend.
        login("13933330001", "newpass");
        waitFor(() -> AccountManager.instance().isLogin());
        assertEquals("13933330001", AccountManager.instance().getUserInfo().getMobileNumb());
    }

    @Test
    public void snsLoginNeedsAPlatformIdentity() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No identity has been set for the weixin button, so the click must neither log in nor
        // send a loginbysns request.
        login.findViewById(R.id.login_weixin).performClick();
        idle();
        assertFalse(AccountManager.instance().isLogin());
        assertFalse(Backend.log().contains("loginbysns"));

        Map<String, Object> info = new HashMap<String, Object>();
        info.put("screen_name", "企鹅用户");
        info.put("profile_image_url", "http://q.example/a.png");
        info.put("gender", "男");
        // Supplies what the QQ platform returns: openid, token and a profile map with name, avatar
        // and gender.
        UMServiceFactory.setIdentity(SHARE_MEDIA.QQ, new UMServiceFactory.Identity("qq-openid-1", "qq-token", info));
        try {
            login.findViewById(R.id.login_qq).performClick();
            waitFor(() -> AccountManager.instance().isLogin());
        } finally {
            // Cleared in finally so the identity does not reach other tests in the same JVM, even
            // when waitFor fails.
            UMServiceFactory.setIdentity(SHARE_MEDIA.QQ, null);
        }
        UserInfo user = AccountManager.instance().getUserInfo();
        Map<String, Object> row = Backend.find("user", "snsid", "qq-openid-1");
        assertEquals(row.get("userid"), user.getUserId());
        // The row created for the QQ login carries snstype "6", and the profile gender "男" arrives
        // in the user info as "1".
        assertEquals("6", row.get("snstype"));
        assertEquals("企鹅用户", user.getNickName());
        assertEquals("1", user.getGender());
        assertTrue(login.isFinishing());
    }

    @Test
    public void helpAndTermsScreensShowTheirText() {
        AuthCodeHelpActivity help = Robolectric.buildActivity(AuthCodeHelpActivity.class).setup().get();
        assertEquals("帮助", help.getTitle().toString());
        assertTrue(text(help, R.id.authcode_help_txt).startsWith("如果长时间收不到手机校验码"));

        ServiceClauseActivity clause = Robolectric.buildActivity(ServiceClauseActivity.class).setup().get();
        assertEquals("服务条款", clause.getTitle().toString());
        assertEquals(clause.getString(R.string.service_clause), text(clause, R.id.service_clause_txt));
        // Besides equality with the resource, the test requires a long text, so an empty or very
        // short resource fails.
        assertTrue(text(clause, R.id.service_clause_txt).length() > 100);
    }

    @Test
    public void aTokenReplacedByAnotherLoginLogsTheUserOut() {
        Map<String, Object> row = addUser("13944440001", "secret1");
        login("13944440001", "secret1");
        waitFor(() -> AccountManager.instance().isLogin());

        // the same account logs in on another device
        row.put("SY_token", "token-of-another-device");
        // sync asks Backend again. Its token no longer matches the one the client holds, so the
        // session ends, the last event is "logout", and the user info is reset to an empty userid
        // rather than to null.
        AccountManager.instance().sync(null);
        waitFor(() -> !AccountManager.instance().isLogin());
        assertEquals("logout", mEvents.get(mEvents.size() - 1));
        assertEquals("", AccountManager.instance().getUserInfo().getUserId());
    }

    /**
     * Creates a user row with Backend's next free userid, stores every value as a string and
     * leaves SY_token empty. It returns the row that sits in the table, so tests can read the
     * token Backend assigns at login or change the row afterwards.
     */
    private static Map<String, Object> addUser(String phone, String password) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("userid", String.valueOf(Backend.nextId("user", "userid")));
        row.put("mobileno", phone);
        row.put("password", password);
        row.put("nickname", "用户" + phone);
        row.put("gender", "1");
        row.put("user_type", "0");
        row.put("vip_type", "0");
        row.put("cost", "0");
        row.put("SY_token", "");
        Backend.table("user").add(row);
        return row;
    }

    /**
     * Builds a fresh LoginActivity on each call and clicks login without waiting; callers wait for
     * whichever result they expect.
     */
    private static LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.login_account, phone);
        setText(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /**
     * The steps must run in this order: the code row exists only after the request, and the action
     * stays disabled until the code is typed (checked on both sides of that step).
     */
    private static void fillRegister(RegisterActivity register, String phone) {
        setText(register, R.id.phone_numb, phone);
        register.findViewById(R.id.get_auth_code_button).performClick();
        // The confirmation dialog names the phone, so a dialog left over from an earlier number
        // cannot satisfy this wait.
        waitFor(() -> dialogText().startsWith("验证码已发送至手机 " + phone));
        register.findViewById(R.id.gen_nickname_button).performClick();
        waitFor(() -> !text(register, R.id.nickname_edit).isEmpty());
        setText(register, R.id.password, "secret2");
        setText(register, R.id.confirm_password, "secret2");
        assertFalse(register.getActionText().isEnabled());
        setText(register, R.id.auth_code, authCode(phone));
        assertTrue(register.getActionText().isEnabled());
        register.getActionText().performClick();
    }

    /**
     * Fails the test at once if Backend holds no code for the phone, instead of typing null into
     * the field.
     */
    private static String authCode(String phone) {
        Map<String, Object> row = Backend.find("authcode", "mobileno", phone);
        assertNotNull(row);
        return (String) row.get("code");
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** the message of the dialog shown last (its longest text) */
    private static String dialogText() {
        // A missing or dismissed dialog yields "". Waits that use equals then keep polling, and
        // startsWith checks fail until the dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        String longest = "";
        for (String t : texts) {
            // With a strict comparison, the first of several equally long texts is kept.
            if (t.length() > longest.length()) {
                longest = t;
            }
        }
        return longest;
    }

    /**
     * Walks the view tree depth first and adds each visible TextView's text, including those
     * inside nested groups.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Ten rounds of looper idle plus a 20 ms sleep, about 200 ms, give background requests time to
     * finish and post their answers.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /**
     * Up to 500 rounds of about 20 ms each, roughly 10 s. The final assert turns a timeout into a
     * test failure instead of a hang.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * An interrupt is rethrown as an unchecked exception so the helpers need no throws clause.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
