/*
 * List response whose info array holds ChannelMemberInfo entries; all of its behaviour comes from
 * BaseListData.
 */
package com.melmenex.koreanclass.core.data;

public class ChannelMemberResult extends BaseListData<ChannelMemberInfo> {
}
