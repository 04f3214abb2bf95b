/*
 * Wraps the course, teacher and enrollment calls. Each static method builds a GET request to the
 * shared host with an action value and passes it to BaseAPI.execute with the result class to parse
 * into. The teacher, class-course and signable-course lists all page by offsetid and share
 * MainCourseListResult. applyCourse, orderCourse and requestSignParams cover sign-up and ordering;
 * this class enforces no order among them, which is left to callers.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.CourseDetailResult;
import com.melmenex.koreanclass.core.data.CourseIntroResult;
import com.melmenex.koreanclass.core.data.MainCourseListResult;
import com.melmenex.koreanclass.core.data.MainDataResult;
import com.melmenex.koreanclass.core.data.PrepareLessonResult;
import com.melmenex.koreanclass.core.data.SignParamResult;
import com.melmenex.koreanclass.core.data.TeacherDetailInfoResult;
import com.melmenex.koreanclass.core.data.UserCourseResult;

public class CourseAPI extends BaseAPI {

    /**
     * Selects the main-screen data; action names and parameter keys are mixed in this one list of
     * constants.
     */
    private static final String ACTION_COURSE = "main";

    private static final String ACTION_TEACHER_LIST = "teacherlist";
    private static final String ACTION_CLASS_COURSE = "classcourse";
    private static final String ACTION_SIGN_COURSE = "cansigncourse";
    private static final String ACTION_USER_COURSE = "usercourse";
    private static final String ACTION_TEACHER_INFO = "teacherinfo";
    /**
     * Generic key used by requestTeacherInfo for the teacher id.
     */
    private static final String PARAM_ID = "id";
    private static final String ACTION_CHAPTER_LIST = "coursechaptersection";
    private static final String ACTION_COURSE_DETAIL = "coursedetail";
    private static final String PARAM_COURSE_ID = "course_id";
    /**
     * Only applyCourse sends a user id explicitly; the other calls carry just the token and device
     * values that execute adds.
     */
    private static final String PARAM_USER_ID = "userid";
    private static final String ACTION_COURSE_INTRO = "coursedesc";
    private static final String ACTION_ORDER_COURSE = "ordersigncourse";
    private static final String ACTION_PREPARE_LESSON = "coursepreview";
    private static final String ACTION_FINISH_PREPARE = "previewsection";
    private static final String PARAM_SECTION_ID = "section_id";
    private static final String ACTION_APPLY_COURSE = "signcourse";
    private static final String ACTION_SIGN_PARAMS = "signparams";
    /**
     * Key under which orderCourse sends the trade number.
     */
    private static final String PARAM_OUT_TRADE_NO = "out_trade_no";

    /**
     * 主界面数据
     */
    public static void requestMainData(APIRequestListener<MainDataResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_COURSE);
        execute(request, MainDataResult.class, listener);
    }

    /**
     * 获取老师列表
     */
    public static void requestTeacherList(int offsetId, APIRequestListener<MainCourseListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_TEACHER_LIST);
        request.addQueryParam(PARAM_OFFSET_ID, offsetId);
        execute(request, MainCourseListResult.class, listener);
    }

    /**
     * 获取课堂课程列表
     */
    public static void requestClassCourseList(int offsetId, APIRequestListener<MainCourseListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_CLASS_COURSE);
        request.addQueryParam(PARAM_OFFSET_ID, offsetId);
        execute(request, MainCourseListResult.class, listener);
    }

    /**
     * 获取可报名课程列表
     */
    public static void requestSignCourseList(int offsetId, APIRequestListener<MainCourseListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_SIGN_COURSE);
        request.addQueryParam(PARAM_OFFSET_ID, offsetId);
        execute(request, MainCourseListResult.class, listener);
    }

    /**
     * 获取已报名课程信息
     */
    public static void requestUserCourse(APIRequestListener<UserCourseResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_USER_COURSE);
        execute(request, UserCourseResult.class, listener);
    }

    /**
     * 获取老师简介
     */
    public static void requestTeacherInfo(int teacherId, APIRequestListener<TeacherDetailInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_TEACHER_INFO);
        request.addQueryParam(PARAM_ID, teacherId);
        execute(request, TeacherDetailInfoResult.class, listener);
    }

    /**
     * 获取课程对应的章节列表
     */
    public static void requestChapterList(int courseId, APIRequestListener<ChapterListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_CHAPTER_LIST);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, ChapterListResult.class, listener);
    }

    /**
     * 获取课程详情
     */
    public static void requestCourseDetail(String courseId, APIRequestListener<CourseDetailResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_COURSE_DETAIL);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, CourseDetailResult.class, listener);
    }

    /**
     * 报名
     */
    public static void applyCourse(String userId, int courseId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_APPLY_COURSE);
        request.addQueryParam(PARAM_USER_ID, userId);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, BaseData.class, listener);
    }

    /**
     * 通知服务器下单
     */
    public static void orderCourse(String outTradeNo, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_ORDER_COURSE);
        request.addQueryParam(PARAM_OUT_TRADE_NO, outTradeNo);
        execute(request, BaseData.class, listener);
    }

    /**
     * 获取课程简介
     */
    public static void requestCourseIntro(APIRequestListener<CourseIntroResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_COURSE_INTRO);
        execute(request, CourseIntroResult.class, listener);
    }

    /**
     * 获取课程准备的内容列表
     */
    public static void requestPrepareLesson(int courseId, APIRequestListener<PrepareLessonResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_PREPARE_LESSON);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, PrepareLessonResult.class, listener);
    }

    /**
     * 完成准备
     */
    public static void finishPrepare(int sectionId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_FINISH_PREPARE);
        request.addQueryParam(PARAM_SECTION_ID, sectionId);
        execute(request, BaseData.class, listener);
    }

    /**
     * 获取签名所需参数
     */
    public static void requestSignParams(APIRequestListener<SignParamResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null);
        request.addQueryParam(PARAM_ACTION, ACTION_SIGN_PARAMS);
        execute(request, SignParamResult.class, listener);
    }
}
