/*
 * Gives typed access to a chat-server data map for a channel topic update: the channel id under
 * "channel_id", converted by NumberUtils.toInt, and the topic text under "notice".
 */
package com.melmenex.koreanclass.app.plaza.chatroom;

import com.melmenex.koreanclass.core.chatserver.BaseChatServerData;
import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class SetChannelIssueData extends BaseChatServerData {

	private static final String KEY_CHANNEL_ID = "channel_id";
	private static final String KEY_ISSUE = "notice";

	public SetChannelIssueData(HashMap<String, Object> map) {
		super(map);
	}

	public int getChannelId() {
		return NumberUtils.toInt(get(KEY_CHANNEL_ID));
	}

	public String getIssue() {
		return get(KEY_ISSUE);
	}
}
