/*
 * Stand-in for the app's backend (api.example, m.app.example, m.lessons.example, m.api-host.example,
 * up.app.example, ...), which can't be had: one in-JVM HTTP server on port 80 (the hosts point here through
 * stubs/hosts), state in memory seeded from stubs/server/data/*.json, answers in the envelope
 * {code, errormsg, params:{offsetid}, info}. Each area registers its actions from its own class.
 * A token that no longer belongs to anyone (its user logged in again) gets code 10 on every action but
 * those in TOKEN_FREE; "123" is the logged-out token.
 */
package com.melmenex.koreanclass.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Backend {

    public static final int PORT = 80;
    /** SY_token the app sends when logged out */
    public static final String ANONYMOUS_TOKEN = "123";

    public interface Action {
        Object run(Call c) throws Exception;
    }

    public static class Fail extends Exception {
        public final int code;

        public Fail(int code, String errormsg) {
            super(errormsg);
            this.code = code;
        }
    }

    /** an uploaded file part */
    public static class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static class Call {
        private final String mHost;
        private final String mPath;
        private final String mMethod;
        private final Map<String, String> mParams;
        private final Map<String, Part> mFiles;
        private Integer mOffsetId;

        Call(String host, String path, String method, Map<String, String> params, Map<String, Part> files) {
            mHost = host;
            mPath = path;
            mMethod = method;
            mParams = params;
            mFiles = files;
        }

        /** a query or form parameter; "" when absent */
        public String get(String key) {
            String value = mParams.get(key);
            return value == null ? "" : value;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                try {
                    return (int) Double.parseDouble(get(key).trim());
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }

        public String token() {
            return get("SY_token");
        }

        /** the row of the user of SY_token, or null when anonymous or the token is stale */
        public Map<String, Object> user() {
            String token = token();
            if (token.isEmpty() || ANONYMOUS_TOKEN.equals(token)) {
                return null;
            }
            return find("user", "SY_token", token);
        }

        /** the caller's row; code 10 for a token that no longer belongs to anyone */
        public Map<String, Object> requireUser() throws Fail {
            Map<String, Object> user = user();
            if (user == null) {
                String token = token();
                if (token.isEmpty() || ANONYMOUS_TOKEN.equals(token)) {
                    throw new Fail(20, "请先登录");
                }
                throw new Fail(10, "您的账号已在其他地方登录");
            }
            return user;
        }

        public String host() {
            return mHost;
        }

        public String path() {
            return mPath;
        }

        public String method() {
            return mMethod;
        }

        /** a multipart file field, or null */
        public Part file(String field) {
            return mFiles.get(field);
        }

        /** params.offsetid of the answer: the cursor of the next page, <= 0 for no more */
        public void offsetid(int next) {
            mOffsetId = next;
        }
    }

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();
    private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<String, Action>();
    private static final Map<String, Action> PAGES = new ConcurrentHashMap<String, Action>();
    private static final Map<String, List<Map<String, Object>>> TABLES =
            new ConcurrentHashMap<String, List<Map<String, Object>>>();
    private static final Map<String, Part> FILES = new ConcurrentHashMap<String, Part>();
    private static final Object LOCK = new Object();
    private static final Set<String> TOKEN_FREE = new HashSet<String>(Arrays.asList("setcid", "login", "register",
            "loginbysns"));
    private static final List<String> LOG = new ArrayList<String>();
    private static final List<String> QUERIES = new ArrayList<String>();
    private static HttpServer sServer;
    private static int sFileCount;

    /** starts the stand-ins once; later calls do nothing */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        loadData();
        action("upload", new Action() {
            @Override
            public Object run(Call c) throws Exception {
                return upload(c);
            }
        });
        AccountActions.register();
        CourseActions.register();
        GardenActions.register();
        SettingsActions.register();
        PlazaActions.register();
        RelationActions.register();
        ClassActions.register();
        sServer = bind();
        sServer.createContext("/", Backend::handle);
        sServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }
        }));
        sServer.start();
        ChatServer.start();
        VoiceServer.start();
    }

    // another JVM on this machine (a parallel test run) may hold the port for a while
    private static HttpServer bind() {
        long deadline = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("port " + PORT + " stays busy", e);
                }
                System.err.println("Backend: port " + PORT + " busy, waiting");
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

    public static void action(String name, Action a) {
        ACTIONS.put(name, a);
    }

    /** registers an action that answers a web page (its run() returns the HTML) instead of the JSON envelope */
    public static void page(String name, Action a) {
        PAGES.put(name, a);
    }

    /** rows of a table (seeded from data/*.json); created empty on first use */
    public static List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> rows = TABLES.get(name);
        if (rows == null) {
            synchronized (TABLES) {
                rows = TABLES.get(name);
                if (rows == null) {
                    rows = java.util.Collections.synchronizedList(new ArrayList<Map<String, Object>>());
                    TABLES.put(name, rows);
                }
            }
        }
        return rows;
    }

    /** the first row whose key has the value (compared as text), or null */
    public static Map<String, Object> find(String table, String key, Object value) {
        if (value == null) {
            return null;
        }
        String text = text(value);
        List<Map<String, Object>> rows = table(table);
        synchronized (rows) {
            for (Map<String, Object> row : rows) {
                Object v = row.get(key);
                if (v != null && text(v).equals(text)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** one more than the largest numeric key in the table */
    public static long nextId(String table, String key) {
        long max = 0;
        List<Map<String, Object>> rows = table(table);
        synchronized (rows) {
            for (Map<String, Object> row : rows) {
                try {
                    max = Math.max(max, Long.parseLong(text(row.get(key))));
                } catch (NumberFormatException e) {
                    // not numeric
                }
            }
        }
        return max + 1;
    }

    /** a value as the app sends it: whole numbers without ".0" */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value.toString();
    }

    /** the actions asked for so far, in order */
    public static List<String> log() {
        synchronized (LOCK) {
            return new ArrayList<String>(LOG);
        }
    }

    /** the raw query strings of the requests so far, in order */
    public static List<String> queries() {
        synchronized (LOCK) {
            return new ArrayList<String>(QUERIES);
        }
    }

    public static Gson gson() {
        return GSON;
    }

    private static void loadData() {
        File dir = new File(System.getProperty("backend.data", "stubs/server/data"));
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Map<String, List<Map<String, Object>>> tables = GSON.fromJson(json,
                        new TypeToken<LinkedHashMap<String, List<LinkedHashMap<String, Object>>>>() {
                        }.getType());
                for (Map.Entry<String, List<Map<String, Object>>> entry : tables.entrySet()) {
                    table(entry.getKey()).addAll(entry.getValue());
                }
            } catch (IOException e) {
                throw new IllegalStateException("can't read " + file, e);
            }
        }
    }

    private static Object upload(Call c) throws Fail {
        Part part = c.file("Filedata");
        if (part == null || part.data.length == 0) {
            throw new Fail(105, "没有上传文件");
        }
        String name = part.fileName == null ? "" : part.fileName;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot) : "";
        String path;
        synchronized (FILES) {
            path = "/files/" + (++sFileCount) + ext;
        }
        FILES.put(path, part);
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("url", "http://" + c.host() + path);
        return info;
    }

    /** the stored bytes of an uploaded file's URL, or null */
    public static byte[] uploaded(String url) {
        int at = url.indexOf("/files/");
        Part part = at < 0 ? null : FILES.get(url.substring(at));
        return part == null ? null : part.data;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/files/") && "GET".equals(ex.getRequestMethod())) {
                Part part = FILES.get(path);
                if (part != null) {
                    send(ex, 200, part.contentType == null ? "application/octet-stream" : part.contentType,
                            part.data);
                    return;
                }
            }
            Map<String, String> params = new HashMap<String, String>();
            Map<String, Part> files = new HashMap<String, Part>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            synchronized (LOCK) {
                QUERIES.add(String.valueOf(ex.getRequestURI().getRawQuery()));
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(type, body, params, files);
            }
            Call call = new Call(host, path, ex.getRequestMethod(), params, files);
            String name;
            if ("/report".equals(path)) {
                name = "report";
            } else if ("/uploadfile.php".equals(path) || (host.startsWith("up.") && params.get("action") == null)) {
                name = "upload";
            } else {
                name = call.get("action");
            }
            Action page = PAGES.get(name);
            if (page != null) {
                Object html;
                synchronized (LOCK) {
                    html = page.run(call);
                }
                send(ex, 200, "text/html; charset=utf-8", String.valueOf(html).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", answer(name, call).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("code", 500);
            error.addProperty("errormsg", "服务器错误");
            send(ex, 200, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String answer(String name, Call call) {
        JsonObject out = new JsonObject();
        Action action = ACTIONS.get(name);
        if (action == null) {
            out.addProperty("code", 404);
            out.addProperty("errormsg", "未知的请求:" + name);
            out.addProperty("action", name);
            return out.toString();
        }
        try {
            Object info;
            synchronized (LOCK) {
                LOG.add(name);
                String token = call.token();
                if (!token.isEmpty() && !ANONYMOUS_TOKEN.equals(token) && !TOKEN_FREE.contains(name)) {
                    call.requireUser();
                }
                info = action.run(call);
            }
            out.addProperty("code", 200);
            out.addProperty("errormsg", "");
            out.addProperty("action", name);
            JsonObject params = new JsonObject();
            params.addProperty("offsetid", call.mOffsetId == null ? 0 : call.mOffsetId);
            out.add("params", params);
            if (info != null) {
                JsonElement tree = info instanceof JsonElement ? (JsonElement) info : GSON.toJsonTree(info);
                out.add("info", tree);
            }
        } catch (Fail f) {
            out = new JsonObject();
            out.addProperty("code", f.code);
            out.addProperty("errormsg", f.getMessage());
            out.addProperty("action", name);
        } catch (Exception e) {
            e.printStackTrace();
            out = new JsonObject();
            out.addProperty("code", 500);
            out.addProperty("errormsg", "服务器错误");
            out.addProperty("action", name);
        }
        return out.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void parseForm(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(String type, byte[] body, Map<String, String> params, Map<String, Part> files) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            String field = null;
            String fileName = null;
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    field = headerValue(line, "name");
                    fileName = headerValue(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring("content-type:".length()).trim();
                }
            }
            if (field != null) {
                if (fileName != null) {
                    files.put(field, new Part(fileName, contentType, data));
                } else {
                    params.put(field, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                return piece.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
