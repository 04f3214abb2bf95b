/*
 * Fixes BaseListData's element type to MainCourseInfo, so each list entry parses as a course card.
 */
package com.melmenex.koreanclass.core.data;

public class MainCourseListResult extends BaseListData<MainCourseInfo> {
}
