/*
 * Tests the shared RealTimeVoiceManager against VoiceServer through VoiChannelAPIListener
 * callbacks, with a separate ChannelService acting as a second member. Recorder marks any callback
 * that does not run on the main looper. setUp starts the backend, initializes the manager and
 * registers this test's recorder. tearDown removes the listeners and then exits, so the next test
 * starts from a manager that has left its channel.
 */
package com.melmenex.koreanclass.core.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.VoiceServer;
import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.service.ChannelJoinInfo;
import com.taldelor.service.ChannelService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** records the callbacks, and any that come off the main thread */
    static class Recorder implements VoiChannelAPIListener {
        final List<String> events = new ArrayList<String>();

        void add(String event) {
            // has() matches exact strings, so a callback that arrives off the main thread fails
            // the waits that expect it as well as the off-main check.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off-main " + event);
        }

        boolean has(String event) {
            return events.contains(event);
        }

        public void onJoinChannel(boolean result) {
            add("join " + result);
        }

        public void onError(ErrorType errType) {
            add("error " + errType);
        }

        public void onExit(boolean result) {
            add("exit " + result);
        }

        public void onGetUserNickname(Map<String, String> map) {
            add("nicknames " + map);
        }

        public void onGetChannelMember(String userID) {
            add("member " + userID);
        }

        public void onExitChannel(boolean result) {
            add("exitChannel " + result);
        }

        public void onRemoveChannelMember(String userID) {
            add("removed " + userID);
        }

        public void onStartTalking(String userID) {
            add("start " + userID);
        }

        public void onStopTalking(String userID) {
            add("stop " + userID);
        }

        public void onSilencedStateChanged(boolean silenced, String userID) {
            add("silenced " + silenced + " " + userID);
        }

        public void onMuteStateChanged(boolean muted) {
            add("muted " + muted);
        }

        public void onChannelRemoved() {
            add("removed");
        }

        public void notifyChannelTalkMode(TalkMode talkmode) {
            add("mode " + talkmode);
        }

        public void notifyChannelMemberTypes(Map<String, MemberType> map) {
            add("types " + map);
        }
    }

    private final Recorder mFirst = new Recorder();
    /**
     * instance() returns one manager shared by every test, which is why tearDown has to undo
     * setUp.
     */
    private final RealTimeVoiceManager mManager = RealTimeVoiceManager.instance();

    @Before
    public void setUp() {
        Backend.start();
        mManager.init(RuntimeEnvironment.getApplication());
        mManager.addListener(mFirst);
    }

    @After
    public void tearDown() {
        mManager.removeAllListeners();
        mManager.exitChannel();
        mManager.exit();
    }

    @Test
    public void joinsFromARoomIdAndHearsASecondMemberJoinTalkAndLeave() throws Exception {
        // The room id is what joinInfo decodes as Base64 JSON for the second member.
        String roomId = VoiceServer.roomId(501);
        mManager.setLoginInfo(new LoginInfo("9001", "甲"));
        mManager.joinChannel(roomId);
        mManager.restore();
        waitFor(() -> mFirst.has("join true"));

        Recorder second = new Recorder();
        ChannelService other = new ChannelService();
        // The second member bypasses the manager and joins through ChannelService, using join info
        // decoded from the same room id.
        other.init(RuntimeEnvironment.getApplication(), "YOUR_VOICHANNEL_APP_KEY");
        other.addListener(second);
        other.setLoginInfo(new LoginInfo("9002", "乙"));
        other.joinChannel(joinInfo(roomId));
        // Each side must report the other as a channel member.
        waitFor(() -> second.has("join true") && second.has("member 9001") && mFirst.has("member 9002"));

        other.startTalking();
        waitFor(() -> mFirst.has("start 9002"));
        other.stopTalking();
        waitFor(() -> mFirst.has("stop 9002"));
        other.exit();
        waitFor(() -> mFirst.has("removed 9002") && second.has("exit true"));
        // No callback to the manager's listener ran off the main thread during the whole exchange.
        assertFalse(mFirst.events.toString().contains("off-main"));

        // exit leaves it joinable without a new init
        mManager.exit();
        waitFor(() -> mFirst.has("exit true"));
        // Clearing the events means the next "join true" can only come from the rejoin.
        mFirst.events.clear();
        mManager.joinChannel(roomId);
        waitFor(() -> mFirst.has("join true"));
        // After the second member has left and the manager has rejoined, the server lists only
        // 9001 in the room.
        assertEquals(List.of("9001"), VoiceServer.members(501));
    }

    @Test
    public void aRoomIdThatIsNotBase64JsonReportsUnknownError() {
        mManager.setLoginInfo(new LoginInfo("9011", "丙"));
        // A plain string that is not Base64 JSON.
        mManager.joinChannel("room12");
        waitFor(() -> mFirst.has("error ErrorUnknown"));
        assertFalse(mFirst.has("join true"));
    }

    @Test
    public void nicknamesAnswerFromTheVoiceApi() {
        mManager.setLoginInfo(new LoginInfo("9021", "丁"));
        // setLoginInfo stores the nickname in the background: ask until it is there
        long deadline = System.currentTimeMillis() + 5000;
        // Resends the request about every 300 ms until the answer arrives or 5 s pass.
        while (!mFirst.has("nicknames {9021=丁}") && System.currentTimeMillis() < deadline) {
            mManager.requestUserNickname(new String[]{"9021", "9999"});
            long next = System.currentTimeMillis() + 300;
            // The inner wait ends by itself after 300 ms because the time clause becomes true, so
            // its own 5 s deadline never fails the test.
            waitFor(() -> mFirst.has("nicknames {9021=丁}") || System.currentTimeMillis() > next);
        }
        // On failure the message shows every recorded event.
        assertTrue(mFirst.events.toString(), mFirst.has("nicknames {9021=丁}"));
    }

    /**
     * Decodes the room id as Base64, parses the UTF-8 JSON and copies five fields; getInt and
     * getString throw JSONException if a field is missing.
     */
    private static ChannelJoinInfo joinInfo(String roomId) throws Exception {
        JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(roomId), StandardCharsets.UTF_8));
        ChannelJoinInfo info = new ChannelJoinInfo();
        info.serverId = json.getInt("serverId");
        info.roomId = json.getInt("roomId");
        info.ip = json.getString("ip");
        info.port = json.getInt("port");
        info.udpPort = json.getInt("udpPort");
        return info;
    }

    /**
     * Fails with "timed out" after 5 s. Between checks it idles the main looper so queued
     * callbacks run, then sleeps 20 ms.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
