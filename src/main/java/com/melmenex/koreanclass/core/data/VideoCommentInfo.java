/*
 * Describes one comment on a video as Gson reads it. It names the author by userid, nickname,
 * avatar and gender, and can also carry an image and a voice value beside the text. The touserid
 * and tocommentid keys point to the user and comment it replies to. Each getter and setter maps
 * directly to one field with no conversion.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 评论添加回复
 */
public class VideoCommentInfo implements Serializable {
	@SerializedName("id")
	private int mId;
	
	@SerializedName("video_id")
	private int mVideoId;
	
	@SerializedName("userid")
	private String mUserId;
	
	/**
	 * Together with mToCommentId, this identifies the user and comment being replied to.
	 */
	@SerializedName("touserid")
	private String mToUserId;
	
	@SerializedName("tocommentid")
	private int mToCommentId;
	
	@SerializedName("content")
	private String mContent;
	
	@SerializedName("img")
	private String mImg;
	
	@SerializedName("voice")
	private String mVoice;
	
	/**
	 * The time is read straight into a long here, unlike UserInfo, which keeps its add time as a
	 * string.
	 */
	@SerializedName("add_time")
	private long mAddTime;
	
	@SerializedName("nickname")
	private String mNickname;
	
	@SerializedName("avatar")
	private String mAvatar;
	
	/**
	 * Gender is an int here, while UserInfo keeps it as a String.
	 */
	@SerializedName("gender")
	private int mGender;
	
	public int getId() {
		return mId;
	}
	
	public int getVideoId() {
		return mVideoId;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public String getToUserId() {
		return mToUserId;
	}
	
	public int getToCommentId() {
		return mToCommentId;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public String getImg() {
		return mImg;
	}
	
	public String getVoice() {
		return mVoice;
	}
	
	public long getAddTime() {
		return mAddTime;
	}
	
	public String getNickname() {
		return mNickname;
	}
	
	public String getAvatar() {
		return mAvatar;
	}
	
	public int getGender() {
		return mGender;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public void setVideoId(int videoId) {
		mVideoId = videoId;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public void setToUserId(String toUserId) {
		mToUserId = toUserId;
	}
	
	public void setToCommentId(int toCommentId) {
		mToCommentId = toCommentId;
	}
	
	public void setContent(String content) {
		mContent = content;
	}
	
	public void setImg(String img) {
		mImg = img;
	}
	
	public void setVoice(String voice) {
		mVoice = voice;
	}
	
	public void setAddTime(long addTime) {
		mAddTime = addTime;
	}
	
	public void setNickname(String nickname) {
		mNickname = nickname;
	}
	
	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}
	
	public void setGender(int gender) {
		mGender = gender;
	}
}
