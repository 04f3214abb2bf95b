/*
 * Lets a teacher build a new course schedule: it loads the list of courses that can be added, lets
 * the user pick one, pick a start time and mark lesson days on a calendar, then opens a preview
 * screen. Loading happens once in onCreate with up to five attempts; the first course in the
 * returned list becomes the default, and the screen closes if loading keeps failing or the list is
 * empty. The preview action only goes ahead once at least as many calendar days are selected as
 * the course has chapters. The selected course, time and calendar picks are kept in static fields,
 * which onDestroy clears. When the preview returns with the add flag set, this screen finishes
 * with RESULT_OK for its caller.
 */
package com.melmenex.koreanclass.app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.SimplePopupPanel;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.CreateCourseInfo;
import com.melmenex.koreanclass.core.data.CreateCourseInfoResult;
import com.melmenex.koreanclass.core.data.TeacherAPI;
import com.melmenex.koreanclass.view.CalendarView;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.ActionItem;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.HalfTimePickDialog;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class AddCourseActivity extends StickActionBarActivity {

    /**
     * Matched in onActivityResult so that only the preview screen's return is handled.
     */
    private static final int REQUEST_CODE_VIEW = 23;

    public static final String PARAM_ADD_COURSE = "add_course";

    private List<CreateCourseInfo> mCreateCourseInfos;

    private WaitingDialog mWaitingDialog;
    /**
     * Counts attempts in the current loading run. It is raised before each request and reset to
     * zero when the run ends in success or final failure.
     */
    private int mRequestDataCount = 0;
    private Button mSelectedCourse;
    private Button mStartTime;
    private Button mEndTime;

    private SimplePopupPanel mSimplePopupPanel;

    private TextView mCalendarLabel;
    private CalendarView mCalendarView;

    private HalfTimePickDialog mHalfTimePickDialog;
    /**
     * Static, so these values belong to the class rather than to one screen instance. They are
     * written while the user edits and reset in onDestroy.
     */
    static int mSelectedHour;
    static int mSelectedMinute;
    /**
     * Replaced in onActionEvent by the calendar's selection just before the preview opens.
     */
    static LinkedHashMap<Long, Long> mLessonTimeMap = new LinkedHashMap<Long, Long>();
    static CreateCourseInfo mSelectedCourseInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("添加课程");
        setActionText("预览");
        setContentView(R.layout.add_course_layout);

        mSelectedCourse = (Button) findViewById(R.id.select_course);
        mStartTime = (Button) findViewById(R.id.select_start_time);
        mEndTime = (Button) findViewById(R.id.select_end_time);
        mCalendarView = (CalendarView) findViewById(R.id.course_calendar);
        mCalendarLabel = (TextView) findViewById(R.id.course_calendar_label);

        mSelectedCourse.setOnClickListener(this);
        mStartTime.setOnClickListener(this);

        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setMessage("数据获取中，请稍后...");
        // The dialog stays up for the whole retry run and is dismissed on success, on final
        // failure, or in onPause.
        mWaitingDialog.show();
        requestData();
    }

    private void requestData() {
        // The first call makes the count 1. After failures at counts 1 to 4 the request is
        // repeated, and a failure at count 5 closes the screen, so at most five requests are made.
        mRequestDataCount++;
        TeacherAPI.createCourse(new BaseAPI.APIRequestListener<CreateCourseInfoResult>() {

            @Override
            public void onAPIRequestSuccess(CreateCourseInfoResult createCourseInfoResult) {
                mCreateCourseInfos = createCourseInfoResult.getInfos();
                mRequestDataCount = 0;
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // With no courses there is nothing to pick, so the user is told and the screen closes.
                if (mCreateCourseInfos == null || mCreateCourseInfos.isEmpty()) {
                    ToastUtils.show("暂无可添加的课程");
                    AddCourseActivity.this.finish();
                    return;
                }
                // Defaults are the first course, the current hour and minute 0. For example,
                // opening the screen at 14:37 shows 14:00 to 15:00.
                mSelectedCourseInfo = mCreateCourseInfos.get(0);
                bindCourse();
                mSelectedHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                mSelectedMinute = 0;
                // The label shows the number of chapters, which is also the number of calendar
                // days that must be picked.
                mCalendarLabel.setText(String.format("课时安排(共指定%d课时)", mSelectedCourseInfo.getChapterInfos().size()));
                bindTime();
                bindCalenderView();
            }

            @Override
            public void onAPIRequestFail(CreateCourseInfoResult createCourseInfoResult, String msg) {
                if (mRequestDataCount < 5) {
                    requestData();
                } else {
                    mRequestDataCount = 0;
                    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    AddCourseActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.select_course) {
            // The list is still null until the first request succeeds, so taps before then are
            // ignored.
            if (mCreateCourseInfos == null) {
                return;
            }
            List<ActionItem> actionItems = new ArrayList<ActionItem>();
            for (CreateCourseInfo courseInfo : mCreateCourseInfos) {
                int textBookId = courseInfo.getTextBookId();
                // The entry uses the same text format as bindCourse, so the button matches the
                // popup line that was chosen.
                String title = String.format(
                        "%s %d/%d课时",
                        courseInfo.getName(),
                        courseInfo.getPrice(),
                        courseInfo.getChapterInfos().size());

                // The textbook id is stored as the item id so that onItemClick can look the course
                // back up through getSelectedCourseInfo.
                ActionItem actionItem = new ActionItem(textBookId, 0, title);
                actionItems.add(actionItem);
            }
            ActionItem[] aitems = new ActionItem[actionItems.size()];
            actionItems.toArray(aitems);

            // The popup is the button's width plus 2dp, and the drop-down offsets shift it 1dp
            // left and 2dp down under the button.
            int width = mSelectedCourse.getWidth() + DisplayUtils.dp2px(2);

            ActionItem.OnItemClickListener o = new ActionItem.OnItemClickListener() {

                @Override
                public void onItemClick(ActionItem mi, int position) {
                    CreateCourseInfo info = getSelectedCourseInfo(mi.getId());
                    // Picking the course that is already selected does nothing, so the current
                    // calendar picks are kept. Any other course resets the calendar.
                    if (info.getTextBookId() != mSelectedCourseInfo.getTextBookId()) {
                        mSelectedCourseInfo = info;
                        bindCourse();
                        bindCalenderView();
                    }
                }
            };

            mSimplePopupPanel = new SimplePopupPanel(
                    this,
                    width,
                    R.drawable.bg_card,
                    0xFF8FA1AF,
                    0xFFDADADA,
                    aitems,
                    o);
            mSimplePopupPanel.showAsDropDown(mSelectedCourse, -DisplayUtils.dp2px(1), DisplayUtils.dp2px(2));
        } else if (id == R.id.select_start_time) {
            // The dialog opens on the current values. Only the first listener saves the picked
            // time. The second leaves it unchanged.
            mHalfTimePickDialog = new HalfTimePickDialog(this,
                    mSelectedHour,
                    mSelectedMinute,
                    new BaseDialog.OnButtonClickListener<HalfTimePickDialog>() {
                        @Override
                        public void onClick(HalfTimePickDialog pickDialog) {
                            mSelectedHour = pickDialog.getHour();
                            mSelectedMinute = pickDialog.getMinute();
                            bindTime();
                        }
                    },
                    new BaseDialog.OnButtonClickListener<HalfTimePickDialog>() {
                        @Override
                        public void onClick(HalfTimePickDialog pickDialog) {

                        }
                    });
            mHalfTimePickDialog.show();
        }
    }

    private void bindCalenderView() {
        // Clears earlier picks and caps how many days can be selected at the chapter count, so a
        // course with 8 chapters allows at most 8 days.
        mCalendarView.clearSelect();
        mCalendarView.setIsEditModel(true);
        mCalendarView.setMaxSelect(mSelectedCourseInfo.getChapterInfos().size());
        List<CalendarView.CalendarCell> cells = new ArrayList<CalendarView.CalendarCell>();
        // The calendar is given one cell at the current time, with empty text, no flags set and a
        // null last argument.
        cells.add(new CalendarView.CalendarCell(
                Calendar.getInstance().getTimeInMillis(),
                "", false, false, false, null));
        mCalendarView.setCalendarCells(cells);
    }

    private void bindTime() {
        mStartTime.setText(String.format("%02d:%02d", mSelectedHour, mSelectedMinute));
        // The end is always one hour after the start and wraps past midnight. For example, 23:30
        // gives an end time of 00:30.
        int endHour = (mSelectedHour + 1) % 24;
        mEndTime.setText(String.format("%02d:%02d", endHour, mSelectedMinute));
    }

    private void bindCourse() {
        mSelectedCourse.setText(String.format(
                "%s %d/%d课时", mSelectedCourseInfo.getName(), mSelectedCourseInfo.getPrice(),
                mSelectedCourseInfo.getChapterInfos().size()));
    }

    /**
     * Returns the course whose textbook id matches. If none matches, it falls back to the first
     * course, so it never returns null while the list is non-empty.
     */
    private CreateCourseInfo getSelectedCourseInfo(int id) {
        for (CreateCourseInfo info : mCreateCourseInfos) {
            if (info.getTextBookId() == id) {
                return info;
            }
        }
        return mCreateCourseInfos.get(0);
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        // No course is selected until loading succeeds, so the action does nothing before then.
        if (mSelectedCourseInfo == null) {
            return;
        }
        // For example, a course with 10 chapters and 8 selected days shows a toast asking for all
        // 10 to be filled, and stays on this screen.
        if (mCalendarView.getSelectedCalendar().size() < mSelectedCourseInfo.getChapterInfos().size()) {
            ToastUtils.show(String.format("课时不足，请选满%d个课时", mSelectedCourseInfo.getChapterInfos().size()));
            return;
        }


        // The selected days replace the previous static map, which onDestroy later clears.
        mLessonTimeMap = mCalendarView.getSelectedCalendar();

        CoursePreviewActivity.startForResult(this, REQUEST_CODE_VIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen closes only when the preview returns RESULT_OK with the add flag true. Other
        // returns keep the user here so they can edit.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_VIEW && data != null) {
            boolean bool = data.getBooleanExtra(PARAM_ADD_COURSE, false);
            if (bool) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open dialog or popup so that none stays shown once the screen leaves the
        // foreground.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        if (mSimplePopupPanel != null) {
            mSimplePopupPanel.dismiss();
        }
        if (mHalfTimePickDialog != null && mHalfTimePickDialog.isShowing()) {
            mHalfTimePickDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the chapter list of the selected course object itself, then resets every static
        // field to its empty state.
        if (mSelectedCourseInfo != null) {
            mSelectedCourseInfo.getChapterInfos().clear();
        }
        mSelectedCourseInfo = null;
        if (mLessonTimeMap != null) {
            mLessonTimeMap.clear();
        }
        mLessonTimeMap = null;
        mSelectedHour = 0;
        mSelectedMinute = 0;
    }

    /**
     * The caller gets RESULT_OK through onActivityResult with its own request code when a course
     * has been added.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddCourseActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
