/*
 * Holds the string keys that senders and receivers use when putting values into, and reading them
 * from, an Android Bundle or Intent extras. Only the string value matters at lookup time, so both
 * sides should use the same constant, and changing a value breaks any code that still reads the
 * old string. A Bundle keeps one entry per string, so putting a value under a key replaces any
 * earlier value stored under an equal string.
 */
package com.melmenex.koreanclass.core;

/**
 * 定义Bundle用的Key
 * 注意,键的命名很重要,必须能看出表达的含义
 */
public class BundleKey {

    // 问题内容
    public static final String KEY_ISSUE_CONTENT = "issue_content"; // 问题字符串


    // 大厅房间
    public static final String KEY_PLAZA_ROOM = "plaza_room";   // room的数据

    // 价格
    public static final String KEY_PRICE = "price";     // 价格

    // 每日一句的信息
    public static final String KEY_DAILY_PHRASE_INFO = "daily_phrase_info";

    // 推送用的Key
    public static final String KEY_PUSH_ID = "push_key";

    // 下载的Key
    public static final String KEY_DOWNLOAD_INFO = "download_info";    // 下载信息


    // 聊天用的key
    public static final String KEY_CHAT_ID = "chat_id";
    public static final String KEY_CHAT_ROOM_ID = "chat_room_id";

    // 课程id
    public static final String KEY_COURSE_ID = "course_id";

    // 课程详情和标题
    public static final String KEY_COURSE_DETAIL = "course_detail";
    public static final String KEY_COURSE_TITLE = "course_title";   // 课程主题

    // 章节
    public static final String KEY_CHAPTER_INFO = "chapter_info";
    public static final String KEY_CHAPTER_ID = "chapter_id";

    // 视频
    public static final String KEY_VIDEO_INFO = "video_info";

    // 频道
    public static final String KEY_CHANNEL_INFO = "channel_info";
    public static final String KEY_CHANNEL_ID = "channel_id";

    // 部分
    public static final String KEY_SECTION_INFO = "section_info";
    public static final String KEY_SECTION_ID = "section_id";

    // 老师
    public static final String KEY_TEACHER_INFO = "teacher_info";
    public static final String KEY_TEACHER_ID = "teacher_id";

    // 班级
    public static final String KEY_CLASS_ID = "class_info";

    public static final String KEY_CLASS_INFO = "class_info";

    // 用户类型
    public static final String KEY_USER_TYPE = "user_type";

    /**
     * 首页的TAB项的index
     */
    public static final String KEY_TAB_INDEX = "tab_index";

    /**
     * 推送类型
     */
    public static final String KEY_PUSH_TYPE = "push_type";

    /**
     * position， userId
     */
    public static final String KEY_POSITON = "position";

    public static final String KEY_USER_ID = "user_id";
    /**
     * Unlike the other keys, this value starts with an underscore, and it is matched exactly as
     * written.
     */
    public static final String KEY_MONEY = "_money";

    /**
     * 是否可以编辑
     */
    public static final String KEY_EDITABLE = "editable";

    /**
     * 呢称
     */
    public static final String KEY_NICK_NAME = "nickname";

    /**
     * KEY_PUSH_ID, KEY_PUSH_TYPE and this key use three distinct strings, so all three can sit in
     * the same Bundle.
     */
    public static final String KEY_PUSH_DATA = "push_data";

    public static final String KEY_USER_INFO = "user_info";

    /**
     * 是否是准备状态
     */
    public static final String KEY_IS_PREPARE = "is_prepare";


    /**
     * A generic title key that is not tied to one entity, unlike the course-specific
     * KEY_COURSE_TITLE.
     */
    public static final String KEY_TITLE = "title";
}
