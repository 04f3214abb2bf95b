/*
 * Backend stand-in: the course tab's actions (main, classcourse, teacherlist, cansigncourse, teacherinfo,
 * coursedetail, coursedesc, signparams, batchupdatehour, teachersign) and what a paid course order grants
 * (pay_type 0 through PayActions). Seed tables from data/course.json: "teacher", "course", "coursesign",
 * "banner", "coursedesc", "signparams"; a course with a first_day (days from today) gets its "coursehour" rows
 * built from it, one lesson a week; teacher applications go to "teachersign".
 */
package com.melmenex.koreanclass.stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CourseActions {

    static final int PAGE_SIZE = 2;
    static final int MAIN_SIZE = 3;
    static final int LESSONS = 4;

    static void register() {
        for (Map<String, Object> course : courses()) {
            hours(course);
        }
        Backend.action("main", c -> {
            Map<String, Object> user = c.user();
            String userId = user == null ? "" : Backend.text(user.get("userid"));
            boolean teacher = user != null && "1".equals(Backend.text(user.get("user_type")));
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> taught = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> others = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> course : courses()) {
                if (signId(course, userId) > 0) {
                    mine.add(mainInfo(course));
                }
                if (teaches(course, userId)) {
                    taught.add(mainInfo(course));
                } else if (teacher) {
                    others.add(mainInfo(course));
                }
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("banner", Backend.table("banner"));
            info.put("usercourse", mine);
            info.put("classcourse", first(trialCourses(userId)));
            info.put("teachercourse", taught);
            info.put("otherteachercourse", first(others));
            info.put("signcourse", first(signCourses(userId)));
            return info;
        });
        Backend.action("classcourse", c -> page(c, trialCourses(userId(c))));
        Backend.action("cansigncourse", c -> page(c, signCourses(userId(c))));
        Backend.action("teacherlist", c -> {
            String userId = userId(c);
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> teacher : Backend.table("teacher")) {
                List<Map<String, Object>> taught = coursesOf(teacher);
                if (!taught.isEmpty() && !Backend.text(teacher.get("userid")).equals(userId)) {
                    Map<String, Object> row = mainInfo(taught.get(0));
                    row.put("description", Backend.text(teacher.get("description")));
                    row.put("student_count", String.valueOf(studentCount(teacher)));
                    rows.add(row);
                }
            }
            return page(c, rows);
        });
        Backend.action("teacherinfo", c -> {
            Map<String, Object> teacher = Backend.find("teacher", "id", c.get("id"));
            if (teacher == null) {
                throw new Backend.Fail(1, "老师不存在");
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>(teacher);
            info.put("student_count", String.valueOf(studentCount(teacher)));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> course : coursesOf(teacher)) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("id", num(course.get("course_id")));
                row.put("teacher_id", num(teacher.get("id")));
                row.put("teacher_userid", Backend.text(teacher.get("userid")));
                row.put("title", course.get("title"));
                row.put("course_hours", hours(course).size());
                row.put("course_starttime", course.get("course_starttime"));
                row.put("class_time", classTime(course));
                row.put("price", num(course.get("price")));
                row.put("single_price", num(course.get("price")) / LESSONS);
                row.put("duration", num(course.get("duration")));
                row.put("isclass", num(course.get("isclass")));
                row.put("description", course.get("description"));
                row.put("sign_count", signCount(course));
                row.put("nickname", teacher.get("nickname"));
                row.put("avatar", teacher.get("avatar"));
                row.put("hour_title", course.get("hour_title"));
                row.put("status_name", statusName(course));
                list.add(row);
            }
            info.put("courselist", list);
            return info;
        });
        Backend.action("coursedetail", c -> {
            Map<String, Object> course = Backend.find("course", "course_id", c.get("course_id"));
            if (course == null) {
                throw new Backend.Fail(1, "课程不存在");
            }
            Map<String, Object> teacher = teacherOf(course);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("coursehours", hours(course));
            info.put("sign_id", signId(course, userId(c)));
            info.put("id", Backend.text(course.get("course_id")));
            info.put("teacher_id", Backend.text(teacher.get("id")));
            info.put("teacher_userid", Backend.text(teacher.get("userid")));
            info.put("teacher_nickname", teacher.get("nickname"));
            info.put("title", course.get("title"));
            info.put("lang_type", 1);
            info.put("course_type", "1");
            info.put("course_hours", hours(course).size());
            info.put("single_price", num(course.get("price")) / LESSONS);
            info.put("price", num(course.get("price")));
            info.put("max_sign_count", 30);
            info.put("duration", num(course.get("duration")));
            info.put("isclass", num(course.get("isclass")));
            info.put("course_starttime", course.get("course_starttime"));
            info.put("class_time", classTime(course));
            info.put("desc", course.get("description"));
            info.put("start_hour", num(course.get("start_hour")));
            info.put("start_min", num(course.get("start_min")));
            return info;
        });
        Backend.action("coursedesc", c -> Backend.table("coursedesc").get(0));
        Backend.action("signparams", c -> Backend.table("signparams").get(0));
        Backend.action("batchupdatehour", c -> {
            String userId = Backend.text(c.requireUser().get("userid"));
            JsonArray items;
            try {
                JsonElement tree = JsonParser.parseString(c.get("strhour"));
                items = tree.getAsJsonArray();
            } catch (RuntimeException e) {
                throw new Backend.Fail(1, "课时数据有误");
            }
            if (items.size() == 0) {
                throw new Backend.Fail(1, "课时数据有误");
            }
            List<Object[]> changes = new ArrayList<Object[]>();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                Map<String, Object> hour = item.has("id") ? Backend.find("coursehour", "id", item.get("id").getAsLong()) : null;
                Map<String, Object> course = hour == null ? null : Backend.find("course", "course_id", hour.get("course_id"));
                if (course == null || !teaches(course, userId) || !item.has("course_day")) {
                    throw new Backend.Fail(1, "无权修改该课时");
                }
                changes.add(new Object[]{hour, item.get("course_day").getAsLong()});
            }
            for (Object[] change : changes) {
                ((Map<String, Object>) change[0]).put("course_day", change[1]);
            }
            return null;
        });
        Backend.action("teachersign", c -> {
            Map<String, Object> user = c.requireUser();
            if (c.get("name").trim().isEmpty() || !c.get("mobileno").matches("1\\d{10}") || c.get("img").isEmpty()) {
                throw new Backend.Fail(105, "请填写完整的申请信息");
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", Backend.nextId("teachersign", "id"));
            row.put("userid", Backend.text(user.get("userid")));
            for (String key : new String[]{"name", "mobileno", "residence_prov_id", "residence_city_id", "residence_time",
                    "local_prov_id", "local_city_id", "job", "img", "description", "auth_desc"}) {
                row.put(key, c.get(key));
            }
            row.put("status", 0);
            Backend.table("teachersign").add(row);
            return null;
        });

        PayActions.register();
        PayActions.effect(0, new PayActions.Effect() {
            @Override
            public void check(Backend.Call c, Map<String, Object> user, Map<String, Object> order) throws Backend.Fail {
                Object courseId = c.getInt("course_id", 0) > 0 ? c.get("course_id")
                        : Backend.table("signparams").get(0).get("course_id");
                Map<String, Object> course = Backend.find("course", "course_id", courseId);
                if (course == null) {
                    throw new Backend.Fail(1, "课程不存在");
                }
                if (signId(course, Backend.text(user.get("userid"))) > 0) {
                    throw new Backend.Fail(1, "您已报名该课程");
                }
                order.put("course_id", num(course.get("course_id")));
                if (order.get("money").toString().isEmpty()) {
                    order.put("money", String.valueOf(num(course.get("price"))));
                }
            }

            @Override
            public void paid(Map<String, Object> user, Map<String, Object> order) {
                Map<String, Object> sign = new LinkedHashMap<String, Object>();
                sign.put("sign_id", Backend.nextId("coursesign", "sign_id"));
                sign.put("course_id", order.get("course_id"));
                sign.put("userid", Backend.text(user.get("userid")));
                Backend.table("coursesign").add(sign);
                long money = Math.round(Double.parseDouble(order.get("money").toString()));
                user.put("cost", String.valueOf(Math.max(1, money)));
            }
        });
    }

    // one lesson a week from the course's first_day (days from today), at its start time
    private static void buildHours(Map<String, Object> course) {
        Map<String, Object> teacher = teacherOf(course);
        for (int i = 0; i < LESSONS; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, num(course.get("first_day")) + 7 * i);
            day.set(Calendar.HOUR_OF_DAY, num(course.get("start_hour")));
            day.set(Calendar.MINUTE, num(course.get("start_min")));
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            Map<String, Object> hour = new LinkedHashMap<String, Object>();
            hour.put("id", (long) num(course.get("course_id")) * 10 + i + 1);
            hour.put("course_id", num(course.get("course_id")));
            hour.put("userid", Backend.text(teacher.get("userid")));
            hour.put("teacher_id", num(teacher.get("id")));
            hour.put("course_day", day.getTimeInMillis() / 1000);
            hour.put("title", "第" + (i + 1) + "课时");
            hour.put("add_time", 1400000000L);
            hour.put("chapter_id", i + 1);
            hour.put("status", 0);
            Backend.table("coursehour").add(hour);
        }
    }

    /** the course's lessons, earliest first; built from first_day for a course that has none yet */
    static List<Map<String, Object>> hours(Map<String, Object> course) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        String courseId = Backend.text(course.get("course_id"));
        for (Map<String, Object> hour : snapshot("coursehour")) {
            if (Backend.text(hour.get("course_id")).equals(courseId)) {
                rows.add(hour);
            }
        }
        if (rows.isEmpty() && course.containsKey("first_day")) {
            buildHours(course);
            return hours(course);
        }
        rows.sort(Comparator.comparingLong(h -> ((Number) h.get("course_day")).longValue()));
        return rows;
    }

    static Map<String, Object> teacherOf(Map<String, Object> course) {
        return Backend.find("teacher", "id", course.get("teacher_id"));
    }

    static boolean teaches(Map<String, Object> course, String userId) {
        return !userId.isEmpty() && Backend.text(teacherOf(course).get("userid")).equals(userId);
    }

    /** the user's sign id for the course, 0 when not signed up */
    static int signId(Map<String, Object> course, String userId) {
        for (Map<String, Object> sign : snapshot("coursesign")) {
            if (Backend.text(sign.get("course_id")).equals(Backend.text(course.get("course_id")))
                    && Backend.text(sign.get("userid")).equals(userId)) {
                return num(sign.get("sign_id"));
            }
        }
        return 0;
    }

    static Map<String, Object> mainInfo(Map<String, Object> course) {
        Map<String, Object> teacher = teacherOf(course);
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", Backend.text(course.get("course_id")));
        row.put("course_id", Backend.text(course.get("course_id")));
        row.put("teacher_id", Backend.text(teacher.get("id")));
        row.put("teacher_userid", Backend.text(teacher.get("userid")));
        row.put("title", course.get("title"));
        row.put("price", Backend.text(course.get("price")));
        row.put("course_hours", String.valueOf(hours(course).size()));
        row.put("course_starttime", course.get("course_starttime"));
        row.put("isclass", Backend.text(course.get("isclass")));
        row.put("description", course.get("description"));
        row.put("signcount", String.valueOf(signCount(course)));
        row.put("nickname", teacher.get("nickname"));
        row.put("gender", Backend.text(teacher.get("gender")));
        row.put("avatar", teacher.get("avatar"));
        row.put("hour_title", course.get("hour_title"));
        row.put("status_name", statusName(course));
        row.put("student_count", String.valueOf(signCount(course)));
        row.put("rate", Backend.text(teacher.get("rate")));
        row.put("isover", 0);
        return row;
    }

    private static String statusName(Map<String, Object> course) {
        return num(course.get("isclass")) == 1 ? "正在上课" : started(course) ? "已开课" : "报名中";
    }

    // as the app counts it: started from the first lesson's day on
    private static boolean started(Map<String, Object> course) {
        List<Map<String, Object>> hours = hours(course);
        if (hours.isEmpty()) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        today.add(Calendar.DAY_OF_YEAR, 1);
        return ((Number) hours.get(0).get("course_day")).longValue() * 1000 < today.getTimeInMillis();
    }

    private static long classTime(Map<String, Object> course) {
        List<Map<String, Object>> hours = hours(course);
        return hours.isEmpty() ? 0 : ((Number) hours.get(0).get("course_day")).longValue();
    }

    private static int signCount(Map<String, Object> course) {
        int count = 0;
        for (Map<String, Object> sign : snapshot("coursesign")) {
            if (Backend.text(sign.get("course_id")).equals(Backend.text(course.get("course_id")))) {
                count++;
            }
        }
        return count;
    }

    private static int studentCount(Map<String, Object> teacher) {
        int count = 0;
        for (Map<String, Object> course : coursesOf(teacher)) {
            count += signCount(course);
        }
        return count;
    }

    private static List<Map<String, Object>> coursesOf(Map<String, Object> teacher) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> course : courses()) {
            if (Backend.text(course.get("teacher_id")).equals(Backend.text(teacher.get("id")))) {
                rows.add(course);
            }
        }
        return rows;
    }

    // open for trial: marked trial, neither taught nor signed up by the viewer
    private static List<Map<String, Object>> trialCourses(String userId) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> course : courses()) {
            if (num(course.get("trial")) == 1 && !teaches(course, userId) && signId(course, userId) == 0) {
                rows.add(mainInfo(course));
            }
        }
        return rows;
    }

    // open for sign-up: not started, neither taught nor signed up by the viewer
    private static List<Map<String, Object>> signCourses(String userId) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> course : courses()) {
            if (!started(course) && !teaches(course, userId) && signId(course, userId) == 0) {
                rows.add(mainInfo(course));
            }
        }
        return rows;
    }

    /** one page from offsetid; params.offsetid is the next page's start, 0 after the last */
    private static List<Map<String, Object>> page(Backend.Call c, List<Map<String, Object>> rows) {
        int from = Math.max(0, Math.min(c.getInt("offsetid", 0), rows.size()));
        int to = Math.min(from + PAGE_SIZE, rows.size());
        c.offsetid(to < rows.size() ? to : 0);
        return new ArrayList<Map<String, Object>>(rows.subList(from, to));
    }

    private static List<Map<String, Object>> first(List<Map<String, Object>> rows) {
        return new ArrayList<Map<String, Object>>(rows.subList(0, Math.min(MAIN_SIZE, rows.size())));
    }

    private static String userId(Backend.Call c) {
        Map<String, Object> user = c.user();
        return user == null ? "" : Backend.text(user.get("userid"));
    }

    private static List<Map<String, Object>> courses() {
        return snapshot("course");
    }

    private static List<Map<String, Object>> snapshot(String table) {
        List<Map<String, Object>> rows = Backend.table(table);
        synchronized (rows) {
            return new ArrayList<Map<String, Object>>(rows);
        }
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
