/*
 * Reply type that parses a list of UserClassInfo entries through BaseListData.
 */
package com.melmenex.koreanclass.core.data;

public class UserClassResult extends BaseListData<UserClassInfo> {
}
