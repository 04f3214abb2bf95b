/*
 * Exercises the start-up path and the main screen through Robolectric: the splash timing, tabs and
 * pages staying in step, polling for the new-message badge, the user refresh and update check at
 * start, and the routing of push payloads. setUp makes each test look like a new process by
 * starting Backend, faking the running task, logging out and resetting two private static fields
 * with reflection. Every screen built goes through track, so tearDown can first let queued API
 * requests finish and then destroy the screens. Time moves in two ways: waitMillis advances the
 * looper clock with short real sleeps, and settle gives real time only, because requests run on
 * BaseAPI's pool threads and post their answers to the main looper.
 */
package com.melmenex.koreanclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import com.igexin.sdk.PushManager;
import com.melmenex.koreanclass.app.MainActivity;
import com.melmenex.koreanclass.app.account.MyCourseActivity;
import com.melmenex.koreanclass.app.account.MyInComeActivity;
import com.melmenex.koreanclass.app.course.CourseTest;
import com.melmenex.koreanclass.app.course.TeacherInfoActivity;
import com.melmenex.koreanclass.app.plaza.ReceiveChatActivity;
import com.melmenex.koreanclass.app.plaza.chatroom.ChatRoomActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.StartupAPI;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.Backend;
import com.mellatec.common.lib.preference.Preference;
import com.mellatec.common.lib.thread.ThreadPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        StartApp.runningTask(MainActivity.class);
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
        // a new process: the splash has not run yet
        Field launched = DafanActivity.class.getDeclaredField("mIsLaunched");
        launched.setAccessible(true);
        launched.set(null, false);
        Field startupInfo = StartupAPI.class.getDeclaredField("mStartupInfo");
        startupInfo.setAccessible(true);
        startupInfo.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // answers still out land while their screens live: one landing in a closed course tab would
        // fail in the next test
        drainRequests();
        // a closed screen stops its polls and leaves the account observers
        for (ActivityController<?> controller : sScreens) {
            // Runs the rest of the lifecycle in Android's order, so each screen's onDestroy runs.
            controller.pause().stop().destroy();
        }
        // The list is static, so it is cleared here to keep destroyed controllers out of the next
        // test.
        sScreens.clear();
    }

    /**
     * Static so that static helpers such as push can add to it and tearDown can reach every
     * screen.
     */
    private static final List<ActivityController<?>> sScreens = new ArrayList<ActivityController<?>>();

    /**
     * Returns the same controller so a call can be chained, as in track(...).setup().get().
     */
    private static <A extends Activity> ActivityController<A> track(ActivityController<A> controller) {
        sScreens.add(controller);
        return controller;
    }

    @Test
    public void launcherShowsTheSplashThenTheCourseTabAndASecondLaunchSkipsIt() {
        // The log index before this test's requests, so later slices hold only its own calls.
        int before = Backend.log().size();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        DafanActivity splash = Robolectric.buildActivity(DafanActivity.class, launch).setup().get();
        // At 1.5 s the splash has not moved on yet; its start comes once 2 s have passed.
        waitMillis(1500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The clock stands still while the startup request gets real time to be answered.
        settle(() -> Backend.log().subList(before, Backend.log().size()).contains("startup"));
        assertTrue(Backend.log().subList(before, Backend.log().size()).contains("startup"));
        // 1.5 s plus 0.6 s is 2.1 s, past the splash's 2 s.
        waitMillis(600);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class, next)).setup().get();
        assertEquals(0, pager(main).getCurrentItem());

        // Within the same process, a second launch hands over to MainActivity at once, with no
        // clock moved.
        DafanActivity again = Robolectric.buildActivity(DafanActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsAndPagesFollowEachOtherAndTheVideoBroadcastOpensTheVideoPage() {
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class)).setup().get();
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        ExpandableListView chapters = (ExpandableListView) page(main, 1).findViewById(R.id.daily_phrase_list);
        // Chapters load asynchronously. The loop allows up to 300 rounds of 100 ms of looper time
        // for the first group to appear.
        for (int i = 0; i < 300 && chapters.getExpandableListAdapter().getGroupCount() == 0; i++) {
            waitMillis(100);
        }
        // A click on flat position 0 with no view still goes through ExpandableListView's click
        // handling, which expands group 0.
        chapters.performItemClick(null, 0, 0);
        assertTrue(chapters.isGroupExpanded(0));
        tabHost.setCurrentTab(1);
        // entering the garden closes the open chapter
        assertFalse(chapters.isGroupExpanded(0));
        ViewGroup candidates = (ViewGroup) page(main, 2).findViewById(R.id.layout_gallery);
        tabHost.setCurrentTab(2);
        assertEquals(2, pager(main).getCurrentItem());
        // A dummy child, so the empty gallery after the page change shows that leaving the plaza
        // cleared it.
        candidates.addView(new View(main));
        // Moving the pager moves the tab too, and it sets the title for the page.
        pager(main).setCurrentItem(1);
        // leaving the plaza gives up matching
        assertEquals(0, candidates.getChildCount());
        assertEquals(1, tabHost.getCurrentTab());
        assertEquals("天生我才", main.getTitle().toString());
        pager(main).setCurrentItem(3);
        assertEquals("学习圈子", main.getTitle().toString());

        // Delivered on the next looper run. The main pager must switch to the garden page and the
        // garden's own pager to its second page.
        main.sendBroadcast(new Intent("action_show_video_list"));
        waitMillis(100);
        assertEquals(1, pager(main).getCurrentItem());
        ViewPager gardenPager = (ViewPager) main.findViewById(R.id.garden_pager);
        assertEquals(1, gardenPager.getCurrentItem());
    }

    @Test
    public void newDataShowsTheRelationBadgeOffTheRelationTabUntilLogoutAndOnePollRunsAfterLoggingBackIn()
            throws Exception {
        // Two users are logged in one after the other, so me, the second, is the one logged in
        // when MainActivity starts.
        Map<String, Object> friend = CourseTest.loginNewUser("0");
        Map<String, Object> me = CourseTest.loginNewUser("0");
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("id", Backend.nextId("message", "id"));
        message.put("fromid", friend.get("userid"));
        message.put("toid", me.get("userid"));
        message.put("msg", "안녕");
        message.put("voice", "");
        // ts is in seconds; the message from friend to me is stored with isreaded 0.
        message.put("ts", System.currentTimeMillis() / 1000);
        message.put("isreaded", 0);
        Backend.table("message").add(message);

        MainActivity main = track(Robolectric.buildActivity(MainActivity.class)).setup().get();
        View badge = badge(main);
        assertEquals(View.GONE, badge.getVisibility());
        // 10.5 s covers the first 10 s check for new data.
        waitMillis(10500);
        settle(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // The badge hides while the relation tab is current and shows again on any other tab.
        assertEquals(View.GONE, badge.getVisibility());
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Logging out hides the badge at once, without waiting for a check.
        AccountManager.instance().logout();
        assertEquals(View.GONE, badge.getVisibility());

        // back in before the waiting check runs: still one check every 10 s
        int before = Backend.log().size();
        CourseTest.loginNewUser("0");
        // 25 s of clock after logging back in allows checks at 10 s and 20 s, so exactly two
        // newinfo requests are expected. A second polling chain would add more.
        waitMillis(25000);
        // Makes sure every queued request has run and been logged before the log is counted.
        drainRequests();
        assertEquals(2, Collections.frequency(Backend.log().subList(before, Backend.log().size()), "newinfo"));
    }

    @Test
    public void startRefreshesTheLoggedInUserThenChecksForAnUpdate() {
        // The row is live in Backend, so the nickname changed here must reach the client only
        // through the refresh that MainActivity's start makes.
        Map<String, Object> me = CourseTest.loginNewUser("0");
        me.put("nickname", "새이름");
        int before = Backend.log().size();
        track(Robolectric.buildActivity(MainActivity.class)).setup();
        waitMillis(1500);
        settle(() -> "새이름".equals(AccountManager.instance().getUserInfo().getNickName())
                && Backend.log().subList(before, Backend.log().size()).contains("update"));
        assertEquals("새이름", AccountManager.instance().getUserInfo().getNickName());
        List<String> asked = Backend.log().subList(before, Backend.log().size());
        assertTrue(asked.contains("getuserinfo"));
        assertTrue(asked.contains("update"));
    }

    @Test
    public void pushBindsTheClientIdAndEachPayloadOpensItsScreen() {
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class)).setup().get();
        waitMillis(100);
        // MainActivity's start stores the push client id in Preference. After login that id must
        // be written to the user's cid column.
        String clientId = Preference.getString("push_client_id", "");
        assertFalse(clientId.isEmpty());
        Map<String, Object> me = CourseTest.loginNewUser("0");
        waitMillis(300);
        settle(() -> clientId.equals(me.get("cid")));
        assertEquals(clientId, me.get("cid"));

        // Each payload type must open its own screen. Types 5 and 1 open none and instead switch
        // sLastMain's pager to the garden video page and to page 3.
        assertEquals(MyCourseActivity.class, push("{\"type\":6,\"id\":0}"));
        assertEquals(ChatRoomActivity.class, push("{\"type\":3,\"id\":1}"));
        assertEquals(MyInComeActivity.class, push("{\"type\":7,\"id\":0}"));
        assertEquals(TeacherInfoActivity.class, push("{\"type\":4,\"id\":2}"));
        assertEquals(ReceiveChatActivity.class, push("{\"type\":9,\"id\":5,\"chat_room_id\":\"x\"}"));
        assertNull(push("{\"type\":5,\"id\":0}"));
        assertEquals(1, pager(sLastMain).getCurrentItem());
        assertEquals(1, ((ViewPager) sLastMain.findViewById(R.id.garden_pager)).getCurrentItem());
        assertNull(push("{\"type\":1,\"id\":0}"));
        assertEquals(3, pager(sLastMain).getCurrentItem());
    }

    /**
     * The MainActivity built by the last push call, so the test can check its pagers.
     */
    private static MainActivity sLastMain;

    /** delivers a payload; the receiver opens DafanActivity, which hands it to a new MainActivity */
    private static Class<?> push(String payload) {
        // Hands the payload to the push receiver, which must start DafanActivity (asserted below).
        PushManager.getInstance().deliver(RuntimeEnvironment.getApplication(), payload);
        waitMillis(50);
        Intent dafan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DafanActivity.class.getName(), dafan.getComponent().getClassName());
        DafanActivity splash = Robolectric.buildActivity(DafanActivity.class, dafan).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            // the first time in this process the splash runs first
            waitMillis(2100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        sLastMain = track(Robolectric.buildActivity(MainActivity.class, next)).setup().get();
        // Allows 900 ms of clock for MainActivity to act on the payload.
        waitMillis(900);
        Intent opened = shadowOf(sLastMain).getNextStartedActivity();
        // null means MainActivity started no other screen for this payload.
        return opened == null ? null : classOf(opened);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test as an assertion instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private static ViewPager pager(Activity main) {
        return (ViewPager) main.findViewById(R.id.main_content_pager);
    }

    /**
     * The same FragmentPagerAdapter tag scheme as in StartApp.screen, built with the pager's
     * resource id.
     */
    private static View page(MainActivity main, int index) {
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_content_pager + ":" + index).getView();
    }

    private static View badge(MainActivity main) {
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        // The badge is a view inside the indicator that the host keeps for the relation tab's
        // spec.
        return shadowOf(shadowOf(tabHost).getSpecByTag("relation")).getIndicatorAsView().findViewById(R.id.main_flag);
    }

    /** moves the clock in 100 ms steps, letting background requests answer */
    private static void waitMillis(long millis) {
        // For example, 250 ms advances the clock by 100, 100 and 50 ms, with a 30 ms real sleep
        // after each step.
        for (long i = 0; i < millis; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - i)));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever became due at the final clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs every request given to the API pool to its end, then hands their answers over */
    private static void drainRequests() throws Exception {
        // Reads BaseAPI's private static request pool.
        Field field = BaseAPI.class.getDeclaredField("mAPIRequestPool");
        field.setAccessible(true);
        ThreadPool pool = (ThreadPool) field.get(null);
        // its 4 threads take tasks in order: once 4 markers run at once, every earlier task is done
        CyclicBarrier markers = new CyclicBarrier(5);
        for (int i = 0; i < 4; i++) {
            pool.addTask(() -> {
                try {
                    markers.await();
                } catch (Exception e) {
                    // the test gave up waiting
                }
            });
        }
        markers.await(20, TimeUnit.SECONDS);
        // Requests done on the pool posted their answers to the main looper; this runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** lets background requests answer, the clock standing still, until the condition holds (a few s at most) */
    private static void settle(BooleanSupplier condition) {
        // Up to 200 rounds of 30 ms, about 6 s. It does not assert; callers check the condition
        // themselves afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
