/*
 * Shows a course timetable in a read-only calendar. Items are fetched through ClassAPI and cached
 * in mTimetableItems, so later loads redraw from the cache instead of fetching again. setCourseId
 * must run before onLoadData or updateTimetable, because the request reads mCourseId.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.ClassAPI;
import com.melmenex.koreanclass.core.data.ClassTimetableResult;
import com.melmenex.koreanclass.core.data.TimetableItem;
import com.melmenex.koreanclass.view.CalendarView;
import com.mellatec.common.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ClassTimetableFragment extends BaseFragment {
    private CalendarView mCalendarView;
    private String mCourseId;
    List<TimetableItem> mTimetableItems = new ArrayList<TimetableItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.class_timetable_layout, null, false);
        mCalendarView = (CalendarView) view.findViewById(R.id.calendar_view);
        // NONE choose mode plus edit mode off make the calendar display-only.
        mCalendarView.setChooseModel(CalendarView.ChooseModel.NONE);
        mCalendarView.setIsEditModel(false);
        return view;
    }

    @Override
    protected void onLoadData() {
        // A null or empty list counts as not loaded. An empty timetable from the server is
        // therefore requested again on every load.
        if (mTimetableItems == null || mTimetableItems.isEmpty()) {
            requestTimetable(mCourseId);
        } else {
            mCalendarView.setCalendarCells(TimetableItem.convertTo(mTimetableItems));
        }
    }

    public void setCourseId(String courseId) {
        mCourseId = courseId;
    }

    public void updateTimetable() {
        // This only fetches when nothing is cached. A timetable already held is never refreshed
        // here.
        if (mTimetableItems == null || mTimetableItems.isEmpty()) {
            requestTimetable(mCourseId);
        }
    }

    private void requestTimetable(String courseId) {
        ClassAPI.requestTimetable(courseId, new BaseAPI.APIRequestListener<ClassTimetableResult>() {
            @Override
            public void onAPIRequestSuccess(ClassTimetableResult classTimetableResult) {
                List<TimetableItem> infos = classTimetableResult.getInfos();
                // If the view is gone or not yet created when the reply arrives, the result is
                // neither cached nor drawn, so the next load fetches again.
                if (mCalendarView != null) {
                    mTimetableItems = infos;
                    mCalendarView.setCalendarCells(TimetableItem.convertTo(mTimetableItems));
                }
            }

            @Override
            public void onAPIRequestFail(ClassTimetableResult classTimetableResult, String error) {

            }
        });
    }
}
