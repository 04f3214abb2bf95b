/*
 * Wraps one VideoInfo from the info key, and only deserialization fills it.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class VideoInfoResult extends BaseData {
	
	@SerializedName("info")
	private VideoInfo mVideoInfo;
	
	public VideoInfo getVideoInfo() {
		return mVideoInfo;
	}
}
