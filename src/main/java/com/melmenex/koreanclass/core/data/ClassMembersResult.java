/*
 * Response model whose "info" object holds the "userlist" array of ClassMemberInfo and a
 * "visit_count" number; callers go through getClassMembersInfo() to reach both.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassMembersResult extends BaseData {

	@SerializedName("info")
	private ClassMembersInfo mClassMembersInfo;

	public ClassMembersInfo getClassMembersInfo() {
		return mClassMembersInfo;
	}

	public static class ClassMembersInfo implements Serializable {

		/**
		 * Starts as an empty list, so an instance built by its constructor yields an empty list
		 * rather than null.
		 */
		@SerializedName("userlist")
		private List<ClassMemberInfo> mClassMemberInfos = new ArrayList<>();

		@SerializedName("visit_count")
		private int mVisitorCount;

		public int getVisitorCount() {
			return mVisitorCount;
		}

		public List<ClassMemberInfo> getClassMemberInfos() {
			return mClassMemberInfos;
		}
	}
}
