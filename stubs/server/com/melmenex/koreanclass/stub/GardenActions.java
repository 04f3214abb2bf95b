/*
 * Backend stand-in: the garden tab's actions (studylist, chapterinfo, videolist, videoinfo, videocommentlist,
 * commentvideo, favvideo, unfavvideo, sharevideo) over the seed tables of data/garden.json: "studychapter",
 * "studysection", "studysentence", "video", "videocomment"; likes go to "videofav", shares to "videoshare".
 * The media those answers point at (sentence mp3s of silent MPEG frames, chapter zips of them, video streams
 * of "seconds" x 16000 bytes, cover PNGs) come from a small media server on a free port of this machine,
 * under the host m.lessons.example.
 */
package com.melmenex.koreanclass.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GardenActions {

    static final int VIDEO_PAGE_SIZE = 4;
    static final int COMMENT_PAGE_SIZE = 3;
    /** nominal stream rate of the stand-in videos, as the stand-in player reads it */
    static final int VIDEO_BYTES_PER_SECOND = 16000;
    /** MPEG-1 layer III frames of 128 kbit/s at 44.1 kHz: 417 bytes, 26 ms each; 38 make a second */
    static final int MP3_FRAME_SIZE = 417;
    static final int MP3_FRAMES = 38;

    private static HttpServer sMedia;

    public static void register() {
        Backend.action("studylist", c -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> chapter : sorted(Backend.table("studychapter"), null, null)) {
                list.add(chapterInfo(chapter, false));
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("list", list);
            return info;
        });
        Backend.action("chapterinfo", c -> chapterInfo(require("studychapter", c.get("id"), "章节不存在"), true));
        Backend.action("videolist", c -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> videos = sorted(Backend.table("video"), null, null);
            videos.sort(Comparator.comparingLong((Map<String, Object> v) -> num(v.get("add_time"))).reversed());
            for (Map<String, Object> video : page(c, videos, VIDEO_PAGE_SIZE)) {
                list.add(videoInfo(video, c.user()));
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("list", list);
            return info;
        });
        Backend.action("videoinfo", c -> videoInfo(require("video", c.get("id"), "视频不存在"), c.user()));
        Backend.action("videocommentlist", c -> {
            require("video", c.get("video_id"), "视频不存在");
            List<Map<String, Object>> comments = sorted(Backend.table("videocomment"), "video_id", c.get("video_id"));
            comments.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m.get("id"))).reversed());
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> comment : page(c, comments, COMMENT_PAGE_SIZE)) {
                list.add(commentInfo(comment));
            }
            return list;
        });
        Backend.action("commentvideo", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> video = require("video", c.get("video_id"), "视频不存在");
            String content = c.get("content").trim();
            if (content.isEmpty()) {
                throw new Backend.Fail(1, "评论内容不能为空");
            }
            Map<String, Object> comment = new LinkedHashMap<String, Object>();
            long id = Backend.nextId("videocomment", "id");
            comment.put("id", id);
            comment.put("video_id", num(video.get("id")));
            comment.put("userid", Backend.text(user.get("userid")));
            comment.put("content", content);
            comment.put("add_time", System.currentTimeMillis() / 1000);
            Backend.table("videocomment").add(comment);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("id", id);
            info.put("comment_count", commentCount(video));
            return info;
        });
        Backend.action("favvideo", c -> like(c, true));
        Backend.action("unfavvideo", c -> like(c, false));
        Backend.action("sharevideo", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> video = require("video", c.get("video_id"), "视频不存在");
            Map<String, Object> share = new LinkedHashMap<String, Object>();
            share.put("userid", Backend.text(user.get("userid")));
            share.put("video_id", num(video.get("id")));
            share.put("share_type", c.getInt("share_type", -1));
            Backend.table("videoshare").add(share);
            video.put("share_count", num(video.get("share_count")) + 1);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("share_count", num(video.get("share_count")));
            return info;
        });
    }

    private static Object like(Backend.Call c, boolean like) throws Backend.Fail {
        Map<String, Object> user = c.requireUser();
        Map<String, Object> video = require("video", c.get("video_id"), "视频不存在");
        Map<String, Object> fav = favOf(user, video);
        if (like && fav == null) {
            fav = new LinkedHashMap<String, Object>();
            fav.put("userid", Backend.text(user.get("userid")));
            fav.put("video_id", num(video.get("id")));
            Backend.table("videofav").add(fav);
            video.put("fav_count", String.valueOf(num(video.get("fav_count")) + 1));
        } else if (!like && fav != null) {
            Backend.table("videofav").remove(fav);
            video.put("fav_count", String.valueOf(Math.max(0, num(video.get("fav_count")) - 1)));
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("fav_count", num(video.get("fav_count")));
        return info;
    }

    private static Map<String, Object> favOf(Map<String, Object> user, Map<String, Object> video) {
        if (user == null) {
            return null;
        }
        String userId = Backend.text(user.get("userid"));
        for (Map<String, Object> fav : sorted(Backend.table("videofav"), "video_id", video.get("id"))) {
            if (userId.equals(Backend.text(fav.get("userid")))) {
                return fav;
            }
        }
        return null;
    }

    private static Map<String, Object> chapterInfo(Map<String, Object> chapter, boolean withSentences) {
        Object id = chapter.get("id");
        List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> section : sorted(Backend.table("studysection"), "chapter_id", id)) {
            Map<String, Object> row = new LinkedHashMap<String, Object>(section);
            if (withSentences) {
                List<Map<String, Object>> sentences = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> sentence : sorted(Backend.table("studysentence"), "section_id", section.get("id"))) {
                    Map<String, Object> s = new LinkedHashMap<String, Object>(sentence);
                    s.put("voice", mediaUrl("/garden/sentence/" + Backend.text(sentence.get("id")) + ".mp3"));
                    sentences.add(s);
                }
                row.put("sentencelist", sentences);
            }
            sections.add(row);
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", id);
        info.put("position", chapter.get("position"));
        info.put("content", chapter.get("content"));
        info.put("section_count", sections.size());
        info.put("download_url", num(chapter.get("download")) == 1
                ? mediaUrl("/garden/chapter/" + Backend.text(id) + ".zip") : "");
        info.put("sectionlist", sections);
        return info;
    }

    private static Map<String, Object> videoInfo(Map<String, Object> video, Map<String, Object> viewer) {
        String id = Backend.text(video.get("id"));
        Map<String, Object> info = new LinkedHashMap<String, Object>(video);
        info.remove("seconds");
        info.put("url", mediaUrl("/garden/video/" + id + ".mp4"));
        info.put("img", mediaUrl("/garden/cover/" + id + ".png"));
        info.put("share_url", "http://www.koreanclass.example/video/" + id);
        info.put("comment_count", commentCount(video));
        info.put("is_fav", favOf(viewer, video) != null ? 1 : 0);
        return info;
    }

    private static Map<String, Object> commentInfo(Map<String, Object> comment) {
        Map<String, Object> info = new LinkedHashMap<String, Object>(comment);
        Map<String, Object> user = Backend.find("user", "userid", comment.get("userid"));
        info.put("nickname", user == null ? "" : Backend.text(user.get("nickname")));
        info.put("avatar", user == null ? "" : Backend.text(user.get("avatar")));
        info.put("gender", user == null ? 0 : num(user.get("gender")));
        return info;
    }

    private static int commentCount(Map<String, Object> video) {
        return sorted(Backend.table("videocomment"), "video_id", video.get("id")).size();
    }

    private static Map<String, Object> require(String table, String id, String message) throws Backend.Fail {
        Map<String, Object> row = Backend.find(table, "id", id);
        if (row == null) {
            throw new Backend.Fail(1, message);
        }
        return row;
    }

    /** the rows whose key has the value (all rows for a null key), by position then id */
    private static List<Map<String, Object>> sorted(List<Map<String, Object>> table, String key, Object value) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        synchronized (table) {
            for (Map<String, Object> row : table) {
                if (key == null || Backend.text(row.get(key)).equals(Backend.text(value))) {
                    rows.add(row);
                }
            }
        }
        rows.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("position")))
                .thenComparingLong(r -> num(r.get("id"))));
        return rows;
    }

    /** one page from offsetid; params.offsetid is where the next page starts, 0 after the last one */
    private static List<Map<String, Object>> page(Backend.Call c, List<Map<String, Object>> rows, int size) {
        int from = Math.max(0, Math.min(c.getInt("offsetid", 0), rows.size()));
        int to = Math.min(rows.size(), from + size);
        c.offsetid(to < rows.size() ? to : 0);
        return rows.subList(from, to);
    }

    private static long num(Object value) {
        try {
            return Long.parseLong(Backend.text(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static synchronized String mediaUrl(String path) {
        if (sMedia == null) {
            try {
                sMedia = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 20);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sMedia.createContext("/garden/", GardenActions::serveMedia);
            sMedia.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "garden-media-stub");
                t.setDaemon(true);
                return t;
            }));
            sMedia.start();
        }
        return "http://m.lessons.example:" + sMedia.getAddress().getPort() + path;
    }

    private static void serveMedia(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        byte[] data = null;
        String type = "application/octet-stream";
        if (parts.length == 4) {
            String kind = parts[2];
            String id = parts[3].replaceFirst("\\..*$", "");
            if ("sentence".equals(kind) && Backend.find("studysentence", "id", id) != null) {
                // Every sentence gets the same clip whatever its text: 38 silent frames of about
                // 26 ms each, roughly one second in all.
                data = silentMp3();
                type = "audio/mpeg";
            } else if ("chapter".equals(kind) && Backend.find("studychapter", "id", id) != null) {
                data = chapterZip(id);
                type = "application/zip";
            } else if ("video".equals(kind) && Backend.find("video", "id", id) != null) {
                // Unlike a real video host, the body is nothing but zero bytes, seconds x 16000 of
                // them, sent as video/mp4 with no MP4 boxes, so only its length and transfer time
                // mean anything; a missing or non-numeric seconds gives an empty body.
                data = new byte[(int) num(Backend.find("video", "id", id).get("seconds")) * VIDEO_BYTES_PER_SECOND];
                type = "video/mp4";
            } else if ("cover".equals(kind) && Backend.find("video", "id", id) != null) {
                data = cover(id);
                type = "image/png";
            }
        }
        try {
            if (data == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, data.length);
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        } catch (IOException e) {
            // the player only reaches the stream and hangs up
        } finally {
            ex.close();
        }
    }

    private static byte[] silentMp3() {
        byte[] data = new byte[MP3_FRAME_SIZE * MP3_FRAMES];
        for (int i = 0; i < MP3_FRAMES; i++) {
            int at = i * MP3_FRAME_SIZE;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0xC4;
        }
        return data;
    }

    /** <sentence id>.mp3 for every sentence of the chapter */
    private static byte[] chapterZip(String chapterId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map<String, Object> section : sorted(Backend.table("studysection"), "chapter_id", chapterId)) {
                for (Map<String, Object> sentence : sorted(Backend.table("studysentence"), "section_id", section.get("id"))) {
                    zip.putNextEntry(new ZipEntry(Backend.text(sentence.get("id")) + ".mp3"));
                    zip.write(silentMp3());
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** a 96x64 PNG of one colour */
    private static byte[] cover(String id) throws IOException {
        int width = 96;
        int height = 64;
        int[] palette = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8};
        int rgb = palette[(int) (num(id) % palette.length)];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
