/*
 * Stand-in for the voice channel SDK's servers, which can't be had:
 * - the voice API at AppSettings.baseUrl + "/user" (chat-api.example:8081 → 127.0.0.1 via stubs/hosts): the form
 *   methods createToken, modifyUserInfo and getUserInfo, answered as UserService reads them;
 * - the voice room server on 127.0.0.1 (a free port), one JSON object a line over TCP, as ChannelService speaks
 *   it: a join with a token from createToken, then members joining and leaving, talking, silence, kick, ranks
 *   and talk mode. Events only: no audio passes, so the room's udpPort is only named, not served.
 * The backend hands out roomId(n): Base64 of {"serverId","roomId","ip","port","udpPort"}.
 */
package com.melmenex.koreanclass.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Pairs a form-based HTTP endpoint with a line-JSON room socket, both started once by start().
 * createToken files a random token under its roomId, and a socket's first line must be a join
 * naming that room with that token, which is removed on use, so each token admits one join. Joined
 * members live in rooms keyed serverId/roomId and shared under LOCK, and a rejoin by the same
 * userid closes the older link. Later lines change talk, silence, type and mode state, echoed to
 * every member, and a dropped or leaving link broadcasts stop and removed. The HTTP layer always
 * answers 200, with the outcome in the JSON status field.
 */
public class VoiceServer {

    public static final String HOST = "127.0.0.1";
    public static final int API_PORT = 8081;
    public static final int SERVER_ID = 1;
    private static final Object LOCK = new Object();
    /** token → the room it was made for */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();
    /** user id → nickname, as modifyUserInfo set them */
    private static final Map<String, String> NICKNAMES = new ConcurrentHashMap<String, String>();
    private static final Map<String, Room> ROOMS = new HashMap<String, Room>();
    private static ServerSocket sRooms;
    private static HttpServer sApi;

    private static class Member {
        String userid;
        Socket socket;
        Writer writer;
    }

    private static class Room {
        final List<Member> members = new ArrayList<Member>();
        final Set<String> talking = new LinkedHashSet<String>();
        final Set<String> silenced = new HashSet<String>();
        final Map<String, String> types = new LinkedHashMap<String, String>();
    }

