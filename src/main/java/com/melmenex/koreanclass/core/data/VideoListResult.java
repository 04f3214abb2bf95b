/*
 * Two-level list response: the info object holds a list key of VideoInfo entries, reached through
 * getVideoListInfo().getVideoInfos().
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoListResult extends BaseData {
	
	@SerializedName("info")
	private VideoListInfo mVideoListInfo;
	
	public VideoListInfo getVideoListInfo() {
		return mVideoListInfo;
	}
	
	public static class VideoListInfo implements Serializable {
		/**
		 * Starts as an empty list, so getVideoInfos returns an empty list rather than null when
		 * the list key is absent.
		 */
		@SerializedName("list")
		private List<VideoInfo> mVideoInfos = new ArrayList<VideoInfo>();
		
		public List<VideoInfo> getVideoInfos() {
			return mVideoInfos;
		}
	}
	
}
