/*
 * Fixes BaseListData's element type to PrivateMessageInfo, so this response parses into concrete
 * message entries.
 */
package com.melmenex.koreanclass.core.data;

public class LastMessageResult extends BaseListData<PrivateMessageInfo> {
}
