/*
 * Stand-in for the chat server (the classroom, plaza room and class message connections), which can't be had:
 * a TCP server on 127.0.0.1 (a free port) speaking UltraNetConnection's JSON lines. Rooms are keyed by the path
 * of the chat_url the backend hands out (chatUrl). On connect a member is recorded and welcome goes to the room;
 * sendMessage comes back to everyone as getMessage, startvoice/endvoice as ServerStartVoice/ServerEndVoice. The
 * backend's actions push their own server calls into a room with push, to one user in it with pushTo, or kick.
 */
package com.melmenex.koreanclass.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

    public static final String HOST = "127.0.0.1";
    private static final int HISTORY = 50;
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();
    private static final Object LOCK = new Object();
    private static final Map<String, Room> ROOMS = new HashMap<String, Room>();
    private static ServerSocket sServer;

    private static class Member {
        String userid;
        String nickname;
        String avatar;
        String userType;
        Socket socket;
        Writer writer;
    }

    private static class Room {
        final List<Member> members = new ArrayList<Member>();
        final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
        /** who is talking: userid → nickname, in the order they started */
        final Map<String, String> talkers = new LinkedHashMap<String, String>();
        final Set<String> kicked = new HashSet<String>();
    }

    /** starts the server once; later calls do nothing */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        sServer = SocketListener.listen(HOST, "chat-stub", ChatServer::serve);
    }

    /** the chat_url of a room, e.g. chatUrl("course/12") */
    public static String chatUrl(String room) {
        start();
        return "chat://" + HOST + ":" + sServer.getLocalPort() + "/" + room;
    }

    /** calls the clients' method of that name with the map, in every connection of the room (a room or its url) */
    public static void push(String room, String method, Map<String, Object> args) {
        synchronized (LOCK) {
            broadcast(room(room), method, args);
        }
    }

    /** calls the clients' method of that name with the map, in the connections of one user in the room */
    public static void pushTo(String room, String userid, String method, Map<String, Object> args) {
        synchronized (LOCK) {
            for (Member m : new ArrayList<Member>(room(room).members)) {
                if (m.userid.equals(userid)) {
                    send(m, method, args);
                }
            }
        }
    }

    /** ServerSendKickUser to the room, then the user's connections are dropped and their reconnects refused */
    public static void kick(String room, String userid, String nickname) {
        synchronized (LOCK) {
            Room r = room(room);
            Map<String, Object> args = new LinkedHashMap<String, Object>();
            args.put("room_id", key(room));
            args.put("userid", userid);
            args.put("nickname", nickname);
            broadcast(r, "ServerSendKickUser", args);
            r.kicked.add(userid);
            for (Member m : new ArrayList<Member>(r.members)) {
                if (m.userid.equals(userid)) {
                    closeQuietly(m.socket);
                }
            }
        }
    }

    /** the user ids connected to a room */
    public static List<String> online(String room) {
        synchronized (LOCK) {
            return online(room(room));
        }
    }

    /** drops every connection of the room, as a server going away would */
    public static void drop(String room) {
        synchronized (LOCK) {
            for (Member m : new ArrayList<Member>(room(room).members)) {
                closeQuietly(m.socket);
            }
        }
    }

    private static void serve(Socket socket) {
        Member member = null;
        Room room = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String line = reader.readLine();
            if (line == null) {
                return;
            }
            JsonObject hello = JsonParser.parseString(line).getAsJsonObject();
            Map<String, Object> params = firstMap(hello.getAsJsonArray("params"));
            member = new Member();
            member.userid = Backend.text(params.get("userid"));
            member.nickname = Backend.text(params.get("nickname"));
            member.avatar = Backend.text(params.get("avatar"));
            member.userType = Backend.text(params.get("user_type"));
            member.socket = socket;
            member.writer = writer;
            synchronized (LOCK) {
                room = room(hello.get("room").getAsString());
                if (!"connect".equals(hello.get("op").getAsString()) || room.kicked.contains(member.userid)) {
                    writer.write("{\"op\":\"refused\"}\n");
                    writer.flush();
                    return;
                }
                writer.write("{\"op\":\"connected\"}\n");
                writer.flush();
                room.members.add(member);
                Map<String, Object> welcome = user(member);
                welcome.put("num", online(room).size());
                welcome.put("voiceuserid", room.talkers.isEmpty() ? "0" : room.talkers.keySet().iterator().next());
                broadcast(room, "welcome", welcome);
                if (!room.history.isEmpty()) {
                    send(member, "ServerLastMessage", new ArrayList<Map<String, Object>>(room.history));
                }
            }
            while ((line = reader.readLine()) != null) {
                JsonObject call = JsonParser.parseString(line).getAsJsonObject();
                if ("call".equals(call.get("op").getAsString())) {
                    called(room, member, call.get("method").getAsString(), firstMap(call.getAsJsonArray("args")));
                }
            }
        } catch (Exception e) {
            // the link went away
        } finally {
            closeQuietly(socket);
            if (room != null && member != null) {
                left(room, member);
            }
        }
    }

    private static void called(Room room, Member member, String method, Map<String, Object> args) {
        synchronized (LOCK) {
            String userid = Backend.text(args.get("userid"));
            String nickname = Backend.text(args.get("nickname"));
            if ("sendMessage".equals(method)) {
                Map<String, Object> message = new LinkedHashMap<String, Object>();
                message.put("userid", userid);
                message.put("nickname", nickname);
                message.put("avatar", Backend.text(args.get("avatar")));
                message.put("user_type", member.userType);
                message.put("content", Backend.text(args.get("content")));
                message.put("add_time", System.currentTimeMillis() / 1000);
                room.history.add(message);
                if (room.history.size() > HISTORY) {
                    room.history.remove(0);
                }
                broadcast(room, "getMessage", message);
            } else if ("startvoice".equals(method)) {
                if (!room.talkers.containsKey(userid)) {
                    room.talkers.put(userid, nickname);
                    broadcast(room, "ServerStartVoice", voice(userid, nickname));
                }
            } else if ("endvoice".equals(method)) {
                // sent twice by the clients: only the first one ends the talk
                if (room.talkers.remove(userid) != null) {
                    broadcast(room, "ServerEndVoice", voice(userid, nickname));
                }
            }
        }
    }

    private static void left(Room room, Member member) {
        synchronized (LOCK) {
            room.members.remove(member);
            if (!online(room).contains(member.userid)) {
                String nickname = room.talkers.remove(member.userid);
                if (nickname != null) {
                    broadcast(room, "ServerEndVoice", voice(member.userid, nickname));
                }
            }
        }
    }

    private static Map<String, Object> user(Member member) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("userid", member.userid);
        map.put("nickname", member.nickname);
        map.put("avatar", member.avatar);
        map.put("user_type", member.userType);
        return map;
    }

    private static Map<String, Object> voice(String userid, String nickname) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("userid", userid);
        map.put("nickname", nickname);
        return map;
    }

    private static List<String> online(Room room) {
        List<String> ids = new ArrayList<String>();
        for (Member m : room.members) {
            if (!ids.contains(m.userid)) {
                ids.add(m.userid);
            }
        }
        return ids;
    }

    private static void broadcast(Room room, String method, Object arg) {
        for (Member m : new ArrayList<Member>(room.members)) {
            send(m, method, arg);
        }
    }

    private static void send(Member member, String method, Object arg) {
        JsonObject message = new JsonObject();
        message.addProperty("op", "invoke");
        message.addProperty("method", method);
        message.add("args", GSON.toJsonTree(Arrays.asList(arg)));
        try {
            member.writer.write(message + "\n");
            member.writer.flush();
        } catch (IOException e) {
            closeQuietly(member.socket);
        }
    }

    private static Room room(String roomOrUrl) {
        String key = key(roomOrUrl);
        Room room = ROOMS.get(key);
        if (room == null) {
            room = new Room();
            ROOMS.put(key, room);
        }
        return room;
    }

    private static String key(String roomOrUrl) {
        if (roomOrUrl.contains("://")) {
            String path = URI.create(roomOrUrl).getPath();
            roomOrUrl = path == null ? "" : path;
        }
        return roomOrUrl.replaceFirst("^/", "");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstMap(JsonArray array) {
        if (array != null && array.size() > 0 && array.get(0).isJsonObject()) {
            return GSON.fromJson(array.get(0), LinkedHashMap.class);
        }
        return new LinkedHashMap<String, Object>();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
