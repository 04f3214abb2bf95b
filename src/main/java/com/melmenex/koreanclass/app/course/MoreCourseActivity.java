/*
 * Shows a paged, pull-to-refresh list of courses, with the data source and row style chosen by
 * subclasses. onCreate builds the list, a "load more" footer and a full-screen loading/retry view,
 * then calls requestData for offset 0. Subclasses override requestData to call an API and report
 * back through onRequestSuccess or onRequestFail. mOffsetId is the paging cursor they share: 0
 * means start over, and each success replaces it with the offset the server returns.
 * MoreCourseAdapter lays out each row according to isShowTeacherInfo, and tapping a row opens the
 * course detail screen.
 */
package com.melmenex.koreanclass.app.course;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomActivity;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomManager;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.MainCourseInfo;
import com.melmenex.koreanclass.core.data.MainCourseListResult;
import com.melmenex.koreanclass.core.data.TeacherInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.view.RateView;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dragupdatelist.DragUpdateHelper;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ListViewUtils;
import com.mellatec.common.view.BottomMore;
import com.mellatec.common.view.DataLoadView;

import java.util.ArrayList;
import java.util.List;

public abstract class MoreCourseActivity extends StickActionBarActivity
        implements DragUpdateHelper.OnStartRefreshListener, AdapterView.OnItemClickListener {
    private DragUpdateListView mDragUpdateListView;
    private BottomMore mBottomMore;
    private MoreCourseAdapter mMoreCourseAdapter;

    /**
     * Cursor sent with the next request; 0 restarts from the first page and makes the next success
     * clear mMainCourseInfos.
     */
    private int mOffsetId;
    private DataLoadView mDataLoadView;

    /**
     * Holds every page received since the last restart; the adapter gets this same list on each
     * success, and onRequestFail checks whether it is empty to choose between the error view and
     * keeping rows visible.
     */
    private List<MainCourseInfo> mMainCourseInfos = new ArrayList<MainCourseInfo>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_course_layout);

        mDragUpdateListView = (DragUpdateListView) findViewById(R.id.more_course_listview);
        // A retry from the full-screen error view restarts paging at offset 0 and shows the
        // loading state again.
        mDataLoadView = new DataLoadView(this, new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                mDataLoadView.startLoading(null);
                mOffsetId = 0;
                requestData(mOffsetId);
            }
        }, (ViewGroup) getContentView());

        // A footer tap loads the next page, using the cursor left by the last success.
        mBottomMore = new BottomMore(getLayoutInflater(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData(mOffsetId);
            }
        });
        mBottomMore.update(DataRequestStatus.IDLE);
        mDragUpdateListView.addFooterView(mBottomMore.getView());

        mMoreCourseAdapter = new MoreCourseAdapter(this);
        mDragUpdateListView.setAdapter(mMoreCourseAdapter);
        mDragUpdateListView.setOnStartRefreshListener(this);
        mDragUpdateListView.setOnItemClickListener(this);

        // First load: reset the cursor and show the loading view before the request goes out.
        mOffsetId = 0;
        mDataLoadView.startLoading(null);
        requestData(mOffsetId);


    }

    /**
     * The base version only sets the footer to loading; subclasses call super, then start the real
     * request and finish with onRequestSuccess or onRequestFail.
     */
    protected void requestData(final int offsetId) {
        mBottomMore.update(DataRequestStatus.STARTED);
    }

    protected void onRequestSuccess(final MainCourseListResult result) {
        // The list is cleared based on the cursor before it is overwritten, so a refresh or retry
        // (offset 0) replaces the list while a footer load appends to it.
        if (mOffsetId == 0) {
            mMainCourseInfos.clear();
        }

        // getExtra() is used without a null check, so both the result and its extra must be
        // non-null.
        mOffsetId = result.getExtra().getOffsetId();
        List<MainCourseInfo> mainCourseInfos = result.getInfos();
        // A null or empty page sets the footer to COMPLETE and leaves the list and adapter
        // untouched.
        if (mainCourseInfos != null && mainCourseInfos.size() > 0) {
            if (mBottomMore != null) {
                mBottomMore.update(DataRequestStatus.SUCCESSFUL);
            }
            mMainCourseInfos.addAll(mainCourseInfos);
            if (mMoreCourseAdapter != null) {
                mMoreCourseAdapter.setDatas(mMainCourseInfos);
            }

        } else {
            if (mBottomMore != null) {
                mBottomMore.update(DataRequestStatus.COMPLETE);
            }
        }

        if (mDataLoadView != null) {
            mDataLoadView.loadSuccess();
        }

        if (mDragUpdateListView != null) {
            mDragUpdateListView.stopRefresh();
        }

        // A returned cursor of 0 or below means there are no more pages and overrides the
        // SUCCESSFUL state set above; for example, a page of 10 rows that comes back with offset 0
        // still ends as COMPLETE.
        if (mOffsetId <= 0 && mBottomMore != null) {
            mBottomMore.update(DataRequestStatus.COMPLETE);
        }
    }

    protected void onRequestFail(final BaseData result) {
        if (mBottomMore != null) {
            mBottomMore.update(DataRequestStatus.FAILED);
        }

        if (mDataLoadView != null) {
            // The full-screen error appears only when nothing has loaded yet; otherwise the rows
            // stay visible and the footer shows FAILED so the user can tap to retry.
            if (mMainCourseInfos.isEmpty()) {
                mDataLoadView.loadFail(null);
            } else {
                mDataLoadView.loadSuccess();
            }
        }

        if (mDragUpdateListView != null) {
            mDragUpdateListView.stopRefresh();
        }
    }

    @Override
    public void onStartRefreshEvent() {
        // Pull-to-refresh restarts from offset 0, which makes the next success replace the list
        // instead of appending to it.
        mOffsetId = 0;
        requestData(mOffsetId);
    }

    @Override

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header rows, so the helper converts them to an adapter index; a
        // negative result is ignored, so taps that do not map to a row do nothing.
        int headerCount = mDragUpdateListView.getHeaderViewsCount();
        int pos = ListViewUtils.getValidListViewItemPosition(headerCount, position, mMoreCourseAdapter.getCount());
        if (pos >= 0) {
            MainCourseInfo mainCourseInfo = mMoreCourseAdapter.getItem(pos);
            System.out.println("坑无止境====================" + mainCourseInfo.getmCourseId());
            CourseDetailActivity.start(this, mainCourseInfo.getmCourseId(),
                    mainCourseInfo.getTitle(), false);
        }


    }

    /**
     * Builds one row per MainCourseInfo and switches fields between course mode and teacher mode
     * using isShowTeacherInfo.
     */
    class MoreCourseAdapter extends BaseDataAdapter<MainCourseInfo> {

        public MoreCourseAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            // The holder is stored in the view's tag so recycled rows skip the findViewById
            // lookups.
            View item = inflater.inflate(R.layout.main_course_item_layout, null, false);
            item.setTag(new MainCourseItemHolder(item));
            return item;
        }

        @Override
        protected void onBindItemView(final View viewItem, final MainCourseInfo mainCourseInfo, int position, ViewGroup parent) {

            MainCourseItemHolder holder = (MainCourseItemHolder) viewItem.getTag();


            // The avatar is requested as a 90dp square, with the default avatar as a placeholder.
            int size = DisplayUtils.dp2px(90);
            ImageCacheUtils.requestImage(holder.mAvatar, mainCourseInfo.getAvatar(), size, size,
                    R.drawable.icon_avatar_default);
            // Teacher mode shows nickname, intro, learner count and rating; course mode shows
            // title, time, status and topic.
            holder.mTime.setVisibility(isShowTeacherInfo() ? View.GONE : View.VISIBLE);
            holder.mStatus.setVisibility(isShowTeacherInfo() ? View.GONE : View.VISIBLE);
            holder.mIssue.setVisibility(isShowTeacherInfo() ? View.GONE : View.VISIBLE);
            holder.mIntro.setVisibility(isShowTeacherInfo() ? View.VISIBLE : View.GONE);
            holder.mPeopleCount.setVisibility(isShowTeacherInfo() ? View.VISIBLE : View.GONE);
            holder.mRateView.setVisibility(isShowTeacherInfo() ? View.VISIBLE : View.GONE);


            holder.mBottomLine.setVisibility(View.VISIBLE);

            holder.mTitle.setText(isShowTeacherInfo() ? mainCourseInfo.getNickname() : mainCourseInfo.getTitle());
            holder.mTime.setText(String.format("上课时间:%s",mainCourseInfo.getLessonTimeDes()));
            holder.mStatus.setText(mainCourseInfo.getStatusName());
            holder.mIssue.setText(String.format("主题：%s", mainCourseInfo.getIssueTitle()));
            holder.mIntro.setText(mainCourseInfo.getDesc());
            // Both counters go through Integer.parseInt, so a student count or rate that is not
            // numeric throws NumberFormatException during bind.
            holder.mPeopleCount.setText(String.format("%d人学习过", Integer.parseInt(mainCourseInfo.getStudentCount())));
            holder.mRateView.setRate(Integer.parseInt(mainCourseInfo.getRate()));
            // A course status string of "1" shows the animated active icon, but only in course
            // mode; getCourseStatus must not be null.
            if (mainCourseInfo.getCourseStatus().equals(String.valueOf(1)) && !isShowTeacherInfo()) {
                holder.mActiveIcon.setVisibility(View.VISIBLE);
                // Each bind loads and starts its own AnimationDrawable for this row.
                AnimationDrawable animationDrawable = (AnimationDrawable) MoreCourseActivity.this.getResources().getDrawable(R.drawable.icon_room_active);
                holder.mActiveIcon.setImageDrawable(animationDrawable);
                animationDrawable.start();
            } else {
                // The else branch hides the icon so a recycled row does not keep the previous
                // course's icon.
                holder.mActiveIcon.clearAnimation();
                holder.mActiveIcon.setVisibility(View.GONE);
            }

            // An avatar tap opens the teacher profile, built from this row's course data.
            holder.mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherInfoActivity.start(MoreCourseActivity.this, TeacherInfo.from(mainCourseInfo));
                }
            });

            // The entry button is hidden when the status is "0" or in teacher mode.
            holder.mEntryButton
                    .setVisibility(mainCourseInfo.getCourseStatus().equals(String.valueOf(0)) ||
                            isShowTeacherInfo() ? View.GONE : View.VISIBLE);
            holder.mEntryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entry requires a logged-in user; if checkLogin returns false, the tap does
                    // nothing here.
                    if (AccountManager.instance().checkLogin(MoreCourseActivity.this)) {

                        // The course's own teacher goes straight into the classroom.
                        if (AccountManager.instance().getUserInfo().getUserId().equals(mainCourseInfo.getTeacherUserId())) {
                            ClassRoomActivity.start(MoreCourseActivity.this, mainCourseInfo.getmCourseId());
                            return;
                        } else if (!ClassRoomManager.instance()
                                .checkShowFreeLessonDialog(
                                        MoreCourseActivity.this, mainCourseInfo.getmCourseId(),
                                        new ClassRoomManager.OnFreeLessonConsumeListener() {
                                            @Override
                                            public void onFreeLessonConsume() {
                                                ClassRoomActivity.start(MoreCourseActivity.this, mainCourseInfo.getmCourseId());
                                            }
                                        }
                                )
                                ) {
                            // Reached when checkShowFreeLessonDialog returns false; when it
                            // returns true, entering is left to the listener's onFreeLessonConsume
                            // callback.
                            ClassRoomActivity.start(MoreCourseActivity.this, mainCourseInfo.getmCourseId());
                        }
                    }
                }
            });
        }
    }

    /**
     * Selects the row mode; it is read on every bind, so it should stay constant for a screen.
     */
    protected abstract boolean isShowTeacherInfo();

    /**
     * Caches the row's child views, looked up once when the row is inflated.
     */
    class MainCourseItemHolder {
        private View mBottomLine;
        private ImageView mAvatar;
        private ImageView mActiveIcon;
        private TextView mTitle;
        private TextView mEntryButton;
        private TextView mStatus;
        private TextView mTime;
        private TextView mIssue;
        private TextView mIntro;
        private TextView mPeopleCount;
        private RateView mRateView;

        public MainCourseItemHolder(View parent) {
            mBottomLine =             parent.findViewById(R.id.main_item_bottom_line);
            mAvatar = (ImageView) parent.findViewById(R.id.teacher_cover);
            mActiveIcon = (ImageView) parent.findViewById(R.id.active_icon);
            mEntryButton = (TextView) parent.findViewById(R.id.course_entry);
            mTime = (TextView) parent.findViewById(R.id.course_time);
            mTitle = (TextView) parent.findViewById(R.id.course_title);
            mStatus = (TextView) parent.findViewById(R.id.course_status);
            mIssue = (TextView) parent.findViewById(R.id.course_issue);
            mIntro = (TextView) parent.findViewById(R.id.course_intro);
            mPeopleCount = (TextView) parent.findViewById(R.id.course_people);
            mRateView = (RateView) parent.findViewById(R.id.course_rate);
        }
    }

}
