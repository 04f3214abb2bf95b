/*
 * Static helpers for teacher actions: applying for certification, adding a course, updating course
 * hours in bulk, fetching course-creation info and deleting a course. Each builds one GET request
 * whose action query parameter names the server operation and whose other query parameters carry
 * that operation's fields. Each then hands the request to the inherited execute, together with the
 * response class to parse into and the caller's listener. Nothing is kept between calls, so the
 * methods can be called in any order.
 */
package com.melmenex.koreanclass.core.data;

import com.melmenex.koreanclass.core.api.APIGetRequest;
import com.melmenex.koreanclass.core.api.BaseAPI;

public class TeacherAPI extends BaseAPI {
    /**
     * Values for the action query parameter, one per server operation; deleteCourse writes its
     * action and key inline instead of using a constant here.
     */
    private static final String ACTION_APPLY_TEACHER = "teachersign";
    private static final String ACTION_ADD_COURSE = "addcourse";
    private static final String ACTION_CREATE_COURSE = "coursecreateinfo";
    private static final String ACTION_UPDATE_COURSE = "batchupdatehour";
    /**
     * Query parameter keys as sent on the wire; several Java names differ from the wire names,
     * e.g. PARAM_ID_CARD_URL is sent as img, PARAM_COURSE_DAY as course_hour and
     * PARAM_UPDATE_COURSE as strhour.
     */
    private static final String PARAM_NAME = "name";
    private static final String PARAM_MOBILE = "mobileno";
    private static final String PARAM_RESIDENCE_PROVINCE = "residence_prov_id";
    private static final String PARAM_RESIDENCE_CITY = "residence_city_id";
    private static final String PARAM_RESIDENCE_TIME = "residence_time";
    private static final String PARAM_LOCAL_PROVINCE = "local_prov_id";
    private static final String PARAM_LOCAL_CITY = "local_city_id";
    private static final String PARAM_JOB = "job";
    private static final String PARAM_ID_CARD_URL = "img";
    private static final String PARAM_DESC = "description";
    private static final String PARAM_DESC2 = "auth_desc";
    private static final String PARAM_TEXTBOOK_ID = "textbook_id";
    private static final String PARAM_COURSE_START = "course_starttime";
    private static final String PARAM_COURSE_DAY = "course_hour";
    private static final String PARAM_UPDATE_COURSE = "strhour";

    /**
     * 申请老师认证
     *
     * @param name                   姓名
     * @param mobileno               手机号
     * @param residenceProvinceId    籍贯省ID
     * @param residenceCityId        籍贯市ID
     * @param residenceTime          来中国时间
     * @param localProvinceId        来居住地即所在地省ID
     * @param localCityId            来居住市即所在地市ID
     * @param job                    就职公司
     * @param idCardUrl              身份证照片地址
     * @param desc                   自我介绍
     * @param desc2                  特长
     * @param listener               APIRequestListener
     */
    public static void applyTeacherCert(String name, String mobileno,
                                        int residenceProvinceId, int residenceCityId,
                                        int residenceTime, int localProvinceId,
                                        int localCityId, String job,
                                        String idCardUrl, String desc,
                                        String desc2, APIRequestListener<BaseData> listener) {
        // All eleven arguments other than the listener become query parameters of a single GET,
        // next to the action; the reply is parsed only as a plain BaseData.
        execute(
                new APIGetRequest("http://m.api-host.example", null)
                        .addQueryParam("action", ACTION_APPLY_TEACHER)
                        .addQueryParam(PARAM_NAME, name)
                        .addQueryParam(PARAM_MOBILE, mobileno)
                        .addQueryParam(PARAM_RESIDENCE_PROVINCE, residenceProvinceId)
                        .addQueryParam(PARAM_RESIDENCE_CITY, residenceCityId)
                        .addQueryParam(PARAM_RESIDENCE_TIME, residenceTime)
                        .addQueryParam(PARAM_LOCAL_PROVINCE, localProvinceId)
                        .addQueryParam(PARAM_LOCAL_CITY, localCityId)
                        .addQueryParam(PARAM_JOB, job)
                        .addQueryParam(PARAM_ID_CARD_URL, idCardUrl)
                        .addQueryParam(PARAM_DESC, desc)
                        .addQueryParam(PARAM_DESC2, desc2), BaseData.class, listener);
    }

    /***
     * 老师添加课程
     * @param listener listener
     * @param textbookId 教材ID
     * @param startTime  课程开课日期
     * @param days       课程周期，每周星期几上课(0-6的其中一个或几个，例:0,1)
     */
    public static void addCourse(APIRequestListener<BaseData> listener,
                                 int textbookId, String startTime, String... days) {
        // Joins the weekday values with commas: days "0","1","3" gives "0,1,3". A comma is written
        // only when another element follows, so there is no trailing separator. A null array, or a
        // call with no day arguments, leaves the builder empty, so course_hour is sent with an
        // empty value. A null element is appended as the text null.
        StringBuilder stringBuilder = new StringBuilder();
        if (days != null) {
            int count = days.length;
            for (int i = 0; i < count; i++) {
                stringBuilder.append(days[i]);
                if (i < count - 1) {
                    stringBuilder.append(",");
                }
            }
        }

        // The joined string is the only course_hour value sent, and startTime is passed on
        // unchanged, so its format is whatever the caller supplies.
        execute(
                new APIGetRequest("http://m.api-host.example", null)
                        .addQueryParam("action", ACTION_ADD_COURSE)
                        .addQueryParam(PARAM_TEXTBOOK_ID, textbookId)
                        .addQueryParam(PARAM_COURSE_START, startTime)
                        .addQueryParam(PARAM_COURSE_DAY, stringBuilder.toString()), BaseData.class, listener);
    }

    /***
     * 老师修改课程
     * @param courseJsonStr 更新的课程Json
     * @param listener      listener
     */
    public static void updateCourse(String courseJsonStr, APIRequestListener<BaseData> listener) {
        // The course JSON goes out as a query parameter value, not a request body, so the whole
        // document is carried in the GET's query string.
        execute(
                new APIGetRequest("http://m.api-host.example", null)
                        .addQueryParam("action", ACTION_UPDATE_COURSE)
                        .addQueryParam(PARAM_UPDATE_COURSE, courseJsonStr), BaseData.class, listener);
    }

    /***
     * 老师创建课程界面课程列表
     * @param listener listener
     */
    public static void createCourse(APIRequestListener<CreateCourseInfoResult> listener) {
        // Only the action is sent, and the reply is parsed into CreateCourseInfoResult rather than
        // BaseData.
        execute(
                new APIGetRequest("http://m.api-host.example", null)
                        .addQueryParam("action", ACTION_CREATE_COURSE), CreateCourseInfoResult.class, listener);
    }

    /***
     * 老师删除课程中的一项
     * @param listener listener
     * @param courseId 课程ID
     */
    public static void deleteCourse(int courseId, APIRequestListener<BaseData> listener) {
        // Unlike the other methods, the action value and the course_id key are literals here
        // rather than class constants.
        execute(
                new APIGetRequest("http://m.api-host.example", null)
                        .addQueryParam("action", "deletecourse")
                        .addQueryParam("course_id", courseId), BaseData.class, listener);
    }
}
