/*
 * Fills the list screen inherited from MoreCourseActivity with class courses fetched by
 * CourseAPI.requestClassCourseList, starting after a given last course id. requestData runs the
 * parent's own step first and then hands the response to the parent's onRequestSuccess or
 * onRequestFail.
 */
package com.melmenex.koreanclass.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.MainCourseListResult;

public class MoreClassCourseActivity extends MoreCourseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("可试听的课程");
	}

	@Override
	protected void requestData(int lastCourseId) {
		super.requestData(lastCourseId);
		// lastCourseId is passed on unchanged, and the fail path also forwards the result object
		// it receives alongside the message.
		CourseAPI.requestClassCourseList(lastCourseId, new BaseAPI.APIRequestListener<MainCourseListResult>() {
			@Override
			public void onAPIRequestSuccess(MainCourseListResult result) {
				onRequestSuccess(result);
			}

			@Override
			public void onAPIRequestFail(MainCourseListResult result, String failMsg) {
				onRequestFail(result);
			}
		});
	}

	@Override
	protected boolean isShowTeacherInfo() {
		return false;
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, MoreClassCourseActivity.class);
		context.startActivity(intent);
	}
}
