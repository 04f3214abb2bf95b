/*
 * Robolectric tests that drive the channel chat room against the in-process Backend, chat-server
 * and voice-server stubs. Each test seeds user and channel rows into Backend tables and logs one
 * user in as the phone's owner. It opens the other sides as extra chat-server connections through
 * connect(), whose calls land in a recording Peer. It then enters the room through enter() and
 * polls both the screen and the Peer with waitFor until the expected state shows up. mRoom and
 * mPeers carry per-test state that tearDown releases, and the login in AccountManager is global
 * and is undone there too.
 */
package com.melmenex.koreanclass.app.plaza;

import static com.melmenex.koreanclass.app.plaza.PlazaTest.findText;
import static com.melmenex.koreanclass.app.plaza.PlazaTest.loginNewUser;
import static com.melmenex.koreanclass.app.plaza.PlazaTest.newUser;
import static com.melmenex.koreanclass.app.plaza.PlazaTest.pickIcon;
import static com.melmenex.koreanclass.app.plaza.PlazaTest.sleep;
import static com.melmenex.koreanclass.app.plaza.PlazaTest.text;
import static com.melmenex.koreanclass.app.plaza.PlazaTest.titleOf;
import static com.melmenex.koreanclass.app.plaza.PlazaTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.plaza.chatroom.ChatRoomActivity;
import com.melmenex.koreanclass.app.plaza.chatroom.ChatRoomSettingActivity;
import com.melmenex.koreanclass.app.plaza.chatroom.ImportIssueActivity;
import com.melmenex.koreanclass.core.chatserver.ChatServerHelper;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.ChannelInfo;
import com.melmenex.koreanclass.core.module.RealTimeVoiceManager;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.PlazaActions;
import com.melmenex.koreanclass.stub.VoiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    /**
     * Every connection opened by connect(), kept so tearDown can close them and no connection
     * lingers into the next test.
     */
    private final List<UltraNetConnection> mPeers = new ArrayList<UltraNetConnection>();
    /**
     * Controller of the room opened by enter(); only the latest is kept, so a test that entered
     * twice would leave the first room undriven by tearDown.
     */
    private ActivityController<ChatRoomActivity> mRoom;

    @Before
    public void setUp() {
        // The stubs must run before any screen or connection is made, because helpers such as
        // newUser and connect reach them at once.
        Backend.start();
        // The room joins a voice room on entry, as the first test checks through VoiceServer, so
        // the voice manager needs the application context before any room opens.
        RealTimeVoiceManager.instance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (mRoom != null) {
            // Walks the room through the rest of its lifecycle so the room can release what it
            // joined before the next test starts.
            mRoom.pause().stop().destroy();
        }
        for (UltraNetConnection peer : mPeers) {
            peer.close();
        }
        // Logout only when a login happened, since the login comes from the test's own helpers and
        // not every path may leave one.
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @Test
    public void memberEntersSendsTextTalksAndFollowsTheOwnersBan() throws IOException {
        // The owner exists only as a backend row and a chat connection; the phone's user is the
        // member created just below.
        Map<String, Object> owner = newUser(0);
        Map<String, Object> channel = newChannel(owner);
        // Connecting the owner before the member enters makes the online count read 2 and lets
        // ownerSide record what the room sends.
        Peer ownerSide = connect(channel, owner);
        Map<String, Object> me = loginNewUser(0);
        ChatRoomActivity room = enter(channel);

        // The room loads its channel data asynchronously, so the title is polled; newChannel names
        // a channel with id 7, for example, as the prefix followed by 7.
        waitFor(() -> titleOf(room).equals(channel.get("name")));
        assertEquals("频道ID:" + channel.get("id"), text(room, R.id.room_id));
        assertEquals(channel.get("notice"), text(room, R.id.chat_issue_content));
        ListView forum = room.findViewById(R.id.chat_content_list);
        waitFor(() -> rows(forum).contains("欢迎 " + me.get("nickname") + " 进入房间"));
        assertEquals(me.get("nickname") + "进入频道", text(room, R.id.chat_toast));
        assertEquals("当前在线:2", text(room, R.id.member_count));
        // Channel voice rooms are numbered as the CHANNEL_ROOMS offset plus the channel id.
        int voiceRoom = PlazaActions.CHANNEL_ROOMS + ((Number) channel.get("id")).intValue();
        waitFor(() -> VoiceServer.members(voiceRoom).contains(me.get("userid")));
        // Marks entry so the push-to-talk wait below sleeps only what is left of 10.1 s: after
        // 4,000 ms it sleeps 6,100 ms, and past 10.1 s Math.max clamps it to 0.
        long entered = System.currentTimeMillis();

        room.findViewById(R.id.chat_action_input).performClick();
        // The input panel is a dialog, so it is reached as the latest dialog the click opened.
        Dialog input = ShadowDialog.getLatestDialog();
        // the panel takes the focus 200 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ((TextView) input.findViewById(com.melmenex.common.R.id.et_comment)).setText("大家好");
        // One send must reach both the local list, as "nickname:text", and the owner's connection
        // as a getMessage call.
        input.findViewById(com.melmenex.common.R.id.layout_send).performClick();
        waitFor(() -> rows(forum).contains(me.get("nickname") + ":大家好"));
        waitFor(() -> ownerSide.has("getMessage", "大家好"));

        // the owner bans my text chat
        ownerCall(owner, "banchanneluser", "channel_id", channel.get("id"), "banuid", me.get("userid"),
                "ban_type", 0, "type", 0);
        // The ban is requested over HTTP as the owner's phone would, with ban_type 0 and type 0;
        // the room learns of it from the server, so its toast is polled.
        waitFor(() -> text(room, R.id.chat_toast).equals("您被管理员禁止文聊"));
        // Once banned, tapping the input shows a toast instead of opening the panel.
        room.findViewById(R.id.chat_action_input).performClick();
        assertEquals("您已被管理员禁言，请稍后再发言或联系管理员申诉",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // push-to-talk opens 10 s after entering
        sleep(Math.max(0, 10100 - (System.currentTimeMillis() - entered)));
        // A long press starts talking: the room toasts, shows the volume panel and the owner
        // receives ServerStartVoice with the member's id.
        View voice = room.findViewById(R.id.chat_action_voice);
        voice.performLongClick();
        waitFor(() -> text(room, R.id.chat_toast).equals(me.get("nickname") + "正在发言"));
        assertEquals(View.VISIBLE, room.findViewById(R.id.volume_panel).getVisibility());
        waitFor(() -> ownerSide.has("ServerStartVoice", (String) me.get("userid")));
        // The release event uses uptimeMillis because MotionEvent times share that clock;
        // ACTION_UP ends the talk, which the owner sees as ServerEndVoice.
        long now = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> text(room, R.id.chat_toast).equals(me.get("nickname") + "发言结束"));
        waitFor(() -> ownerSide.has("ServerEndVoice", (String) me.get("userid")));
    }

    @Test
    public void ownerBansAndUnbansAMemberImportsATopicAndChangesTheSettingsForEveryone() throws IOException {
        // Here the phone's user is the owner, so the room shows owner-only controls.
        Map<String, Object> owner = loginNewUser(0);
        Map<String, Object> channel = newChannel(owner);
        Map<String, Object> member = newUser(0);
        // A channelmember row makes this user a listed member: the member tab counts 2 and offers
        // the ban toggles a mere visitor lacks.
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", Backend.nextId("channelmember", "id"));
        row.put("channel_id", channel.get("id"));
        row.put("userid", member.get("userid"));
        row.put("add_time", 1400000000L);
        Backend.table("channelmember").add(row);
        // The member's connection records the ban, topic and settings broadcasts asserted below.
        Peer memberSide = connect(channel, member);
        ChatRoomActivity room = enter(channel);
        ListView forum = room.findViewById(R.id.chat_content_list);
        waitFor(() -> rows(forum).contains("欢迎 " + owner.get("nickname") + " 进入房间"));
        // Entering as the owner gives the owner's own arrival toast instead of the plain entry
        // toast.
        assertEquals("房主（" + owner.get("nickname") + "）驾到", text(room, R.id.chat_toast));

        ((TabHost) room.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The member list sits on the second tab, selected just above.
        ListView members = room.findViewById(R.id.class_member_list);
        // Two rows, the owner and the listed member; connected users missing from channelmember
        // are not counted.
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        // Row 0 is the owner, shown to the owner as self with the owner status.
        View ownerRow = members.getAdapter().getView(0, null, members);
        assertEquals("我", ((TextView) ownerRow.findViewById(R.id.member_title)).getText().toString());
        assertEquals("房主", ((TextView) ownerRow.findViewById(R.id.member_status)).getText().toString());

        // Tapping row 1 opens the member's action dialog; the ban toggle is picked by its title.
        members.performItemClick(null, 1, 1);
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "禁止文聊");
        waitFor(() -> (member.get("nickname") + "已被禁止文聊").equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The member's connection receives ServerBanMessage with type 0 on a ban and type 1 when
        // it is lifted.
        waitFor(() -> memberSide.has("ServerBanMessage", "\"type\":0"));
        // A fresh row view is built so it reflects the adapter's state after the ban.
        View memberRow = members.getAdapter().getView(1, null, members);
        assertEquals(View.VISIBLE, memberRow.findViewById(R.id._forbid_txt).getVisibility());
        members.performItemClick(null, 1, 1);
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许文聊");
        waitFor(() -> memberSide.has("ServerBanMessage", "\"type\":1"));

        // a visitor outside the member list writes: the owner's menu for them has no ban toggles
        Map<String, Object> visitor = newUser(0);
        // The visitor connects to the channel but has no channelmember row.
        connect(channel, visitor);
        // The visitor's connection is the last one connect() added, so the message goes out as
        // that visitor.
        ChatServerHelper.sendMessage(mPeers.get(mPeers.size() - 1), "你好", (String) visitor.get("nickname"),
                (String) visitor.get("userid"), "");
        String line = visitor.get("nickname") + ":你好";
        waitFor(() -> rows(forum).contains(line));
        // Locates the visitor's row by its rendered text and takes its content view, whose leading
        // span is the sender's name.
        TextView name = forum.getAdapter().getView(rows(forum).indexOf(line), null, forum).findViewById(R.id.class_chat_content);
        ((Spanned) name.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(name);
        // Clicking the name span opens a user menu, which is the latest dialog.
        View visitorMenu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For a non-member the menu has no ban toggle, but private chat stays.
        assertNull(findText(visitorMenu, "禁止文聊"));
        clickItem(visitorMenu, "与TA私聊");
        // Private chat starts an activity for the visitor's id.
        assertEquals(visitor.get("userid"), shadowOf(room).getNextStartedActivity().getStringExtra("user_id"));

        // The action view opens a popup menu; Robolectric only records the activity a menu item
        // starts, so the test builds it from the captured intent.
        room.getActionView().performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickItem(menu.getContentView(), "导入话题");
        Intent importIntent = shadowOf(room).getNextStartedActivity();
        ImportIssueActivity topic = Robolectric.buildActivity(ImportIssueActivity.class, importIntent).setup().get();
        ((TextView) topic.findViewById(R.id.issue_input)).setText("今天聊聊周末做了什么");
        // Submitting the topic finishes the screen, and the room and the member both receive the
        // new notice.
        topic.getActionText().performClick();
        waitFor(topic::isFinishing);
        waitFor(() -> text(room, R.id.chat_issue_content).equals("今天聊聊周末做了什么"));
        waitFor(() -> memberSide.has("ServerSetChannelNotice", "今天聊聊周末做了什么"));

        room.getActionView().performClick();
        clickItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "频道设置");
        // The settings screen is built from the intent the menu item started.
        Intent settingIntent = shadowOf(room).getNextStartedActivity();
        ActivityController<ChatRoomSettingActivity> settingScreen = Robolectric.buildActivity(ChatRoomSettingActivity.class, settingIntent).setup();
        // a picked icon outlasts a turn of the device
        byte[] iconBytes = pickIcon(settingScreen.get(), 8, 32);
        // Recreating simulates a device rotation; the icon picked before it must still be uploaded
        // on save.
        ChatRoomSettingActivity setting = settingScreen.recreate().get();
        ((TextView) setting.findViewById(R.id.chat_setting_room_name)).setText("周末韩语角");
        ((TextView) setting.findViewById(R.id.chat_setting_room_password)).setText("1234");
        // Saving finishes the screen and pushes the new name to the room's title and, as
        // ServerSetChannel, to the member.
        setting.getActionText().performClick();
        waitFor(setting::isFinishing);
        waitFor(() -> titleOf(room).equals("周末韩语角"));
        waitFor(() -> memberSide.has("ServerSetChannel", "周末韩语角"));
        // channel is the map newChannel added to the backend table, so the saved password and icon
        // key are read from it.
        assertEquals("1234", channel.get("password"));
        // The stored upload must match the picked file's bytes exactly.
        assertArrayEquals(iconBytes, Backend.uploaded((String) channel.get("img")));
        // the password travels in the request's body, not in its address
        assertFalse(Backend.queries().stream().anyMatch(q -> q.matches("(.*&)?action=setchannel(&.*)?") && q.matches("(.*&)?password=.*")));
    }

    // ---- helpers

    private ChatRoomActivity enter(Map<String, Object> channel) {
        // The intent carries only the channel id; name, notice and counts are what the room
        // fetches for itself.
        ChannelInfo info = Backend.gson().fromJson("{\"id\":" + channel.get("id") + "}", ChannelInfo.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class).putExtra("channel_info", info);
        // setup() runs the room through create, start and resume; the controller is kept for
        // tearDown.
        mRoom = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        return mRoom.get();
    }

    /**
     * Builds a channel row around a fresh id: id 7 gives a name and a notice that both end in 7,
     * no icon, no password and room for 200.
     */
    private static Map<String, Object> newChannel(Map<String, Object> owner) {
        Map<String, Object> channel = new LinkedHashMap<String, Object>();
        channel.put("id", Backend.nextId("channel", "id"));
        channel.put("userid", owner.get("userid"));
        channel.put("name", "频道" + channel.get("id"));
        channel.put("img", "");
        channel.put("max_count", 200);
        channel.put("notice", "欢迎来到频道" + channel.get("id"));
        channel.put("password", "");
        Backend.table("channel").add(channel);
        return channel;
    }

    /**
     * The Peer is handed to the connection as its client; its public method names match the call
     * names the tests wait for.
     */
    private Peer connect(Map<String, Object> channel, Map<String, Object> user) {
        Peer peer = new Peer();
        UltraNetConnection connection = new UltraNetConnection();
        connection.client(peer);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", user.get("userid"));
        params.put("nickname", user.get("nickname"));
        connection.connect(com.melmenex.koreanclass.stub.ChatServer.chatUrl(PlazaActions.channelRoom(channel)), params);
        // Fails at once if the chat stub refused the connection, rather than later inside a
        // waitFor.
        assertTrue(connection.connected());
        mPeers.add(connection);
        return peer;
    }

    /** a backend action sent as that user's phone would */
    private static void ownerCall(Map<String, Object> user, String action, Object... params) throws IOException {
        // Arguments come in name, value pairs: ("channel_id", 5, "banuid", "12") appends
        // "&channel_id=5&banuid=12"; only values are URL-encoded, and an odd count overruns the
        // array.
        StringBuilder url = new StringBuilder("http://m.lessons.example/?action=" + action + "&SY_token=" + user.get("SY_token"));
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=')
                    .append(URLEncoder.encode(Backend.text(params[i + 1]), StandardCharsets.UTF_8));
        }
        // The stream is closed by try-with-resources; any reply without "code":200 fails the test.
        try (InputStream in = new URL(url.toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
        }
    }

    /**
     * Turns each list item into its built text; before the adapter is set the list is empty, so
     * polls can call this without a null check.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(((com.melmenex.koreanclass.app.course.classroom.ChatContent) list.getAdapter().getItem(i))
                        .build().toString());
            }
        }
        return rows;
    }

    /**
     * Menu rows often put the click listener on a container, so the search climbs from the titled
     * text to the nearest ancestor that has one.
     */
    private static void clickItem(View root, String title) {
        View view = findText(root, title);
        assertNotNull(title, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs what the click posted to the main looper before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the server calls another member's connection receives */
    public static class Peer {
        /**
         * Connection callbacks may come from another thread while the test thread polls; iteration
         * in has() holds the list's lock, as a synchronized list requires.
         */
        private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());

        boolean has(String method, String part) {
            synchronized (mCalls) {
                for (String call : mCalls) {
                    // Matching "method " with its space keeps a ServerSetChannel query from
                    // matching a ServerSetChannelNotice entry.
                    if (call.startsWith(method + " ") && call.contains(part)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void add(String method, Object data) {
            // Each call is kept as its name, a space and the data as JSON, so has() can search the
            // arguments as text.
            mCalls.add(method + " " + Backend.gson().toJson(data));
        }

        /**
         * Each callback below only records its name and data.
         */
        public void getMessage(HashMap<String, Object> data) {
            add("getMessage", data);
        }

        public void ServerBanMessage(HashMap<String, Object> data) {
            add("ServerBanMessage", data);
        }

        public void ServerSetChannelNotice(HashMap<String, Object> data) {
            add("ServerSetChannelNotice", data);
        }

        public void ServerSetChannel(HashMap<String, Object> data) {
            add("ServerSetChannel", data);
        }

        public void ServerStartVoice(HashMap<String, Object> data) {
            add("ServerStartVoice", data);
        }

        public void ServerEndVoice(HashMap<String, Object> data) {
            add("ServerEndVoice", data);
        }
    }
}
