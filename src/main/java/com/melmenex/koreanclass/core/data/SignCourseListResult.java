/*
 * Fixes BaseListData's element type to MainCourseInfo, giving Gson a concrete class to deserialize
 * into.
 */
package com.melmenex.koreanclass.core.data;

public class SignCourseListResult extends BaseListData<MainCourseInfo> {
}
