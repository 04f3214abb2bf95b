/*
 * Shows a read-only preview of a new course schedule and saves it to the server. Everything comes
 * from static fields of AddCourseActivity: the selected course, the start hour and minute, and the
 * lesson-time map. Those fields must be filled before this screen starts, because onCreate reads
 * them directly. bindCourseInfo builds a summary line with the time range highlighted and fills
 * the calendar with one cell per lesson, sorted by date and paired with chapters in order. It also
 * wires the save panel to TeacherAPI.addCourse, which returns RESULT_OK to the caller on success.
 */
package com.melmenex.koreanclass.app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.CreateCourseInfo;
import com.melmenex.koreanclass.core.data.TeacherAPI;
import com.melmenex.koreanclass.view.CalendarView;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 安排课程表.
 */
@SuppressLint("DefaultLocale")
public class CoursePreviewActivity extends StickActionBarActivity {

    private CalendarView mCalendarView;
    private TextView mCourseExtraInfo;
    private View mCourseActionPanel;
    private TextView mCourseActionTxt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_preview_layout);
        mCalendarView = (CalendarView) findViewById(R.id.calendar_view);
        mCalendarView.setIsEditModel(false);

        mCourseExtraInfo = (TextView) findViewById(R.id.course_extra_info);
        mCourseActionPanel = findViewById(R.id.course_action_panel);
        mCourseActionTxt = (TextView) findViewById(R.id.course_action_txt);

        mCalendarView.setIsEditModel(false);
        mCalendarView.setChooseModel(CalendarView.ChooseModel.NONE);
        // The title comes from the shared selection, so mSelectedCourseInfo must be non-null when
        // this screen opens.
        setTitle(AddCourseActivity.mSelectedCourseInfo.getName());
        bindCourseInfo();
    }

    /**
     * After a successful save the caller receives RESULT_OK with the boolean extra "add_course"
     * set to true.
     */
    public static void startForResult(Activity context,int requestCode) {
        context.startActivityForResult(new Intent(context, CoursePreviewActivity.class),requestCode);
    }

    private void bindCourseInfo() {
        final CreateCourseInfo courseInfo = AddCourseActivity.mSelectedCourseInfo;
        // Pads both parts to two digits, so hour 9 and minute 5 give "09:05".
        String starTime = String.format("%02d:%02d",
                AddCourseActivity.mSelectedHour, AddCourseActivity.mSelectedMinute);
        // The end is one hour after the start and wraps past midnight: a 23:30 start gives the
        // range "23:30-00:30".
        int endTime = (AddCourseActivity.mSelectedHour + 1) % 24;
        String time = String.format("%s-%s", starTime, String.format("%02d:%02d",
                endTime, AddCourseActivity.mSelectedMinute));
        // The summary is the price over the number of chapters, taken as the lesson count,
        // followed by the time range.
        String extra = String.format("￥%d/%d课时，授课时间段为%s", (courseInfo.getPrice()),
                (courseInfo.getChapterInfos().size()), time);
        SpannableString spannableString = new SpannableString(extra);
        if (!TextUtils.isEmpty(time)) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xffDA444F);
            // The highlight range is found by searching the whole text. The range sits after the
            // price and lesson count, so its first match is the range itself.
            int start = extra.indexOf(time);
            int end = start + time.length();
            spannableString.setSpan(foregroundColorSpan, start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mCourseExtraInfo.setText(spannableString);

        List<CalendarView.CalendarCell> calendarCells = new ArrayList<CalendarView.CalendarCell>();
        // Only the map's values, which are millisecond timestamps, are used. Sorting them
        // ascending makes the i-th earliest date pair with the i-th chapter.
        final List<Long> lessonTimes = new ArrayList<Long>(AddCourseActivity.mLessonTimeMap.values());
        Collections.sort(lessonTimes);
        for (int i = 0; i < lessonTimes.size(); i++) {
            // Each cell takes the chapter at the same position as its lesson date, so the chapter
            // list is read by lesson index.
            String des = ((ChapterInfo) courseInfo.getChapterInfos().get(i)).getContent();
            calendarCells.add(new CalendarView.CalendarCell(
                    lessonTimes.get(i),des,true,true,false,null));
        }
        mCalendarView.setCalendarCells(calendarCells);

        mCourseActionPanel.setEnabled(true);
        mCalendarView.setIsEditModel(false);
        mCourseActionTxt.setText("保存");
        mCourseActionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onClick(View v) {
                // The server receives the start time as HHmm with no separator, so 9:05 becomes
                // "0905".
                String time = String.format("%02d%02d",
                        AddCourseActivity.mSelectedHour, AddCourseActivity.mSelectedMinute);

                String[] lessons = new String[lessonTimes.size()];
                for (int i = 0; i < lessonTimes.size(); i++) {
                    // Each lesson is sent as a date only; the time of day is carried by the single
                    // shared time string.
                    lessons[i] = TimeUtils.getFormattedTimeFromMills(lessonTimes.get(i),
                            "yyyy-MM-dd");
                }
                TeacherAPI.addCourse(new BaseAPI.APIRequestListener<BaseData >() {
                    @Override
                    public void onAPIRequestSuccess(BaseData data) {
                        // The screen finishes only on success, so it stays open when the request
                        // fails.
                        setResult(RESULT_OK, new Intent().putExtra("add_course", true));
                        ToastUtils.show("添加课程成功");
                        finish();
                    }
                    @Override
                    public void onAPIRequestFail(BaseData data, String message) {
                    }
                },AddCourseActivity.mSelectedCourseInfo.getTextBookId(), time, lessons);
            }
        });
    }

}
