/*
 * Response model whose "info" object holds a "list" array of ChapterInfo entries, which Gson maps
 * through the SerializedName keys; callers reach the chapters with
 * getChapterListInfo().getChapterInfos().
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChapterListResult extends BaseData {

	@SerializedName("info")
	private ChapterListInfo mChapterListInfo;

	public ChapterListInfo getChapterListInfo() {
		return mChapterListInfo;
	}

	public static class ChapterListInfo implements Serializable {

		/**
		 * Starts as an empty list, so a ChapterListInfo built through its constructor returns no
		 * chapters rather than null.
		 */
		@SerializedName("list")
		private List<ChapterInfo> mChapterInfos = new ArrayList<>();

		public List<ChapterInfo> getChapterInfos() {
			return mChapterInfos;
		}
	}
}
