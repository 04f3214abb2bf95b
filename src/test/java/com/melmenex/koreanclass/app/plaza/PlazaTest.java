/*
 * Robolectric tests for the plaza's practice features: partner matching, coach search without
 * time, accepting or declining requests, the practice screen and its heartbeat, buying minutes,
 * recent contacts and applying for a channel. They run against the in-process Backend, payment and
 * voice-server stubs, reading and changing backend rows directly. VoicePeer stands in for another
 * phone in a voice room by fetching a token over HTTP and joining over a socket. The static
 * helpers are shared with the chat-room tests: newUser and loginNewUser seed users, and waitFor
 * and idle poll the main looper with short real sleeps because the stubs answer from other
 * threads. findText, text and titleOf read views, and pickIcon plays the image picker.
 */
package com.melmenex.koreanclass.app.plaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.extra.AdvanceActivity;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.RealTimeVoiceManager;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.AccountActions;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.PayActions;
import com.melmenex.koreanclass.stub.PlazaActions;
import com.melmenex.koreanclass.stub.VoiceServer;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.imagepicker.ImagePicker;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
public class PlazaTest {

    /**
     * Static so phone numbers stay distinct across every test in the process; %04d pads, so the
     * first user gets suffix 0001.
     */
    private static int sPhone;
    /**
     * Voice peers added by join(); tearDown closes them so rooms empty before the next test.
     */
    private final List<VoicePeer> mPeers = new ArrayList<VoicePeer>();

