/*
 * Fixes BaseListData's element type to RelationInfo, so this list response parses into relation
 * entries.
 */
package com.melmenex.koreanclass.core.data;

public class MessageUserInfoListResult extends BaseListData<RelationInfo> {
}
