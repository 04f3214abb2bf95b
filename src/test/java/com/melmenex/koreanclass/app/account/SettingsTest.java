/*
 * Robolectric tests for the account screens, run against the Backend stub: password change,
 * profile edit, course adding, lesson preparation, income, invite code and settings. The file also
 * holds the helpers that HubTest and PayTest import. loginNewUser adds a user row to the stub,
 * passes it through AccountActions.out and Gson into a UserInfo, and logs that in through
 * AccountManager. The stub keeps the same map, so tests can assert on it after the app saves. API
 * replies arrive off the main thread, so tests poll with waitFor, which idles the main looper and
 * sleeps 20 ms between checks. idle runs five such rounds with no condition, and text and
 * dialogText read back what the screens show.
 */
package com.melmenex.koreanclass.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.CityManager;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.UserAPI;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.ProvinceData;
import com.melmenex.koreanclass.core.data.UserIncomeResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.app.extra.AboutActivity;
import com.melmenex.koreanclass.app.extra.AdvanceActivity;
import com.melmenex.koreanclass.app.garden.CoursePlayActivity;
import com.melmenex.koreanclass.app.extra.FeedbackActivity;
import com.melmenex.koreanclass.app.extra.SettingActivity;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.download.DownloadService;
import com.melmenex.koreanclass.stub.AccountActions;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.view.CalendarView;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.imagepicker.CropImageActivity;
import com.mellatec.common.lib.preference.Preference;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * counts calls across the whole test run so each new user gets its own mobile number, for
     * example 1358888 plus "0001" on the first call; past 9999 the %04d field widens to five
     * digits.
     */
    private static int sPhone = 0;

    @Before
    public void setUp() {
        Backend.start();
        // AccountManager lives across tests, so any session a previous test left behind is ended
        // here.
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @Test
    public void changedPasswordLogsInAndAMismatchedConfirmationIsRefused() {
        Map<String, Object> user = loginNewUser("0");
        ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        setText(screen, R.id.old_password, "123456");
        setText(screen, R.id.new_password, "abc789");
        // the confirmation differs from the new password only in its last character, which should
        // be enough to be refused.
        setText(screen, R.id.password_confirm, "abc780");
        screen.getActionText().performClick();
        idle();
        assertEquals("两次输入密码不一致，请重新输入", dialogText());
        // after the refusal the confirmation field is emptied and the stub row still holds the old
        // password.
        assertEquals("", text(screen, R.id.password_confirm));
        assertEquals("123456", user.get("password"));

        setText(screen, R.id.password_confirm, "abc789");
        screen.getActionText().performClick();
        // once the success dialog shows, a real login with the new password proves the stub row
        // was changed.
        waitFor(() -> "修改密码成功^0^".equals(dialogText()));
        final LoginResult[] login = new LoginResult[1];
        // the fail callback does nothing, so a refused login surfaces as a waitFor timeout rather
        // than a failed assertion.
        AccountAPI.login((String) user.get("mobileno"), "abc789", new BaseAPI.APIRequestListener<LoginResult>() {
            @Override
            public void onAPIRequestSuccess(LoginResult result) {
                login[0] = result;
            }

            @Override
            public void onAPIRequestFail(LoginResult result, String message) {
            }
        });
        waitFor(() -> login[0] != null);
        // the login must resolve to the same userid, not to some other account.
        assertEquals(user.get("userid"), login[0].getUserInfo().getUserId());
    }

    @Test
    public void profileEditUploadsTheAvatarAndSavesNicknameGenderAndCityWithFull() throws IOException {
        Map<String, Object> user = loginNewUser("0");
        // the list is set before its maps are filled
        waitFor(() -> CityManager.instance().findCity(1402) != null);
        // the hub is built before the edit, so the last two checks show it picks up the saved
        // profile.
        AdvanceActivity hub = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        // the profile screen reads the current UserInfo from the user_info extra.
        Intent start = new Intent().putExtra("user_info", AccountManager.instance().getUserInfo());
        ActivityController<ModifyProfileActivity> screen = Robolectric.buildActivity(ModifyProfileActivity.class, start).setup();
        // the number of "upload" entries before the picks, so that exactly two more are expected
        // at the end, one for each pickAvatar.
        int uploads = Collections.frequency(Backend.log(), "upload");

        // a picked avatar outlasts a turn of the device; it goes up, but another user's nickname is refused
        pickAvatar(screen.get());
        // recreate rebuilds the activity as on a configuration change; the avatar picked before
        // must still be there.
        ModifyProfileActivity profile = screen.recreate().get();
        // row 0 of the stub's user table supplies the nickname, which the save must refuse as
        // taken.
        setText(profile, R.id.modify_nickname_input, (String) Backend.table("user").get(0).get("nickname"));
        profile.getActionText().performClick();
        waitFor(() -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
        // a new pick goes up again instead of the first one's address
        pickAvatar(profile);

        setText(profile, R.id.modify_nickname_input, "新昵称" + user.get("userid"));
        // the gender control flips the default "1" to the "0" asserted later.
        profile.findViewById(R.id.modify_gender).performClick();

        // the city chooser: 广东 then 深圳
        profile.findViewById(R.id.modify_address_panel).performClick();
        // the address panel starts the chooser for a result; its intent is reused to build a real
        // CityChooseActivity.
        Intent choose = shadowOf(profile).getNextStartedActivityForResult().intent;
        CityChooseActivity cities = Robolectric.buildActivity(CityChooseActivity.class, choose).setup().get();
        ExpandableListView list = cities.findViewById(R.id.area_list);
        // groups are scanned until the one whose ProvinceData id is 14.
        int group = 0;
        while (((ProvinceData) list.getExpandableListAdapter().getGroup(group)).getId() != 14) {
            group++;
        }
        // no group is expanded yet, so the flat position of a group equals its group index and
        // this click expands province 14.
        list.performItemClick(null, group, 0);
        int child = 0;
        // the child index comes from CityManager's city list for province 14, on the basis that
        // the adapter lists cities in that order.
        while (CityManager.instance().findProvince(14).getCityDatas().get(child).getId() != 1402) {
            child++;
        }
        // once the group is expanded, the packed child position is turned into a flat position
        // before clicking city 1402.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        assertTrue(cities.isFinishing());
        // Robolectric does not route activity results, so the chooser's result code and intent are
        // handed to the profile by hand.
        shadowOf(profile).receiveResult(choose, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        // the address shows province and city separated by two spaces.
        assertEquals("广东  深圳", text(profile, R.id.modify_address_input));

        assertTrue(profile.getActionText().isEnabled());
        profile.getActionText().performClick();
        waitFor(profile::isFinishing);
        assertEquals("个人资料修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("新昵称" + user.get("userid"), user.get("nickname"));
        assertEquals("0", user.get("gender"));
        assertEquals("14", user.get("prov_id"));
        assertEquals("1402", user.get("city_id"));
        // the avatar now stored for the user points at a file the stub received as an upload.
        assertNotNull(Backend.uploaded((String) user.get("avatar")));
        assertEquals(uploads + 2, Collections.frequency(Backend.log(), "upload"));
        UserInfo saved = AccountManager.instance().getUserInfo();
        assertEquals(user.get("nickname"), saved.getNickName());
        assertEquals(user.get("avatar"), saved.getAvatar());
        assertEquals(1402, saved.getCityId());
        assertEquals(user.get("nickname"), text(hub, R.id.nickname));
        assertEquals("深圳", text(hub, R.id.city));
    }

    @Test
    public void teacherAddsACourseWithTextbookTimeAndDaysThroughThePreview() {
        // user type "1" is the one for which the action text reads 添加课程.
        loginNewUser("1");
        MyCourseActivity mine = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
        assertEquals("添加课程", mine.getActionText().getText().toString());
        mine.getActionText().performClick();
        Intent addIntent = shadowOf(mine).getNextStartedActivityForResult().intent;
        AddCourseActivity add = Robolectric.buildActivity(AddCourseActivity.class, addIntent).setup().get();
        // the textbook list loads asynchronously; the first textbook is preselected.
        waitFor(() -> text(add, R.id.select_course).startsWith("韩语会话入门"));

        // the textbook: the second one of the popup
        add.findViewById(R.id.select_course).performClick();
        ViewGroup items = shadowOf(add.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.simple_group);
        // child index 2 of the popup's simple_group is clicked, and the text below is what the
        // selection must show.
        items.getChildAt(2).performClick();
        assertEquals("旅游韩语 198/2课时", text(add, R.id.select_course));

        // the start time: 19:30
        add.findViewById(R.id.select_start_time).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((kankan.wheel.widget.WheelView) time.findViewById(com.melmenex.common.R.id.hour)).setCurrentItem(19);
        ((kankan.wheel.widget.WheelView) time.findViewById(com.melmenex.common.R.id.minute)).setCurrentItem(1);
        time.findViewById(com.melmenex.common.R.id.button_right).performClick();
        // the end time follows from the start, one hour later: 19:30 gives 20:30.
        assertEquals("20:30", text(add, R.id.select_end_time));

        // too few days are refused, then two days of next week
        add.getActionText().performClick();
        // with no days picked the screen refuses and asks for the two lessons the textbook needs.
        assertEquals("课时不足，请选满2个课时", ShadowToast.getTextOfLatestToast());
        // row 1 after the calendar's header; tapping cells 2 and 4 picks two days.
        View week = calendarRow(add.findViewById(R.id.course_calendar), 1);
        week.findViewById(R.id.cell_2).performClick();
        week.findViewById(R.id.cell_4).performClick();
        add.getActionText().performClick();

        Intent previewIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        CoursePreviewActivity preview = Robolectric.buildActivity(CoursePreviewActivity.class, previewIntent).setup().get();
        // the preview repeats price, lesson count and the 19:30-20:30 range in one line.
        assertEquals("￥198/2课时，授课时间段为19:30-20:30", text(preview, R.id.course_extra_info));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.course_action_panel).getVisibility());
        assertEquals("保存", text(preview, R.id.course_action_txt));
        preview.findViewById(R.id.course_action_panel).performClick();
        waitFor(preview::isFinishing);
        assertEquals("添加课程成功", ShadowToast.getTextOfLatestToast());
        // the preview's result is handed to AddCourseActivity by hand, which then finishes with
        // its own result.
        shadowOf(add).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertTrue(add.isFinishing());

        // My courses reloads with the new course
        shadowOf(mine).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        ListView list = mine.findViewById(R.id.my_course_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("旅游韩语", text(row, R.id.course_title));
        // only the time range is fixed; the date before it depends on the days picked.
        assertTrue(text(row, R.id.course_time).endsWith(" 19:30-20:30"));
    }

    @Test
    public void lessonPreparationListsTheSectionsAndMarksAndReportsAFinishedOne() {
        Map<String, Object> user = loginNewUser("0");
        // course 101's next lesson is its second: the textbook's second chapter
        CoursePrepareActivity prepare = Robolectric.buildActivity(CoursePrepareActivity.class,
                new Intent().putExtra("course_id", 101)).setup().get();
        // the title appears once the lesson data has loaded.
        waitFor(() -> text(prepare, R.id.p_title).equals("在餐厅"));
        ListView list = prepare.findViewById(R.id.p_section_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("第1节：点菜", text(list.getAdapter().getView(0, null, list), R.id.p_section_title));
        assertEquals("预习", text(list.getAdapter().getView(0, null, list), R.id.p_section_status));

        list.performItemClick(null, 0, 0);
        assertEquals(CoursePlayActivity.class.getName(),
                shadowOf(prepare).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // the same broadcast the play screen would send when a section is done; the preparation
        // screen is expected to report section 1021.
        prepare.sendBroadcast(new Intent("finished_section").putExtra("param_section_id", 1021));
        // the report shows up as a sectionpreview row for this user in the stub.
        waitFor(() -> Backend.find("sectionpreview", "userid", user.get("userid")) != null);
        assertEquals("已预习", text(list.getAdapter().getView(0, null, list), R.id.p_section_status));
        assertEquals(1021, ((Number) Backend.find("sectionpreview", "userid", user.get("userid")).get("section_id")).intValue());
    }

    @Test
    public void incomeShowsTheTotalAndRowsOfTheRangeAndAToastWhenNone() {
        Map<String, Object> user = loginNewUser("1");
        // times are in seconds; the rows from one and three days ago fall inside the shown range
        // and the 400-day-old one does not.
        long now = System.currentTimeMillis() / 1000;
        addIncome(user, 30.5, "授课收入", now - 3 * 86400);
        addIncome(user, 50, "代理奖励", now - 86400);
        addIncome(user, 99, "去年的收入", now - 400 * 86400);

        MyInComeActivity income = Robolectric.buildActivity(MyInComeActivity.class).setup().get();
        // the total covers only the two recent rows: 30.5 + 50 = 80.50.
        waitFor(() -> text(income, R.id.income_total).equals("总计:80.50元"));
        ListAdapter rows = ((ListView) income.findViewById(R.id.income_list_view)).getAdapter();
        assertEquals(2, rows.getCount());
        // row 0 is the 50 entry added one day ago.
        View first = rows.getView(0, null, null);
        assertEquals("代理奖励", text(first, R.id.income_comment));
        assertEquals("50.00元", text(first, R.id.income_money));

        // a fresh user with no income rows gets the 暂无收入 toast instead of a list.
        loginNewUser("0");
        Robolectric.buildActivity(MyInComeActivity.class).setup();
        waitFor(() -> "暂无收入".equals(ShadowToast.getTextOfLatestToast()));

        // the user API asks for the same income action
        final boolean[] answered = new boolean[1];
        // only a success answer sets the flag, so a failing request ends in a waitFor timeout.
        UserAPI.requestIncome(new BaseAPI.APIRequestListener<UserIncomeResult>() {
            @Override
            public void onAPIRequestSuccess(UserIncomeResult result) {
                answered[0] = true;
            }

            @Override
            public void onAPIRequestFail(UserIncomeResult result, String message) {
            }
        });
        waitFor(() -> answered[0]);
    }

    @Test
    public void inviteCodeShowsAndTheShareSheetHandsItsTextToTheShareStandIn() {
        Map<String, Object> user = loginNewUser("0");
        MyCouponCodeActivity coupon = Robolectric.buildActivity(MyCouponCodeActivity.class).setup().get();
        // the code matches the invitecode that loginNewUser stored, KC followed by the userid.
        assertEquals("KC" + user.get("userid"), text(coupon, R.id.coupon_code));
        // the hint text arrives asynchronously after the code is shown.
        waitFor(() -> text(coupon, R.id.coupon_hint).contains("立即减免10.0元"));
        assertEquals(View.INVISIBLE, coupon.findViewById(R.id.no_coupon_code_panel).getVisibility());

        coupon.findViewById(R.id.coupon_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.melmenex.common.R.id.weixin_friend_panel).performClick();
        // UMServiceFactory.shares() records every share, and the latest one is checked.
        List<UMServiceFactory.Share> shares = UMServiceFactory.shares();
        UMServiceFactory.Share share = shares.get(shares.size() - 1);
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
        assertEquals("上海话在线学习速成班邀请码KC" + user.get("userid") + "，立省学费", share.content);
    }

    @Test
    public void settingsLogOutFeedbackAboutAndTheUpdateDownload() throws IOException {
        // log out: observers are told and the screen closes
        loginNewUser("0");
        final List<String> events = new ArrayList<String>();
        // this observer records logout calls; it is unregistered right after the click so it does
        // not outlive this test in the singleton.
        AccountManager.AccountObserver observer = new AccountManager.AccountObserver() {
            @Override
            public void onLogin(UserInfo userInfo) {
            }

            @Override
            public void onLogout(UserInfo userInfo) {
                events.add("logout");
            }

            @Override
            public void onUserInfoModified(UserInfo userInfo) {
            }
        };
        AccountManager.instance().registerAccountObserver(observer);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("退出登录", text(settings, R.id.logout));
        settings.findViewById(R.id.logout).performClick();
        // button_right confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(com.melmenex.common.R.id.button_right).performClick();
        AccountManager.instance().unregisterAccountObserver(observer);
        assertFalse(AccountManager.instance().isLogin());
        assertEquals("[logout]", events.toString());
        assertTrue(settings.isFinishing());

        // feedback: 5 to 200 characters
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // the same button now offers login because the session has ended.
        assertEquals("登录", text(settings, R.id.logout));
        settings.findViewById(R.id.feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        setText(feedback, R.id.feedback_input, "很好用");
        assertFalse(feedback.getActionText().isEnabled());
        // three characters typed, so the counter shows 200 - 3 = 197 and the send stays disabled
        // below five characters.
        assertEquals("197", text(feedback, R.id.feedback_clear));
        // the random UUID makes the content unique so the stub lookup at the end finds this very
        // row; at 51 characters it lies within the 5 to 200 limit.
        String content = "课程很好用，希望多一些听力练习" + UUID.randomUUID();
        setText(feedback, R.id.feedback_input, content);
        assertTrue(feedback.getActionText().isEnabled());
        feedback.getActionText().performClick();
        waitFor(feedback::isFinishing);
        assertEquals("发送成功，谢谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertNotNull(Backend.find("feedback", "content", content));

        // about
        settings.findViewById(R.id.about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("版本：1.0", text(about, R.id.about_version));

        // check update: the latest version, then a newer one downloaded through DownloadService
        settings.findViewById(R.id.check_update).performClick();
        // the stub's version table has no newer version yet, so the check reports the current one
        // as the latest.
        waitFor(() -> "您的当前版本是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> version = new LinkedHashMap<String, Object>();
        // version 2 with an apk URL makes the next check offer an update.
        version.put("lastversion", 2);
        version.put("versionname", "1.1");
        version.put("app_url", "http://m.app.example/files/dafan_2.apk");
        version.put("updatecontent", "修复若干问题");
        Backend.table("version").add(version);
        try {
            settings.findViewById(R.id.check_update).performClick();
            waitFor(() -> dialogText().equals("更新内容：\n修复若干问题"));
        } finally {
            // the row is removed even if the wait fails, so later tests see the version table as
            // it was.
            Backend.table("version").remove(version);
        }
        // confirming the update dialog starts DownloadService, which the test then runs with flags
        // 0 and startId 1.
        ShadowDialog.getLatestDialog().findViewById(com.melmenex.common.R.id.button_right).performClick();
        Intent start = shadowOf(settings.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        DownloadManager downloads = (DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE);
        // the service's download id is read from Preference under update_version_download_id.
        long id = Preference.getLong("update_version_download_id", 0);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("application/dafan_update", shadowOf(request).getMimeType());
        assertEquals("http://m.app.example/files/dafan_2.apk", shadowOf(request).getUri().toString());
        File apk = new File(Environment.getExternalStoragePublicDirectory("dafan"), "app/dafan_2.apk");
        File tmp = new File(apk.getPath() + ".tmp");
        // an empty .tmp file stands where the download would land, so completion can turn it into
        // the apk.
        tmp.getParentFile().mkdirs();
        tmp.createNewFile();
        // the request is marked successful before the completion broadcast, because the app reacts
        // to the broadcast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        settings.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertTrue(apk.exists());
        // after completion the .tmp file is gone and the apk exists, and an install intent for the
        // apk path is started.
        assertFalse(tmp.exists());
        Intent install = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    /**
     * takes the first ListView among the calendar's direct children and builds the view of the
     * given row.
     */
    private static View calendarRow(CalendarView calendar, int row) {
        ListView rows = null;
        for (int i = 0; i < calendar.getChildCount() && rows == null; i++) {
            if (calendar.getChildAt(i) instanceof ListView) {
                rows = (ListView) calendar.getChildAt(i);
            }
        }
        // the list's first row is its header
        return rows.getAdapter().getView(rows.getHeaderViewsCount() + row, null, rows);
    }

    /**
     * adds an income row of type 1 for the user; time is in epoch seconds, like add_time.
     */
    private static void addIncome(Map<String, Object> user, double balance, String description, long time) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", Backend.nextId("income", "id"));
        row.put("userid", user.get("userid"));
        row.put("balance", balance);
        row.put("type", 1);
        row.put("description", description);
        row.put("add_time", time);
        Backend.table("income").add(row);
    }

    /**
     * a new user with only the default fields.
     */
    static Map<String, Object> loginNewUser(String userType) {
        return loginNewUser(userType, new LinkedHashMap<String, Object>());
    }

    /** a new user of the given user_type (and fields) with a session token, logged in as the app would be */
    static Map<String, Object> loginNewUser(String userType, Map<String, Object> fields) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        String userId = String.valueOf(Backend.nextId("user", "userid"));
        row.put("userid", userId);
        row.put("mobileno", "1358888" + String.format("%04d", ++sPhone));
        row.put("password", "123456");
        row.put("nickname", "用户" + userId);
        row.put("gender", "1");
        row.put("avatar", "");
        row.put("city_id", "0");
        row.put("prov_id", "0");
        row.put("user_type", userType);
        row.put("vip_type", "0");
        row.put("vip_endtime", 0);
        row.put("cost", "0");
        row.put("lasttrycount", "3");
        row.put("snstype", "0");
        row.put("invitecode", "KC" + userId);
        row.put("SY_token", UUID.randomUUID().toString().replace("-", ""));
        // fields are applied after the defaults, so any caller value wins, for example HubTest's
        // vip_type "1".
        row.putAll(fields);
        Backend.table("user").add(row);
        // the row goes through AccountActions.out and Gson, so the UserInfo is built as it would
        // be from a server reply.
        UserInfo info = Backend.gson().fromJson(Backend.gson().toJson(AccountActions.out(row, true)), UserInfo.class);
        AccountManager.instance().logIn(info);
        // the returned map is the same object added to the table; tests read back through it what
        // the app saved.
        return row;
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** the longest text of the showing dialog, "" when none shows */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // a dialog that has been dismissed counts as none, so stale dialogs never match.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        // the strict > keeps the first of equal-length texts; picking the longest lets the message
        // win over short button labels.
        String longest = "";
        for (String t : texts) {
            longest = t.length() > longest.length() ? t : longest;
        }
        return longest;
    }

    /**
     * depth-first over the view tree; any TextView, including buttons and edit fields, adds its
     * text.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** camera pick through the ImagePicker, then the crop screen's result */
    private static void pickAvatar(ModifyProfileActivity profile) throws IOException {
        profile.findViewById(R.id.avatar_entry).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        pick.findViewById(com.melmenex.common.R.id.pick_from_camera).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        // the camera result is read from .temp.jpg in the image cache, so an image is written
        // there before RESULT_OK is delivered.
        writeJpeg(new File(StoreConfig.getExternalImageCachePath(profile), ".temp.jpg"));
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // the crop screen is not run; its output file, named by the OUTPUT extra, is written
        // directly and the result delivered.
        writeJpeg(new File(crop.getStringExtra(CropImageActivity.OUTPUT)));
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private static void writeJpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        // a blank 8×8 RGB JPEG is enough for the upload path.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /**
     * five idle-and-sleep rounds, about 100 ms, give background replies time to post to the main
     * looper.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /**
     * up to 300 rounds, each idling the main looper before checking, so about six seconds of
     * sleeping; a condition that is already true returns without any sleep.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * an interrupt is rethrown unchecked so the helpers need no throws clause.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
