/*
 * Integer constants for a member's class role, for comparison with class_role values such as the
 * one in ClassInfo.Member.
 */
package com.melmenex.koreanclass.core.data;

public class ClassRole {

    public static final int ROLE_STUDENT = 0; // 学生
    public static final int ROLE_TEACHER = 10; // 老师
}
