/*
 * Pairs SharedPreferences keys with the defaults used when a key is absent. Each DEF_ value has
 * the type of its setting, such as a boolean for the remember-password flag and a long for the
 * download id.
 */
package com.melmenex.koreanclass.core;

/**
 * SharedPreferences中使用的KEY和DEF_VALUE
 * 命名必须清晰明了
 */
public class PrefConstants {


    /**
     * 是否记住了密码
     */
    public static final String KEY_IS_REMEMBER_PASSWORD = "is_remember_password";
    public static final boolean DEF_IS_REMEMBER_PASSWORD = true;

    /**
     * 手机号码
     */
    public static final String KEY_PHONE_NUMB = "phone_number";
    public static final String DEF_PHONE_NUMB = null;

    /**
     * 密码
     */
    public static final String DEF_PASSWORD = null;

    /**
     * 升级相关,升级的版本
     */
    public static final String KEY_UPDATE_VERSION = "update_version";
    public static final int DEF_UPDATE_VERSION = 0;

    /**
     * 升级相关,升级的下载ID
     */
    public static final String KEY_UPDATE_VERSION_DOWNLOAD_ID = "update_version_download_id";
    /**
     * This value is a long, so reading it with getInt from SharedPreferences would throw
     * ClassCastException.
     */
    public static final long DEF_UPDATE_VERSION_DOWNLOAD_ID = 0L;



    // 用户信息
    public static final String KEY_USER_INFO = "KEY_USER_INFO";
    public static final String DEF_USER_INFO = "";

    public static final String KEY_PUSH_TIME = "push_time";

    // 新粉丝的时间
    public static final String KEY_NEW_FOLLOWER_TIME = "new_follower_time";

    // 推送用的客户端ID
    public static final String KEY_PUSH_CLIENT_ID = "push_client_id";
    public static final String DEF_PUSH_CLIENT_ID = "";
}
