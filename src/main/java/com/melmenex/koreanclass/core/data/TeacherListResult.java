package com.melmenex.koreanclass.core.data;

/**
 * 教师列表
 */
public class TeacherListResult extends BaseListData<MainCourseInfo> {
}
