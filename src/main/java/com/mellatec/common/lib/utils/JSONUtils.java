/*
 * Converts objects to and from JSON with one shared Gson instance.
 */
package com.mellatec.common.lib.utils;

import com.google.gson.Gson;

public class JSONUtils {

    private static final Gson sGson = new Gson();

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        try {
            // Malformed JSON or a mismatched type prints a stack trace and returns null instead of
            // throwing.
            return sGson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJsonString(Object object) {
        return sGson.toJson(object);
    }

    public static String toJsonArrayString(Object arrayOrCollection) {
        return sGson.toJson(arrayOrCollection);
    }
}
