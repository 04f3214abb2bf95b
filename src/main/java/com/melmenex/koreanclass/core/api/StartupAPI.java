/*
 * Fetches startup info once, with a GET carrying action=startup, and keeps it in a static field so
 * that later calls answer from that field without a request. Every path hands the callback the
 * stored value, which stays null until a success returns non-null info.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.StartupResult;

public class StartupAPI extends BaseAPI {
	private static final String VALUE_ACTION_STARTUP = "startup";
	private static StartupResult.StartupInfo mStartupInfo;

	public static void startup(final RequestCallback<StartupResult.StartupInfo> callback) {
		if (mStartupInfo == null) {
			APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null).addQueryParam("action",
					VALUE_ACTION_STARTUP);

			execute(request, StartupResult.class, new APIRequestListener<StartupResult>() {

				@Override
				public void onAPIRequestSuccess(StartupResult data) {
					StartupResult.StartupInfo info = data.getStartupInfo();
					// A success without info keeps the earlier value rather than storing null.
					if (info != null) {
						mStartupInfo = info;
					}
					if (callback != null) {
						callback.onRequestFinished(mStartupInfo);
					}
				}

				@Override
				public void onAPIRequestFail(StartupResult data, String message) {
					if (callback != null) {
						callback.onRequestFinished(mStartupInfo);
					}
				}
			});
		} else {
			if (callback != null) {
				callback.onRequestFinished(mStartupInfo);
			}
		}
	}

	public interface RequestCallback<D> {
		public void onRequestFinished(D data);
	}
}
