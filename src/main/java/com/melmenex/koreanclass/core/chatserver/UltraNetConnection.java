/*
 * Keeps a line-based JSON link to the chat server across three threads. connect blocks the caller
 * through the handshake and then starts a daemon receive thread. That thread turns each invoke
 * line into a reflective call on mClient. call serializes its arguments at once and queues the
 * write on one daemon sender thread, so writes go out in order. Volatile fields carry the state
 * between threads, and synchronized(this) guards claiming the socket and closing. mSocket is never
 * cleared, so an instance makes at most one connect attempt. dropped only marks the link as down,
 * while close is final.
 */
package com.melmenex.koreanclass.core.chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mellatec.common.lib.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Connection to the chat server: one JSON object a line over TCP. The url is
 * scheme://host:port/room. The client sends {op:"connect",room,params:[...]} and gets
 * {op:"connected"} or {op:"refused"}; then {op:"call",method,args:[...]} goes up and
 * {op:"invoke",method,args:[...]} comes down, which calls the client object's public method of that
 * name. Objects arrive as HashMap, arrays as List, whole numbers as Integer or Long.
 */
public class UltraNetConnection {

    private static final String TAG = "UltraNetConnection";
    /**
     * 10 s is the limit both for the TCP connect and for waiting on the handshake reply.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final Gson GSON = new Gson();

    /**
     * One thread keeps outgoing calls in order; as a daemon, it does not keep the process alive.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "chat-send");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set from any thread, and read by the receive thread on each invoke.
     */
    private volatile Object mClient;
    private volatile Socket mSocket;
    private volatile Writer mWriter;
    private volatile boolean mConnected;
    /**
     * Only close() sets this, and nothing resets it.
     */
    private volatile boolean mClosed;

    /**
     * The object whose public methods the server calls, by name, on the connection's own thread.
     */
    public void client(Object handler) {
        mClient = handler;
    }

    /**
     * Blocks until the server accepts or refuses; on failure connected() stays false.
     */
    public void connect(String url, Object... params) {
        // The socket is created before the try block so the catch can close it.
        Socket socket = new Socket();
        try {
            URI uri = new URI(url);
            // The room is the path without its leading slash; for example, "/room1" gives "room1".
            // A url with no path gives "".
            String room = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
            synchronized (this) {
                // After closing, or after any earlier attempt, whether or not it succeeded, this
                // connect returns at once.
                if (mClosed || mSocket != null) {
                    return;
                }
                mSocket = socket;
            }
            // A url without a port gives -1 here, and the exception that follows is logged by the
            // catch.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT);
            socket.setSoTimeout(CONNECT_TIMEOUT);
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            JsonObject hello = new JsonObject();
            hello.addProperty("op", "connect");
            hello.addProperty("room", room);
            hello.add("params", GSON.toJsonTree(params == null ? new Object[0] : params));
            writer.write(hello + "\n");
            writer.flush();
            // EOF gives null and counts as a refusal; a silent server times out after 10 s and
            // lands in the catch.
            String line = reader.readLine();
            JsonObject answer = line == null ? null : JsonParser.parseString(line).getAsJsonObject();
            // Any op other than "connected", including "refused", closes the socket, and
            // connected() stays false.
            if (answer == null || !"connected".equals(answer.get("op").getAsString())) {
                LogUtils.w(TAG, "refused by " + url + ": " + line);
                socket.close();
                return;
            }
            // Once connected, reads never time out, because the server may stay silent for a long
            // time.
            socket.setSoTimeout(0);
            synchronized (this) {
                // If close() ran during the handshake, the socket is closed here instead of being
                // published.
                if (mClosed) {
                    socket.close();
                    return;
                }
                mWriter = writer;
                mConnected = true;
            }
            Thread receiver = new Thread(() -> receive(socket, reader), "chat-receive");
            receiver.setDaemon(true);
            receiver.start();
        } catch (Exception e) {
            LogUtils.w(TAG, "can't connect to " + url, e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public boolean connected() {
        return mConnected && !mClosed;
    }

    /**
     * Queues the call; nothing is sent while not connected. The responder is not used: the server
     * answers no call.
     */
    public void call(String method, Object responder, Object... args) {
        // The check is made here and again on the sender thread, because the link can drop while
        // the task waits in the queue.
        if (!connected()) {
            return;
        }
        final JsonObject message = new JsonObject();
        message.addProperty("op", "call");
        message.addProperty("method", method);
        message.add("args", GSON.toJsonTree(args == null ? new Object[0] : args));
        try {
            mSender.execute(() -> {
                Writer writer = mWriter;
                if (writer == null || !connected()) {
                    return;
                }
                try {
                    writer.write(message + "\n");
                    writer.flush();
                } catch (IOException e) {
                    LogUtils.w(TAG, "send failed", e);
                    dropped();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // closed meanwhile
        }
    }

    public void close() {
        Socket socket;
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
            mConnected = false;
            socket = mSocket;
        }
        // Tasks already queued still run, but they return without writing, because connected() is
        // now false.
        mSender.shutdown();
        if (socket != null) {
            try {
                // Closing the socket ends the receive thread's blocked readLine, and since mClosed
                // is set, the error is not logged.
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /**
     * Marks the link as down and closes the socket, but leaves mClosed and mSocket as they are.
     * After this, connected() is false and connect returns without trying again.
     */
    private void dropped() {
        mConnected = false;
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    private void receive(Socket socket, BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (mClosed) {
                    break;
                }
                // A line that is not a JSON object, or has no op, ends the whole loop through the
                // catch, and the link drops.
                JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                if ("invoke".equals(message.get("op").getAsString())) {
                    invoke(message.get("method").getAsString(), (List<?>) toJava(message.get("args")));
                }
            }
        } catch (Exception e) {
            if (!mClosed) {
                LogUtils.w(TAG, "link lost", e);
            }
        }
        // Every way out of the loop, whether EOF, close or error, ends up here.
        dropped();
    }

    /**
     * Calls the first public method of the client whose name and argument count match. The
     * arguments are passed as decoded, so a JSON object argument arrives as a HashMap. Failures
     * inside the call are logged and not raised. The call runs on the receive thread, so the
     * client must hand UI work to another thread.
     */
    private void invoke(String name, List<?> args) {
        Object client = mClient;
        if (client == null) {
            return;
        }
        for (Method method : client.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.size()) {
                try {
                    // setAccessible lets the reflective call succeed even when the client's class
                    // itself is not public.
                    method.setAccessible(true);
                    method.invoke(client, args.toArray());
                } catch (Exception e) {
                    LogUtils.w(TAG, "client call " + name + " failed", e);
                }
                return;
            }
        }
        // a method the client doesn't have is ignored
    }

    /**
     * Turns parsed JSON into plain Java objects. For example, 5 gives Integer 5, 3000000000 gives
     * Long, 1.0 gives Integer 1, and 1.5 fails both exact conversions and is returned as the
     * String "1.5". Strings stay Strings and JSON null gives null.
     */
    private static Object toJava(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            List<Object> list = new ArrayList<Object>(array.size());
            for (JsonElement item : array) {
                list.add(toJava(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.intValueExact();
            } catch (ArithmeticException e) {
                try {
                    return number.longValueExact();
                } catch (ArithmeticException e2) {
                    return number.toPlainString();
                }
            }
        }
        return primitive.getAsString();
    }
}
