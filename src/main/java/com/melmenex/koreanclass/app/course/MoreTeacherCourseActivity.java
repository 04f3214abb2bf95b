/*
 * Lists other teachers' courses by plugging CourseAPI.requestTeacherList into the paging flow of
 * MoreCourseActivity, with rows shown in course mode.
 */
package com.melmenex.koreanclass.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.MainCourseListResult;

public class MoreTeacherCourseActivity extends MoreCourseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("其他老师课程");
    }

    @Override
    protected void requestData(int offsetId) {
        // Calling super first sets the footer to loading; success and failure are passed to the
        // base class, which merges pages using offsetId.
        super.requestData(offsetId);
        CourseAPI.requestTeacherList(offsetId, new BaseAPI.APIRequestListener<MainCourseListResult>() {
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
        // Returns false, so rows show course fields instead of the nickname, intro and rating
        // layout.
        return false;
    }

    /**
     * Convenience launcher; the screen reads no Intent extras.
     */
    public static void start(Context context){
        context.startActivity(new Intent(context,MoreTeacherCourseActivity.class));
    }
}
