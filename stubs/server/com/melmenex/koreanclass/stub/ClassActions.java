/*
 * Backend stand-in: the classroom's actions (courseinfo, courseuserlist, coursehours, getchaptersections,
 * coursechaptersection, setcoursesection, changeclass, bancourseuser, kickcourseuser, rateteacher). A classroom is
 * a course of table "course"; its courseware is the course's textbook (tables "textbook", "studychapter",
 * "studysection", "studysentence"). Room state lives in "classroom" (current section, class start), bans in
 * "classban", ratings in "classrate", used free lessons in "classtrial". Changes are pushed to the course's chat
 * room (ChatServer, room "course/<id>"); the voice room is VoiceServer room COURSE_ROOMS + id.
 */
package com.melmenex.koreanclass.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClassActions {

    public static final int COURSE_ROOMS = 100000;

    public static void register() {
        Backend.action("courseinfo", c -> courseInfo(c, course(c.get("id"))));
        Backend.action("courseuserlist", c -> {
            Map<String, Object> course = course(c.get("course_id"));
            List<String> online = ChatServer.online(chatRoom(course));
            List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
            List<String> ids = new ArrayList<String>();
            Map<String, Object> teacher = CourseActions.teacherOf(course);
            members.add(member(course, Backend.text(teacher.get("userid")), 0, online));
            ids.add(Backend.text(teacher.get("userid")));
            for (Map<String, Object> sign : snapshot("coursesign")) {
                String userId = Backend.text(sign.get("userid"));
                if (same(sign.get("course_id"), course.get("course_id")) && !ids.contains(userId)) {
                    members.add(member(course, userId, num(sign.get("sign_id")), online));
                    ids.add(userId);
                }
            }
            int visitors = 0;
            for (String userId : online) {
                visitors += ids.contains(userId) ? 0 : 1;
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("userlist", members);
            info.put("visit_count", visitors);
            return info;
        });
        Backend.action("coursehours", c -> CourseActions.hours(course(c.get("course_id"))));
        Backend.action("getchaptersections", c -> {
            Map<String, Object> section = Backend.find("studysection", "id", c.get("section_id"));
            if (section == null) {
                throw new Backend.Fail(1, "小节不存在");
            }
            Map<String, Object> chapter = Backend.find("studychapter", "id", section.get("chapter_id"));
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("section_id", num(section.get("id")));
            info.put("title", chapter == null ? "" : chapter.get("content"));
            info.put("list", sectionList(section.get("chapter_id")));
            return info;
        });
        Backend.action("coursechaptersection", c -> {
            Map<String, Object> course = course(c.get("course_id"));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> chapter : chapters(course)) {
                List<Map<String, Object>> sections = sectionList(chapter.get("id"));
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("id", num(chapter.get("id")));
                row.put("position", num(chapter.get("position")));
                row.put("content", chapter.get("content"));
                row.put("section_count", sections.size());
                row.put("sectionlist", sections);
                list.add(row);
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("list", list);
            return info;
        });
        Backend.action("setcoursesection", c -> {
            Map<String, Object> course = teacherCourse(c);
            Map<String, Object> section = Backend.find("studysection", "id", c.get("section_id"));
            if (section == null) {
                throw new Backend.Fail(1, "小节不存在");
            }
            Map<String, Object> chapter = Backend.find("studychapter", "id", section.get("chapter_id"));
            Map<String, Object> room = room(course);
            room.put("section_id", num(section.get("id")));
            room.put("chapter_id", num(section.get("chapter_id")));
            Map<String, Object> push = new HashMap<String, Object>();
            push.put("section_id", num(section.get("id")));
            push.put("section_title", section.get("title"));
            push.put("chapter_id", num(section.get("chapter_id")));
            push.put("chapter_title", chapter == null ? "" : chapter.get("content"));
            ChatServer.push(chatRoom(course), "ServerSetCourseSection", push);
            return null;
        });
        Backend.action("changeclass", c -> {
            Map<String, Object> course = teacherCourse(c);
            int isClass = c.getInt("isclass", 0) == 1 ? 1 : 0;
            if (isClass == 1 && num(course.get("isclass")) == 0) {
                throw new Backend.Fail(1, "当前还不是上课时间");
            }
            course.put("isclass", isClass);
            if (isClass == 1) {
                room(course).put("class_start", now());
            }
            Map<String, Object> push = new HashMap<String, Object>();
            push.put("isclass", isClass);
            ChatServer.push(chatRoom(course), "ServerChangeClass", push);
            return null;
        });
        Backend.action("bancourseuser", c -> {
            Map<String, Object> course = teacherCourse(c);
            Map<String, Object> user = Backend.find("user", "userid", c.get("banuid"));
            if (user == null || !CourseActions.teaches(course, c.get("banuid"))
                    && CourseActions.signId(course, c.get("banuid")) == 0) {
                throw new Backend.Fail(1, "该用户不是本课成员");
            }
            int banType = c.getInt("ban_type", 0) == 0 ? 0 : 1;
            int type = c.getInt("type", 0) == 0 ? 0 : 1;
            ban(course, c.get("banuid")).put(banType == 0 ? "ban_chat" : "ban_voice", type == 0 ? 1 : 0);
            Map<String, Object> push = new HashMap<String, Object>();
            push.put("room_id", num(course.get("course_id")));
            push.put("userid", c.get("banuid"));
            push.put("nickname", user.get("nickname"));
            push.put("type", type);
            push.put("ban_type", banType);
            ChatServer.push(chatRoom(course), "ServerBanMessage", push);
            return null;
        });
        Backend.action("kickcourseuser", c -> {
            Map<String, Object> course = teacherCourse(c);
            Map<String, Object> user = Backend.find("user", "userid", c.get("kickuid"));
            if (user == null || CourseActions.teaches(course, c.get("kickuid"))) {
                throw new Backend.Fail(1, "不能踢出该用户");
            }
            ChatServer.kick(chatRoom(course), c.get("kickuid"), Backend.text(user.get("nickname")));
            return null;
        });
        Backend.action("rateteacher", c -> {
            String userId = Backend.text(c.requireUser().get("userid"));
            Map<String, Object> course = course(c.get("course_id"));
            if (CourseActions.signId(course, userId) == 0) {
                throw new Backend.Fail(1, "只有本课学员才能评价老师");
            }
            int rate = c.getInt("rate", 0);
            Map<String, Object> hour = Backend.find("coursehour", "id", c.get("course_hour_id"));
            if (rate < 1 || rate > 5 || hour == null || !same(hour.get("course_id"), course.get("course_id"))) {
                throw new Backend.Fail(1, "评价信息有误");
            }
            Map<String, Object> row = rateRow(userId, hour.get("id"));
            if (row == null) {
                row = new LinkedHashMap<String, Object>();
                row.put("course_id", num(course.get("course_id")));
                row.put("course_hour_id", num(hour.get("id")));
                row.put("userid", userId);
                Backend.table("classrate").add(row);
                // a first rating of the lesson counts for the teacher
                Map<String, Object> teacher = CourseActions.teacherOf(course);
                int count = num(teacher.get("rate_count"));
                double total = Double.parseDouble("0" + Backend.text(teacher.get("rate"))) * count + rate;
                teacher.put("rate_count", String.valueOf(count + 1));
                teacher.put("rate", String.valueOf(Math.round(total / (count + 1))));
            }
            row.put("rate", rate);
            return null;
        });
    }

    /** the chat room of a course */
    public static String chatRoom(Map<String, Object> course) {
        return "course/" + Backend.text(course.get("course_id"));
    }

    /** the course's room state, made on first use: the current lesson's chapter and its first section */
    public static Map<String, Object> room(Map<String, Object> course) {
        Map<String, Object> room = Backend.find("classroom", "course_id", course.get("course_id"));
        if (room == null) {
            room = new LinkedHashMap<String, Object>();
            room.put("course_id", num(course.get("course_id")));
            List<Map<String, Object>> chapters = chapters(course);
            Map<String, Object> hour = lesson(course);
            if (!chapters.isEmpty()) {
                int index = hour == null ? 0 : CourseActions.hours(course).indexOf(hour);
                Map<String, Object> chapter = chapters.get(Math.max(0, Math.min(index, chapters.size() - 1)));
                List<Map<String, Object>> sections = sections(chapter.get("id"));
                room.put("chapter_id", num(chapter.get("id")));
                room.put("section_id", sections.isEmpty() ? 0 : num(sections.get(0).get("id")));
            }
            room.put("class_start", num(course.get("isclass")) == 1 ? now() : 0L);
            Backend.table("classroom").add(room);
        }
        return room;
    }

    private static Object courseInfo(Backend.Call c, Map<String, Object> course) {
        Map<String, Object> user = c.user();
        String userId = user == null ? "" : Backend.text(user.get("userid"));
        Map<String, Object> teacher = CourseActions.teacherOf(course);
        Map<String, Object> room = room(course);
        Map<String, Object> hour = lesson(course);
        int signId = CourseActions.signId(course, userId);
        if (user != null && signId == 0 && !CourseActions.teaches(course, userId) && onTrial(user)
                && trial(course, userId) == null) {
            // entering another course on trial uses one free lesson
            int left = num(user.get("lasttrycount"));
            if (left > 0) {
                user.put("lasttrycount", String.valueOf(left - 1));
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("course_id", num(course.get("course_id")));
            row.put("userid", userId);
            Backend.table("classtrial").add(row);
        }
        Map<String, Object> chapter = Backend.find("studychapter", "id", room.get("chapter_id"));
        Map<String, Object> section = Backend.find("studysection", "id", room.get("section_id"));
        List<Map<String, Object>> sections = sectionList(room.get("chapter_id"));
        int position = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (same(sections.get(i).get("id"), room.get("section_id"))) {
                position = i + 1;
            }
        }
        int duration = num(course.get("duration"));
        boolean inClass = num(course.get("isclass")) == 1;
        long start = inClass ? num(room.get("class_start"))
                : hour == null ? now() : ((Number) hour.get("course_day")).longValue();
        long end = start + duration * 60L;
        Map<String, Object> ban = Backend.find("classban", "key", banKey(course, userId));
        Map<String, Object> rate = hour == null ? null : rateRow(userId, hour.get("id"));

        Map<String, Object> teacherInfo = new LinkedHashMap<String, Object>(teacher);
        teacherInfo.put("desc", teacher.get("description"));
        teacherInfo.put("id", num(teacher.get("id")));
        teacherInfo.put("vip_type", num(teacher.get("vip_type")));

        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", num(course.get("course_id")));
        info.put("teacher_id", num(teacher.get("id")));
        info.put("teacher_userid", Backend.text(teacher.get("userid")));
        info.put("title", course.get("title"));
        info.put("sign_id", signId);
        info.put("price", num(course.get("price")));
        info.put("single_price", num(course.get("price")) / CourseActions.LESSONS);
        info.put("course_hours", CourseActions.hours(course).size());
        info.put("chapter_id", num(room.get("chapter_id")));
        info.put("chapter_title", chapter == null ? "" : chapter.get("content"));
        info.put("section_id", num(room.get("section_id")));
        info.put("section_title", section == null ? "" : section.get("title"));
        info.put("course_type", 1);
        info.put("lang_type", 1);
        info.put("course_starttime", course.get("course_starttime"));
        info.put("duration", duration);
        info.put("desc", course.get("description"));
        info.put("add_time", 1400000000L);
        info.put("isclass", num(course.get("isclass")));
        info.put("class_time", hour == null ? 0L : ((Number) hour.get("course_day")).longValue());
        info.put("position", position);
        info.put("room_id", VoiceServer.roomId(COURSE_ROOMS + num(course.get("course_id"))));
        info.put("chat_url", ChatServer.chatUrl(chatRoom(course)));
        info.put("lasttrycount", user == null ? 0 : num(user.get("lasttrycount")));
        info.put("ispreview", previewed(userId, room.get("section_id")) ? 1 : 0);
        info.put("ban_chat", ban == null ? 0 : num(ban.get("ban_chat")));
        info.put("ban_voice", ban == null ? 0 : num(ban.get("ban_voice")));
        info.put("teacherinfo", teacherInfo);
        info.put("sectionlist", sections);
        info.put("course_hour_rate", rate == null ? 0 : num(rate.get("rate")));
        info.put("course_hour_id", hour == null ? 0 : num(hour.get("id")));
        info.put("hasclass_time", inClass ? (int) Math.max(0, now() - num(room.get("class_start"))) : 0);
        // counts down to the end of the class running, or of the lesson to come
        info.put("remain_classtime", end - now());
        return info;
    }

    private static Map<String, Object> member(Map<String, Object> course, String userId, int signId,
            List<String> online) {
        Map<String, Object> user = Backend.find("user", "userid", userId);
        Map<String, Object> teacher = CourseActions.teacherOf(course);
        Map<String, Object> ban = Backend.find("classban", "key", banKey(course, userId));
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", signId);
        row.put("userid", userId);
        row.put("teacher_id", num(teacher.get("id")));
        row.put("course_id", num(course.get("course_id")));
        row.put("nickname", user == null ? teacher.get("nickname") : user.get("nickname"));
        row.put("gender", user == null ? 0 : num(user.get("gender")));
        row.put("avatar", user == null ? "" : Backend.text(user.get("avatar")));
        row.put("vip_type", user == null ? 0 : num(user.get("vip_type")));
        row.put("online", online.contains(userId) ? 1 : 0);
        row.put("city", user == null ? "" : Backend.text(user.get("city_name")));
        row.put("ban_chat", ban == null ? 0 : num(ban.get("ban_chat")));
        row.put("ban_voice", ban == null ? 0 : num(ban.get("ban_voice")));
        row.put("fav_type", 0);
        return row;
    }

    private static Map<String, Object> course(String courseId) throws Backend.Fail {
        Map<String, Object> course = Backend.find("course", "course_id", courseId);
        if (course == null) {
            throw new Backend.Fail(1, "课程不存在");
        }
        return course;
    }

    private static Map<String, Object> teacherCourse(Backend.Call c) throws Backend.Fail {
        String userId = Backend.text(c.requireUser().get("userid"));
        Map<String, Object> course = course(c.get("course_id"));
        if (!CourseActions.teaches(course, userId)) {
            throw new Backend.Fail(1, "只有本课老师才能操作");
        }
        return course;
    }

    // the lesson being given or to come: the first whose end is ahead, else the last
    private static Map<String, Object> lesson(Map<String, Object> course) {
        List<Map<String, Object>> hours = CourseActions.hours(course);
        long duration = num(course.get("duration")) * 60L;
        for (Map<String, Object> hour : hours) {
            if (((Number) hour.get("course_day")).longValue() + duration > now()) {
                return hour;
            }
        }
        return hours.isEmpty() ? null : hours.get(hours.size() - 1);
    }

    // as ClassRoomManager counts it: neither teacher nor student, no VIP and nothing paid
    private static boolean onTrial(Map<String, Object> user) {
        String type = Backend.text(user.get("user_type"));
        return !"1".equals(type) && !"2".equals(type) && num(user.get("vip_type")) <= 0 && num(user.get("cost")) <= 0;
    }

    private static Map<String, Object> trial(Map<String, Object> course, String userId) {
        for (Map<String, Object> row : snapshot("classtrial")) {
            if (same(row.get("course_id"), course.get("course_id")) && userId.equals(row.get("userid"))) {
                return row;
            }
        }
        return null;
    }

    private static String banKey(Map<String, Object> course, String userId) {
        return Backend.text(course.get("course_id")) + "/" + userId;
    }

    private static Map<String, Object> ban(Map<String, Object> course, String userId) {
        Map<String, Object> row = Backend.find("classban", "key", banKey(course, userId));
        if (row == null) {
            row = new LinkedHashMap<String, Object>();
            row.put("key", banKey(course, userId));
            row.put("ban_chat", 0);
            row.put("ban_voice", 0);
            Backend.table("classban").add(row);
        }
        return row;
    }

    private static Map<String, Object> rateRow(String userId, Object hourId) {
        for (Map<String, Object> row : snapshot("classrate")) {
            if (userId.equals(row.get("userid")) && same(row.get("course_hour_id"), hourId)) {
                return row;
            }
        }
        return null;
    }

    private static boolean previewed(String userId, Object sectionId) {
        for (Map<String, Object> row : snapshot("sectionpreview")) {
            if (Backend.text(row.get("userid")).equals(userId) && same(row.get("section_id"), sectionId)) {
                return true;
            }
        }
        return false;
    }

    // the chapters of the course's textbook (the first textbook for courses that name none)
    private static List<Map<String, Object>> chapters(Map<String, Object> course) {
        Map<String, Object> textbook = Backend.find("textbook", "textbook_id",
                course.get("textbook_id") == null ? 1 : course.get("textbook_id"));
        List<Map<String, Object>> chapters = new ArrayList<Map<String, Object>>();
        if (textbook != null) {
            for (Object id : (List<?>) textbook.get("chapters")) {
                Map<String, Object> chapter = Backend.find("studychapter", "id", id);
                if (chapter != null) {
                    chapters.add(chapter);
                }
            }
        }
        return chapters;
    }

    private static List<Map<String, Object>> sections(Object chapterId) {
        List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> section : snapshot("studysection")) {
            if (same(section.get("chapter_id"), chapterId)) {
                sections.add(section);
            }
        }
        sections.sort(Comparator.comparingInt(r -> num(r.get("position"))));
        return sections;
    }

    // the sections of a chapter as SectionInfo, with their sentences
    private static List<Map<String, Object>> sectionList(Object chapterId) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> section : sections(chapterId)) {
            List<Map<String, Object>> sentences = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> sentence : snapshot("studysentence")) {
                if (same(sentence.get("section_id"), section.get("id"))) {
                    Map<String, Object> s = new LinkedHashMap<String, Object>();
                    s.put("id", num(sentence.get("id")));
                    s.put("section_id", num(section.get("id")));
                    s.put("content", sentence.get("content"));
                    s.put("dialect_content", sentence.get("dialect_content"));
                    s.put("position", num(sentence.get("position")));
                    sentences.add(s);
                }
            }
            sentences.sort(Comparator.comparingInt(r -> (Integer) r.get("position")));
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", num(section.get("id")));
            row.put("chapter_id", num(section.get("chapter_id")));
            row.put("position", num(section.get("position")));
            row.put("title", section.get("title"));
            row.put("sentencelist", sentences);
            list.add(row);
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        return Backend.text(a).equals(Backend.text(b));
    }

    private static List<Map<String, Object>> snapshot(String table) {
        List<Map<String, Object>> rows = Backend.table(table);
        synchronized (rows) {
            return new ArrayList<Map<String, Object>>(rows);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // a missing or non-numeric field reads as 0
    private static int num(Object value) {
        try {
            return (int) Double.parseDouble(Backend.text(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
