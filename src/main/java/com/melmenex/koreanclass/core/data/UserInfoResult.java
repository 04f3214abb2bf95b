/*
 * Response wrapper that adds one UserInfo, read from the info key, to what BaseData supplies.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

public class UserInfoResult extends BaseData {
	
	@SerializedName("info")
	private UserInfo mUserInfo;

	public UserInfo getUserInfo() {
		return mUserInfo;
	}
	
	public void setUserInfo(UserInfo info) {
		mUserInfo = info;
	}
}