    /** starts the voice API and the room server once; later calls do nothing */
    public static synchronized void start() {
        if (sRooms != null) {
            return;
        }
        sRooms = SocketListener.listen(HOST, "voice-stub", VoiceServer::serve);
        sApi = bindApi();
        sApi.createContext("/", VoiceServer::api);
        sApi.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "voice-api-stub");
            t.setDaemon(true);
            return t;
        }));
        sApi.start();
    }

    /** the Base64 room id the app joins with (room_id / chat_room_id of the backend's answers) */
    public static String roomId(int room) {
        start();
        JsonObject info = new JsonObject();
        info.addProperty("serverId", SERVER_ID);
        info.addProperty("roomId", room);
        info.addProperty("ip", HOST);
        info.addProperty("port", sRooms.getLocalPort());
        info.addProperty("udpPort", sRooms.getLocalPort());
        return Base64.getEncoder().encodeToString(info.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** the user ids in a voice room */
    public static List<String> members(int room) {
        synchronized (LOCK) {
            return ids(room(SERVER_ID + "/" + room));
        }
    }

    // another JVM on this machine (a parallel test run) may hold the port for a while
    private static HttpServer bindApi() {
        long deadline = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(HOST, API_PORT), 50);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("port " + API_PORT + " stays busy", e);
                }
                System.err.println("VoiceServer: port " + API_PORT + " busy, waiting");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void api(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        try {
            Map<String, String> form = form(readAll(ex.getRequestBody()));
            String method = form.get("method");
            if (!ex.getRequestURI().getPath().endsWith("/user") || isEmpty(form.get("appKey"))) {
                out.addProperty("status", "400");
            } else if ("createToken".equals(method)) {
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, form.get("roomId"));
                JsonObject value = new JsonObject();
                value.addProperty("token", token);
                value.addProperty("roomId", form.get("roomId"));
                out.addProperty("status", "200");
                out.add("token", value);
            } else if ("modifyUserInfo".equals(method) && !isEmpty(form.get("userGameName"))) {
                NICKNAMES.put(form.get("userGameName"), form.get("nickname") == null ? "" : form.get("nickname"));
                out.addProperty("status", "200");
            } else if ("getUserInfo".equals(method) && form.get("userList") != null) {
                JsonArray list = new JsonArray();
                for (com.google.gson.JsonElement id : JsonParser.parseString(form.get("userList")).getAsJsonArray()) {
                    String nickname = NICKNAMES.get(id.getAsString());
                    if (nickname != null) {
                        JsonObject user = new JsonObject();
                        user.addProperty("userGameName", id.getAsString());
                        user.addProperty("nickname", nickname);
                        list.add(user);
                    }
                }
                out.addProperty("status", "200");
                out.add("userinfoList", list);
            } else {
                out.addProperty("status", "404");
            }
        } catch (RuntimeException e) {
            out = new JsonObject();
            out.addProperty("status", "500");
        }
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    // UserService sends URL-encoded values, with a trailing '&'
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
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
            JsonObject join = JsonParser.parseString(line).getAsJsonObject();
            String roomId = join.get("roomId").getAsString();
            String token = join.has("token") ? join.get("token").getAsString() : "";
            if (!"join".equals(join.get("op").getAsString()) || !roomId.equals(TOKENS.remove(token))) {
                writer.write("{\"op\":\"refused\"}\n");
                writer.flush();
                return;
            }
            member = new Member();
            member.userid = join.get("userid").getAsString();
            member.socket = socket;
            member.writer = writer;
            synchronized (LOCK) {
                room = room(join.get("serverId").getAsString() + "/" + roomId);
                for (Member old : new ArrayList<Member>(room.members)) {
                    if (old.userid.equals(member.userid)) {
                        room.members.remove(old);
                        closeQuietly(old.socket);
                    }
                }
                JsonObject joined = event("joined", null);
                joined.add("members", strings(ids(room)));
                joined.add("talking", strings(room.talking));
                send(member, joined);
                broadcast(room, event("member", member.userid));
                room.members.add(member);
            }
            while ((line = reader.readLine()) != null) {
                JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                if ("leave".equals(request.get("op").getAsString())) {
                    break;
                }
                synchronized (LOCK) {
                    handle(room, member, request);
                }
            }
        } catch (Exception e) {
            // the link went away
        } finally {
            closeQuietly(socket);
            if (room != null && member != null) {
                synchronized (LOCK) {
                    if (room.members.remove(member)) {
                        left(room, member.userid);
                    }
                }
            }
        }
    }

    private static void handle(Room room, Member member, JsonObject request) {
        String op = request.get("op").getAsString();
        String target = request.has("userid") ? request.get("userid").getAsString() : null;
        if ("talk".equals(op)) {
            boolean on = request.get("on").getAsBoolean();
            if (on && !room.silenced.contains(member.userid) && room.talking.add(member.userid)) {
                broadcast(room, event("start", member.userid));
            } else if (!on && room.talking.remove(member.userid)) {
                broadcast(room, event("stop", member.userid));
            }
        } else if ("silence".equals(op) && target != null) {
            boolean on = request.get("on").getAsBoolean();
            if (on) {
                room.silenced.add(target);
            } else {
                room.silenced.remove(target);
            }
            JsonObject silenced = event("silenced", target);
            silenced.addProperty("on", on);
            broadcast(room, silenced);
            if (on && room.talking.remove(target)) {
                broadcast(room, event("stop", target));
            }
        } else if ("kick".equals(op) && target != null) {
            for (Member m : new ArrayList<Member>(room.members)) {
                if (m.userid.equals(target)) {
                    send(m, event("kicked", target));
                    room.members.remove(m);
                    closeQuietly(m.socket);
                    left(room, target);
                }
            }
        } else if ("type".equals(op) && target != null) {
            room.types.put(target, request.get("type").getAsString());
            JsonObject types = event("types", null);
            JsonObject map = new JsonObject();
            for (Map.Entry<String, String> entry : room.types.entrySet()) {
                map.addProperty(entry.getKey(), entry.getValue());
            }
            types.add("types", map);
            broadcast(room, types);
        } else if ("mode".equals(op)) {
            JsonObject mode = event("mode", null);
            mode.addProperty("mode", request.get("mode").getAsString());
            broadcast(room, mode);
        }
    }

    private static void left(Room room, String userid) {
        if (room.talking.remove(userid)) {
            broadcast(room, event("stop", userid));
        }
        broadcast(room, event("removed", userid));
    }

    private static JsonObject event(String op, String userid) {
        JsonObject event = new JsonObject();
        event.addProperty("op", op);
        if (userid != null) {
            event.addProperty("userid", userid);
        }
        return event;
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static List<String> ids(Room room) {
        List<String> ids = new ArrayList<String>();
        for (Member m : room.members) {
            ids.add(m.userid);
        }
        return ids;
    }

    private static void broadcast(Room room, JsonObject event) {
        for (Member m : new ArrayList<Member>(room.members)) {
            send(m, event);
        }
    }

    private static void send(Member member, JsonObject event) {
        try {
            member.writer.write(event + "\n");
            member.writer.flush();
        } catch (IOException e) {
            closeQuietly(member.socket);
        }
    }

    private static Room room(String key) {
        Room room = ROOMS.get(key);
        if (room == null) {
            room = new Room();
            ROOMS.put(key, room);
        }
        return room;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
