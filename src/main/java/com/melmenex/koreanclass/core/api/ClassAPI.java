/*
 * Exposes the server's classroom operations as static methods. Each builds a GET request to the
 * same host, sets the action query parameter that selects the operation plus its ids, and hands it
 * to BaseAPI.execute, which adds device and token parameters and calls back on the main thread.
 * Exiting, settings, toggling, banning, kicking and rating expect only a BaseData status, while
 * queries name the result type to parse into. Nothing is returned to the caller; results arrive
 * only through the listener.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ClassMembersResult;
import com.melmenex.koreanclass.core.data.ClassRoomInfoResult;
import com.melmenex.koreanclass.core.data.ClassTimetableResult;
import com.melmenex.koreanclass.core.data.SectionListResult;

/**
 * 课堂相关服务
 */
public class ClassAPI extends BaseAPI {

    /**
     * 保存课堂设置的Action
     */
    private static final String ACTION_CLASS_SETTING = "classsetting";
    /**
     * 获取课堂信息的Action
     */
    private static final String ACTION_CLASS_INFO = "courseinfo";
    /**
     * 课堂用户列表的Action
     */
    private static final String ACTION_CLASS_MEMBER = "courseuserlist";
    /**
     * 课堂课程列表的Action
     */
    private static final String ACTION_TIME_TABLE = "coursehours";
    /**
     * 设置当前上课的Action
     */
    private static final String ACTION_SET_CLASS_ISSUE = "setcoursesection";
    /**
     * 获取某个章节的小节列表
     */
    private static final String ACTION_GET_SECTION_LIST = "getchaptersections";
    /**
     * 开始结束上课的ACTION
     */
    private static final String ACTION_CLASS_ACTION = "changeclass";
    /**
     * 禁止/解禁言用户的Action
     */
    private static final String ACTION_BAN_USER = "bancourseuser";
    /**
     * 踢人用户的Action
     */
    private static final String ACTION_KICK_USER = "kickcourseuser";
    /**
     * 离开或解散班级的action
     */
    private static final String ACTION_EXIT_CLASS = "quitclass";
    /**
     * 给老师评分
     */
    private static final String ACTION_RATE = "rateteacher";

    /**
     * Public int values for a ban type. setClassSetting and banUser send whatever int they are
     * given, without checking it against these.
     */
    public static final int BAN_TYPE_BAN = 1;
    public static final int BAN_TYPE_UNBAN = 2;
    /**
     * Server key names. PARAM_BAN_TYPE and PARAM_CLASS_BAN_TYPE both hold "ban_type".
     */
    private static final String PARAM_CLASS_ID = "class_id";
    private static final String PARAM_CLASS_NAME = "classname";
    private static final String PARAM_BAN_TYPE = "ban_type";
    private static final String PARAM_COURSE_ID = "course_id";
    private static final String PARAM_IS_CLASS = "isclass";
    /**
     * requestClassRoomInfo sends the course id under this plain "id" key rather than course_id.
     */
    private static final String PARAM_ID = "id";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_BAN_UID = "banuid";
    private static final String PARAM_CLASS_BAN_TYPE = "ban_type";
    private static final String PARAM_KICK_USER_ID = "kickuid";
    private static final String PARAM_SECTION_ID = "section_id";
    private static final String PARAM_LESSON_ID = "course_hour_id";
    private static final String PARAM_RATE = "rate";

    /**
     * 离开或解散课堂
     */
    public static void exitClass(int classId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_EXIT_CLASS);
        request.addQueryParam(PARAM_CLASS_ID, classId);

        execute(request, BaseData.class, listener);
    }

    /**
     * 保存课堂设置
     */
    public static void setClassSetting(int classId, String className, int banType, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_CLASS_SETTING);
        request.addQueryParam(PARAM_CLASS_ID, classId);
        request.addQueryParam(PARAM_CLASS_NAME, className);
        request.addQueryParam(PARAM_BAN_TYPE, banType);

        execute(request, BaseData.class, listener);
    }

    /**
     * 获取某个课堂里的人员
     */
    public static void requestClassMembers(int courseId, APIRequestListener<ClassMembersResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_CLASS_MEMBER);
        request.addQueryParam(PARAM_COURSE_ID, courseId);

        execute(request, ClassMembersResult.class, listener);
    }

    /**
     * 获取课堂上的课程列表
     */
    public static void requestTimetable(String courseId, APIRequestListener<ClassTimetableResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_TIME_TABLE);
        request.addQueryParam(PARAM_COURSE_ID, courseId);

        execute(request, ClassTimetableResult.class, listener);
    }

    /**
     * 设置当前上课的小节
     */
    public static void setClassIssue(String courseId, int sectionId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_SET_CLASS_ISSUE);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        request.addQueryParam(PARAM_SECTION_ID, sectionId);

        execute(request, BaseData.class, listener);
    }

    /**
     * 获取某个章节的小节列表
     */
    public static void requestSections(int sectionId, APIRequestListener<SectionListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_GET_SECTION_LIST);
        request.addQueryParam(PARAM_SECTION_ID, sectionId);

        execute(request, SectionListResult.class, listener);
    }

    /**
     * 获取课堂基本信息
     */
    public static void requestClassRoomInfo(String courseId, APIRequestListener<ClassRoomInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_CLASS_INFO);
        request.addQueryParam(PARAM_ID, courseId);

        execute(request, ClassRoomInfoResult.class, listener);
    }

    /**
     * 点击上课或下课
     */
    public static void toggleClass(int courseId, boolean isClass, final APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_CLASS_ACTION);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        request.addQueryParam(PARAM_IS_CLASS, isClass ? 1 : 0);

        execute(request, BaseData.class, listener);
    }

    /**
     * 禁言或解除禁言某个用户
     */
    public static void banUser(int courseId, String banUserId, int banType, boolean isBan, final APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_BAN_USER);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        request.addQueryParam(PARAM_BAN_UID, banUserId);
        request.addQueryParam(PARAM_CLASS_BAN_TYPE, banType);
        request.addQueryParam(PARAM_TYPE, isBan ? 0 : 1);

        execute(request, BaseData.class, listener);
    }

    /**
     * 踢出某个用户
     */
    public static void kickUser(int courseId, String userId, final APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_KICK_USER);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        request.addQueryParam(PARAM_KICK_USER_ID, userId);

        execute(request, BaseData.class, listener);
    }

    /**
     * 给老师打分
     */
    public static void rate(int courseId, int lessonId, int rate, final APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_RATE);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        request.addQueryParam(PARAM_LESSON_ID, lessonId);
        request.addQueryParam(PARAM_RATE, rate);

        execute(request, BaseData.class, listener);
    }


}
