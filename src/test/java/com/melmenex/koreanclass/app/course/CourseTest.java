/*
 * Robolectric tests of the course intro, course detail, paid sign-up, quick sign-up and teacher
 * application screens, plus static helpers that CourseHomeTest also imports. Each test starts the
 * Backend and logs out, then adds users, teachers and courses as rows straight into Backend
 * tables. It opens screens from the intents that their start methods or clicks record. It checks
 * both the view text and the rows the Backend holds afterwards. Pending work is driven by waitFor,
 * idle and advance, which step the main looper with short real sleeps in between. tearDown clears
 * the AliPay paid flag so a paid state from one test does not carry into the next.
 */
package com.melmenex.koreanclass.app.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.CityChooseActivity;
import com.melmenex.koreanclass.app.course.classroom.CourseApplyActivity;
import com.melmenex.koreanclass.app.extra.AdvanceActivity;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.AccountActions;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.PayActions;
import com.melmenex.koreanclass.view.CalendarView;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.imagepicker.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    /**
     * static, so the mobile numbers stay distinct across all tests of a run; it counts up once for
     * each new user.
     */
    private static int sPhone = 0;

    @Before
    public void setUp() {
        Backend.start();
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @After
    public void tearDown() {
        AliPay.setPaid(false);
    }

    @Test
    public void courseIntroShowsPriceLessonsAndRowsFromCoursedesc() {
        // built without extras; the title text is the signal that its load has landed, and the
        // checks that follow read what that load filled in.
        CourseIntroActivity intro = Robolectric.buildActivity(CourseIntroActivity.class).setup().get();
        waitFor(() -> text(intro, R.id.course_title).equals("韩语零基础直达中级"));
        assertEquals("RMB:1200元", text(intro, R.id.course_price));
        assertEquals("(市场价2400元)", text(intro, R.id.course_m_price));
        assertEquals("标准课时:180个", text(intro, R.id.course_lessons));
        LinearLayout lessons = intro.findViewById(R.id.course_list);
        assertEquals(3, lessons.getChildCount());
        assertEquals("第一阶段  发音课程 20课时", ((TextView) lessons.getChildAt(0)).getText().toString());
    }

    @Test
    public void courseDetailShowsPriceHoursAndTimetableAndItsTeacherReschedulesIt() {
        // a failed load offers a retry
        CourseDetailActivity missing = openDetail("999", false);
        waitFor(() -> text(missing, com.melmenex.common.R.id.load_message).equals("数据加载失败，请点击重试..."));

        // seed course 103, opened by a visitor, offers sign-up and marks four days on the
        // calendar.
        CourseDetailActivity visitor = openDetail("103", false);
        waitFor(() -> text(visitor, R.id.course_action_txt).equals("立即报名"));
        assertEquals("￥598.0/4课时，授课时间段为每周六 19:30-21:00", text(visitor, R.id.course_extra_info));
        assertEquals(4, ((CalendarView) visitor.findViewById(R.id.calendar_view)).getSelectedCalendar().size());

        Map<String, Object> teacher = newTeacher();
        Map<String, Object> course = newCourse(teacher.get("id"), 2);
        // opened as editable by a teacher who owns it, the action reads edit, and after one click
        // it reads save.
        CourseDetailActivity detail = openDetail(Backend.text(course.get("course_id")), true);
        waitFor(() -> text(detail, R.id.course_action_txt).equals("编辑课时"));
        detail.findViewById(R.id.course_action_panel).performClick();
        assertEquals("保存", text(detail, R.id.course_action_txt));

        // three days are refused, as the timetable has four
        CalendarView calendar = detail.findViewById(R.id.calendar_view);
        // counts the save calls made so far, so a refused save shows as an unchanged count.
        int saves = Collections.frequency(Backend.log(), "batchupdatehour");
        // today + 2 is the course's first lesson day, so this click leaves three days selected.
        clickDay(calendar, 2);
        detail.findViewById(R.id.course_action_panel).performClick();
        assertEquals("请选满4个课时", ShadowToast.getTextOfLatestToast());
        assertEquals(saves, Collections.frequency(Backend.log(), "batchupdatehour"));

        // picking today + 3 brings the count back to four, so the save is sent and the screen
        // finishes.
        clickDay(calendar, 3);
        detail.findViewById(R.id.course_action_panel).performClick();
        waitFor(detail::isFinishing);
        assertEquals("编辑课时成功", ShadowToast.getTextOfLatestToast());
        // the first hour row is looked up by id course_id * 10 + 1, for example 71 for course 7;
        // its course_day is in seconds, hence the * 1000, and it must fall on today + 3, the newly
        // picked day.
        Map<String, Object> first = Backend.find("coursehour", "id", ((Number) course.get("course_id")).longValue() * 10 + 1);
        assertEquals(day(3), day(((Number) first.get("course_day")).longValue() * 1000));
    }

    @Test
    public void signUpStaysUnpaidUntilATestPaysThenTheCourseIsSigned() {
        Map<String, Object> user = loginNewUser("0");
        Map<String, Object> course = newCourse(3, 2);
        CourseDetailActivity detail = openDetail(Backend.text(course.get("course_id")), false);
        waitFor(() -> text(detail, R.id.course_action_txt).equals("立即报名"));
        detail.findViewById(R.id.course_action_panel).performClick();
        // the apply screen is started for a result, so its intent comes from
        // getNextStartedActivityForResult and is later given back through receiveResult.
        Intent applyIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        CourseApplyActivity apply = Robolectric.buildActivity(CourseApplyActivity.class, applyIntent).setup().get();
        // the invite price of 388 is 10 below the full 398 that newCourse sets.
        waitFor(() -> text(apply, R.id.apply_invite).equals("支付388.0元"));
        assertEquals("我没有邀请码，支付398.0元", text(apply, R.id.apply_full));

        apply.findViewById(R.id.apply_full).performClick();
        // waits until this user's payorder row exists and the last order string passed to AliPay
        // carries its out_trade_no.
        waitFor(() -> AliPay.lastOrder() != null && Backend.find("payorder", "userid", user.get("userid")) != null
                && AliPay.lastOrder().contains((String) Backend.find("payorder", "userid", user.get("userid")).get("out_trade_no")));
        // 12000 ms of looper time, as 120 steps of 100 ms, lets any delayed polling come due while
        // the payment is still unpaid; the screen stays open and nothing is signed.
        advance(12000);
        assertFalse(apply.isFinishing());
        assertEquals(0, signId(course, user));

        // setPaid covers the SDK answer and payNext covers this user's order on the Backend; the
        // quick sign-up test shows that the SDK answer alone fails.
        AliPay.setPaid(true);
        PayActions.payNext((String) user.get("userid"));
        apply.findViewById(R.id.apply_full).performClick();
        waitFor(apply::isFinishing);
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        assertTrue(signId(course, user) > 0);
        // the user row's cost becomes the full price paid, stored as text.
        assertEquals("398", user.get("cost"));
        // the apply result is passed back to the detail screen, which then shows the signed state
        // and finishes.
        shadowOf(detail).receiveResult(applyIntent, Activity.RESULT_OK, shadowOf(apply).getResultIntent());
        assertEquals("已报名", text(detail, R.id.course_action_txt));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void quickSignUpFailsWhileTheServerSeesNoPaymentAndSignsOnceATestPays() {
        Map<String, Object> user = loginNewUser("0");
        QuickApplyActivity quick = Robolectric.buildActivity(QuickApplyActivity.class).setup().get();
        // QuickApplyActivity loads seed course 102 by itself; its full price is 498.
        waitFor(() -> text(quick, R.id.course_title).equals("欢迎报名<初级会话班>"));
        assertEquals("我没有邀请码，支付498.0元", text(quick, R.id.apply_full));

        // the SDK answers paid but the order is not: five polls, then the failure toast
        AliPay.setPaid(true);
        quick.findViewById(R.id.apply_full).performClick();
        waitFor(() -> "报名失败，请再试一次".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(quick.isFinishing());
        Map<String, Object> course = Backend.find("course", "course_id", 102);
        assertEquals(0, signId(course, user));

        // with the order now paid on the Backend side as well, the same click signs the course.
        PayActions.payNext((String) user.get("userid"));
        quick.findViewById(R.id.apply_full).performClick();
        waitFor(quick::isFinishing);
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        assertTrue(signId(course, user) > 0);
    }

    @Test
    public void teacherApplicationFromTheHubNeedsTheRequiredFieldsThenUploadsEachPickedIdCardAndSubmits() throws IOException {
        Map<String, Object> user = loginNewUser("0");
        AdvanceActivity hub = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        ApplyInfoActivity info = openApplyInfo(hub);
        // the action stays disabled until the three texts and both city fields are filled.
        assertFalse(info.getActionText().isEnabled());
        ((EditText) info.findViewById(R.id.apply_input_name)).setText("王芳");
        ((EditText) info.findViewById(R.id.apply_input_live_time)).setText("5");
        ((EditText) info.findViewById(R.id.apply_input_job)).setText("翻译");
        // the address field shows only the province, while the born field joins province and city
        // with a dot.
        pickCity(info, R.id.apply_input_address, 10, 1001);
        assertEquals("北京", text(info, R.id.apply_input_address));
        assertFalse(info.getActionText().isEnabled());
        pickCity(info, R.id.apply_input_born, 14, 1402);
        assertEquals("广东.深圳", text(info, R.id.apply_input_born));
        assertTrue(info.getActionText().isEnabled());
        info.getActionText().performClick();

        Intent photoIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        // the controller is kept so the activity can be recreated after the photo is picked.
        ActivityController<ApplyPhotoActivity> photoScreen = Robolectric.buildActivity(ApplyPhotoActivity.class, photoIntent).setup();
        idle();
        assertFalse(photoScreen.get().getActionText().isEnabled());
        // an 8 by 8 JPEG; the phone number is still missing, so the action stays disabled.
        byte[] card = pickPhoto(photoScreen.get(), 8);
        assertFalse(photoScreen.get().getActionText().isEnabled());
        // a turn of the device keeps the picked photo
        ApplyPhotoActivity photo = photoScreen.recreate().get();
        ((EditText) photo.findViewById(R.id.apply_input_phone)).setText("13755550001");
        assertTrue(photo.getActionText().isEnabled());
        photo.getActionText().performClick();

        waitFor(photo::isFinishing);
        assertEquals("您的申请已提交，我们将尽快审核您的申请，届时工作人员将与您联系。", ShadowToast.getTextOfLatestToast());
        // the Backend stores the ids and the residence time as text; residence comes from the
        // address province 10, and local city from the born city 1402.
        Map<String, Object> sign = Backend.find("teachersign", "userid", user.get("userid"));
        assertEquals("王芳", sign.get("name"));
        assertEquals("13755550001", sign.get("mobileno"));
        assertEquals("10", sign.get("residence_prov_id"));
        assertEquals("1402", sign.get("local_city_id"));
        assertEquals("5", sign.get("residence_time"));
        // the uploaded bytes must equal the cropped file.
        assertArrayEquals(card, Backend.uploaded((String) sign.get("img")));
        // the photo result passed back makes the info screen finish with param_result set.
        shadowOf(info).receiveResult(photoIntent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        assertTrue(info.isFinishing());
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("param_result", false));

        // a second application in the same run sends its own photo
        ApplyInfoActivity again = openApplyInfo(hub);
        ((EditText) again.findViewById(R.id.apply_input_name)).setText("李明");
        ((EditText) again.findViewById(R.id.apply_input_live_time)).setText("2");
        ((EditText) again.findViewById(R.id.apply_input_job)).setText("教师");
        pickCity(again, R.id.apply_input_address, 10, 1001);
        pickCity(again, R.id.apply_input_born, 14, 1402);
        again.getActionText().performClick();
        ApplyPhotoActivity secondPhoto = Robolectric.buildActivity(ApplyPhotoActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        // a 16-pixel image gives other bytes than the first photo, so the check shows that this
        // upload is not the earlier photo.
        byte[] secondCard = pickPhoto(secondPhoto, 16);
        ((EditText) secondPhoto.findViewById(R.id.apply_input_phone)).setText("13755550002");
        secondPhoto.getActionText().performClick();
        waitFor(secondPhoto::isFinishing);
        assertArrayEquals(secondCard, Backend.uploaded((String) Backend.find("teachersign", "name", "李明").get("img")));
    }

    private static ApplyInfoActivity openApplyInfo(AdvanceActivity hub) {
        // the hub panel starts the info screen for a result.
        hub.findViewById(R.id.apply_teacher_panel).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ApplyInfoActivity.class, intent).setup().get();
    }

    // camera pick through the ImagePicker; the test writes what the camera and the crop screen would
    private static byte[] pickPhoto(ApplyPhotoActivity photo, int size) throws IOException {
        photo.findViewById(R.id.apply_avatar).performClick();
        // picks the camera option in the dialog that opened last.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(com.melmenex.common.R.id.pick_from_camera).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivityForResult().intent;
        // the file is written where the picker reads the camera output, before the camera result
        // is delivered.
        writeJpeg(new File(StoreConfig.getExternalImageCachePath(photo), ".temp.jpg"), size);
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // the crop screen's OUTPUT extra names the file the picker reads back; writing it stands
        // in for the crop.
        File card = new File(crop.getStringExtra(CropImageActivity.OUTPUT));
        writeJpeg(card, size);
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return Files.readAllBytes(card.toPath());
    }

    private static void pickCity(ApplyInfoActivity info, int field, int provinceId, int cityId) {
        info.findViewById(field).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(CityChooseActivity.class.getName(), pick.getComponent().getClassName());
        // answers the city chooser with the _province and _city extras as ints.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("_province", provinceId).putExtra("_city", cityId));
    }

    private static CourseDetailActivity openDetail(String courseId, boolean editable) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CourseDetailActivity.start(host, courseId, "", editable);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
    }

    // taps the calendar cell of today + days; the calendar starts on the week of today
    private static void clickDay(CalendarView calendar, int days) {
        ListView list = calendar.findViewById(R.id.calendar_list_view);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Calendar.DAY_OF_WEEK runs from Sunday = 1, so index counts from this week's Sunday; for
        // example, on a Wednesday (4) with days = 5 the index is 8, which gives row 1 and cell_2.
        int index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + days;
        View row = rows.getView(index / 7, null, list);
        int[] cells = {R.id.cell_1, R.id.cell_2, R.id.cell_3, R.id.cell_4, R.id.cell_5, R.id.cell_6, R.id.cell_7};
        row.findViewById(cells[index % 7]).performClick();
    }

    private static String day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        // year and day of year as text, so two instants compare equal when they fall on the same
        // day in the default time zone.
        return day.get(Calendar.YEAR) + "-" + day.get(Calendar.DAY_OF_YEAR);
    }

    private static String day(long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        return day.get(Calendar.YEAR) + "-" + day.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * returns the sign_id of the first coursesign row for this course and user, or 0 when there is
     * none; course ids are compared as text since a row may hold a number or a string.
     */
    private static int signId(Map<String, Object> course, Map<String, Object> user) {
        for (Map<String, Object> sign : Backend.table("coursesign")) {
            if (Backend.text(sign.get("course_id")).equals(Backend.text(course.get("course_id")))
                    && Backend.text(sign.get("userid")).equals(user.get("userid"))) {
                return ((Number) sign.get("sign_id")).intValue();
            }
        }
        return 0;
    }

    static Map<String, Object> newTeacher() {
        // user_type "1" makes the logged-in user a teacher; the returned row's id is the teacher
        // id, not the userid.
        Map<String, Object> user = loginNewUser("1");
        Map<String, Object> teacher = new LinkedHashMap<String, Object>();
        teacher.put("id", Backend.nextId("teacher", "id"));
        teacher.put("userid", user.get("userid"));
        teacher.put("nickname", user.get("nickname"));
        teacher.put("rate", "0");
        Backend.table("teacher").add(teacher);
        return teacher;
    }

    /** a course of the teacher, four weekly lessons from today + firstDay */
    static Map<String, Object> newCourse(Object teacherId, int firstDay) {
        Map<String, Object> course = new LinkedHashMap<String, Object>();
        // the next free id, which newCourse also reuses in the title.
        course.put("course_id", Backend.nextId("course", "course_id"));
        course.put("teacher_id", teacherId);
        course.put("title", "测试班" + course.get("course_id"));
        // 398 is the full price the sign-up test expects.
        course.put("price", 398);
        course.put("first_day", firstDay);
        course.put("start_hour", 20);
        course.put("course_starttime", "每周一 20:00-21:00");
        Backend.table("course").add(course);
        return course;
    }

    /** a new user of the given user_type with a session token, logged in as the app would be */
    public static Map<String, Object> loginNewUser(String userType) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        String userId = String.valueOf(Backend.nextId("user", "userid"));
        row.put("userid", userId);
        // the counter is padded to four digits, so the first user ends in 0001.
        row.put("mobileno", "1376666" + String.format("%04d", ++sPhone));
        row.put("password", "123456");
        row.put("nickname", "学员" + userId);
        row.put("gender", "1");
        row.put("avatar", "");
        row.put("user_type", userType);
        row.put("vip_type", "0");
        row.put("vip_endtime", 0);
        row.put("cost", "0");
        row.put("lasttrycount", "3");
        row.put("invitecode", "KC" + userId);
        // a UUID without its dashes, 32 hex characters.
        row.put("SY_token", UUID.randomUUID().toString().replace("-", ""));
        Backend.table("user").add(row);
        // the map from AccountActions.out is serialized with Backend.gson and parsed back into
        // UserInfo, so the logged-in account carries the same fields as the row.
        UserInfo info = Backend.gson().fromJson(Backend.gson().toJson(AccountActions.out(row, true)), UserInfo.class);
        AccountManager.instance().logIn(info);
        return row;
    }

    static String text(Activity activity, int id) {
        // throws ClassCastException when the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void writeJpeg(File file, int size) throws IOException {
        // the parent folders are created first, since ImageIO.write does not create them.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    static void idle() {
        // five rounds that each run only the tasks already due, without moving the clock, and then
        // sleep 20 ms of real time.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    // the clock moves 100 ms a step, so delayed polls come due
    static void waitFor(BooleanSupplier condition) {
        // at most 300 steps, 30 s of looper time and about 6 s of real sleep, before the
        // AssertionError; the condition is first checked after one step.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("condition not met in time");
    }

    private static void advance(long millis) {
        // steps of 100 ms, rounded up, so 12000 gives 120 steps; unlike waitFor, it checks
        // nothing.
        for (long i = 0; i < millis; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // an interrupt is rethrown unchecked so the callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
