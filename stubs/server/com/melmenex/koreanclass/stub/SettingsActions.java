/*
 * Backend stand-in: the personal hub's and settings' actions (usercourse, coursecreateinfo, addcourse, coursepreview,
 * previewsection, userbalance, feedback, update), what a paid VIP order grants (pay_type 1 through PayActions) and
 * the WAP recharge page (wapalipay): its pay link leads to the fail URL unless a test has paid (payWapNext).
 * Seed tables from data/settings.json: "textbook" (its chapters are the garden's "studychapter" ids), "income",
 * "version", "vipprice"; preview marks go to "sectionpreview", feedback to "feedback". Courses are CourseActions'
 * tables, sections GardenActions' "studysection", so a section read in the course player is the one marked here.
 */
package com.melmenex.koreanclass.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsActions {

    private static final long DAY = 24 * 3600;
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final Set<String> WAP_PAY_NEXT = ConcurrentHashMap.newKeySet();

    static void register() {
        Backend.action("usercourse", c -> {
            String userId = Backend.text(c.requireUser().get("userid"));
            List<Map<String, Object>> signed = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> taught = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> course : snapshot("course")) {
                if (CourseActions.teaches(course, userId)) {
                    taught.add(CourseActions.mainInfo(course));
                }
                if (CourseActions.signId(course, userId) > 0) {
                    signed.add(CourseActions.mainInfo(course));
                }
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("signcourse", signed);
            info.put("teachercourse", taught);
            return info;
        });
        Backend.action("coursecreateinfo", c -> {
            requireTeacher(c);
            List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> textbook : snapshot("textbook")) {
                List<Map<String, Object>> chapters = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> chapter : chapters(textbook)) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("id", chapter.get("id"));
                    row.put("position", chapter.get("position"));
                    row.put("content", chapter.get("content"));
                    row.put("section_count", sections(chapter).size());
                    chapters.add(row);
                }
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                info.put("name", textbook.get("name"));
                info.put("textbook_id", textbook.get("textbook_id"));
                info.put("coursehours", chapters.size());
                info.put("price", textbook.get("price"));
                info.put("chapters", chapters);
                infos.add(info);
            }
            return infos;
        });
        Backend.action("addcourse", c -> addCourse(c, requireTeacher(c)));
        Backend.action("coursepreview", c -> {
            String userId = Backend.text(c.requireUser().get("userid"));
            Map<String, Object> course = Backend.find("course", "course_id", c.get("course_id"));
            if (course == null) {
                throw new Backend.Fail(1, "课程不存在");
            }
            Map<String, Object> chapter = nextChapter(course);
            if (chapter == null) {
                throw new Backend.Fail(1, "暂无预习内容");
            }
            List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> section : sections(chapter)) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("id", section.get("id"));
                row.put("ispreview", previewed(userId, Backend.text(section.get("id"))) ? 1 : 0);
                row.put("title", section.get("title"));
                row.put("position", Backend.text(section.get("position")));
                sections.add(row);
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("chapter_id", chapter.get("id"));
            info.put("chapter_content", chapter.get("content"));
            info.put("sections", sections);
            return info;
        });
        Backend.action("previewsection", c -> {
            String userId = Backend.text(c.requireUser().get("userid"));
            int sectionId = c.getInt("section_id", 0);
            if (sectionId <= 0) {
                throw new Backend.Fail(1, "小节不存在");
            }
            if (!previewed(userId, String.valueOf(sectionId))) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("userid", userId);
                row.put("section_id", sectionId);
                Backend.table("sectionpreview").add(row);
            }
            return null;
        });
        Backend.action("userbalance", c -> {
            String userId = Backend.text(c.requireUser().get("userid"));
            long start = number(c.get("starttime"));
            long end = number(c.get("endtime"));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            double total = 0;
            for (Map<String, Object> row : snapshot("income")) {
                long time = number(Backend.text(row.get("add_time")));
                if (Backend.text(row.get("userid")).equals(userId) && time >= start && time <= end) {
                    rows.add(row);
                    total += Double.parseDouble(Backend.text(row.get("balance")));
                }
            }
            rows.sort(Comparator.comparingLong((Map<String, Object> r) -> number(Backend.text(r.get("add_time"))))
                    .reversed());
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("total_balance", total);
            info.put("userbalance", rows);
            return info;
        });
        Backend.action("feedback", c -> {
            String content = c.get("content").trim();
            if (content.length() < 5 || content.length() > 200) {
                throw new Backend.Fail(1, "反馈内容需为5到200个字");
            }
            Map<String, Object> user = c.user();
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("userid", user == null ? "" : Backend.text(user.get("userid")));
            row.put("content", content);
            row.put("add_time", System.currentTimeMillis() / 1000);
            Backend.table("feedback").add(row);
            return null;
        });
        Backend.action("update", c -> {
            Map<String, Object> latest = null;
            for (Map<String, Object> row : snapshot("version")) {
                if (latest == null || number(Backend.text(row.get("lastversion"))) > number(Backend.text(latest.get("lastversion")))) {
                    latest = row;
                }
            }
            boolean newer = latest != null && compareVersions(Backend.text(latest.get("versionname")), c.get("SY_version")) > 0;
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("app_url", newer ? latest.get("app_url") : "");
            info.put("isupdate", newer ? 1 : 0);
            info.put("updatecontent", newer ? latest.get("updatecontent") : "");
            info.put("lastversion", latest == null ? 0 : latest.get("lastversion"));
            return info;
        });
        // RechargeAPI.aliWapPayUrl: the page the WebView opens; where its pay link leads tells the app the outcome
        Backend.page("wapalipay", c -> {
            Map<String, Object> user = Backend.find("user", "SY_token", c.get("MQQ_token"));
            String userId = c.get("userid");
            boolean paid = user != null && userId.equals(Backend.text(user.get("userid"))) && WAP_PAY_NEXT.remove(userId);
            if (paid) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("userid", userId);
                row.put("money", c.get("money"));
                row.put("add_time", System.currentTimeMillis() / 1000);
                Backend.table("recharge").add(row);
            }
            String next = paid ? "http://successpay.lessons.example" : "http://m.lessons.example/wapfail.php";
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付宝充值</title></head><body>"
                    + "<p>充值金额：" + escape(c.get("money")) + "元</p>"
                    + "<p><a id=\"pay\" href=\"" + next + "\">确认支付</a></p></body></html>";
        });

        PayActions.register();
        PayActions.effect(1, new PayActions.Effect() {
            @Override
            public void check(Backend.Call c, Map<String, Object> user, Map<String, Object> order) throws Backend.Fail {
                int months = c.getInt("vip_time", 0);
                Map<String, Object> price = Backend.find("vipprice", "vip_time", months);
                if (price == null) {
                    throw new Backend.Fail(1, "请选择会员时长");
                }
                // the server prices VIP by its length, whatever money the app names
                order.put("vip_time", months);
                order.put("money", Backend.text(price.get("price")));
            }

            @Override
            public void paid(Map<String, Object> user, Map<String, Object> order) {
                long left = number(Backend.text(user.get("vip_endtime")));
                int months = ((Number) order.get("vip_time")).intValue();
                user.put("vip_type", "1");
                user.put("vip_endtime", Math.max(0, left) + months * 30 * DAY);
            }
        });
    }

    /** for tests only: the user's next WAP recharge goes through */
    public static void payWapNext(String userId) {
        WAP_PAY_NEXT.add(userId);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> requireTeacher(Backend.Call c) throws Backend.Fail {
        Map<String, Object> user = c.requireUser();
        if (!"1".equals(Backend.text(user.get("user_type")))) {
            throw new Backend.Fail(1, "只有老师才能添加课程");
        }
        return user;
    }

    // a new course of the textbook taught by the caller, one lesson per day at course_starttime (HHmm)
    private static Object addCourse(Backend.Call c, Map<String, Object> user) throws Backend.Fail {
        Map<String, Object> textbook = Backend.find("textbook", "textbook_id", c.get("textbook_id"));
        if (textbook == null) {
            throw new Backend.Fail(1, "教材不存在");
        }
        String time = c.get("course_starttime");
        if (!time.matches("\\d{4}") || Integer.parseInt(time.substring(0, 2)) > 23
                || Integer.parseInt(time.substring(2)) > 59) {
            throw new Backend.Fail(1, "上课时间不正确");
        }
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(2));
        List<Map<String, Object>> chapters = chapters(textbook);
        TreeSet<Long> days = new TreeSet<Long>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        for (String day : c.get("course_hour").split(",")) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(day.trim()));
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                days.add(calendar.getTimeInMillis() / 1000);
            } catch (ParseException e) {
                throw new Backend.Fail(1, "上课日期不正确");
            }
        }
        if (days.size() != chapters.size()) {
            throw new Backend.Fail(1, String.format("请选满%d个课时", chapters.size()));
        }
        Map<String, Object> teacher = teacherOf(user);
        long courseId = Backend.nextId("course", "course_id");
        TreeSet<Integer> weekDays = new TreeSet<Integer>();
        for (long day : days) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(day * 1000);
            weekDays.add(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        }
        StringBuilder week = new StringBuilder();
        for (int weekDay : weekDays) {
            week.append(week.length() == 0 ? "每周" : "、").append(WEEK_DAYS[weekDay]);
        }
        Map<String, Object> course = new LinkedHashMap<String, Object>();
        course.put("course_id", courseId);
        course.put("teacher_id", teacher.get("id"));
        course.put("textbook_id", textbook.get("textbook_id"));
        course.put("title", textbook.get("name"));
        course.put("price", textbook.get("price"));
        course.put("trial", 0);
        course.put("isclass", 0);
        course.put("first_day", (days.first() - today()) / DAY);
        course.put("start_hour", hour);
        course.put("start_min", minute);
        course.put("course_starttime", String.format("%s %02d:%02d-%02d:%02d", week, hour, minute, (hour + 1) % 24, minute));
        course.put("hour_title", chapters.get(0).get("content"));
        course.put("description", "");
        course.put("duration", 60);
        Backend.table("course").add(course);
        int i = 0;
        for (long day : days) {
            Map<String, Object> lesson = new LinkedHashMap<String, Object>();
            lesson.put("id", courseId * 10 + i + 1);
            lesson.put("course_id", courseId);
            lesson.put("userid", Backend.text(user.get("userid")));
            lesson.put("teacher_id", teacher.get("id"));
            lesson.put("course_day", day);
            lesson.put("title", "第" + (i + 1) + "课时");
            lesson.put("add_time", System.currentTimeMillis() / 1000);
            lesson.put("chapter_id", chapters.get(i).get("id"));
            lesson.put("status", 0);
            Backend.table("coursehour").add(lesson);
            i++;
        }
        return null;
    }

    // the teacher row of a teacher user, made on their first course
    private static Map<String, Object> teacherOf(Map<String, Object> user) {
        Map<String, Object> teacher = Backend.find("teacher", "userid", user.get("userid"));
        if (teacher == null) {
            teacher = new LinkedHashMap<String, Object>();
            teacher.put("id", Backend.nextId("teacher", "id"));
            teacher.put("userid", Backend.text(user.get("userid")));
            teacher.put("nickname", user.get("nickname"));
            teacher.put("gender", Backend.text(user.get("gender")));
            teacher.put("avatar", user.get("avatar"));
            teacher.put("rate", "0");
            teacher.put("rate_count", "0");
            teacher.put("description", "");
            teacher.put("cert_type", "1");
            teacher.put("city_name", Backend.text(user.get("city_name")));
            teacher.put("vip_type", (int) number(Backend.text(user.get("vip_type"))));
            teacher.put("fav_type", 0);
            teacher.put("name", user.get("nickname"));
            teacher.put("add_time", Backend.text(user.get("add_time")));
            Backend.table("teacher").add(teacher);
        }
        return teacher;
    }

    // the textbook chapter of the course's next lesson (the last one once all are over); seeded courses use the first textbook
    private static Map<String, Object> nextChapter(Map<String, Object> course) {
        Map<String, Object> textbook = Backend.find("textbook", "textbook_id",
                course.get("textbook_id") == null ? 1 : course.get("textbook_id"));
        List<Map<String, Object>> chapters = textbook == null ? new ArrayList<Map<String, Object>>() : chapters(textbook);
        List<Map<String, Object>> hours = CourseActions.hours(course);
        if (chapters.isEmpty() || hours.isEmpty()) {
            return null;
        }
        int next = hours.size() - 1;
        for (int i = hours.size() - 1; i >= 0; i--) {
            if (number(Backend.text(hours.get(i).get("course_day"))) >= today()) {
                next = i;
            }
        }
        return chapters.get(Math.min(next, chapters.size() - 1));
    }

    private static List<Map<String, Object>> chapters(Map<String, Object> textbook) {
        List<Map<String, Object>> chapters = new ArrayList<Map<String, Object>>();
        for (Object id : (List<?>) textbook.get("chapters")) {
            Map<String, Object> chapter = Backend.find("studychapter", "id", id);
            if (chapter != null) {
                chapters.add(chapter);
            }
        }
        return chapters;
    }

    private static List<Map<String, Object>> sections(Map<String, Object> chapter) {
        List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> section : snapshot("studysection")) {
            if (Backend.text(section.get("chapter_id")).equals(Backend.text(chapter.get("id")))) {
                sections.add(section);
            }
        }
        sections.sort(Comparator.comparingLong(r -> number(Backend.text(r.get("position")))));
        return sections;
    }

    private static boolean previewed(String userId, String sectionId) {
        for (Map<String, Object> row : snapshot("sectionpreview")) {
            if (Backend.text(row.get("userid")).equals(userId) && Backend.text(row.get("section_id")).equals(sectionId)) {
                return true;
            }
        }
        return false;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long d = (i < x.length ? number(x[i]) : 0) - (i < y.length ? number(y[i]) : 0);
            if (d != 0) {
                return d > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    // a whole number sent or stored as text; 0 when it is none
    private static long number(String value) {
        try {
            return (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<Map<String, Object>> snapshot(String table) {
        List<Map<String, Object>> rows = Backend.table(table);
        synchronized (rows) {
            return new ArrayList<Map<String, Object>>(rows);
        }
    }
}
