/*
 * Robolectric tests that drive ClassRoomActivity against in-process stub backend, chat and voice
 * servers. Each test builds its own users, teacher row and course rows through newUser, newCourse
 * and sign, all of which go through add so tearDown can remove them again. Other members join the
 * course's chat room through connect, and their Peer records every server call for later checks. A
 * test then logs one user in, opens the room with enter, acts on its views and polls with waitFor
 * until the asynchronous result shows. setUp must run first, since every helper talks to the
 * started Backend.
 */
package com.melmenex.koreanclass.app.course.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.chatserver.ChatServerHelper;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.Sentence;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.RealTimeVoiceManager;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.AccountActions;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.ChatServer;
import com.melmenex.koreanclass.stub.ClassActions;
import com.melmenex.koreanclass.stub.VoiceServer;
import com.melmenex.koreanclass.view.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClassRoomTest {

    /**
     * Static so phone numbers stay unique across tests in one JVM; it is pre-incremented, so the
     * first user gets 13566660001.
     */
    private static int sPhone;
    /**
     * Pre-incremented by newCourse, so the first course id is 9101 and ids never repeat within a
     * run.
     */
    private static int sCourseId = 9100;
    /**
     * Chat connections opened by connect; tearDown closes each one.
     */
    private final List<UltraNetConnection> mPeers = new ArrayList<UltraNetConnection>();
    /**
     * Pairs of table name and row map, recorded by add so tearDown can take each row out of its
     * table.
     */
    private final List<Object[]> mRows = new ArrayList<Object[]>();
    /**
     * Every room opened in a test, including the one in the free-lesson test, so tearDown can run
     * each through its lifecycle end.
     */
    private final List<ActivityController<ClassRoomActivity>> mRooms = new ArrayList<ActivityController<ClassRoomActivity>>();

    @Before
    public void setUp() {
        // Restarted before each test, because every helper below reads or writes Backend tables.
        Backend.start();
        RealTimeVoiceManager.instance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Rooms are taken through pause, stop and destroy first, then peers are closed, then the
        // account is logged out.
        for (ActivityController<ClassRoomActivity> room : mRooms) {
            room.pause().stop().destroy();
        }
        for (UltraNetConnection peer : mPeers) {
            peer.close();
        }
        // Guarded because some tests log out or switch users, or never log in.
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
        // the test's courses leave the course tab's tables as they were
        for (Object[] row : mRows) {
            // Removes the same map object that add stored for this table.
            Backend.table((String) row[0]).remove(row[1]);
        }
    }

    @Test
    public void enteringLoadsTheRoomConnectsTheChatAndShowsWelcomeAndSection() {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> me = newUser("2");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, me);
        Peer teacherSide = connect(course, teacher);
        login(me);
        ClassRoomActivity room = enter(course.get("course_id"));
        ListView forum = room.findViewById(R.id.class_content_list);

        // Chat rows are compared by their built text, so this waits for the room's own welcome
        // line.
        waitFor(() -> rows(forum).contains("欢迎 " + me.get("nickname") + " 进入课堂"));
        // The teacher's peer sees the welcome call carrying the new member's user id.
        waitFor(() -> teacherSide.has("welcome", (String) me.get("userid")));
        assertEquals("第1节", text(room, R.id.section_name));
        assertEquals("你好", text(room, com.melmenex.common.R.id.actionbar_title));
        ListView sentences = room.findViewById(R.id.section_list);
        assertEquals("안녕하세요?", ((Sentence) sentences.getAdapter().getItem(0)).getDialectContent());
        assertEquals(View.VISIBLE, room.findViewById(R.id.class_time).getVisibility());
        // Joining the voice room is checked on the voice server, keyed by voiceRoom(course).
        waitFor(() -> VoiceServer.members(voiceRoom(course)).contains(me.get("userid")));

        // a course that does not exist offers a retry
        enter("999999");
        // The retry dialog is found by its message text in the dialog's view tree.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请求课堂信息失败，是否重试？") != null);
    }

    @Test
    public void publicChatShowsOwnAndOtherMembersMessagesFromTheServer() {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> me = newUser("2");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, me);
        Peer teacherSide = connect(course, teacher);
        // The teacher's connection is the only peer this test opened, so it sits at index 0.
        UltraNetConnection teacherConnection = mPeers.get(0);
        login(me);
        ClassRoomActivity room = enter(course.get("course_id"));
        ListView forum = room.findViewById(R.id.class_content_list);
        waitFor(() -> rows(forum).contains("欢迎 " + me.get("nickname") + " 进入课堂"));

        room.findViewById(R.id.class_action_input).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // Runs 300 ms of main-looper time so work the input dialog posted with a delay has run
        // before its text field is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((TextView) input.findViewById(com.melmenex.common.R.id.et_comment)).setText("선생님 안녕하세요");
        input.findViewById(com.melmenex.common.R.id.layout_send).performClick();
        // An own message appears as nickname, colon, text.
        waitFor(() -> rows(forum).contains(me.get("nickname") + ":선생님 안녕하세요"));
        waitFor(() -> teacherSide.has("getMessage", "선생님 안녕하세요"));

        // A message sent on the teacher's connection must come back through the server into this
        // room's list.
        ChatServerHelper.sendMessage(teacherConnection, "大家好", (String) teacher.get("nickname"),
                (String) teacher.get("userid"), "");
        waitFor(() -> rows(forum).contains(teacher.get("nickname") + ":大家好"));
    }

    @Test
    public void pushToTalkAnnouncesStartAndEndAndAnotherSpeakerMakesTheRoomBusy() throws Exception {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> me = newUser("2");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, me);
        Peer teacherSide = connect(course, teacher);
        UltraNetConnection teacherConnection = mPeers.get(0);
        login(me);
        ClassRoomActivity room = enter(course.get("course_id"));
        waitFor(() -> rows(room.findViewById(R.id.class_content_list)).contains("欢迎 " + me.get("nickname") + " 进入课堂"));
        waitFor(() -> VoiceServer.members(voiceRoom(course)).contains(me.get("userid")));
        // the server counts the member before its answer reaches the room's voice channel
        Object forum = forumOf(room);
        // The voice channel is ready only when this private flag of the forum fragment turns true.
        waitFor(() -> flag(forum, "mIsVoiceServiceConnected"));
        View voice = room.findViewById(R.id.class_action_voice);

        // A long press within ten seconds of entering is refused with a toast.
        voice.performLongClick();
        assertEquals("10秒后才能说话", ShadowToast.getTextOfLatestToast());
        // ten seconds pass: the entry time moves back instead of the test sleeping
        Field entry = ClassForumFragment.class.getDeclaredField("mEntryTime");
        entry.setAccessible(true);
        // Moving mEntryTime back by 10000 ms makes the room count ten seconds as already past.
        entry.setLong(forum, entry.getLong(forum) - 10000);

        voice.performLongClick();
        waitFor(() -> text(room, R.id.class_toast).equals(me.get("nickname") + "正在发言"));
        assertEquals(View.VISIBLE, room.findViewById(R.id.volume_panel).getVisibility());
        waitFor(() -> teacherSide.has("ServerStartVoice", (String) me.get("userid")));
        long now = SystemClock.uptimeMillis();
        // Releasing the button is a touch ACTION_UP whose down and event times are both now.
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> text(room, R.id.class_toast).equals(me.get("nickname") + "发言结束"));
        waitFor(() -> teacherSide.has("ServerEndVoice", (String) me.get("userid")));

        ChatServerHelper.startVoice(teacherConnection, (String) teacher.get("userid"), (String) teacher.get("nickname"));
        // While another member speaks the voice button is disabled and the toast names that
        // speaker.
        waitFor(() -> !voice.isEnabled());
        assertEquals(teacher.get("nickname") + "正在发言", text(room, R.id.class_toast));
        ChatServerHelper.endVoice(teacherConnection, (String) teacher.get("userid"), (String) teacher.get("nickname"));
        waitFor(voice::isEnabled);
    }

    @Test
    public void teacherStartsTheClassAndSwitchesSectionsAndEveryoneFollows() {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> student = newUser("2");
        Map<String, Object> course = newCourse(teacher, 2);
        sign(course, student);
        Peer studentSide = connect(course, student);
        login(teacher);
        ClassRoomActivity room = enter(course.get("course_id"));
        ListView forum = room.findViewById(R.id.class_content_list);
        waitFor(() -> rows(forum).contains("欢迎 " + teacher.get("nickname") + " 进入课堂"));
        View start = room.findViewById(R.id.class_action_control_mic);
        // The logged-in teacher of a course created with isclass 2 sees the start control, and no
        // class time.
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.INVISIBLE, room.findViewById(R.id.class_time).getVisibility());

        start.performClick();
        waitFor(() -> rows(forum).contains(teacher.get("nickname") + ":上课喽~~"));
        waitFor(() -> start.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, room.findViewById(R.id.class_time).getVisibility());
        waitFor(() -> studentSide.has("ServerChangeClass", "\"isclass\":1"));
        // The backend updates the very map newCourse stored, so the test reads the new isclass
        // straight from it.
        assertEquals(1, ((Number) course.get("isclass")).intValue());

        room.findViewById(R.id.section_next).performClick();
        waitFor(() -> text(room, R.id.section_name).equals("第2节"));
        assertEquals("初次见面", text(room, com.melmenex.common.R.id.actionbar_title));
        waitFor(() -> studentSide.has("ServerSetCourseSection", "\"section_id\":1012"));

        // the courseware: a section of another chapter
        room.getActionText().performClick();
        // Robolectric records the intent rather than launching it, so the picker is built by hand
        // from that intent.
        Intent pick = shadowOf(room).getNextStartedActivity();
        ClassSectionListActivity picker = Robolectric.buildActivity(ClassSectionListActivity.class, pick).setup().get();
        ExpandableListView chapters = picker.findViewById(R.id.class_section_list);
        waitFor(() -> chapters.getExpandableListAdapter().getGroupCount() == 3);
        chapters.expandGroup(1);
        idle();
        // With only group 1 expanded, its child 1 sits at flat position 3: group 0, group 1, child
        // 0, child 1.
        int position = chapters.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        chapters.performItemClick(chapters.getChildAt(position), position, 0);
        waitFor(picker::isFinishing);
        // Choosing a section of another chapter changes the title while the section name stays
        // 第2节.
        waitFor(() -> "结账".equals(text(room, com.melmenex.common.R.id.actionbar_title)));
        assertEquals("第2节", text(room, R.id.section_name));
        waitFor(() -> studentSide.has("ServerSetCourseSection", "\"section_id\":1022"));
    }

    @Test
    public void theClassEndsWhenTheRemainingTimeRunsOut() {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> student = newUser("2");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, student);
        // the class started 58 minutes 58 seconds ago: two seconds remain
        ClassActions.room(course).put("class_start", System.currentTimeMillis() / 1000 - 3598);
        Peer studentSide = connect(course, student);
        login(teacher);
        ClassRoomActivity room = enter(course.get("course_id"));

        // The room closes itself when the time runs out, and tells the student side the class is
        // over.
        waitFor(room::isFinishing);
        assertEquals("本节课已经结束，请到自学园地或到广场实战练习", ShadowToast.getTextOfLatestToast());
        waitFor(() -> studentSide.has("ServerChangeClass", "\"isclass\":0"));
        assertEquals(0, ((Number) course.get("isclass")).intValue());
    }

    @Test
    public void membersTabListsTheMembersAndTheTeacherBansAndLiftsText() {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> online = newUser("2");
        // Signed but never connected, so the list shows this member as absent.
        Map<String, Object> absent = newUser("2");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, online);
        sign(course, absent);
        Peer onlineSide = connect(course, online);
        login(teacher);
        // the tab opens before the first member list arrives (that one fails and is asked again):
        // entering still connects the chat
        CountDownLatch tabOpened = new CountDownLatch(1);
        // Replaces the member-list action: the handler waits up to ten seconds for the tab to
        // open, calls ClassActions.register(), then fails with status 500.
        Backend.action("courseuserlist", c -> {
            tabOpened.await(10, TimeUnit.SECONDS);
            ClassActions.register();
            throw new Backend.Fail(500, "服务器错误");
        });
        ClassRoomActivity room = enter(course.get("course_id"));
        ((TabHost) room.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Releases the blocked handler only after the members tab is current.
        tabOpened.countDown();
        waitFor(() -> rows(room.findViewById(R.id.class_content_list)).contains("欢迎 " + teacher.get("nickname") + " 进入课堂"));

        ListView members = room.findViewById(R.id.class_member_list);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 4);
        // Position 0 is the logged-in teacher's own entry, titled 我 and showing the certificate
        // mark.
        View mine = members.getAdapter().getView(0, null, members);
        assertEquals("我", ((TextView) mine.findViewById(R.id.member_title)).getText().toString());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.member_cert).getVisibility());
        assertEquals("在线", ((TextView) members.getAdapter().getView(1, null, members).findViewById(R.id.member_status)).getText().toString());
        assertEquals("旷课", ((TextView) members.getAdapter().getView(2, null, members).findViewById(R.id.member_status)).getText().toString());
        assertEquals("旁听人数:0人", text(room, R.id.class_member_footer_title));

        // A click with no view, at position 1 and id 1, opens the action dialog for the online
        // member.
        members.performItemClick(null, 1, 1);
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "禁止文聊");
        // Banning text sends ServerBanMessage with type 0 to that member; lifting it sends type 1.
        waitFor(() -> onlineSide.has("ServerBanMessage", "\"type\":0"));
        waitFor(() -> (online.get("nickname") + "已被禁言").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, members.getAdapter().getView(1, null, members).findViewById(R.id._forbid_txt).getVisibility());

        members.performItemClick(null, 1, 1);
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许文聊");
        waitFor(() -> onlineSide.has("ServerBanMessage", "\"type\":1"));
        waitFor(() -> members.getAdapter().getView(1, null, members).findViewById(R.id._forbid_txt).getVisibility() == View.GONE);
    }

    @Test
    public void aBannedMembersInputFollowsTheTeacherAndAKickedUserLeavesTheRoom() throws IOException {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> me = newUser("2");
        Map<String, Object> visitor = newUser("0");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, me);
        connect(course, visitor);
        login(me);
        ClassRoomActivity room = enter(course.get("course_id"));
        ListView forum = room.findViewById(R.id.class_content_list);
        waitFor(() -> rows(forum).contains("欢迎 " + me.get("nickname") + " 进入课堂"));

        // The ban goes to the backend directly, as if from the teacher's phone; type 0 bans and
        // type 1 lifts.
        teacherCall(teacher, "bancourseuser", "course_id", course.get("course_id"), "banuid", me.get("userid"),
                "ban_type", 0, "type", 0);
        waitFor(() -> text(room, R.id.class_toast).equals("您被老师禁止文聊"));
        room.findViewById(R.id.class_action_input).performClick();
        assertEquals("您已被管理员禁言，请稍后再发言或联系管理员申诉", ShadowToast.getTextOfLatestToast());
        teacherCall(teacher, "bancourseuser", "course_id", course.get("course_id"), "banuid", me.get("userid"),
                "ban_type", 0, "type", 1);
        waitFor(() -> text(room, R.id.class_toast).equals("老师恢复了您的文聊功能"));
        room.findViewById(R.id.class_action_input).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once the ban is lifted the input dialog opens again instead of the ban toast.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(com.melmenex.common.R.id.et_comment) != null);
        ShadowDialog.getLatestDialog().dismiss();

        // Kicking the connected visitor puts a line in the forum and removes the visitor from the
        // chat room's online list.
        teacherCall(teacher, "kickcourseuser", "course_id", course.get("course_id"), "kickuid", visitor.get("userid"));
        waitFor(() -> rows(forum).contains(visitor.get("nickname") + "被老师踢出房间"));
        waitFor(() -> !ChatServer.online(ClassActions.chatRoom(course)).contains(visitor.get("userid")));
    }

    @Test
    public void timetableTabMarksTheLessonDays() {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> me = newUser("2");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, me);
        login(me);
        ClassRoomActivity room = enter(course.get("course_id"));
        waitFor(() -> rows(room.findViewById(R.id.class_content_list)).contains("欢迎 " + me.get("nickname") + " 进入课堂"));

        ((TabHost) room.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        CalendarView calendar = room.findViewById(R.id.calendar_view);
        // The timetable tab loads asynchronously, so the test waits until four dates are selected.
        waitFor(() -> calendar.getSelectedCalendar().size() == 4);
    }

    @Test
    public void aMemberRatesTheTeacherWhileTheClassRuns() throws IOException {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> me = newUser("2");
        Map<String, Object> course = newCourse(teacher, 1);
        sign(course, me);
        Peer teacherSide = connect(course, teacher);
        login(me);
        ClassRoomActivity room = enter(course.get("course_id"));
        waitFor(() -> rows(room.findViewById(R.id.class_content_list)).contains("欢迎 " + me.get("nickname") + " 进入课堂"));
        View rate = room.findViewById(R.id.class_action_rate);
        assertEquals(View.VISIBLE, rate.getVisibility());
        // a member who hasn't prepared gets the not-prepared animation, a toast of its own, 900 ms after
        // entering; it goes first, so the latest toast below is the rating's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        rate.performClick();
        // rate_high stores a rating of 5 in the classrate table.
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_high).performClick();
        waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> row = Backend.find("classrate", "userid", me.get("userid"));
        assertEquals(5, ((Number) row.get("rate")).intValue());
        // newCourse starts the teacher at rate_count 10, so one rating makes it 11.
        assertEquals("11", Backend.find("teacher", "userid", teacher.get("userid")).get("rate_count"));

        // once the class is over there is nothing left to rate
        teacherCall(teacher, "changeclass", "course_id", course.get("course_id"), "isclass", 0);
        waitFor(() -> teacherSide.has("ServerChangeClass", "\"isclass\":0"));
        waitFor(() -> text(room, R.id.class_toast).equals("本节课已经结束，请到自学园地或到广场实战练习"));
        // After the class ends, pressing rate only shows a toast.
        rate.performClick();
        assertEquals("课堂已经结束了，不能给老师评分", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVisitorGetsTheFreeLessonDialogAndTheCountGoesDown() {
        Map<String, Object> teacher = newUser("1");
        Map<String, Object> visitor = newUser("0");
        Map<String, Object> course = newCourse(teacher, 1);
        String courseId = Backend.text(course.get("course_id"));
        login(visitor);
        // A plain activity hosts the dialog and records the activity start that confirming it
        // triggers.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // Returns true because the dialog is shown; its confirm action opens the room.
        assertTrue(ClassRoomManager.instance().checkShowFreeLessonDialog(host, courseId,
                () -> ClassRoomActivity.start(host, courseId)));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The count 3 comes from newUser's lasttrycount.
        assertNotNull(findText(dialog, "您还有3次免费试听机会，试听本课将用去一次机会。是否试听？"));
        clickItem(dialog, host.getString(com.melmenex.common.R.string.ok));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ClassRoomActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ClassRoomActivity> controller = Robolectric.buildActivity(ClassRoomActivity.class, started).setup();
        mRooms.add(controller);
        ClassRoomActivity room = controller.get();
        // Entering spends one try: the account's count drops to 2 and the backend row's
        // lasttrycount becomes "2".
        waitFor(() -> AccountManager.instance().getUserInfo().getFreeLessonCount() == 2);
        assertEquals("2", visitor.get("lasttrycount"));
        // the course is in the pool now: no second dialog, and no second lesson used
        assertFalse(ClassRoomManager.instance().checkShowFreeLessonDialog(host, courseId, null));
        waitFor(() -> rows(room.findViewById(R.id.class_content_list)).contains("欢迎 " + visitor.get("nickname") + " 进入课堂"));
        room.findViewById(R.id.class_action_input).performClick();
        // A visitor's input button only shows a toast.
        assertEquals("矮油，偷师弟子不能说话哦~", ShadowToast.getTextOfLatestToast());

        Map<String, Object> spent = newUser("0");
        spent.put("lasttrycount", "0");
        login(spent);
        String otherId = Backend.text(newCourse(teacher, 1).get("course_id"));
        // With lasttrycount 0 the dialog still shows, but with the used-up message.
        assertTrue(ClassRoomManager.instance().checkShowFreeLessonDialog(host, otherId, null));
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您的免费试听机会已经用完"));
    }

    // ---- helpers

    private ClassRoomActivity enter(Object courseId) {
        // Backend.text turns both the numeric course ids and a plain string such as "999999" into
        // the text extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassRoomActivity.class)
                .putExtra("course_id", Backend.text(courseId));
        ActivityController<ClassRoomActivity> controller = Robolectric.buildActivity(ClassRoomActivity.class, intent).setup();
        mRooms.add(controller);
        return controller.get();
    }

    /**
     * Returns the first attached ClassForumFragment and fails the test if none is attached.
     */
    private static Object forumOf(ClassRoomActivity room) {
        for (Object fragment : room.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClassForumFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no forum");
    }

    private Map<String, Object> newUser(String userType) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        // The user id is a string, unlike course ids, which are Integers.
        String userId = String.valueOf(Backend.nextId("user", "userid"));
        row.put("userid", userId);
        row.put("mobileno", "1356666" + String.format("%04d", ++sPhone));
        row.put("password", "123456");
        row.put("nickname", "课堂" + userId);
        row.put("gender", "1");
        row.put("avatar", "");
        row.put("city_name", "上海");
        row.put("user_type", userType);
        row.put("vip_type", "0");
        row.put("cost", "0");
        row.put("lasttrycount", "3");
        // A random 32-character hex token, the one teacherCall sends as SY_token.
        row.put("SY_token", UUID.randomUUID().toString().replace("-", ""));
        add("user", row);
        return row;
    }

    // a course of its own for the test, its lessons a week apart from tomorrow, an hour long
    private Map<String, Object> newCourse(Map<String, Object> teacherUser, int isClass) {
        // The teacher row starts at rate 4 with rate_count 10, the base the rating test checks.
        Map<String, Object> teacher = new LinkedHashMap<String, Object>();
        teacher.put("id", Backend.nextId("teacher", "id"));
        teacher.put("userid", teacherUser.get("userid"));
        teacher.put("nickname", teacherUser.get("nickname"));
        teacher.put("avatar", "");
        teacher.put("rate", "4");
        teacher.put("rate_count", "10");
        teacher.put("description", "");
        teacher.put("cert_type", "1");
        teacher.put("vip_type", 0);
        add("teacher", teacher);
        Map<String, Object> course = new LinkedHashMap<String, Object>();
        // Pre-incrementing the shared counter gives each course, and its title, a number no other
        // test uses.
        course.put("course_id", ++sCourseId);
        course.put("teacher_id", teacher.get("id"));
        course.put("title", "课堂测试班" + sCourseId);
        course.put("price", 298);
        course.put("isclass", isClass);
        course.put("first_day", 1);
        course.put("start_hour", 19);
        course.put("start_min", 0);
        course.put("duration", 60);
        add("course", course);
        return course;
    }

    private void sign(Map<String, Object> course, Map<String, Object> user) {
        Map<String, Object> sign = new LinkedHashMap<String, Object>();
        sign.put("sign_id", Backend.nextId("coursesign", "sign_id"));
        sign.put("course_id", course.get("course_id"));
        sign.put("userid", user.get("userid"));
        add("coursesign", sign);
    }

    private void add(String table, Map<String, Object> row) {
        Backend.table(table).add(row);
        mRows.add(new Object[]{table, row});
    }

    private static void login(Map<String, Object> user) {
        // The login payload from AccountActions.out is written to JSON and parsed back as a
        // UserInfo.
        UserInfo info = Backend.gson().fromJson(Backend.gson().toJson(AccountActions.out(user, true)), UserInfo.class);
        AccountManager.instance().logIn(info);
    }

    private static int voiceRoom(Map<String, Object> course) {
        // For course 9101 this is ClassActions.COURSE_ROOMS plus 9101.
        return ClassActions.COURSE_ROOMS + ((Number) course.get("course_id")).intValue();
    }

    /** another member's phone in the course's chat room */
    private Peer connect(Map<String, Object> course, Map<String, Object> user) {
        Peer peer = new Peer();
        UltraNetConnection connection = new UltraNetConnection();
        // The peer gets the server's calls on this connection.
        connection.client(peer);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", user.get("userid"));
        params.put("nickname", user.get("nickname"));
        params.put("avatar", "");
        params.put("user_type", user.get("user_type"));
        params.put("isreconnect", 0);
        connection.connect(ChatServer.chatUrl(ClassActions.chatRoom(course)), params);
        // Expects connect to have finished by the time it returns.
        assertTrue(connection.connected());
        mPeers.add(connection);
        return peer;
    }

    /** a backend action sent from the teacher's phone */
    private static void teacherCall(Map<String, Object> user, String action, Object... params) throws IOException {
        // params alternate name and value, so ("isclass", 0) adds "&isclass=0"; only values are
        // URL-encoded, as UTF-8, and an odd count fails on params[i + 1].
        StringBuilder url = new StringBuilder("http://m.app.example/?action=" + action + "&SY_token=" + user.get("SY_token"));
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=')
                    .append(URLEncoder.encode(Backend.text(params[i + 1]), StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            // The call passes only if the response body contains "code":200.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
        }
    }

    /**
     * Each adapter item is cast to ChatContent and built to text; no adapter yields an empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(((ChatContent) list.getAdapter().getItem(i)).build().toString());
            }
        }
        return rows;
    }

    /**
     * getDeclaredField finds only fields of the object's own class, not inherited ones; any
     * reflection failure fails the test.
     */
    private static boolean flag(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals the given text
     * exactly; null if none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fails with the title as message if the text is absent, then climbs to the nearest ancestor
     * with a click listener, clicks it and runs the main looper.
     */
    private static void clickItem(View root, String title) {
        View view = findText(root, title);
        assertNotNull(title, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the main looper's clock moves with the wall clock, so delayed posts come due
    private static void waitFor(BooleanSupplier condition) {
        // Up to 300 rounds, each running 20 ms of main-looper time and then sleeping 20 ms, so a
        // condition gets about six seconds of real time; it is checked only after a round of posts
        // has run.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an IllegalStateException rather than a failed
                // condition.
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** the server calls another member's connection receives */
    public static class Peer {
        /**
         * Iterating a synchronized list needs its lock, which has takes; add relies on the list's
         * own locking.
         */
        private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Each record is the method name, a space, then the data as JSON; the space stops a longer
         * name that shares a prefix from matching, and part is a substring of that JSON, such as
         * "\"isclass\":1".
         */
        boolean has(String method, String part) {
            synchronized (mCalls) {
                for (String call : mCalls) {
                    if (call.startsWith(method + " ") && call.contains(part)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void add(String method, Object data) {
            mCalls.add(method + " " + Backend.gson().toJson(data));
        }

        /**
         * Each public handler below records its own name with the data it receives, for has to
         * match.
         */
        public void welcome(HashMap<String, Object> data) {
            add("welcome", data);
        }

        public void getMessage(HashMap<String, Object> data) {
            add("getMessage", data);
        }

        public void ServerBanMessage(HashMap<String, Object> data) {
            add("ServerBanMessage", data);
        }

        public void ServerStartVoice(HashMap<String, Object> data) {
            add("ServerStartVoice", data);
        }

        public void ServerEndVoice(HashMap<String, Object> data) {
            add("ServerEndVoice", data);
        }

        public void ServerSetCourseSection(HashMap<String, Object> data) {
            add("ServerSetCourseSection", data);
        }

        public void ServerChangeClass(HashMap<String, Object> data) {
            add("ServerChangeClass", data);
        }
    }
}
