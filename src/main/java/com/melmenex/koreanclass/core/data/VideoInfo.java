/*
 * Describes one video as Gson reads it: its id, playback url, title, cover image, counts,
 * favourite flag, times and share url. Two counts arrive as strings and are parsed through
 * NumberUtils when read. The other counts and both times are read straight into number fields.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class VideoInfo implements Serializable {
	@SerializedName("id")
	private int mId;
	
	@SerializedName("url")
	private String mUrl;
	
	@SerializedName("title")
	private String mTitle;
	
	@SerializedName("img")
	private String mCover;
	
	/**
	 * The student and favourite counts are stored as strings. getStudentCount and getLikeCount
	 * parse them, and their setters write them back as strings.
	 */
	@SerializedName("student_count")
	private String StudentCount;
	
	@SerializedName("fav_count")
	private String mLikeCount;
	
	/**
	 * Both timestamps are read straight into longs and returned unchanged.
	 */
	@SerializedName("add_time")
	private long mAddTime;
	
	@SerializedName("update_time")
	private long mUpdateTime;
	
	@SerializedName("comment_count")
	private int mCommentcount;
	
	@SerializedName("share_count")
	private int mShareCount;
	
	/**
	 * Returned as a raw int by getIsFav, not turned into a boolean, so callers must interpret the
	 * value themselves.
	 */
	@SerializedName("is_fav")
	private int mIsFav;
	
	@SerializedName("share_url")
	private String mShareUrl;
	
	public int getId() {
		return mId;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getCover() {
		return mCover;
	}
	
	public int getStudentCount() {
		return NumberUtils.toInt(StudentCount);
	}
	
	public int getLikeCount() {
		return NumberUtils.toInt(mLikeCount);
	}
	
	public long getAddTime() {
		return mAddTime;
	}
	
	public long getUpdateTime() {
		return mUpdateTime;
	}
	
	public int getCommentcount() {
		return mCommentcount;
	}
	
	public int getShareCount() {
		return mShareCount;
	}
	
	public int getIsFav() {
		return mIsFav;
	}
	
	public String getShareUrl() {
		return mShareUrl;
	}

    public void setId(int id) {
        mId = id;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCover(String cover) {
        mCover = cover;
    }

    /**
     * Turns the int back into the string form so that getStudentCount parses it again on the next
     * read.
     */
    public void setStudentCount(int student_count) {
        StudentCount = NumberUtils.toString(student_count);
    }

    public void setLikeCount(int fav_count) {
        mLikeCount = NumberUtils.toString(fav_count);
    }

    public void setAddTime(long addTime) {
        mAddTime = addTime;
    }

    public void setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
    }

    public void setCommentcount(int comment_count) {
        mCommentcount = comment_count;
    }

    public void setShareCount(int share_count) {
        mShareCount = share_count;
    }

    public void setIsFav(int isFav) {
        mIsFav = isFav;
    }

    public void setShareUrl(String shareUrl) {
        mShareUrl = shareUrl;
    }
}
