/*
 * Requests version update information from the main API and hands the reply class
 * VersionUpdateResult and the listener to execute.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.VersionUpdateResult;

public class VersionCheckUpdateAPI extends BaseAPI {
	// ?action=update

	private static final String VALUE_ACTION = "update";
	
	public static void checkUpdate(APIRequestListener<VersionUpdateResult> listener) {
		APIGetRequest request =new APIGetRequest(URLList.MAIN_API_URL, null)
				.addQueryParam("action", VALUE_ACTION);
		execute(request, VersionUpdateResult.class, listener);
	}
}
