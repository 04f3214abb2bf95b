/*
 * List response whose items are ClassMessage entries; it declares nothing of its own beyond
 * BaseListData.
 */
package com.melmenex.koreanclass.core.data;

public class ClassMessageListResult extends BaseListData<ClassMessage> {

}
