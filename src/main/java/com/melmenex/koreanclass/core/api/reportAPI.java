/*
 * Sends one report request carrying a user id and text.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.BaseData;

public class reportAPI extends BaseAPI {

	private static final String ACTION_REPORT = "report";

	private static final String PARAM_UID = "reportuid";
	private static final String PARAM_CONTENT = "content";

	/** 报告 */
	public static void report(String uid,String content, APIRequestListener<BaseData> listener) {
		// Here the constructor's second argument carries report, where other classes pass null;
		// uid is sent as reportuid.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL,ACTION_REPORT ).addQueryParam(PARAM_UID,
				uid).addQueryParam(PARAM_CONTENT, content);
		execute(request, BaseData.class, listener);
	}
	
}
