/*
 * Lists courses open for sign-up by plugging CourseAPI.requestSignCourseList into the paging flow
 * of MoreCourseActivity, with rows shown in course mode.
 */
package com.melmenex.koreanclass.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.MainCourseListResult;

public class MoreSignCourseActivity extends MoreCourseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("可报名的课程");
    }

    @Override
    protected void requestData(int offsetId) {
        // Calling super first sets the footer to loading; both callbacks pass the result back to
        // the base class's list handling.
        super.requestData(offsetId);
        CourseAPI.requestSignCourseList(offsetId, new BaseAPI.APIRequestListener<MainCourseListResult>() {
            @Override
            public void onAPIRequestSuccess(MainCourseListResult result) {
                onRequestSuccess(result);
            }

            @Override
            public void onAPIRequestFail(MainCourseListResult result, String errorMessage) {
                onRequestFail(result);
            }
        });
    }

    @Override
    protected boolean isShowTeacherInfo() {
        // Returns false, so rows show course title, time, status and topic.
        return false;
    }

    /**
     * Convenience launcher; it needs only a Context because the screen takes no extras.
     */
    public static void start(Context context){
        context.startActivity(new Intent(context, MoreSignCourseActivity.class));
    }
}
