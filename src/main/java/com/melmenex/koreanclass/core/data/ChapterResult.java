/*
 * Response model whose "info" JSON object Gson reads into a single ChapterInfo.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class ChapterResult extends BaseData {

	@SerializedName("info")
	private ChapterInfo mChapterInfo;

	public ChapterInfo getChapterInfo() {
		return mChapterInfo;
	}
}
