/*
 * Holds one user's profile, account and VIP data. Gson reads it from the JSON keys named in
 * @SerializedName, and it is Serializable so it can be passed around whole. Several numeric values
 * (add time, ip, last login, city and province ids, VIP level, SNS type, trial count) are kept as
 * strings. Getters turn them into numbers through NumberUtils, and setters turn numbers back into
 * strings, so the stored form stays the same as the JSON. update merges a newly fetched record
 * into this one only when both have the same user id, and equalId and hashCodeId compare by that
 * id alone.
 */
package com.melmenex.koreanclass.core.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class UserInfo implements Serializable {
	
	/**
	 * One shared instance built with the default constructor, so its fields hold their initial
	 * values. Calling a setter on it changes it for every place that holds it.
	 */
	public static final UserInfo NULL_USER_INFO = new UserInfo();
	
	/**
	 * These constants are ints, but mUserType and getUserType stay strings, so a caller must parse
	 * the string before comparing it with them.
	 */
	public static final int USER_TYPE_NONE = -1;
	public static final int USER_TYPE_NORMAL = 0;// 正常用户
	public static final int USER_TYPE_TEACHER = 1;// 老师
	public static final int USER_TYPE_STUDENT = 2;// 内测学生
	public static final int USER_TYPE_ADMINISTRATOR = 3;// 管理员
	
	/**
	 * Compared against getVIPLevel, which parses the string mVIPLevel.
	 */
	public static final int VIP_LEVEL_0 = 0;// 非vip
	public static final int VIP_LEVEL_1 = 1;// vip
	
	/**
	 * Matched against getSNSType, which parses mSNSType.
	 */
	public static final int SNS_TYPE_SINA = 1;
	public static final int SNS_TYPE_QQ = 6;
	public static final int SNS_TYPE_RENREN = 7;
	
	/**
	 * These are ints while mGender is a String, so a caller must convert before comparing.
	 */
	public static final int GENDER_MALE = 1;// 0 女 1 男
	public static final int GENDER_FEMALE = 0;
	
	public static final int FOLLOWED = 1;
	public static final int UNFOLLOWED = 0;
	public static final int XFOLLOWED = 2;
	
	@SerializedName("userid")
	private String mUserId = "";
	@SerializedName("mobileno")
	private String mMobileNumb = "";
	@SerializedName("gender")
	public String mGender = "";
	@SerializedName("avatar")
	private String mAvatar = "";
	@SerializedName("nickname")
	private String mNickName = "";
	@SerializedName("birthday")
	private String mBirthday = "";
	@SerializedName("apnstoken")
	private String mApnstoken = "";
	@SerializedName("city_id")
	private String mCityId;
	@SerializedName("city_name")
	private String mCityName;
	@SerializedName("prov_id")
	private String mProvId;
	@SerializedName("prov_name")
	private String mProvName;
	@SerializedName("add_time")
	private String mAddTime = "";
	@SerializedName("ip")
	private String mIP = "";
	@SerializedName("last_login")
	private String mLastLogin = "";
	@SerializedName("SY_token")
	private String mToken = "";
	/**
	 * isCoach counts only the exact value 1 as true, and setIsCoach writes back 1 or 0.
	 */
	@SerializedName("coach")
	private int mCoach;
	@SerializedName("snstype")
	private String mSNSType = "";
	@SerializedName("token")
	private String mSNSToken;
	@SerializedName("lasttrycount")
	private String mFreeLessonCount;
	/**
	 * Filled from the vip_endtime key and returned unchanged by getVIPRemainTime, with no
	 * conversion.
	 */
	@SerializedName("vip_endtime")
	private long mVIPRemainTime;
	//	 lasttrycount 试用次数
	//	 user_type 0是普通用户，1是老师，2是内测类型用户,3:是管理员
	//	 vip_type 0 非vip 1 vip
	//	 vip_endtime vip到期时间
	@SerializedName("user_type")
	private String mUserType;
	@SerializedName("vip_type")
	private String mVIPLevel;
	@SerializedName("cost")
	private String mCost;
	
	@SerializedName("invitecode")
	private String mInviteCode;
	
	/**
	 * Does nothing when the ids differ or info is null, because equalId then returns false. The
	 * first group of fields is copied as is, even when null, so a partial record can clear values
	 * such as the avatar. mUserId, mSNSType, mSNSToken and mCoach are never copied.
	 */
	public void update(UserInfo info) {
		if (equalId(info)) {
			System.out.println("UserInfo.mGender=" + mGender);
			mGender = info.mGender;
			System.out.println("UserInfo.mGender2=" + mGender);
			mAvatar = info.mAvatar;
			mBirthday = info.mBirthday;
			mProvId = info.mProvId;
			mCityId = info.mCityId;
			mProvName = info.mProvName;
			mCityName = info.mCityName;
			mInviteCode = info.mInviteCode;
			mFreeLessonCount = info.mFreeLessonCount;
			mUserType = info.mUserType;
			mVIPLevel = info.mVIPLevel;
			mCost = info.mCost;
			mVIPRemainTime = info.mVIPRemainTime;
			// Token, mobile, nickname, apns token, add time, ip and last login are replaced only
			// when the new value is non-empty. For example, if this record's nickname is "Kim" and
			// info has "", the nickname stays "Kim".
			if(!TextUtils.isEmpty(info.mToken)) {
				mToken = info.mToken;
			}
			
			if (!TextUtils.isEmpty(info.mMobileNumb)) {
				mMobileNumb = info.mMobileNumb;
			}
			
			if (!TextUtils.isEmpty(info.mNickName)) {
				mNickName = info.mNickName;
			}
			
			if (!TextUtils.isEmpty(info.mApnstoken)) {
				mApnstoken = info.mApnstoken;
			}
			
			if (!TextUtils.isEmpty(info.mAddTime)) {
				mAddTime = info.mAddTime;
			}
			
			if (!TextUtils.isEmpty(info.mIP)) {
				mIP = info.mIP;
			}
			
			if (!TextUtils.isEmpty(info.mLastLogin)) {
				mLastLogin = info.mLastLogin;
			}
			
		}
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public String getMobileNumb() {
		return mMobileNumb;
	}
	
	public String getGender() {
		return mGender;
	}
	
	public String getAvatar() {
		return mAvatar;
	}
	
	public String getNickName() {
		return mNickName;
	}
	
	public String getBirthday() {
		return mBirthday;
	}
	
	public String getApnstoken() {
		return mApnstoken;
	}
	
	/**
	 * The string mAddTime is parsed here; setAddTime writes it back as a string, so both
	 * directions go through NumberUtils.
	 */
	public long getAddTime() {
		return NumberUtils.toLong(mAddTime);
	}
	
	public long getIP() {
		return NumberUtils.toLong(mIP);
	}
	
	public int getLastLogin() {
		return NumberUtils.toInt(mLastLogin);
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	public void setMobileNumb(String mobileNumb) {
		mMobileNumb = mobileNumb;
	}
	public void setGender(String gender) {
		mGender = gender;
	}
	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}
	public void setNickName(String nickName) {
		mNickName = nickName;
	}
	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}
	public void setApnstoken(String apnstoken) {
		mApnstoken = apnstoken;
	}
	
	public void setAddTime(long addTime) {
		mAddTime = NumberUtils.toString(addTime);
	}
	
	public void setIP(long ip) {
		mIP = NumberUtils.toString(ip);
	}
	
	public void setLastLogin(int lastLogin) {
		mLastLogin = NumberUtils.toString(lastLogin);
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}
	
	/**
	 * City and province ids are parsed from strings on each call; setCityId and setProvId store
	 * them back as strings.
	 */
	public int getCityId() {
		return NumberUtils.toInt(mCityId);
	}
	
	public String getCityName() {
		return mCityName;
	}

	public int getProvId() {
		return NumberUtils.toInt(mProvId);
	}

	public String getProvName() {
		return mProvName;
	}
	
	public long getVIPRemainTime() {
		return mVIPRemainTime;
	}
	
	public int getVIPLevel() {
		return NumberUtils.toInt(mVIPLevel);
	}
	
	public int getSNSType() {
		return NumberUtils.toInt(mSNSType);
	}
	
	public boolean isCoach() {
		return mCoach == 1;
	}
	
	public void setIsCoach(boolean isCoach) {
		mCoach = isCoach ? 1 : 0;
	}
	
	public void setCityId(int cityId) {
		mCityId = NumberUtils.toString(cityId);
	}

	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	public void setProvId(int provId) {
		this.mProvId = NumberUtils.toString(provId);
	}

	public void setProvName(String provName) {
		this.mProvName = provName;
	}
	
	public void setVIPLevel(int VIPLevel) {
		this.mVIPLevel = NumberUtils.toString(VIPLevel);
	}
	
	public void setSNSType(int SNSType) {
		this.mSNSType = NumberUtils.toString(SNSType);
	}
	
	/**
	 * Parses the string from the lasttrycount key.
	 */
	public int getFreeLessonCount() {
		return NumberUtils.toInt(mFreeLessonCount);
	}
	
	public String getCost() {
		return mCost;
	}
	
	public void setFreeLessonCount(int count) {
		this.mFreeLessonCount = NumberUtils.toString(count);
	}
	
	public void setCost(String cost) {
		this.mCost = cost;
	}
	public void setVIPRemainTime(long VIPRemainTime) {
		this.mVIPRemainTime = VIPRemainTime;
	}

	public String getUserType() {
		return mUserType;
	}

	public void setUserType(String mUserType) {
		this.mUserType = mUserType;
	}

	public String getInviteCode() {
		return mInviteCode;
	}

	public void setInviteCode(String mInviteCode) {
		this.mInviteCode = mInviteCode;
	}

	/**
	 * True for the same reference, or for another UserInfo whose id equals this one's. If this
	 * side's id is null, only the same reference matches.
	 */
	public boolean equalId(Object o) {
		return this == o || (o instanceof UserInfo && (mUserId != null && mUserId.equals(((UserInfo) o).mUserId)));
	}
	
	/**
	 * Pairs with equalId: it hashes the id alone and returns 0 when the id is null.
	 */
	public int hashCodeId() {
		return mUserId != null ? mUserId.hashCode() : 0;
	}
}
