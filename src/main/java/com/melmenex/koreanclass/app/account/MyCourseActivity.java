/*
 * Shows the logged-in user's courses in a list and sends taps to course detail, teacher info,
 * lesson preparation or the classroom. requestMyCourse fetches two lists, teacher courses and then
 * signed courses, and merges them into mMainCourseInfos in that order. It records the signed
 * course ids in mSignedCourseMap and hands the merged list to MyCourseAdapter. The adapter reads
 * mSignedCourseMap while binding, so the map must be refilled before setDatas, as the success
 * callback does. Click handlers share the inherited mIsClickEnable flag and turn it off after each
 * launch, so a second tap does nothing until the flag is set back to true.
 */
package com.melmenex.koreanclass.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.CourseDetailActivity;
import com.melmenex.koreanclass.app.course.MoreSignCourseActivity;
import com.melmenex.koreanclass.app.course.TeacherInfoActivity;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.MainCourseInfo;
import com.melmenex.koreanclass.core.data.TeacherInfo;
import com.melmenex.koreanclass.core.data.UserCourseResult;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.view.RateView;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ListViewUtils;
import com.mellatec.common.view.DataLoadView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCourseActivity extends StickActionBarActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code passed to AddCourseActivity; onActivityResult reloads the list only when a
     * result arrives with this code and RESULT_OK.
     */
    private static final int REQUESTCODE_ADD_COURSE = 43;

    private ListView mListView;
    private MyCourseAdapter mMyCourseAdapter;
    /**
     * Merged list backing the adapter; it is cleared and refilled on each successful request.
     */
    private List<MainCourseInfo> mMainCourseInfos = new ArrayList<>();
    /**
     * Keys and values are both course ids of signed courses; only key presence is checked, to
     * choose the preparation entry over the classroom.
     */
    private HashMap<String, String> mSignedCourseMap = new HashMap<>();
    private DataLoadView mDataLoadView;
    private View mNoCoursePanel;
    private Button mNoCourseAction;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的课程");
        setContentView(R.layout.my_course_layout);

        // Only a logged-in user whose user type string equals "1" gets the action button;
        // onActionEvent opens the add-course screen from it.
        if (AccountManager.instance().isLogin() && AccountManager.instance().getUserInfo().getUserType().equals
                (String.valueOf(1))) {
            setActionText("添加课程");
        }
        mNoCoursePanel = findViewById(R.id.no_course_panel);
        mNoCourseAction = (Button) findViewById(R.id.go_order_course);
        mListView = (ListView) findViewById(R.id.my_course_listview);
        mListView.setOnItemClickListener(this);
        mMyCourseAdapter = new MyCourseAdapter(this);
        mListView.setAdapter(mMyCourseAdapter);
        // The load view wraps the content view. Its reload callback restarts the loading state and
        // repeats the request, and requestMyCourse tells it about success or failure.
        mDataLoadView = new DataLoadView(this, new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                mDataLoadView.startLoading(null);
                requestMyCourse();
            }
        }, (ViewGroup) getContentView());
        // Hidden until a successful response shows the merged list is empty.
        mNoCoursePanel.setVisibility(View.GONE);
        mNoCourseAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreSignCourseActivity.start(MyCourseActivity.this);
            }
        });
        requestMyCourse();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The raw position counts header views; the helper maps it to an adapter index, and a
        // negative result is treated as no item.
        position = ListViewUtils.getValidListViewItemPosition(mListView.getHeaderViewsCount(), position,
                mMyCourseAdapter.getCount());
        if (position >= 0 && mIsClickEnable) {
            MainCourseInfo courseInfo = mMyCourseAdapter.getItem(position);
            CourseDetailActivity.start(this, courseInfo.getmCourseId(), courseInfo.getTitle(), true);
            setIsClickEnable(false);
        }
    }

    class MyCourseAdapter extends BaseDataAdapter<MainCourseInfo> {
        public MyCourseAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.my_course_item, null, false);
            view.setTag(new MyCourseHolder(view));
            return view;
        }

        @Override
        protected void onBindItemView(View convertView, final MainCourseInfo courseInfo, int position, ViewGroup
                parent) {
            MyCourseHolder courseHolder = (MyCourseHolder) convertView.getTag();
            // Avatars are requested at 90dp converted to pixels for both width and height, with
            // the default avatar drawable as placeholder.
            int width = DisplayUtils.dp2px(90);
            ImageCacheUtils.requestImage(courseHolder.mAvatar, courseInfo.getAvatar(), width, width, R.drawable
                    .icon_avatar_default);
            // Row views are recycled, so every visibility is set again on each bind instead of
            // being assumed from the layout.
            courseHolder.mTime.setVisibility(View.VISIBLE);
            courseHolder.mStatus.setVisibility(View.VISIBLE);
            courseHolder.mIssue.setVisibility(View.VISIBLE);
            courseHolder.mIntro.setVisibility(View.GONE);
            courseHolder.mPeopleCount.setVisibility(View.GONE);
            courseHolder.mRateView.setVisibility(View.GONE);
            courseHolder.mBottomLine.setVisibility(View.VISIBLE);
            courseHolder.mTitle.setText(courseInfo.getTitle());
            courseHolder.mTime.setText(String.format("上课时间:%s", courseInfo.getLessonTimeDes()));
            courseHolder.mStatus.setText(courseInfo.getStatusName());
            // The sign count arrives as a string and is parsed before formatting; a value that is
            // not an integer makes parseInt throw NumberFormatException.
            courseHolder.mIssue.setText(String.format("%d人报名", Integer.parseInt(courseInfo.getSignCount())));
            // Course status "1" shows the animated active icon, fetching and starting a fresh
            // AnimationDrawable on each bind; any other status hides the icon.
            if (courseInfo.getCourseStatus().equals(String.valueOf(1))) {
                courseHolder.mActiveIcon.setVisibility(View.VISIBLE);
                AnimationDrawable frameAnim = (AnimationDrawable) getResources().getDrawable(R.drawable
                        .icon_room_active);
                courseHolder.mActiveIcon.setImageDrawable(frameAnim);
                frameAnim.start();
            } else {
                courseHolder.mActiveIcon.clearAnimation();
                courseHolder.mActiveIcon.setVisibility(View.GONE);
            }
            courseHolder.mAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsClickEnable) {
                        TeacherInfoActivity.start(MyCourseActivity.this, TeacherInfo.from(courseInfo));
                        setIsClickEnable(false);
                    }
                }
            });
            //当老师登录
            courseHolder.mEntryButton.setVisibility(((AccountManager.instance().isLogin() && AccountManager.instance()
                    .getUserInfo().getUserId().equals(courseInfo.getTeacherUserId()) && !courseInfo.isCourseOver()) ||
                    !courseInfo.isCourseOver()) ? View.VISIBLE : View.GONE);
            // Signed courses still in status "0" get the preparation background and label; courses
            // absent from the signed map, or in any other status, get the classroom style.
            if (mSignedCourseMap.containsKey(courseInfo.getmCourseId()) && courseInfo.getCourseStatus().equals
                    (String
                            .valueOf(0))) {
                courseHolder.mEntryButton.setBackgroundResource(R.drawable.bg_mycourse_prepare);
                courseHolder.mEntryButton.setText("课前预习");
            } else {
                courseHolder.mEntryButton.setBackgroundResource(R.drawable.bg_button);
                courseHolder.mEntryButton.setText("进入课堂");
            }
            // The click handler repeats the same signed-and-status-"0" test used for the label, so
            // the label and the destination match; change both together.
            courseHolder.mEntryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsClickEnable) {
                        // Routing runs only when checkLogin returns true, yet the click flag is
                        // switched off either way.
                        if (AccountManager.instance().checkLogin(MyCourseActivity.this)) {
                            if (mSignedCourseMap.containsKey(courseInfo.getmCourseId()) && courseInfo.getCourseStatus
                                    ().equals(String
                                            .valueOf(0))) {
                                CoursePrepareActivity.start(MyCourseActivity.this, courseInfo.getmCourseId());
                            } else {
                                // network type 2 is Wi-Fi; warn before using mobile data
                                if (EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type()
                                        != 2) {
                                    // On a usable non-Wi-Fi network the user must confirm first;
                                    // the classroom opens only from the confirm button, and cancel
                                    // does nothing.
                                    DialogUtils.showMessageDialog(MyCourseActivity.this, "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new
                                            BaseDialog
                                                    .OnButtonClickListener<MessageDialog>() {

                                        @Override
                                        public void onClick(MessageDialog result) {
                                            ClassRoomActivity.start(MyCourseActivity.this, courseInfo.getmCourseId());
                                        }
                                    }, "取消", null);
                                } else {
                                    // With no usable network, or on Wi-Fi, the classroom opens
                                    // directly without a prompt.
                                    ClassRoomActivity.start(MyCourseActivity.this, courseInfo.getmCourseId());
                                }
                            }
                        }
                        setIsClickEnable(false);
                    }
                }
            });
        }
    }

    /**
     * Holds a row's child views, looked up once per inflated row so that binding skips repeated
     * findViewById calls.
     */
    class MyCourseHolder {
        private View mBottomLine;
        private ImageView mAvatar;
        private ImageView mActiveIcon;
        private TextView mTitle;
        private TextView mIntro;
        private TextView mStatus;
        private RateView mRateView;
        private TextView mTime;
        private TextView mIssue;
        private TextView mPeopleCount;
        private TextView mEntryButton;

        public MyCourseHolder(View convertView) {
            mBottomLine = convertView.findViewById(R.id.main_item_bottom_line);
            mAvatar = (ImageView) convertView.findViewById(R.id.teacher_cover);
            mActiveIcon = (ImageView) convertView.findViewById(R.id.active_icon);
            mEntryButton = (TextView) convertView.findViewById(R.id.course_entry);
            mTime = (TextView) convertView.findViewById(R.id.course_time);
            mTitle = (TextView) convertView.findViewById(R.id.course_title);
            mStatus = (TextView) convertView.findViewById(R.id.course_status);
            mIssue = (TextView) convertView.findViewById(R.id.course_issue);
            mIntro = (TextView) convertView.findViewById(R.id.course_intro);
            mPeopleCount = (TextView) convertView.findViewById(R.id.course_people);
            mRateView = (RateView) convertView.findViewById(R.id.course_rate);
        }
    }

    /**
     * Launch helper with no extras; the screen loads its data from the API.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MyCourseActivity.class));
    }

    private void requestMyCourse() {
        CourseAPI.requestUserCourse(new BaseAPI.APIRequestListener<UserCourseResult>() {
            @Override
            public void onAPIRequestSuccess(UserCourseResult result) {
                if (mDataLoadView != null) {
                    mDataLoadView.loadSuccess();
                }
                // mySignCourses holds getTeacherCourses and courseInfos holds getSignCourses; the
                // teacher courses go first in the merged list.
                final List<MainCourseInfo> mySignCourses = result.getUserCourseWrap().getTeacherCourses();
                final List<MainCourseInfo> courseInfos = result.getUserCourseWrap().getSignCourses();
                // Both collections are cleared before refilling, so a reload replaces the rows
                // instead of appending to them.
                mMainCourseInfos.clear();
                mSignedCourseMap.clear();
                if (mySignCourses != null && mySignCourses.size() > 0) {
                    mMainCourseInfos.addAll(mySignCourses);
                }
                if (courseInfos != null && courseInfos.size() > 0) {
                    mMainCourseInfos.addAll(courseInfos);
                    // Only signed courses enter the map, so a teacher course gets the classroom
                    // entry unless the same id also appears among the signed ones.
                    for (MainCourseInfo item : courseInfos) {
                        mSignedCourseMap.put(item.getmCourseId(), item.getmCourseId());
                    }
                }
                // The empty panel shows when both lists are null or empty.
                mNoCoursePanel.setVisibility(mMainCourseInfos.isEmpty() ? View.VISIBLE : View.GONE);
                mMyCourseAdapter.setDatas(mMainCourseInfos);
            }

            @Override
            public void onAPIRequestFail(UserCourseResult result, String errMsg) {
                // On failure the previous list stays as it was; only the load view switches to its
                // failure state with reload.
                if (mDataLoadView != null) {
                    mDataLoadView.loadFail(null);
                }
            }
        });
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        // Started for a result so that onActivityResult can refresh the list.
        AddCourseActivity.startForResult(this, REQUESTCODE_ADD_COURSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results leave the list untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUESTCODE_ADD_COURSE) {
                requestMyCourse();
            }
        }
    }
}
