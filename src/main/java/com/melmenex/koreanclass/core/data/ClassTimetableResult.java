/*
 * List response whose items are TimetableItem entries; it declares nothing of its own beyond
 * BaseListData.
 */
package com.melmenex.koreanclass.core.data;

public class ClassTimetableResult extends BaseListData<TimetableItem> {

}