    @Before
    public void setUp() {
        Backend.start();
        RealTimeVoiceManager.instance().init(RuntimeEnvironment.getApplication());
        // P2PChatManager.isForeground reads the top task
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A single running task whose top activity is the practice screen, set before each test.
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ChattingActivity.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        for (VoicePeer peer : mPeers) {
            peer.leave();
        }
        // Stops any heartbeat a test started, since the manager is shared through
        // P2PChatManager.get().
        P2PChatManager.get().stopHeartBeat();
        // The paid flag is static and the buying test sets it, so it is reset for the tests after.
        AliPay.setPaid(false);
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @Test
    public void findPartnerShowsCandidatesJoinsTheVoiceRoomAndOpensThePracticeScreenWhenAPeerJoins() throws IOException {
        // The user starts with 30 practice minutes; the coach test shows the other path, with
        // none.
        Map<String, Object> user = loginNewUser(30);
        Map<String, Object> peer = newUser(0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainPlazaFragment plaza = new MainPlazaFragment();
        // The fragment is hosted in a bare activity; executePendingTransactions attaches it now,
        // and idle() runs its posted work.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, plaza).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        idle();

        host.findViewById(R.id.start_match).performClick();
        // Starting a match creates a chat row owned by the user in the backend.
        waitFor(() -> Backend.find("chat", "userid", user.get("userid")) != null);
        Map<String, Object> chat = Backend.find("chat", "userid", user.get("userid"));
        // Chat voice rooms are numbered as the CHAT_ROOMS offset plus the chat id; Backend.text
        // and parseInt accept the id whether stored as a number or as text.
        int room = PlazaActions.CHAT_ROOMS + Integer.parseInt(Backend.text(chat.get("id")));
        waitFor(() -> VoiceServer.members(room).contains(user.get("userid")));
        // The toast reports invitations sent to 10 users.
        assertEquals("已向10位学友发出了对练邀请...", ShadowToast.getTextOfLatestToast());
        ViewGroup gallery = host.findViewById(R.id.layout_gallery);
        assertTrue(gallery.getChildCount() > 0);
        assertEquals(android.view.View.GONE, host.findViewById(R.id.start_match).getVisibility());
        // The gallery holds one view per user the backend invited.
        assertEquals(((List<?>) chat.get("invited")).size(), gallery.getChildCount());

        // Another user joining the chat's voice room is what opens the practice screen.
        join((String) chat.get("chat_room_id"), (String) peer.get("userid"));
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(peer.get("userid"), started.getStringExtra("user_id"));
        assertEquals(Integer.parseInt(Backend.text(chat.get("id"))), started.getIntExtra("chat_id", 0));
        assertEquals(11, started.getIntExtra("section_id", 0));
        // The plaza already joined the voice room, so the practice screen is told not to connect
        // again.
        assertFalse(started.getBooleanExtra("is_need_connect_voice_server", true));
        assertEquals("对话已连接...", ShadowToast.getTextOfLatestToast());
        // The candidate gallery empties once the call starts.
        waitFor(() -> gallery.getChildCount() == 0);
        // Leaves the voice room the match joined.
        P2PChatManager.get().disconnectVoiceServer();
    }

    @Test
    public void withoutPracticeTimeFindingACoachLeadsToTheBuyTimeDialog() {
        // No practice minutes, so coach search must end at the buy dialog.
        loginNewUser(0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainPlazaFragment plaza = new MainPlazaFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, plaza).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        idle();

        // Switching to coach mode changes the tips text before matching starts.
        host.findViewById(R.id.find_coach).performClick();
        assertEquals("不差钱，任性请高师学韩语,奏是拽!", ((TextView) host.findViewById(R.id._tips)).getText().toString());
        host.findViewById(R.id.start_match).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The backend log holds action names; the coach search is asked of the backend before the
        // dialog shows.
        assertTrue(Backend.log().contains("findinstructor"));
        assertNotNull(findText(dialog.getWindow().getDecorView(), "您的学习时间不足，请购买后继续"));
        // The dialog's right button leads to the buy screen.
        dialog.findViewById(com.melmenex.common.R.id.button_right).performClick();
        idle();
        assertEquals(BuyChatTimeActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingARequestOpensThePracticeScreenAndSendsReceivechat() {
        Map<String, Object> user = loginNewUser(0);
        Map<String, Object> peer = newUser(0);
        // A distinct nickname so the request prompt can be matched exactly.
        peer.put("nickname", "求练" + peer.get("userid"));
        // Creates a pending chat request from the peer through the backend stub.
        Map<String, Object> chat = PlazaActions.newChat(peer);
        ReceiveChatActivity receive = openRequest(chat);
        // The prompt is filled after the request loads, so it is polled.
        waitFor(() -> text(receive, R.id.receive_txt).equals(peer.get("nickname") + "求对练，是否参与？"));

        receive.findViewById(R.id.chat_accept).performClick();
        waitFor(receive::isFinishing);
        Intent started = shadowOf(receive).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(chat.get("chat_room_id"), started.getStringExtra("chat_room_id"));
        // A request accepted from here still has to join the voice server, unlike a match started
        // in the plaza.
        assertTrue(started.getBooleanExtra("is_need_connect_voice_server", false));
        // The backend writes the accepting user into the chat row; the map is that row, so the
        // change is read here.
        waitFor(() -> user.get("userid").equals(chat.get("to_userid")));
    }

    @Test
    public void aRequestAlreadyTakenOnlyToastsAndNotTodaySendsBannotification() {
        Map<String, Object> user = loginNewUser(0);
        Map<String, Object> chat = PlazaActions.newChat(newUser(0));
        // A request whose to_userid is already set counts as taken.
        chat.put("to_userid", newUser(0).get("userid"));
        ReceiveChatActivity taken = openRequest(chat);
        waitFor(() -> !text(taken, R.id.receive_txt).isEmpty());
        taken.findViewById(R.id.chat_accept).performClick();
        waitFor(taken::isFinishing);
        assertEquals("有人已经抢先接受对练", ShadowToast.getTextOfLatestToast());
        // A taken request only toasts and starts nothing.
        assertNull(shadowOf(taken).getNextStartedActivity());

        ReceiveChatActivity notToday = openRequest(PlazaActions.newChat(newUser(0)));
        notToday.findViewById(R.id.button_no_action_today).performClick();
        assertTrue(notToday.isFinishing());
        // Declining for today stores today's ISO date, e.g. 2024-05-01 form, as the user's
        // ban_notification.
        waitFor(() -> LocalDate.now().toString().equals(user.get("ban_notification")));
    }

    @Test
    public void practiceScreenShowsBothUsersTheTimerAndTopicThenChangesTopicAndEndsTheCall() throws IOException {
        Map<String, Object> user = loginNewUser(0);
        Map<String, Object> peer = newUser(30);
        Map<String, Object> chat = PlazaActions.newChat(peer);
        // The chat is already between the peer and the device user, and the peer is in the voice
        // room before the screen opens.
        chat.put("to_userid", user.get("userid"));
        join((String) chat.get("chat_room_id"), (String) peer.get("userid"));
        int room = PlazaActions.CHAT_ROOMS + Integer.parseInt(Backend.text(chat.get("id")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
                .putExtra("chat_room_id", (String) chat.get("chat_room_id")).putExtra("user_id", "")
                .putExtra("section_id", 0).putExtra("chat_id", Integer.parseInt(Backend.text(chat.get("id"))))
                .putExtra("is_need_connect_voice_server", true);
        ActivityController<ChattingActivity> controller = Robolectric.buildActivity(ChattingActivity.class, intent).setup();
        ChattingActivity chatting = controller.get();

        waitFor(() -> VoiceServer.members(room).contains(user.get("userid")));
        // the clock counts wall time from the join, which the join's toast marks
        waitFor(() -> "对话已连线...".equals(ShadowToast.getTextOfLatestToast()));
        // After 1,100 ms of wall time and one second of looper time the timer must have ticked
        // once, reading 00:01.
        sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(chatting, R.id.chatting_time));
        waitFor(() -> text(chatting, R.id.to_nickname).equals(user.get("nickname")));
        assertEquals(peer.get("nickname"), text(chatting, R.id.from_nickname));
        ListView sentences = chatting.findViewById(R.id.chat_content_listview);
        // The first topic's title and its three sentences come from the backend.
        waitFor(() -> titleOf(chatting).equals("初次见面"));
        assertEquals(3, sentences.getAdapter().getCount());

        // The topic picker is started for a result and asked for section 11, although the screen
        // itself was opened with 0.
        chatting.getActionText().performClick();
        Intent pick = shadowOf(chatting).getNextStartedActivityForResult().intent;
        assertEquals(11, pick.getIntExtra("section_id", 0));
        ChatIssuePickerActivity picker = Robolectric.buildActivity(ChatIssuePickerActivity.class, pick).setup().get();
        ExpandableListView topics = picker.findViewById(R.id.chat_issue_list);
        // Two topic groups load with the first expanded.
        waitFor(() -> topics.getExpandableListAdapter().getGroupCount() == 2 && topics.isGroupExpanded(0));
        // Expanding the second group first lets flat position 4, which counts group headers and
        // the children of expanded groups, land on an item there.
        topics.expandGroup(1);
        topics.performItemClick(null, 4, 0);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results on its own, so the picker's result is handed to the
        // practice screen by hand.
        shadowOf(chatting).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> titleOf(chatting).equals("问价格"));
        assertEquals(2, sentences.getAdapter().getCount());

        // Back asks for confirmation; the right button ends the call, and destroying the screen
        // leaves the voice room.
        chatting.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.melmenex.common.R.id.button_right).performClick();
        assertTrue(chatting.isFinishing());
        controller.pause().stop().destroy();
        waitFor(() -> !VoiceServer.members(room).contains(user.get("userid")));
    }

    @Test
    public void heartbeatCarriesTheChatIdAndKeepsTheRemainingTime() throws IOException {
        Map<String, Object> user = loginNewUser(30);
        Map<String, Object> chat = PlazaActions.newChat(user);
        chat.put("to_userid", newUser(0).get("userid"));
        join((String) chat.get("chat_room_id"), (String) user.get("userid"));
        join((String) chat.get("chat_room_id"), (String) chat.get("to_userid"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
                .putExtra("chat_room_id", (String) chat.get("chat_room_id")).putExtra("user_id", "")
                .putExtra("chat_id", Integer.parseInt(Backend.text(chat.get("id"))));
        // Only create() is run; it is enough for the screen to hand its chat id to the shared
        // manager.
        Robolectric.buildActivity(ChattingActivity.class, intent).create();
        assertEquals(Integer.parseInt(Backend.text(chat.get("id"))), P2PChatManager.get().mChatId);

        P2PChatManager.get().startHeartBeat();
        // The first interval request takes one minute: remaining time goes from 30 to 29 and the
        // chat's minutes to 1.
        waitFor(() -> P2PChatManager.get().mChatTimeRemained == 29);
        assertEquals(29, chatTime(user));
        assertEquals(1, ((Number) chat.get("minutes")).intValue());
        // Sixty seconds of looper time bring the next interval, taking the remaining time to 28.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> P2PChatManager.get().mChatTimeRemained == 28);

        // the call is over: the time stays
        mPeers.get(1).leave();
        // Once the second peer has left, one member remains; the next interval must not take time
        // but still counts the minute.
        waitFor(() -> VoiceServer.members(PlazaActions.CHAT_ROOMS + Integer.parseInt(Backend.text(chat.get("id")))).size() == 1);
        // Counts interval requests so far, so the wait below sees a new one.
        int ticks = Collections.frequency(Backend.log(), "interval");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> Collections.frequency(Backend.log(), "interval") > ticks);
        // After that interval the remaining time stays at 28 while the chat's minutes rise from 1
        // to 2.
        assertEquals(28, chatTime(user));
        assertEquals(2, ((Number) chat.get("minutes")).intValue());
    }

    @Test
    public void buyingTimeStaysUnpaidByDefaultAndATestsPaymentAddsTheMinutes() {
        Map<String, Object> user = loginNewUser(0);
        BuyChatTimeActivity buy = Robolectric.buildActivity(BuyChatTimeActivity.class).setup().get();
        LinearLayout items = buy.findViewById(R.id.buy_item_group);
        // The screen lists three offers once they load.
        waitFor(() -> items.getChildCount() == 3);
        assertEquals("您当前剩余的陪练时间为0分钟", text(buy, R.id.remain_time));
        assertEquals("60分钟", ((TextView) items.getChildAt(1).findViewById(R.id.chat_time)).getText().toString());
        // The second offer is 60 minutes for 55 yuan.
        assertEquals("￥55元", ((TextView) items.getChildAt(1).findViewById(R.id.time_price)).getText().toString());

        items.getChildAt(0).findViewById(R.id.chat_time_buy).performClick();
        // Buying creates a payorder row for the user, and the order string handed to the payment
        // stub carries its trade number.
        waitFor(() -> AliPay.lastOrder() != null && orderOf(user) != null
                && AliPay.lastOrder().contains((String) orderOf(user).get("out_trade_no")));
        // Twelve seconds of looper time with the payment unpaid leave the screen open and the
        // minutes at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(buy.isFinishing());
        assertEquals(0, chatTime(user));

        AliPay.setPaid(true);
        // The payment stub reports success, and PayActions marks the user's next order paid on the
        // backend.
        PayActions.payNext((String) user.get("userid"));
        items.getChildAt(0).findViewById(R.id.chat_time_buy).performClick();
        // Polls up to 300 rounds of 500 ms looper time plus a 20 ms real sleep until the screen
        // closes.
        for (int i = 0; i < 300 && !buy.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep();
        }
        assertTrue(buy.isFinishing());
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        // The first offer adds 30 minutes.
        assertEquals(30, chatTime(user));
    }

    @Test
    public void recentContactsListTheConversationsAndTheCallIconRingsTheContact() throws IOException {
        Map<String, Object> user = loginNewUser(30);
        Map<String, Object> peer = newUser(0);
        // An unread message from the peer to the user, stamped in seconds, so the recent list has
        // one conversation.
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("id", Backend.nextId("message", "id"));
        message.put("fromid", peer.get("userid"));
        message.put("toid", user.get("userid"));
        message.put("msg", "一起练口语吗");
        message.put("voice", "");
        message.put("duration", 0);
        message.put("ts", System.currentTimeMillis() / 1000);
        message.put("isreaded", 0);
        Backend.table("message").add(message);
        LatestVisitActivity latest = Robolectric.buildActivity(LatestVisitActivity.class).setup().get();
        assertEquals("最近联系人", titleOf(latest));
        android.view.View root = latest.getWindow().getDecorView();
        // the list loads 200 ms after its view is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Rows appear once the delayed load has run, so the peer's nickname is polled.
        waitFor(() -> findText(root, (String) peer.get("nickname")) != null);
        assertNotNull(findText(root, "一起练口语吗"));

        // The call icon creates a chat that invites only this contact.
        root.findViewById(R.id.chat_to).performClick();
        waitFor(() -> Backend.find("chat", "userid", user.get("userid")) != null);
        Map<String, Object> chat = Backend.find("chat", "userid", user.get("userid"));
        assertEquals(Collections.singletonList(peer.get("userid")), chat.get("invited"));
        int room = PlazaActions.CHAT_ROOMS + Integer.parseInt(Backend.text(chat.get("id")));
        waitFor(() -> VoiceServer.members(room).contains(user.get("userid")));
        // While the contact is rung, the call dialog shows the calling text.
        Dialog call = ShadowDialog.getLatestDialog();
        assertTrue(call instanceof CallDialog && call.isShowing());
        assertEquals("正在呼叫" + peer.get("nickname") + "~~~~", ((TextView) call.findViewById(R.id.receive_txt)).getText().toString());

        join((String) chat.get("chat_room_id"), (String) peer.get("userid"));
        // The contact joining the voice room closes the dialog and opens the practice screen.
        waitFor(() -> !call.isShowing());
        Intent started = shadowOf(latest).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(peer.get("userid"), started.getStringExtra("user_id"));
        P2PChatManager.get().disconnectVoiceServer();
    }

    @Test
    public void createChannelFromTheHubUploadsEachPickedIconAndRefusesMissingFields() throws IOException {
        Map<String, Object> user = loginNewUser(0);
        AdvanceActivity hub = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        String name = "韩语角" + user.get("userid");
        ActivityController<CreateRoomInputActivity> screen = openCreateRoom(hub, name);
        // Request code 12 is the one the icon is picked with here.
        byte[] icon = pickIcon(screen.get(), 8, 12);
        // a turn of the device keeps the picked icon
        CreateRoomInputActivity input = screen.recreate().get();
        // Name, phone and QQ are set by openCreateRoom but the comment is empty, so submitting
        // stays disabled.
        assertFalse(input.getActionText().isEnabled());

        ((TextView) input.findViewById(R.id._personal_comment)).setText("每天一起练习口语");
        assertTrue(input.getActionText().isEnabled());
        input.getActionText().performClick();
        waitFor(input::isFinishing);
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        // The screen returns param_result true to the hub.
        assertTrue(shadowOf(input).getResultIntent().getBooleanExtra("param_result", false));
        Map<String, Object> apply = Backend.find("channelapply", "name", name);
        assertEquals(user.get("userid"), apply.get("userid"));
        assertEquals("13912345678", apply.get("mobileno"));
        assertEquals("每天一起练习口语", apply.get("notice"));
        // The uploaded icon must be the picked file's bytes exactly.
        assertArrayEquals(icon, Backend.uploaded((String) apply.get("img")));

        // a second application in the same run sends its own icon
        CreateRoomInputActivity again = openCreateRoom(hub, name + "二").get();
        byte[] second = pickIcon(again, 16, 12);
        ((TextView) again.findViewById(R.id._personal_comment)).setText("周末一起练习");
        again.getActionText().performClick();
        waitFor(again::isFinishing);
        assertArrayEquals(second, Backend.uploaded((String) Backend.find("channelapply", "name", name + "二").get("img")));
    }

    /**
     * Clicks the hub's create panel and builds the started-for-result screen from the captured
     * intent, then fills the name, phone and QQ fields; the comment is left to the caller.
     */
    private static ActivityController<CreateRoomInputActivity> openCreateRoom(AdvanceActivity hub, String name) {
        hub.findViewById(R.id.create_room_panel).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        ActivityController<CreateRoomInputActivity> screen = Robolectric.buildActivity(CreateRoomInputActivity.class, intent).setup();
        ((TextView) screen.get().findViewById(R.id._input_name)).setText(name);
        ((TextView) screen.get().findViewById(R.id._input_phone)).setText("13912345678");
        ((TextView) screen.get().findViewById(R.id._input_qq)).setText("12345");
        return screen;
    }

    /** what the image picker hands back: a picked icon of the given size, at the path it crops to; returns its bytes */
    static <T extends Activity & ImagePicker.OnPickImageFinishedListener> byte[] pickIcon(T screen, int size, int requestCode)
            throws IOException {
        // A blank size by size JPEG is written where the picker crops to, and the listener is
        // called as the picker would; the bytes are read back from disk so they equal what the
        // screen uploads.
        File icon = new File(StoreConfig.getExternalImageCachePath(screen), ".idcard.jpg");
        // The image cache folder may not exist yet in a fresh test run.
        icon.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", icon);
        screen.onPickImageFinished(icon.getPath(), requestCode);
        return Files.readAllBytes(icon.toPath());
    }

    // ---- helpers

    /** a user's practice minutes as the backend keeps them */
    private static int chatTime(Map<String, Object> user) {
        // Read through Number because the backend may store the minutes as any numeric type.
        return ((Number) user.get("chat_time")).intValue();
    }

    private static Map<String, Object> orderOf(Map<String, Object> user) {
        // The user's payment order, or null until one is made.
        return Backend.find("payorder", "userid", user.get("userid"));
    }

    private ReceiveChatActivity openRequest(Map<String, Object> chat) {
        // A request is opened by its chat id and voice-room id, as a notification would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiveChatActivity.class)
                .putExtra("chat_id", Integer.parseInt(Backend.text(chat.get("id"))))
                .putExtra("chat_room_id", (String) chat.get("chat_room_id"));
        return Robolectric.buildActivity(ReceiveChatActivity.class, intent).setup().get();
    }

    static String titleOf(Activity activity) {
        // Titles live in the shared action bar's title view, not in the activity's own title.
        return ((TextView) activity.findViewById(com.melmenex.common.R.id.actionbar_title)).getText().toString();
    }

    /**
     * Adds a user row built around a fresh id, e.g. id 42 gives the nickname prefix with 42 and
     * the invite code KC42, plus a random 32-character token; the returned map is the row itself.
     */
    static Map<String, Object> newUser(int chatTime) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        String userId = String.valueOf(Backend.nextId("user", "userid"));
        row.put("userid", userId);
        // Each call takes the next phone suffix, so users never clash on their mobile number.
        row.put("mobileno", "1378888" + String.format("%04d", ++sPhone));
        row.put("password", "123456");
        row.put("nickname", "学友" + userId);
        row.put("gender", "1");
        row.put("avatar", "");
        row.put("city_id", "1");
        row.put("prov_id", "10");
        row.put("user_type", "0");
        row.put("vip_type", "0");
        row.put("vip_endtime", 0);
        row.put("cost", "0");
        row.put("lasttrycount", "3");
        row.put("coach", 0);
        row.put("invitecode", "KC" + userId);
        row.put("chat_time", chatTime);
        row.put("SY_token", UUID.randomUUID().toString().replace("-", ""));
        Backend.table("user").add(row);
        return row;
    }

    static Map<String, Object> loginNewUser(int chatTime) {
        Map<String, Object> row = newUser(chatTime);
        // The row goes through the backend's own output mapping and JSON, so the logged-in
        // UserInfo has the shape the app gets from a real login.
        UserInfo info = Backend.gson().fromJson(Backend.gson().toJson(AccountActions.out(row, true)), UserInfo.class);
        AccountManager.instance().logIn(info);
        return row;
    }

    /** a peer in a voice room, as another phone's voice SDK would be */
    private void join(String roomId, String userId) throws IOException {
        mPeers.add(new VoicePeer(roomId, userId));
    }

    /**
     * One socket per peer; the peer stays in the room until leave() closes it.
     */
    private static class VoicePeer {
        private final Socket mSocket;
        private final Writer mWriter;

        VoicePeer(String roomId, String userId) throws IOException {
            // The room id is Base64 of a JSON object holding the server's ip, port, serverId and
            // the inner roomId.
            Map<?, ?> info = Backend.gson().fromJson(new String(Base64.getDecoder().decode(roomId),
                    StandardCharsets.UTF_8), Map.class);
            String room = Backend.text(info.get("roomId"));
            // A token is requested by posting a form to the voice stub's API port.
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + VoiceServer.API_PORT + "/user")
                    .openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(("appKey=test&method=createToken&roomId=" + room + "&").getBytes(StandardCharsets.UTF_8));
            }
            String answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The reply nests the token string inside a "token" object.
            String token = Backend.text(((Map<?, ?>) Backend.gson().fromJson(answer, Map.class).get("token")).get("token"));
            mSocket = new Socket((String) info.get("ip"), Integer.parseInt(Backend.text(info.get("port"))));
            mWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
            Map<String, Object> join = new LinkedHashMap<String, Object>();
            join.put("op", "join");
            join.put("serverId", Backend.text(info.get("serverId")));
            join.put("roomId", room);
            join.put("token", token);
            join.put("userid", userId);
            // One JSON line asks to join, sent with the token from the stub.
            mWriter.write(Backend.gson().toJson(join) + "\n");
            mWriter.flush();
            // Blocks for the server's one-line reply, so the peer is in the room when the
            // constructor returns.
            new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }

        /**
         * Closing the socket is how the peer leaves; an error means it is already gone.
         */
        void leave() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // gone already
            }
        }
    }

    /**
     * Depth-first search in child order for a TextView whose whole text equals the given string;
     * returns the first match or null.
     */
    static android.view.View findText(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Five rounds of running the main looper then sleeping 20 ms, so work posted back from other
     * threads gets run.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /**
     * Up to 300 rounds of idling the looper, testing the condition and sleeping 20 ms: at least
     * six seconds of sleep before it fails.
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

    private static void sleep() {
        sleep(20);
    }

    /**
     * An interrupt ends the test with an unchecked exception instead of being swallowed.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
