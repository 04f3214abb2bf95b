/*
 * Fixes BaseListData's type parameter to CreateCourseInfo, giving Gson a concrete element type for
 * this response.
 */
package com.melmenex.koreanclass.core.data;

public class CreateCourseInfoResult extends BaseListData<CreateCourseInfo> {
}
