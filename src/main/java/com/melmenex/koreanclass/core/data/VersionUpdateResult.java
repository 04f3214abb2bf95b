/*
 * Carries an update-check response. Its info key holds a VersionUpdateInfo with the download url,
 * an update flag, the update text and the latest version number, each read through getters.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionUpdateResult extends BaseData {
	
	/**
	 * These match the 1 and 0 held in mIsUpdate, which getIsUpdate tests.
	 */
	public static final int VERSION_STATE_HAS_UPDATE = 1;
	public static final int VERSION_STATE_NO_UPDATE = 0;
	
	@SerializedName("info")
	private VersionUpdateInfo mVersionUpdateInfo;
	
	public void setVersionUpdateInfo(VersionUpdateInfo info) {
		mVersionUpdateInfo = info;
	}
	
	public VersionUpdateInfo getVersionUpdateInfo() {
		return mVersionUpdateInfo;
	}
	
	public static class VersionUpdateInfo implements Serializable {
		@SerializedName("app_url")
		private String mUrl = "";//下载apk的地址
		/**
		 * getIsUpdate is true only for exactly 1, and setIsUpdate writes 1 or 0.
		 */
		@SerializedName("isupdate")
		private int mIsUpdate;
		@SerializedName("updatecontent")
		private String mContent;
		/**
		 * There is no setter, so only deserialization fills this value.
		 */
		@SerializedName("lastversion")
		private int mVersion;
		
		public int getVersion() {
			return mVersion;
		}
		
		public boolean getIsUpdate() {
			return mIsUpdate == 1;
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public void setIsUpdate(boolean isUpdate) {
			mIsUpdate = isUpdate ? 1 : 0;
		}
		
		public void setUrl(String url) {
			this.mUrl = url;
		}
		
		public String getContent() {
			return mContent;
		}

		public void setContent(String mContent) {
			this.mContent = mContent;
		}
	}
}
