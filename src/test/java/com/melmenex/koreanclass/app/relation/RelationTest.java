/*
 * Robolectric tests for the relation screens: the contact and class list tabs, private chat, class
 * chat and class settings, all run against the Backend stub and its chat server. Each test seeds
 * users, messages and classes into Backend tables, or sends HTTP actions as other users, and logs
 * in through AccountManager. It then builds the activity or fragment and polls with waitFor until
 * background loads and socket deliveries reach the UI. Peer opens a second chat-server connection
 * as another user and records what the server pushes to it, so delivery can be checked from the
 * receiving side. sPhone is static, so generated phone numbers stay distinct across tests.
 */
package com.melmenex.koreanclass.app.relation;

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
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.CourseDetailActivity;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.AccountActions;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.ChatServer;
import com.melmenex.koreanclass.stub.RelationActions;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.dragupdatelist.DragUpdateHelper;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.media.VoiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RelationTest {

    /**
     * Incremented before use in newUser, so the first generated number ends in 0001. It is never
     * reset, so numbers keep growing across every test in the class.
     */
    private static int sPhone = 0;

    @Before
    public void setUp() {
        // Backend is started before any login check. AccountManager is a process-wide instance, so
        // a session left by an earlier test is dropped here and each test begins logged out.
        Backend.start();
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @Test
    public void relationTabListsContactsWithLastMessageAndUnreadsAndTheClassesAndSetPageSelectsContacts()
            throws Exception {
        // Seeds two conversations for the logged-in user. The talker sends a text and then a
        // voice, so that conversation is newest, its last entry is a voice and it has two unread
        // messages. The only message with quiet was sent by this user, so that row has nothing
        // unread.
        Map<String, Object> me = loginNewUser();
        Map<String, Object> talker = newUser();
        Map<String, Object> quiet = newUser();
        api("m.app.example", "sendmessage", token(me), "fromid", id(me), "toid", id(quiet), "msg", "在吗");
        api("m.app.example", "sendmessage", token(talker), "fromid", id(talker), "toid", id(me), "msg", "你好呀");
        api("m.app.example", "sendmessage", token(talker), "fromid", id(talker), "toid", id(me), "voice",
                "http://m.app.example/files/x.amr", "duration", "3");
        // Class 1 is not created here, so the name, latest message and count asserted below come
        // from whatever Backend already holds for that id.
        RelationActions.join(1, id(me));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainRelationFragment relation = new MainRelationFragment();
        // The fragment goes into the host's content view, and idling the main looper runs the
        // commit so the child fragments exist before child() searches them.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, relation).commit();
        shadowOf(Looper.getMainLooper()).idle();
        PrivateMessageListFragment contacts = child(relation, PrivateMessageListFragment.class);
        // rows returns -1 until the list view exists, so this wait cannot pass before the fragment
        // has a list.
        waitFor(() -> rows(contacts) == 2);
        // the latest conversation first, with its unread count; a voice shows as [语音]
        View first = row(contacts, 0);
        assertEquals(talker.get("nickname"), text(first, R.id.relation_nickname));
        assertEquals("[语音]", text(first, R.id.latest_message));
        assertEquals("2", text(first, R.id.message_count));
        assertEquals(View.VISIBLE, first.findViewById(R.id.message_count).getVisibility());
        View second = row(contacts, 1);
        assertEquals("在吗", text(second, R.id.latest_message));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.message_count).getVisibility());

        // Switching to page 1 shows the class tab, whose list fragment is also a child of the
        // relation fragment.
        relation.setPage(1);
        UserClassListFragment classes = child(relation, UserClassListFragment.class);
        waitFor(() -> rows(classes) == 1);
        assertEquals("发音入门班", text(row(classes, 0), R.id.relation_nickname));
        assertEquals("明天晚上八点上课", text(row(classes, 0), R.id.latest_message));
        assertEquals("3", text(row(classes, 0), R.id.message_count));
        // The position skips the list's header rows, so it names the first data row. The clicked
        // view is passed as null because the handler is only checked through the Intent it starts.
        classes.onItemClick(classes.mListView, null, classes.mListView.getHeaderViewsCount(), 0);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ClassMessageActivity.class.getName(), open.getComponent().getClassName());
        // The class id travels as an int extra under the settings activity's key, not under a
        // separate key of the chat activity.
        assertEquals(1, open.getIntExtra(ClassSettingActivity.PARAM_CLASS_INFO, 0));

        // Going back to page 0 must move both the pager and the tab host, which the two asserts
        // below check after idling.
        relation.setPage(0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) relation.getView().findViewById(R.id.relation_pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, ((TabHost) relation.getView().findViewById(android.R.id.tabhost)).getCurrentTab());
        // a row opens the chat with that user
        contacts.onItemClick(contacts.mListView, null, contacts.mListView.getHeaderViewsCount(), 0);
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(PrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(talker), chat.getStringExtra("user_id"));
    }

    @Test
    public void privateChatLoadsPagesSendsTextBothWaysAndSendsAPlayableVoice() throws Exception {
        Map<String, Object> me = loginNewUser();
        Map<String, Object> other = newUser();
        // Twelve messages arrive, and the first page shows ten. The newest ten are messages 3 to
        // 12 (12 − 10 + 1 = 3), so the list starts at message 3, and one pull adds messages 1 and
        // 2.
        for (int i = 1; i <= 12; i++) {
            api("m.app.example", "sendmessage", token(other), "fromid", id(other), "toid", id(me), "msg", "消息" + i);
        }
        // The peer connects as the other user at the single-chat address read from Backend's
        // startup table, so it sees what the server delivers to that user.
        Peer peer = new Peer(startupChatUrl(), other);

        PrivateMessageActivity chat = Robolectric.buildActivity(PrivateMessageActivity.class, new Intent()
                .putExtra("user_id", id(other)).putExtra("nickname", "对方")).setup().get();
        // Both the first page and the socket connection must be ready, or the sends below could
        // happen before the chat can receive replies.
        waitFor(() -> chat.mMessageDatas.size() == 10 && chat.mConnection.connected());
        assertEquals("对方", ((TextView) chat.findViewById(com.melmenex.common.R.id.actionbar_title)).getText().toString());
        assertEquals("消息3", chat.mMessageDatas.get(0).getMessage());
        // pull down: the two older ones go on top
        pull(chat.mListView);
        waitFor(() -> chat.mMessageDatas.size() == 12);
        assertEquals("消息1", chat.mMessageDatas.get(0).getMessage());

        Map<String, Object> third = newUser();
        // The third user's connection is opened before any traffic, so its message count below
        // covers everything sent after this point.
        Peer thirdPeer = new Peer(startupChatUrl(), third);
        EditText input = chat.mEmoticonsWithInputLayout.getInput();
        input.setText("你好");
        chat.findViewById(com.melmenex.common.R.id.layout_send).performClick();
        // The sent text must both appear as the last local row and reach the other user's
        // connection under the key msg.
        waitFor(() -> last(chat).getMessage().equals("你好") && peer.got("msg", "你好"));
        assertEquals(id(me), last(chat).getUserId());

        // a third user's message reaches this user but belongs to another chat; the third user's
        // connection gets only what is sent to it
        api("m.app.example", "sendmessage", token(third), "fromid", id(third), "toid", id(me), "msg", "别人");
        api("m.app.example", "sendmessage", token(other), "fromid", id(other), "toid", id(me), "msg", "收到");
        api("m.app.example", "sendmessage", token(other), "fromid", id(other), "toid", id(third), "msg", "给你");
        waitFor(() -> last(chat).getMessage().equals("收到") && thirdPeer.got("msg", "给你"));
        // Only the message addressed to the third user reached its connection. Its own send to
        // this user did not come back to it.
        assertEquals(1, thirdPeer.messages.size());
        thirdPeer.close();
        assertEquals(id(other), last(chat).getUserId());
        // The row before the reply is still this user's own text, so the third user's message did
        // not enter this chat's list.
        assertEquals("你好", chat.mMessageDatas.get(chat.mMessageDatas.size() - 2).getMessage());

        // hold the record button, then send the take the recorder left behind
        chat.findViewById(com.melmenex.common.R.id.btn_voice).performClick();
        View press = chat.findViewById(com.melmenex.common.R.id.comment_voice_play);
        long t = SystemClock.uptimeMillis();
        press.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling past the long-press timeout lets the long-press callback start recording. The
        // sleep then lets real time pass before the UP event, whose time is read afresh from
        // SystemClock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        Thread.sleep(ViewConfiguration.getLongPressTimeout() / 2 + 50);
        press.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The recording is replaced with known bytes at the path VoiceManager reports for it, so
        // the upload can be compared byte for byte.
        byte[] take = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(VoiceManager.instance(chat).getRecordFilePath(null))) {
            out.write(take);
        }
        chat.findViewById(com.melmenex.common.R.id.layout_send).performClick();
        // Sending uploads the file and posts its URL. The wait needs both the local row's voice
        // URL and the same URL at the peer under the key voice.
        waitFor(() -> !last(chat).getVoice().isEmpty() && peer.got("voice", last(chat).getVoice()));
        String url = last(chat).getVoice();
        assertTrue(last(chat).getVoiceDuration() >= 1);
        // Backend.uploaded returns what was stored for that URL, which must equal the bytes
        // written above.
        assertTrue(Arrays.equals(take, Backend.uploaded(url)));

        // tapping the bubble fetches the voice and plays it
        String local = VoiceManager.instance(chat).buildVoiceFilePath(url);
        // The shadow media player can only prepare sources it knows about. This registers the
        // local path with a 1000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 10));
        ListView list = chat.mListView;
        // The last row is scrolled into view and laid out. Its child index is the last visible
        // position minus the first visible one, because list children count from the first visible
        // row.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition());
        // The last row was sent by this user, so its bubble is the own-voice view.
        row.findViewById(R.id.my_voice).performClick();
        waitFor(() -> VoiceManager.instance(chat).isPlaying());
        // Playback first downloads the voice to the local path, which must now hold the uploaded
        // bytes.
        assertTrue(Arrays.equals(take, Files.readAllBytes(new File(local).toPath())));
        // Playback, the peer socket and the activity are stopped so they do not keep running into
        // the next test.
        VoiceManager.instance(chat).stopPlay();
        peer.close();
        chat.finish();
    }

    @Test
    public void loggedOutTouchingTheInputAsksToLogIn() {
        // No user is logged in here, since setUp logged out, so the user id and nickname are only
        // what the screen is opened with.
        PrivateMessageActivity chat = Robolectric.buildActivity(PrivateMessageActivity.class, new Intent()
                .putExtra("user_id", "10001").putExtra("nickname", "金老师")).setup().get();
        EditText input = chat.mEmoticonsWithInputLayout.getInput();
        long t = SystemClock.uptimeMillis();
        // A single DOWN event on the input is enough to raise the login dialog. Idling then shows
        // it.
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(hasText(dialog.getWindow().getDecorView(), "登录后才能使用本功能，是否登录？"));
        // While logged out, no messages are loaded for the chat.
        assertTrue(chat.mMessageDatas.isEmpty());
    }

    @Test
    public void classChatPagesAndASentTextArrivesThroughTheRoomForEveryMember() throws Exception {
        Map<String, Object> teacher = newUser();
        // The teacher owns the class and posts twelve text messages, with duration 0 and an empty
        // voice, before the viewer joins.
        int classId = newClass(teacher);
        for (int i = 1; i <= 12; i++) {
            api("m.lessons.example", "classsendmsg", token(teacher), "class_id", String.valueOf(classId),
                    "content", "课堂" + i, "duration", "0", "voice", "");
        }
        Map<String, Object> me = loginNewUser();
        RelationActions.join(classId, id(me));
        // The peer joins the class room as the teacher, so it receives what the room broadcasts.
        Peer peer = new Peer(ChatServer.chatUrl("class/" + classId), teacher);

        ClassMessageActivity chat = Robolectric.buildActivity(ClassMessageActivity.class, new Intent()
                .putExtra(ClassSettingActivity.PARAM_CLASS_INFO, classId).putExtra("title", "测试班")).setup().get();
        waitFor(() -> chat.mMessageDatas.size() == 10 && chat.mConnection.connected());
        assertEquals("课堂3", chat.mMessageDatas.get(0).getMessage());
        pull(chat.mListView);
        // The status must also reach SUCCESSFUL, so the next pull is not taken while this one is
        // still loading.
        waitFor(() -> chat.mMessageDatas.size() == 12 && chat.mDataRequestStatus == DataRequestStatus.SUCCESSFUL);
        assertEquals("课堂1", chat.mMessageDatas.get(0).getMessage());
        // nothing older: the next pull finds an empty page, the one after says so
        pull(chat.mListView);
        waitFor(() -> chat.mDataRequestStatus == DataRequestStatus.COMPLETE);
        pull(chat.mListView);
        // Once the status is COMPLETE, the third pull only shows the toast. The count stays at
        // twelve.
        assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
        assertEquals(12, chat.mMessageDatas.size());

        chat.mEmoticonsWithInputLayout.getInput().setText("老师好");
        chat.findViewById(com.melmenex.common.R.id.layout_send).performClick();
        // the sender's own row comes back through the room too
        waitFor(() -> last(chat).getMessage().equals("老师好") && peer.got("content", "老师好"));
        assertEquals(id(me), last(chat).getUserId());
        // 12 + 1 = 13 rows, so the room's echo of the sender's own message does not add a second
        // copy.
        assertEquals(13, chat.mMessageDatas.size());
        peer.close();
        chat.finish();
    }

    @Test
    public void ownerRenamesAndMutesAllAndAMemberQuitsClosingTheGroupChat() throws Exception {
        // The owner is logged in. newClass gives the owner the owner role, and the member then
        // joins, so the settings list shows two members.
        Map<String, Object> owner = loginNewUser();
        int classId = newClass(owner);
        Map<String, Object> member = newUser();
        RelationActions.join(classId, id(member));

        ActivityController<ClassMessageActivity> chat = Robolectric.buildActivity(ClassMessageActivity.class,
                new Intent().putExtra(ClassSettingActivity.PARAM_CLASS_INFO, classId).putExtra("title", "测试班")).setup();
        waitFor(() -> chat.get().mConnection.connected());
        chat.get().findViewById(com.melmenex.common.R.id.actionbar_action_text).performClick();
        // The chat opens settings for a result. That same Intent builds the settings activity
        // here, and it is later used to return the result.
        Intent open = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        ClassSettingActivity setting = Robolectric.buildActivity(ClassSettingActivity.class, open).setup().get();
        assertEquals(2, ((ViewGroup) setting.findViewById(R.id.member_group)).getChildCount());
        EditText name = (EditText) setting.findViewById(R.id.class_name);
        // Only the owner gets an editable name field. For the member it is disabled below.
        assertTrue(name.isEnabled());
        name.setText("新名字");
        // No save control is pressed. Advancing the looper clock by 2.1 s is what lets the edited
        // name reach Backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> "新名字".equals(Backend.find("class", "id", classId).get("classname")));
        setting.findViewById(R.id.class_forbid_msg).performClick();
        // is_ban was stored as the int 0, so it is read through Backend.text to compare as text.
        waitFor(() -> "1".equals(Backend.text(Backend.find("class", "id", classId).get("is_ban"))));
        // muted: members can't post, and only the owner may change the settings
        assertEquals("班级已全员禁言", api("m.lessons.example", "classsendmsg", token(member), "class_id",
                String.valueOf(classId), "content", "我能说话吗").get("errormsg").getAsString());
        assertEquals(105, api("m.app.example", "classsetting", token(member), "class_id", String.valueOf(classId),
                "classname", "新名字", "ban_type", "2").get("code").getAsInt());

        // The settings action button opens the course detail screen.
        setting.findViewById(com.melmenex.common.R.id.actionbar_action_text).performClick();
        Intent detail = shadowOf(setting).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        chat.get().finish();

        // the member quits from the settings, and the group chat closes
        logIn(member);
        ActivityController<ClassMessageActivity> memberChat = Robolectric.buildActivity(ClassMessageActivity.class,
                new Intent().putExtra(ClassSettingActivity.PARAM_CLASS_INFO, classId).putExtra("title", "新名字")).setup();
        waitFor(() -> memberChat.get().mConnection.connected());
        memberChat.get().findViewById(com.melmenex.common.R.id.actionbar_action_text).performClick();
        Intent memberOpen = shadowOf(memberChat.get()).getNextStartedActivityForResult().intent;
        ClassSettingActivity memberSetting = Robolectric.buildActivity(ClassSettingActivity.class, memberOpen).setup().get();
        assertFalse(((EditText) memberSetting.findViewById(R.id.class_name)).isEnabled());
        memberSetting.findViewById(R.id.exit_class).performClick();
        waitFor(memberSetting::isFinishing);
        // After quitting, the member gets code 105 when asking for the class's info.
        assertEquals(105, api("m.lessons.example", "classinfo", token(member), "class_id",
                String.valueOf(classId)).get("code").getAsInt());
        // The settings result is fed back to the member's chat. Receiving it is what makes the
        // chat finish.
        shadowOf(memberChat.get()).receiveResult(memberOpen, Activity.RESULT_OK,
                shadowOf(memberSetting).getResultIntent());
        assertTrue(memberChat.get().isFinishing());
    }

    // --- helpers

    /** a chat server connection of another user, keeping what the server calls on it */
    static class Peer {
        final UltraNetConnection connection = new UltraNetConnection();
        /**
         * Pushes are added from the connection's client callback while got reads from the test
         * thread. The list is synchronized and got holds its lock while iterating.
         */
        final List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

        /**
         * An instance is handed to connection.client. Each map passed to getMessage is stored in
         * arrival order.
         */
        public class Client {
            public void getMessage(HashMap<String, Object> data) {
                messages.add(data);
            }
        }

        /**
         * The server sees this connection as the given user through userid and nickname. The
         * constructor asserts the connection right after connect, so the connection must already
         * be up when connect returns.
         */
        Peer(String url, Map<String, Object> user) {
            connection.client(new Client());
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userid", id(user));
            params.put("nickname", user.get("nickname"));
            connection.connect(url, params);
            assertTrue(connection.connected());
        }

        /**
         * Values are compared through String.valueOf, so numbers match their text form and a
         * missing key compares as "null".
         */
        boolean got(String key, String value) {
            synchronized (messages) {
                for (Map<String, Object> message : messages) {
                    if (value.equals(String.valueOf(message.get(key)))) {
                        return true;
                    }
                }
            }
            return false;
        }

        void close() {
            connection.close();
        }
    }

    /**
     * Returns the first child fragment of the given type. It fails at once with an AssertionError
     * rather than waiting, so the child must exist when this is called.
     */
    @SuppressWarnings("unchecked")
    static <T> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * -1 stands for a list not yet created, so no wait on a count of zero or more can pass early.
     */
    static int rows(BaseRelationListFragment list) {
        return list.mListView == null ? -1 : adapter(list).getCount();
    }

    /**
     * Builds a new view for the position from the unwrapped adapter with no convert view,
     * independent of what is on screen.
     */
    static View row(BaseRelationListFragment list, int position) {
        return adapter(list).getView(position, null, list.mListView);
    }

    /**
     * The list view's adapter is a header wrapper. Unwrapping it makes positions count from the
     * first data row.
     */
    static ListAdapter adapter(BaseRelationListFragment list) {
        return ((HeaderViewListAdapter) list.mListView.getAdapter()).getWrappedAdapter();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The class row goes straight into Backend's table, and the owner joins through
     * RelationActions. The membership row join just added has id nextId − 1 (if nextId now gives
     * 8, row 7 is the owner's). That row's role is set to 10, which the settings screen treats as
     * owner.
     */
    static int newClass(Map<String, Object> owner) {
        int classId = (int) Backend.nextId("class", "id");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", classId);
        row.put("userid", id(owner));
        row.put("course_id", 101);
        row.put("classname", "测试班");
        row.put("add_time", 1400000000);
        row.put("is_ban", 0);
        Backend.table("class").add(row);
        RelationActions.join(classId, id(owner));
        Backend.find("class_member", "id", Backend.nextId("class_member", "id") - 1).put("class_role", 10);
        return classId;
    }

    static String startupChatUrl() {
        // Reads the single-chat address from the first startup row.
        return Backend.text(Backend.table("startup").get(0).get("singlechat_url"));
    }

    /**
     * An empty MessageData stands in while the list is empty, so polling lambdas can call its
     * getters without an index error.
     */
    static BaseMessageActivity.MessageData last(BaseMessageActivity chat) {
        return chat.mMessageDatas.isEmpty() ? new BaseMessageActivity.MessageData() : chat.mMessageDatas
                .get(chat.mMessageDatas.size() - 1);
    }

    /** the list's pull-down refresh, as its header fires it on release */
    static void pull(DragUpdateListView list) throws Exception {
        Field helper = DragUpdateListView.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        Field listener = DragUpdateHelper.class.getDeclaredField("mOnStartRefreshListener");
        listener.setAccessible(true);
        ((DragUpdateHelper.OnStartRefreshListener) listener.get(helper.get(list))).onStartRefreshEvent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, Object> newUser() {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        // The user id comes from Backend's next id for the table. The nickname repeats it, so each
        // user's name is unique.
        String userId = String.valueOf(Backend.nextId("user", "userid"));
        row.put("userid", userId);
        row.put("mobileno", "1358811" + String.format("%04d", ++sPhone));
        row.put("password", "123456");
        row.put("nickname", "圈友" + userId);
        row.put("gender", "1");
        row.put("avatar", "");
        row.put("user_type", "0");
        row.put("vip_type", "0");
        row.put("vip_endtime", 0);
        row.put("cost", "0");
        row.put("city_name", "");
        // The token is a random UUID with its dashes removed, giving 32 hex characters. The
        // returned map is the very row added to the table.
        row.put("SY_token", UUID.randomUUID().toString().replace("-", ""));
        Backend.table("user").add(row);
        return row;
    }

    static Map<String, Object> loginNewUser() {
        Map<String, Object> row = newUser();
        logIn(row);
        return row;
    }

    static void logIn(Map<String, Object> row) {
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
        // The row goes through AccountActions.out and a JSON round trip into UserInfo. The session
        // then holds what that output contains, not the raw table row.
        UserInfo info = Backend.gson().fromJson(Backend.gson().toJson(AccountActions.out(row, true)), UserInfo.class);
        AccountManager.instance().logIn(info);
    }

    static String id(Map<String, Object> user) {
        // Backend.text normalizes the stored value, which may be a string or a number, into text.
        return Backend.text(user.get("userid"));
    }

    static String token(Map<String, Object> user) {
        return Backend.text(user.get("SY_token"));
    }

    /** an action asked by another user's client: sendmessage is posted as the app does, the rest go by GET */
    static JsonObject api(String host, String action, String token, String... keyValues) throws Exception {
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // Only sendmessage is posted. Its body drops the leading '&', so it needs at least one
        // pair.
        boolean post = "sendmessage".equals(action);
        String query = "action=" + action + "&SY_token=" + token;
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/?" + query
                + (post ? "" : params)).openConnection();
        if (post) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.substring(1).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The body is parsed as a JSON object. An error status makes getInputStream throw, so the
        // test fails there.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string. Partial matches
     * do not count.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Up to 300 rounds. Each round advances the main looper by 20 ms, so posted UI work runs
     * before the check, then sleeps 20 ms of real time for background threads, about six seconds
     * in all. An AssertionError is thrown if the condition never holds.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("condition never held");
    }
}
