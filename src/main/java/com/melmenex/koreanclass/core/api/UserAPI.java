/*
 * Issues user-related GET requests to the main API URL. Each request picks its server handler by
 * the action query value and hands the reply class and listener to execute.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.UserCourseResult;
import com.melmenex.koreanclass.core.data.UserIncomeResult;
import com.melmenex.koreanclass.core.data.UserInfoResult;

public class UserAPI extends BaseAPI {
	private static final String ACTION_PROFILE = "profile";
	private static final String ACTION_COURSE = "usercourse";
	private static final String ACTION_INCOME = "userbalance";

	private static final String PARAM_USERID = "userid";

	public static void requestProfile(String uid, APIRequestListener<UserInfoResult> listener) {
		// The given uid is sent as the userid query value; no other method here sends a user id.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null).addQueryParam("action", ACTION_PROFILE)
				.addQueryParam(PARAM_USERID, uid);
		execute(request, UserInfoResult.class, listener);
	}

	/**
	 * Sends only action=usercourse with no user id, just as requestIncome sends only
	 * action=userbalance.
	 */
	public static void requestCourseList(APIRequestListener<UserCourseResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null).addQueryParam("action",
				ACTION_COURSE);
		execute(request, UserCourseResult.class, listener);
	}

	public static void requestIncome(APIRequestListener<UserIncomeResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null).addQueryParam("action", ACTION_INCOME);
		execute(request, UserIncomeResult.class, listener);
	}
}
