/*
 * Robolectric tests of the course home fragment, the three more-course lists and the teacher page,
 * all run against the stub Backend. setUp starts the Backend and logs out any account that was
 * left in the shared AccountManager. Each test hosts its screen in a bare activity and drives it
 * with clicks and synthetic pull gestures. It then uses CourseTest.waitFor, which steps the main
 * looper until the asserted view state appears. The helpers read results back from the view tree:
 * card titles, the first card view as a sign that a reload has landed, and the banner gallery.
 * Accounts, teachers and courses come from the static CourseTest helpers, so the order of login,
 * teacher, course and pull decides which cards the next load shows.
 */
package com.melmenex.koreanclass.app.course;

import static com.melmenex.koreanclass.app.course.CourseTest.loginNewUser;
import static com.melmenex.koreanclass.app.course.CourseTest.newCourse;
import static com.melmenex.koreanclass.app.course.CourseTest.newTeacher;
import static com.melmenex.koreanclass.app.course.CourseTest.text;
import static com.melmenex.koreanclass.app.course.CourseTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomActivity;
import com.melmenex.koreanclass.app.extra.AdvanceActivity;
import com.melmenex.koreanclass.app.plaza.chatroom.ChatRoomActivity;
import com.melmenex.koreanclass.core.data.TeacherInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CourseHomeTest {

    @Before
    public void setUp() {
        // started before any screen is built, so every load of the test reaches this Backend; the
        // logout is needed because AccountManager.instance() outlives a single test.
        Backend.start();
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @Test
    public void courseHomeShowsTheCardsOfMainForVisitorStudentAndTeacherAndPullReloads() {
        MainCourseFragment home = host();
        // the titles stay empty until the first load lands, so the count and title asserts must
        // wait; a visitor gets seven banners and two cards.
        waitFor(() -> !titles(home).isEmpty());
        assertEquals(7, banners(home).getChildCount());
        assertEquals(Arrays.asList("可试听的课程", "可报名的课程"), titles(home));

        // a login reloads the home on its own; the sign-up comes once that load has landed
        View visitorCards = firstCard(home);
        // user_type "0" logs in a student account.
        Map<String, Object> student = loginNewUser("0");
        waitFor(() -> firstCard(home) != visitorCards);
        // the sign-up row is written straight into coursesign for course 104 with the next free
        // sign_id, so no pay flow is involved; the home shows it only after the pull.
        Map<String, Object> sign = new LinkedHashMap<String, Object>();
        sign.put("sign_id", Backend.nextId("coursesign", "sign_id"));
        sign.put("course_id", 104);
        sign.put("userid", student.get("userid"));
        Backend.table("coursesign").add(sign);
        pull(home);
        // the signed card is put first, so its title at index 0 shows that the pulled load has
        // landed.
        waitFor(() -> titles(home).get(0).equals("我报名的课程"));
        assertEquals(Arrays.asList("我报名的课程", "可试听的课程", "可报名的课程"), titles(home));
        assertEquals("课前预习", ((TextView) home.getView().findViewById(R.id.course_entry)).getText().toString());

        View studentCards = firstCard(home);
        // each account change reloads the home by itself, so every step waits for a new first card
        // before going on; otherwise an earlier load could land after the next change and its
        // cards would be read.
        AccountManager.instance().logout();
        waitFor(() -> firstCard(home) != studentCards);
        View logoutCards = firstCard(home);
        Map<String, Object> teacher = newTeacher();
        waitFor(() -> firstCard(home) != logoutCards);
        // the teacher gets a course whose lessons start two days from today, which gives the
        // teacher card its content once pulled.
        newCourse(teacher.get("id"), 2);
        pull(home);
        waitFor(() -> titles(home).contains("我授课的课程"));
        assertEquals(Arrays.asList("可试听的课程", "我授课的课程", "其他老师课程", "可报名的课程"), titles(home));
        // the refresh started by the pull must end when its load lands.
        assertFalse(((PullToRefreshScrollView) home.getView().findViewById(R.id.pulltorefreshscroll_view)).isRefreshing());
    }

    @Test
    public void anAnswerThatLandsAfterTheTabClosedIsDropped() {
        MainCourseFragment home = host();
        waitFor(() -> !titles(home).isEmpty());
        // taken before the removal because the fragment no longer has a view once it is removed.
        PullToRefreshScrollView scroll = home.getView().findViewById(R.id.pulltorefreshscroll_view);
        FragmentManager fragments = home.getActivity().getSupportFragmentManager();
        pull(home);
        fragments.beginTransaction().remove(home).commit();
        // the removal runs now, while the pulled load is still pending.
        fragments.executePendingTransactions();
        // the late answer still stops the spinner; the fragment must stay detached after it
        // arrives.
        waitFor(() -> !scroll.isRefreshing());
        assertNull(home.getActivity());
    }

    @Test
    public void eachBannerTypeOpensItsScreenAndTheProfileIconTheHub() {
        // a teacher account is logged in before hosting, so the first load is made for a teacher.
        newTeacher();
        MainCourseFragment home = host();
        // the seven gallery children are read by index 0 to 6, one per banner type.
        waitFor(() -> banners(home).getChildCount() == 7);
        Activity activity = home.getActivity();

        banners(home).getChildAt(0).performClick();
        // getNextStartedActivity takes the next recorded intent off the queue, so each click is
        // checked against its own intent.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.koreanclass.example/", web.getDataString());
        banners(home).getChildAt(1).performClick();
        Intent room = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClassRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("101", room.getStringExtra("course_id"));
        banners(home).getChildAt(2).performClick();
        assertEquals(ChatRoomActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        banners(home).getChildAt(3).performClick();
        Intent teacher = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, ((TeacherInfo) teacher.getSerializableExtra("teacher_info")).getId());
        banners(home).getChildAt(4).performClick();
        assertEquals("103", shadowOf(activity).getNextStartedActivity().getStringExtra("course_id"));
        banners(home).getChildAt(5).performClick();
        // banner 5 starts no screen but sends a broadcast, so the last broadcast recorded on the
        // application is checked.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("action_show_video_list", broadcasts.get(broadcasts.size() - 1).getAction());
        banners(home).getChildAt(6).performClick();
        assertEquals(CourseIntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        home.getBackView().performClick();
        assertEquals(AdvanceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreListsPageToTheEndAndTheirRowsOpenDetailAndTeacher() {
        // the same paging and click flow runs for each of the three MoreCourseActivity subclasses.
        for (Class<? extends MoreCourseActivity> type : Arrays.asList(MoreClassCourseActivity.class,
                MoreTeacherCourseActivity.class, MoreSignCourseActivity.class)) {
            MoreCourseActivity more = Robolectric.buildActivity(type).setup().get();
            ListView list = more.findViewById(R.id.more_course_listview);
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
            // the footer is the last adapter position, after the wrapped rows; its bottom_more_txt
            // shows the paging state.
            View footer = adapter.getView(adapter.getCount() - 1, null, list);
            TextView state = footer.findViewById(com.melmenex.common.R.id.bottom_more_txt);
            // at most 20 pages are loaded; each turn waits until the loading text is gone and
            // clicks the footer unless the end text is showing, so a list that never ends fails
            // the final assert instead of looping.
            for (int page = 0; page < 20 && !state.getText().toString().equals("没有更多数据"); page++) {
                waitFor(() -> !state.getText().toString().startsWith("正在加载"));
                if (!state.getText().toString().equals("没有更多数据")) {
                    footer.performClick();
                }
            }
            assertEquals("没有更多数据", state.getText().toString());
            assertTrue(adapter.getWrappedAdapter().getCount() > 2);
            // once the end is reached, a further footer click must send no request, so the Backend
            // log length stays the same after the looper idles.
            int requests = Backend.log().size();
            footer.performClick();
            CourseTest.idle();
            assertEquals(requests, Backend.log().size());

            // rows come after the header views, so the first row's list position equals the header
            // count.
            int first = list.getHeaderViewsCount();
            View row = adapter.getView(first, null, list);
            list.performItemClick(row, first, 0);
            Intent detail = shadowOf(more).getNextStartedActivity();
            assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertNotNull(Backend.find("course", "course_id", detail.getStringExtra("course_id")));
            // the teacher cover in the row opens the teacher page; both ids are compared as text
            // because the course row may hold the teacher_id as a number or a string.
            row.findViewById(R.id.teacher_cover).performClick();
            TeacherInfo teacher = (TeacherInfo) shadowOf(more).getNextStartedActivity().getSerializableExtra("teacher_info");
            Map<String, Object> course = Backend.find("course", "course_id", detail.getStringExtra("course_id"));
            assertEquals(Backend.text(course.get("teacher_id")), String.valueOf(teacher.getId()));
        }
    }

    @Test
    public void teacherPageShowsTheHeaderAndCoursesOfTeacherinfo() {
        // teacher 1 comes from the Backend's seed data; the student count is in the header and
        // appears only when the page's own load lands.
        TeacherInfoActivity kim = teacherPage(1, "金老师");
        waitFor(() -> text(kim, R.id.student_count).equals("36人学习过"));
        assertEquals("首尔大学国语教育专业毕业，教龄八年，擅长发音纠正。", text(kim, R.id.teacher_intro));
        ListView list = kim.findViewById(R.id.teacher_info_list);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // two courses are listed for teacher 1.
        assertEquals(2, adapter.getWrappedAdapter().getCount());
        View row = adapter.getView(list.getHeaderViewsCount(), null, list);
        assertEquals("发音入门班", ((TextView) row.findViewById(R.id.course_name)).getText().toString());
        assertEquals("￥298/4课时", ((TextView) row.findViewById(R.id.course_price)).getText().toString());

        TeacherInfoActivity park = teacherPage(2, "朴老师");
        waitFor(() -> text(park, R.id.student_count).equals("21人学习过"));
        // teacher 2 has no intro, so the default string resource is shown instead.
        assertEquals(park.getString(R.string.teacher_info_default), text(park, R.id.teacher_intro));
        // index 2 of getCompoundDrawables is the right-hand drawable.
        assertNotNull(((TextView) park.findViewById(R.id.teacher_nickname)).getCompoundDrawables()[2]);
    }

    /**
     * TeacherInfoActivity.start from a bare host records the intent, which then builds the page;
     * only the id and nickname are set here, and the header data comes from the page's own load.
     */
    private static TeacherInfoActivity teacherPage(int id, String nickname) {
        TeacherInfo brief = new TeacherInfo();
        brief.setId(id);
        brief.setNickName(nickname);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TeacherInfoActivity.start(host, brief);
        return Robolectric.buildActivity(TeacherInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static MainCourseFragment host() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainCourseFragment home = new MainCourseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
        // the transaction runs at once, so the fragment's view exists before the method returns
        // and callers can read getView right away.
        activity.getSupportFragmentManager().executePendingTransactions();
        return home;
    }

    /** a finger drags the page down past the header and lets go (setRefreshing() starts no load) */
    private static void pull(MainCourseFragment home) {
        View view = home.getView().findViewById(R.id.pulltorefreshscroll_view);
        // all events share one timestamp; the 16 moves go from y 40 to 640 in steps of 40 pixels,
        // and the up event at 640 releases the drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 640, 0));
        // the view must be refreshing right after the release, otherwise the gesture did not
        // trigger.
        assertTrue(((PullToRefreshScrollView) view).isRefreshing());
    }

    /** the first view of the cards; bindView builds them anew on each load that lands */
    private static View firstCard(MainCourseFragment home) {
        // getChildAt returns null while the group has no children.
        return ((ViewGroup) home.getView().findViewById(R.id.course_viewgroup)).getChildAt(0);
    }

    private static ViewGroup banners(MainCourseFragment home) {
        // the gallery comes from the common module's R and has one child per banner.
        return (ViewGroup) home.getView().findViewById(com.melmenex.common.R.id.layout_gallery);
    }

    private static List<String> titles(MainCourseFragment home) {
        List<String> titles = new ArrayList<String>();
        ViewGroup cards = (ViewGroup) home.getView().findViewById(R.id.course_viewgroup);
        // cards without a card_title view are skipped, so the list holds only titled cards, in
        // view order.
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView title = cards.getChildAt(i).findViewById(R.id.card_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }
}
