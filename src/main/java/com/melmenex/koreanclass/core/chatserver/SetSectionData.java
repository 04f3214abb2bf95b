/*
 * Wraps a chat-server notice that sets the current chapter and section, giving their ids as ints
 * and their titles as text. The ids go through NumberUtils.toInt on the String form of each entry.
 * The titles come back as that String, so a missing title reads as "null".
 */
package com.melmenex.koreanclass.core.chatserver;

import com.mellatec.common.lib.utils.NumberUtils;

import java.util.HashMap;

public class SetSectionData extends BaseChatServerData {
    public static final String KEY_SECTION_ID = "section_id";
    public static final String KEY_SECTION_TITLE = "section_title";
    public static final String KEY_CHAPTER_ID = "chapter_id";
    public static final String KEY_CHAPTER_TITLE = "chapter_title";

    public SetSectionData(HashMap<String, Object> data) {
        super(data);
    }

    public int getSectionId() {
        return NumberUtils.toInt(get(KEY_SECTION_ID));
    }

    public int getChapterId() {
        return NumberUtils.toInt(get(KEY_CHAPTER_ID));
    }

    public String getSectionTitle() {
        return get(KEY_SECTION_TITLE);
    }

    public String getChapterTitle() {
        return get(KEY_CHAPTER_TITLE);
    }
}
