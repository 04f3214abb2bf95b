/*
 * Response model whose "info" object gives a comment's id and the comment count, which Gson reads
 * into the nested CommentVideo.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommentVideoResult extends BaseData {

	@SerializedName("info")
	private CommentVideo mCommentVideo;

	public CommentVideo getCommentVideo() {
		return mCommentVideo;
	}

	public static class CommentVideo implements Serializable {

		/**
		 * The JSON "id" key is exposed as the comment id; with no setters, the id and the count
		 * come only from deserialization.
		 */
		@SerializedName("id")
		private int mCommentId;

		@SerializedName("comment_count")
		private int mCommentCount;

		public int getCommentId() {
			return mCommentId;
		}

		public int getCommentCount() {
			return mCommentCount;
		}
	}
}
