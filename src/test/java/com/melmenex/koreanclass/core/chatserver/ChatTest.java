/*
 * Tests UltraNetConnection against a ChatServer room named uniquely for each test. Each Client
 * records every callback the connection delivers as a short readable string, together with its
 * map. The tests connect each client from a background thread, then poll with waitFor. waitFor
 * drives the Robolectric main looper between checks, so callbacks posted to it get run. The three
 * tests cover sharing welcomes, messages and voice state, a dropped server, and backend pushes and
 * kicks.
 */
package com.melmenex.koreanclass.core.chatserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.ChatServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** records the server's calls, as the screens' IChatServer objects receive them */
    public static class Client {
        /**
         * calls and maps are parallel lists: the map at index i belongs to the call string at
         * index i, and map(String) depends on that pairing.
         */
        final List<String> calls = new ArrayList<String>();
        final List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();

        public void welcome(HashMap<String, Object> map) {
            add("welcome " + map.get("userid") + " " + map.get("num") + " " + map.get("voiceuserid"), map);
        }

        public void getMessage(HashMap<String, Object> map) {
            add("getMessage " + map.get("userid") + " " + map.get("content"), map);
        }

        public void ServerLastMessage(List<HashMap<String, Object>> list) {
            // Only the first element is kept, so an empty list would throw
            // IndexOutOfBoundsException here.
            add("ServerLastMessage " + list.size(), list.get(0));
        }

        public void ServerStartVoice(HashMap<String, Object> map) {
            add("ServerStartVoice " + map.get("userid"), map);
        }

        public void ServerEndVoice(HashMap<String, Object> map) {
            add("ServerEndVoice " + map.get("userid"), map);
        }

        public void ServerSendKickUser(HashMap<String, Object> map) {
            add("ServerSendKickUser " + map.get("userid"), map);
        }

        public void ServerChangeClass(HashMap<String, Object> map) {
            // The backend test pushes isclass 1 and then waits for "ServerChangeClass 1", so this
            // string links a push to the status ChangeClassData parses from it.
            add("ServerChangeClass " + new ChangeClassData(map).courseStatus(), map);
        }

        /**
         * Adding to both lists under one lock keeps them the same length while the test thread
         * reads them through has, count and map.
         */
        synchronized void add(String call, HashMap<String, Object> map) {
            calls.add(call);
            maps.add(map);
        }

        synchronized boolean has(String call) {
            return calls.contains(call);
        }

        synchronized int count(String call) {
            int n = 0;
            for (String c : calls) {
                n += c.equals(call) ? 1 : 0;
            }
            return n;
        }

        /**
         * indexOf gives the first match, or -1 if the call is absent, and get(-1) throws, so call
         * this only after waitFor has seen the call.
         */
        synchronized HashMap<String, Object> map(String call) {
            return maps.get(calls.indexOf(call));
        }
    }

    private String mRoom;

    @Before
    public void setUp() {
        Backend.start();
        // nanoTime gives each test its own room, so members and online lists from earlier tests
        // cannot appear in this one.
        mRoom = "test/chat-" + System.nanoTime();
    }

    @Test
    public void twoConnectionsShareWelcomesMessagesAndVoice() {
        Client a = new Client();
        Client b = new Client();
        UltraNetConnection ca = connect(a, "8001", "甲");
        // The string reads userid, num, voiceuserid: the first member sees a count of 1 and 0 as
        // the speaker.
        waitFor(() -> a.has("welcome 8001 1 0"));
        UltraNetConnection cb = connect(b, "8002", "乙");
        waitFor(() -> a.has("welcome 8002 2 0") && b.has("welcome 8002 2 0"));
        // A Long 2 would print the same "2", so only this instanceof check catches a wrong boxed
        // number type.
        assertTrue(a.map("welcome 8002 2 0").get("num") instanceof Integer);

        ChatServerHelper.sendMessage(ca, "안녕하세요", "甲", "8001", "");
        waitFor(() -> a.has("getMessage 8001 안녕하세요") && b.has("getMessage 8001 안녕하세요"));
        assertEquals("甲", new MessageData(b.map("getMessage 8001 안녕하세요")).getNickName());

        ChatServerHelper.startVoice(cb, "8002", "乙");
        waitFor(() -> a.has("ServerStartVoice 8002") && b.has("ServerStartVoice 8002"));
        // a newcomer is told who speaks and gets the recent messages
        Client c = new Client();
        UltraNetConnection cc = connect(c, "8003", "丙");
        // The newcomer's welcome names 8002 as the current speaker, and ServerLastMessage 1 shows
        // it received the one earlier message.
        waitFor(() -> c.has("welcome 8003 3 8002") && c.has("ServerLastMessage 1"));

        // endvoice goes twice; only the first ends the talk
        ChatServerHelper.endVoice(cb, "8002", "乙");
        ChatServerHelper.endVoice(cb, "8002", "乙");
        ChatServerHelper.sendMessage(cb, "끝", "乙", "8002", "");
        // each connection hears the room in order: once both have the message, both had the endvoices
        waitFor(() -> a.has("getMessage 8002 끝") && b.has("getMessage 8002 끝"));
        // Exactly one end event must arrive even though endvoice was sent twice.
        assertEquals(1, a.count("ServerEndVoice 8002"));
        assertEquals(1, b.count("ServerEndVoice 8002"));
        ca.close();
        // A second close on the same connection must not throw.
        ca.close();
        cb.close();
        cc.close();
    }

    @Test
    public void aDroppedServerClearsConnectedAndSendingThenOnlyToasts() {
        Client a = new Client();
        UltraNetConnection ca = connect(a, "8011", "甲");
        waitFor(() -> a.has("welcome 8011 1 0"));
        assertTrue(ca.connected());

        ChatServer.drop(mRoom);
        waitFor(() -> !ca.connected());
        Client b = new Client();
        UltraNetConnection cb = connect(b, "8012", "乙");
        // The dropped room's old member is not counted, so the new member is welcomed as number 1.
        waitFor(() -> b.has("welcome 8012 1 0"));
        ChatServerHelper.sendMessage(ca, "还在吗", "甲", "8011", "");
        // Sending on a disconnected connection shows this toast instead of sending, and the text
        // is compared exactly.
        assertEquals("由于网络问题服务断开，请稍后重试", ShadowToast.getTextOfLatestToast());
        ChatServerHelper.sendMessage(cb, "在", "乙", "8012", "");
        waitFor(() -> b.has("getMessage 8012 在"));
        // The message from the dropped connection never reaches the live member.
        assertFalse(b.calls.toString().contains("还在吗"));
        cb.close();
    }

    @Test
    public void backendPushesReachTheRoomAndAKickedUserCannotComeBack() {
        Client a = new Client();
        Client b = new Client();
        UltraNetConnection ca = connect(a, "8021", "老师");
        UltraNetConnection cb = connect(b, "8022", "学生");
        waitFor(() -> a.has("welcome 8022 2 0"));

        Map<String, Object> change = new LinkedHashMap<String, Object>();
        change.put("isclass", 1);
        ChatServer.push(ChatServer.chatUrl(mRoom), "ServerChangeClass", change);
        waitFor(() -> a.has("ServerChangeClass 1") && b.has("ServerChangeClass 1"));

        ChatServer.kick(mRoom, "8022", "学生");
        // The kick both notifies the remaining member and disconnects the kicked one.
        waitFor(() -> a.has("ServerSendKickUser 8022") && !cb.connected());
        assertTrue(ca.connected());
        UltraNetConnection again = connect(new Client(), "8022", "学生");
        // connect has already joined its thread, so connected() is final here: the kicked user is
        // refused.
        assertFalse(again.connected());
        // Only the teacher remains online in the room.
        assertEquals(1, ChatServer.online(mRoom).size());
        ca.close();
    }

    // as the classroom does: client first, then a blocking connect off the UI thread
    private UltraNetConnection connect(Client client, String userId, String nickname) {
        UltraNetConnection connection = new UltraNetConnection();
        connection.client(client);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("nickname", nickname);
        params.put("userid", userId);
        params.put("avatar", "");
        params.put("user_type", "2");
        params.put("isreconnect", 0);
        Thread thread = new Thread(() -> connection.connect(ChatServer.chatUrl(mRoom), params));
        thread.start();
        try {
            thread.join(10000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return connection;
    }

    /**
     * Fails with "timed out" once the condition is still false after 5 s. Each round idles the
     * main looper so posted callbacks run, then sleeps 20 ms.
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
