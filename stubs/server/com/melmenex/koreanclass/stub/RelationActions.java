/*
 * Backend stand-in: the relation tab's actions. Private messages (getmessage, getlastmessage, sendmessage)
 * live in table "message"; class circles (userclass, classinfo, classgetmsg, classsendmsg, classsetting,
 * quitclass) in "class", "class_member" and "class_message" (data/relation.json). A sent private message is
 * pushed as getMessage to the receiver's connections in the private chat room (startup's singlechat_url, which
 * every private chat joins), a class message as getMessage into the class's room. Voice files go through the core's uploadfile.php.
 */
package com.melmenex.koreanclass.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelationActions {

    static final int MESSAGE_PAGE_SIZE = 10;
    static final int CONTACT_PAGE_SIZE = 20;
    /** the chat server room of startup's singlechat_url */
    static final String PRIVATE_ROOM = "private";

    static void register() {
        List<Map<String, Object>> startup = Backend.table("startup");
        if (!startup.isEmpty() && Backend.text(startup.get(0).get("singlechat_url")).isEmpty()) {
            startup.get(0).put("singlechat_url", ChatServer.chatUrl(PRIVATE_ROOM));
        }
        Backend.action("getmessage", c -> {
            List<Map<String, Object>> contacts = contacts(c.requireUser());
            int from = Math.max(0, Math.min(c.getInt("offsetid", 0), contacts.size()));
            int to = Math.min(contacts.size(), from + CONTACT_PAGE_SIZE);
            c.offsetid(to < contacts.size() ? to : 0);
            return new ArrayList<Map<String, Object>>(contacts.subList(from, to));
        });
        Backend.action("getlastmessage", c -> {
            String me = id(c.requireUser());
            String other = me.equals(c.get("fromid")) ? c.get("toid") : c.get("fromid");
            List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : rows("message")) {
                if (between(row, me, other)) {
                    messages.add(row);
                    if (me.equals(Backend.text(row.get("toid")))) {
                        row.put("isreaded", 1);
                    }
                }
            }
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : olderPage(c, messages)) {
                out.add(privateMessage(row));
            }
            return out;
        });
        Backend.action("sendmessage", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> to = Backend.find("user", "userid", c.get("toid"));
            if (to == null) {
                throw new Backend.Fail(501, "用户不存在");
            }
            if (c.get("msg").trim().isEmpty() && c.get("voice").isEmpty()) {
                throw new Backend.Fail(105, "消息不能为空");
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", Backend.nextId("message", "id"));
            row.put("fromid", id(user));
            row.put("toid", id(to));
            row.put("msg", c.get("msg"));
            row.put("voice", c.get("voice"));
            row.put("duration", c.getInt("duration", 0));
            row.put("ts", now());
            row.put("isreaded", 0);
            Backend.table("message").add(row);
            Map<String, Object> info = privateMessage(row);
            ChatServer.pushTo(PRIVATE_ROOM, id(to), "getMessage", info);
            return info;
        });
        Backend.action("userclass", c -> userClasses(c));
        Backend.action("newinfo", c -> {
            long newMessages = 0;
            for (Map<String, Object> contact : contacts(c.requireUser())) {
                newMessages += num(contact.get("unreaded"));
            }
            long newClassMessages = 0;
            for (Map<String, Object> klass : userClasses(c)) {
                newClassMessages += num(klass.get("unreads"));
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("newclassmsg", String.valueOf(newClassMessages));
            info.put("newmsg", String.valueOf(newMessages));
            info.put("newfocus", "0");
            return info;
        });
        Backend.action("classinfo", c -> {
            Map<String, Object> klass = memberClass(c);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("id", num(klass.get("id")));
            info.put("userid", Backend.text(klass.get("userid")));
            info.put("course_id", num(klass.get("course_id")));
            info.put("classname", klass.get("classname"));
            info.put("add_time", num(klass.get("add_time")));
            info.put("chat_url", ChatServer.chatUrl(classRoom(klass)));
            info.put("is_ban", num(klass.get("is_ban")));
            List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> member : members(klass)) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("id", num(member.get("id")));
                row.put("class_id", num(member.get("class_id")));
                row.put("course_id", num(member.get("course_id")));
                row.put("userid", Backend.text(member.get("userid")));
                row.put("class_role", num(member.get("class_role")));
                row.put("add_time", num(member.get("add_time")));
                Map<String, Object> user = Backend.find("user", "userid", member.get("userid"));
                row.put("nickname", user == null ? "" : user.get("nickname"));
                row.put("avatar", user == null ? "" : user.get("avatar"));
                members.add(row);
            }
            info.put("members", members);
            return info;
        });
        Backend.action("classgetmsg", c -> {
            Map<String, Object> klass = memberClass(c);
            List<Map<String, Object>> messages = classMessages(klass);
            if (c.getInt("offsetid", 0) <= 0 && !messages.isEmpty()) {
                member(klass, id(c.user())).put("read_id", num(messages.get(messages.size() - 1).get("id")));
            }
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : olderPage(c, messages)) {
                out.add(classMessage(row));
            }
            return out;
        });
        Backend.action("classsendmsg", c -> {
            Map<String, Object> klass = memberClass(c);
            String me = id(c.user());
            if (num(klass.get("is_ban")) == 1 && !me.equals(Backend.text(klass.get("userid")))) {
                throw new Backend.Fail(105, "班级已全员禁言");
            }
            if (c.get("content").trim().isEmpty() && c.get("voice").isEmpty()) {
                throw new Backend.Fail(105, "消息不能为空");
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", Backend.nextId("class_message", "id"));
            row.put("class_id", num(klass.get("id")));
            row.put("userid", me);
            row.put("content", c.get("content"));
            row.put("voice", c.get("voice"));
            row.put("duration", c.getInt("duration", 0));
            row.put("add_time", now());
            Backend.table("class_message").add(row);
            Map<String, Object> info = classMessage(row);
            HashMap<String, Object> push = new HashMap<String, Object>(info);
            push.remove("id");
            push.remove("class_id");
            Map<String, Object> user = Backend.find("user", "userid", me);
            push.put("user_type", user == null ? "0" : Backend.text(user.get("user_type")));
            ChatServer.push(classRoom(klass), "getMessage", push);
            return info;
        });
        Backend.action("classsetting", c -> {
            Map<String, Object> klass = memberClass(c);
            boolean owner = id(c.user()).equals(Backend.text(klass.get("userid")));
            String name = c.get("classname").trim();
            int ban = c.getInt("ban_type", 0) == 1 ? 1 : 0;
            boolean rename = !name.isEmpty() && !name.equals(klass.get("classname"));
            if (!owner && (rename || ban != num(klass.get("is_ban")))) {
                throw new Backend.Fail(105, "只有班主任可以修改班级设置");
            }
            if (rename) {
                klass.put("classname", name);
            }
            klass.put("is_ban", ban);
            return null;
        });
        Backend.action("quitclass", c -> {
            Map<String, Object> klass = memberClass(c);
            Backend.table("class_member").remove(member(klass, id(c.user())));
            return null;
        });
    }

    /** the classes a user is a member of, each with its latest message and the user's unread count */
    private static List<Map<String, Object>> userClasses(Backend.Call c) throws Backend.Fail {
        String me = id(c.requireUser());
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> member : rows("class_member")) {
            if (!me.equals(Backend.text(member.get("userid")))) {
                continue;
            }
            Map<String, Object> klass = Backend.find("class", "id", member.get("class_id"));
            if (klass == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", num(member.get("id")));
            row.put("class_id", num(klass.get("id")));
            row.put("course_id", num(klass.get("course_id")));
            row.put("userid", me);
            row.put("add_time", num(member.get("add_time")));
            row.put("classname", klass.get("classname"));
            row.put("class_role", num(member.get("class_role")));
            row.put("avatar", avatar(Backend.text(klass.get("userid"))));
            row.put("is_ban", num(klass.get("is_ban")));
            int unreads = 0;
            Map<String, Object> latest = null;
            for (Map<String, Object> message : classMessages(klass)) {
                latest = message;
                if (num(message.get("id")) > num(member.get("read_id"))
                        && !me.equals(Backend.text(message.get("userid")))) {
                    unreads++;
                }
            }
            row.put("content", latest == null ? "" : latest.get("content"));
            row.put("voice", latest == null ? "" : latest.get("voice"));
            row.put("time", latest == null ? 0 : num(latest.get("add_time")));
            row.put("unreads", unreads);
            out.add(row);
        }
        return out;
    }

    private static List<Map<String, Object>> contacts(Map<String, Object> user) {
        String me = id(user);
        Map<String, Map<String, Object>> byPartner = new LinkedHashMap<String, Map<String, Object>>();
        for (Map<String, Object> row : rows("message")) {
            String from = Backend.text(row.get("fromid"));
            String to = Backend.text(row.get("toid"));
            if (!me.equals(from) && !me.equals(to)) {
                continue;
            }
            String partner = me.equals(from) ? to : from;
            Map<String, Object> contact = byPartner.get(partner);
            if (contact == null) {
                Map<String, Object> other = Backend.find("user", "userid", partner);
                contact = new LinkedHashMap<String, Object>();
                contact.put("userid", partner);
                contact.put("nickname", other == null ? "" : other.get("nickname"));
                contact.put("avatar", other == null ? "" : other.get("avatar"));
                contact.put("gender", other == null ? "0" : Backend.text(other.get("gender")));
                contact.put("vip_type", other == null ? 0 : num(other.get("vip_type")));
                contact.put("user_type", other == null ? 0 : num(other.get("user_type")));
                contact.put("city", other == null ? "" : Backend.text(other.get("city_name")));
                contact.put("fav_type", "0");
                contact.put("unreaded", 0);
                byPartner.put(partner, contact);
            }
            // rows are in sending order, so the last one seen is the latest
            contact.put("id", Backend.text(row.get("id")));
            contact.put("msg", row.get("msg"));
            contact.put("voice", row.get("voice"));
            contact.put("ts", num(row.get("ts")));
            contact.put("isreaded", num(row.get("isreaded")));
            if (me.equals(to) && num(row.get("isreaded")) == 0) {
                contact.put("unreaded", num(contact.get("unreaded")) + 1);
            }
        }
        List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>(byPartner.values());
        contacts.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m.get("ts")))
                .thenComparingLong(m -> num(m.get("id"))).reversed());
        return contacts;
    }

    /**
     * The newest page of messages older than offsetid (all when 0), in sending order; params.offsetid is the
     * oldest id on the page, 0 for an empty page.
     */
    private static List<Map<String, Object>> olderPage(Backend.Call c, List<Map<String, Object>> messages) {
        int before = c.getInt("offsetid", 0);
        List<Map<String, Object>> older = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : messages) {
            if (before <= 0 || num(row.get("id")) < before) {
                older.add(row);
            }
        }
        List<Map<String, Object>> page = older.subList(Math.max(0, older.size() - MESSAGE_PAGE_SIZE), older.size());
        c.offsetid(page.isEmpty() ? 0 : (int) num(page.get(0).get("id")));
        return new ArrayList<Map<String, Object>>(page);
    }

    private static Map<String, Object> privateMessage(Map<String, Object> row) {
        Map<String, Object> from = Backend.find("user", "userid", row.get("fromid"));
        Map<String, Object> to = Backend.find("user", "userid", row.get("toid"));
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", Backend.text(row.get("id")));
        info.put("fromid", Backend.text(row.get("fromid")));
        info.put("toid", Backend.text(row.get("toid")));
        info.put("msg", Backend.text(row.get("msg")));
        info.put("ts", String.valueOf(num(row.get("ts"))));
        info.put("isreaded", String.valueOf(num(row.get("isreaded"))));
        info.put("fromnickname", from == null ? "" : Backend.text(from.get("nickname")));
        info.put("fromavatar", from == null ? "" : Backend.text(from.get("avatar")));
        info.put("tonickname", to == null ? "" : Backend.text(to.get("nickname")));
        info.put("toavatar", to == null ? "" : Backend.text(to.get("avatar")));
        info.put("voice", Backend.text(row.get("voice")));
        info.put("duration", (int) num(row.get("duration")));
        return info;
    }

    private static Map<String, Object> classMessage(Map<String, Object> row) {
        Map<String, Object> user = Backend.find("user", "userid", row.get("userid"));
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", (int) num(row.get("id")));
        info.put("class_id", (int) num(row.get("class_id")));
        info.put("userid", Backend.text(row.get("userid")));
        info.put("nickname", user == null ? "" : Backend.text(user.get("nickname")));
        info.put("avatar", user == null ? "" : Backend.text(user.get("avatar")));
        info.put("content", Backend.text(row.get("content")));
        info.put("voice", Backend.text(row.get("voice")));
        info.put("duration", (int) num(row.get("duration")));
        info.put("add_time", num(row.get("add_time")));
        return info;
    }

    /** the class of class_id, when the caller is one of its members */
    private static Map<String, Object> memberClass(Backend.Call c) throws Backend.Fail {
        String me = id(c.requireUser());
        Map<String, Object> klass = Backend.find("class", "id", c.get("class_id"));
        if (klass == null) {
            throw new Backend.Fail(105, "班级不存在");
        }
        if (member(klass, me) == null) {
            throw new Backend.Fail(105, "你不是该班级的成员");
        }
        return klass;
    }

    private static Map<String, Object> member(Map<String, Object> klass, String userId) {
        for (Map<String, Object> member : members(klass)) {
            if (userId.equals(Backend.text(member.get("userid")))) {
                return member;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> members(Map<String, Object> klass) {
        List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> member : rows("class_member")) {
            if (num(member.get("class_id")) == num(klass.get("id"))) {
                members.add(member);
            }
        }
        return members;
    }

    private static List<Map<String, Object>> classMessages(Map<String, Object> klass) {
        List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows("class_message")) {
            if (num(row.get("class_id")) == num(klass.get("id"))) {
                messages.add(row);
            }
        }
        return messages;
    }

    static String classRoom(Map<String, Object> klass) {
        return "class/" + num(klass.get("id"));
    }

    /** adds a user to a class as a student (the way a sign-up puts students into their course's class) */
    public static void join(int classId, String userId) {
        Map<String, Object> klass = Backend.find("class", "id", classId);
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", Backend.nextId("class_member", "id"));
        row.put("class_id", classId);
        row.put("course_id", klass == null ? 0 : num(klass.get("course_id")));
        row.put("userid", userId);
        row.put("class_role", 0);
        row.put("add_time", now());
        row.put("read_id", 0);
        Backend.table("class_member").add(row);
    }

    private static boolean between(Map<String, Object> row, String a, String b) {
        String from = Backend.text(row.get("fromid"));
        String to = Backend.text(row.get("toid"));
        return (a.equals(from) && b.equals(to)) || (b.equals(from) && a.equals(to));
    }

    /** a snapshot of a table, safe to walk while others add to it */
    private static List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = Backend.table(table);
        synchronized (rows) {
            return new ArrayList<Map<String, Object>>(rows);
        }
    }

    private static String avatar(String userId) {
        Map<String, Object> user = Backend.find("user", "userid", userId);
        return user == null ? "" : Backend.text(user.get("avatar"));
    }

    private static String id(Map<String, Object> user) {
        return Backend.text(user.get("userid"));
    }

    private static long num(Object value) {
        try {
            return Long.parseLong(Backend.text(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
