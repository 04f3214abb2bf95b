/*
 * Builds the main course screen: a banner gallery on top and a stack of course cards below, both
 * filled from one CourseAPI.requestMainData call. A request is made on first load while no banners
 * are held, on pull-to-refresh, on the reload button of the load view, and on every login or
 * logout reported through the account observer. A successful response replaces the banner list and
 * the five course lists, then bindView clears the card container and rebuilds it. Banner taps are
 * routed by banner type, and card taps lead to the classroom, lesson preparation, course detail or
 * teacher pages. The observer is registered in onCreate and removed in onDestroy, so the pair must
 * stay together.
 */
package com.melmenex.koreanclass.app.course;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.CoursePrepareActivity;
import com.melmenex.koreanclass.app.component.SimplePopupPanel;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomActivity;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomManager;
import com.melmenex.koreanclass.app.extra.AdvanceActivity;
import com.melmenex.koreanclass.app.plaza.chatroom.ChatRoomActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.BannerInfo;
import com.melmenex.koreanclass.core.data.ChannelInfo;
import com.melmenex.koreanclass.core.data.MainCourseInfo;
import com.melmenex.koreanclass.core.data.MainDataResult;
import com.melmenex.koreanclass.core.data.TeacherInfo;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.view.RateView;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.fragment.StickActionBarFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.view.DataLoadView;
import com.mellatec.common.view.PosterGallery;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the course tab; it listens to account changes so the course lists follow the
 * logged-in user.
 */
public class MainCourseFragment extends StickActionBarFragment implements AccountManager.AccountObserver {

    private static final int REQUEST_CODE_APPLY_TEACHER = 12;

    private PullToRefreshScrollView mPullToRefreshScrollView;

    private PosterGallery mPosterGallery;
    private LinearLayout mCourseViewGroup;
    private DataLoadView mDataLoadView;

    /**
     * Banner data shared by the gallery adapter, the click listener and onLoadData; an empty list
     * is read as "nothing loaded yet" and triggers a fresh request.
     */
    private List<BannerInfo> mBannerInfos = new ArrayList<BannerInfo>();
    /**
     * Each course list is replaced wholesale by the server's list on success, so any of them may
     * become null; bindView checks each one for null and for size before drawing it.
     */
    private List<MainCourseInfo> mUserCourseInfos = new ArrayList<MainCourseInfo>();
    private List<MainCourseInfo> mTeacherCourseInfos = new ArrayList<MainCourseInfo>();
    private List<MainCourseInfo> mClassCourseInfos = new ArrayList<MainCourseInfo>();
    private List<MainCourseInfo> mSignCourseInfos = new ArrayList<MainCourseInfo>();
    private List<MainCourseInfo> mOtherTeacherCourseInfos = new ArrayList<MainCourseInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so login and logout events re-request
        // data for as long as the fragment exists, even while its view is gone.
        AccountManager.instance().registerAccountObserver(this);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent and no attach; the caller receives the root and places it.
        View contentView = inflater.inflate(R.layout.main_course_layout, null, false);
        mPullToRefreshScrollView = (PullToRefreshScrollView) contentView.findViewById(R.id.pulltorefreshscroll_view);
        mPosterGallery = (PosterGallery) contentView.findViewById(R.id.poster_gallery);
        mCourseViewGroup = (LinearLayout) contentView.findViewById(R.id.course_viewgroup);

        // A pull only starts the request; the spinner is stopped by onRefreshComplete in both the
        // success and the failure callbacks.
        mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                requestMainData();
            }
        });

        mPosterGallery.setOnPosterClickListener(new PosterGallery.OnPosterItemClickListener() {
            @Override
            public void onPosterItemClick(int position) {
                // The position indexes mBannerInfos directly, so the gallery count must come from
                // the same list, as the adapter's getCount does.
                final BannerInfo bannerInfo = mBannerInfos.get(position);
                // Routes by banner type, using the banner id as the target id. Types 2 and 3 first
                // require login, type 1 opens the banner URL, and types 4 to 7 open their pages
                // with no login check. Any other type does nothing.
                switch (bannerInfo.getType()) {
                    case 1:
                        try {
                            // A URL with no app able to handle it throws
                            // ActivityNotFoundException; catching it keeps the tap from crashing
                            // the screen.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(bannerInfo.getUrl())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        if (AccountManager.instance().checkLogin(getActivity())) {
                            // When checkShowFreeLessonDialog returns true, the classroom opens
                            // only through onFreeLessonConsume; when it returns false, the
                            // classroom opens right away in the branch below. Both paths use the
                            // banner id as the course id.
                            if (!ClassRoomManager.instance().checkShowFreeLessonDialog(getActivity(), String.valueOf(bannerInfo.getId()), new ClassRoomManager.OnFreeLessonConsumeListener() {
                                @Override
                                public void onFreeLessonConsume() {
                                    ClassRoomActivity.start(getActivity(), String.valueOf(bannerInfo.getId()));
                                }
                            })) {
                                ClassRoomActivity.start(getActivity(), String.valueOf(bannerInfo.getId()));
                            }
                        }
                        break;
                    case 3:
                        if (AccountManager.instance().checkLogin(getActivity())) {
                            ChannelInfo channelInfo = new ChannelInfo();
                            channelInfo.setId(bannerInfo.getId());
                            // Started for result on the host activity with request code 1, so any
                            // result goes to the activity, not to this fragment.
                            ChatRoomActivity.startForResult(getActivity(), channelInfo, 1);
                        }
                        break;
                    case 4:
                        // A TeacherInfo holding only the banner id is passed, so the teacher page
                        // works from that id.
                        TeacherInfo teacherInfo = new TeacherInfo();
                        teacherInfo.setId(bannerInfo.getId());
                        TeacherInfoActivity.start(getActivity(), teacherInfo);
                        break;
                    case 5:
                        // Passes an empty title, since a banner carries only an id.
                        CourseDetailActivity.start(getActivity(), String.valueOf(bannerInfo.getId()),"",false);
                        break;
                    case 6:
                        // Does not start anything itself; it sends a broadcast with this action,
                        // and only a receiver registered for it reacts.
                        getActivity().sendBroadcast(new Intent("action_show_video_list"));
                        break;
                    case 7:
                        CourseIntroActivity.start(getActivity());
                        break;
                }
            }
        });

        // Each poster is a freshly inflated ImageView; nothing is recycled, so getItemView may be
        // called again for the same position.
        mPosterGallery.setAdapter(new PosterGallery.Adapter() {
            @Override
            public View getItemView(int position, ViewGroup parent) {
                ImageView contentView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.poster_item_layout, null, false);

                BannerInfo bannerInfo = mBannerInfos.get(position);
                // The image is requested at full screen width and the banner_height dimension,
                // with 0 as the placeholder argument.
                ImageCacheUtils.requestImage(contentView, bannerInfo.getImage(), DisplayUtils.getWidthPixels(), (int) getResources().getDimension(R.dimen.banner_height), 0);
                return contentView;
            }

            @Override
            public int getCount() {
                return mBannerInfos.size();
            }
        });
        // The adapter reads mBannerInfos on demand, so the gallery must be notified after every
        // change to that list.
        mPosterGallery.notifyDataSetChanged();

        // The load view is attached to the content root and covers it during loading and failure;
        // reload shows the spinner again before re-requesting.
        mDataLoadView = new DataLoadView(getActivity(), new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                mDataLoadView.startLoading(null);
                requestMainData();
            }
        }, (ViewGroup) contentView);

        // The action button opens quick apply, handled in onActionEvent.
        setActionText("快速报名");
        // Replaces the back arrow and its word with the profile entry, to match the onBackEvent override.
        getBackView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_profile_entry, 0, 0, 0);
        getBackView().setText("我的");

        return contentView;
    }

    //判断是否为当前登录的是否为学生
    //1:老师  2:学生
    private boolean isStudentLogin() {
        // Compares the type as a string, so only the exact text "2" counts; a null user info or a
        // null type throws.
        return AccountManager.instance().getUserInfo().getUserType().equals(String.valueOf(2));
    }

    //判断是否为（老师）当前登录的是否为老师账号
    private boolean isTeacherLogin() {
        return AccountManager.instance().getUserInfo().getUserType().equals(String.valueOf(1));
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        // Quick apply opens only after checkLogin returns true for the current activity.
        if (AccountManager.instance().checkLogin(getActivity())) {
            QuickApplyActivity.start(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup panel is closed on pause so it does not stay over the screen after the
        // fragment leaves the foreground.
        if (mSimplePopupPanel != null) {
            mSimplePopupPanel.dismiss();
        }
    }

    SimplePopupPanel mSimplePopupPanel;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the account manager would keep
        // calling a destroyed fragment.
        AccountManager.instance().unregisterAccountObserver(this);
    }

    @Override
    protected void onBackEvent() {
        // The back button opens AdvanceActivity instead of going back, matching the profile icon
        // set on the back view.
        AdvanceActivity.start(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("课程老师");
    }

    @Override
    protected void onLoadData() {
        // Banners serve as the loaded marker: with none, the spinner starts and a request is made;
        // otherwise the held data is shown with no new request.
        if (mBannerInfos == null || mBannerInfos.isEmpty()) {
            mDataLoadView.startLoading(null);
            requestMainData();
        } else {
            mDataLoadView.loadSuccess();
            if (mBannerInfos == null || mBannerInfos.isEmpty()) {
                mPosterGallery.setVisibility(View.GONE);
            } else {
                // Reached only with a non-empty banner list, so the gallery is shown and redrawn
                // from the held data.
                mPosterGallery.setVisibility(View.VISIBLE);
                mPosterGallery.notifyDataSetChanged();
            }
        }
    }

    private void requestMainData() {
        CourseAPI.requestMainData(new BaseAPI.APIRequestListener<MainDataResult>() {
            @Override
            public void onAPIRequestSuccess(MainDataResult mainDataResult) {
                // The load view and the pull-to-refresh spinner are settled before the early
                // return, so neither keeps spinning when the view has gone.
                if (mDataLoadView != null)
                    mDataLoadView.loadSuccess();
                if (mPullToRefreshScrollView != null)
                    mPullToRefreshScrollView.onRefreshComplete();
                // With no view yet, or no activity any more, there is nothing to show it in; once
                // the view is there, onLoadData asks again, as no banners are held.
                if (mCourseViewGroup == null || getActivity() == null)
                    return;

                // Cleared before the check so that an empty server banner list leaves no banners
                // held; onLoadData will then request again next time.
                mBannerInfos.clear();

                // getCourseDataWrap must not be null here, as each list below is read from it.
                List<BannerInfo> bannerInfos = mainDataResult.getCourseDataWrap().getBannerInfos();
                if (bannerInfos == null || bannerInfos.isEmpty()) {
                    mPosterGallery.setVisibility(View.GONE);
                } else {
                    // The server's list object replaces the field, so a later clear also empties
                    // that list.
                    mBannerInfos = bannerInfos;
                    mPosterGallery.setVisibility(View.VISIBLE);
                    mPosterGallery.notifyDataSetChanged();
                }

                // These assignments may set a list to null; bindView treats null the same as
                // empty.
                mTeacherCourseInfos = mainDataResult.getCourseDataWrap().getTeacherCourseInfos();
                mUserCourseInfos = mainDataResult.getCourseDataWrap().getUserCourseInfos();
                mClassCourseInfos = mainDataResult.getCourseDataWrap().getClassCourseInfos();
                mSignCourseInfos = mainDataResult.getCourseDataWrap().getSignCourseInfos();
                mOtherTeacherCourseInfos = mainDataResult.getCourseDataWrap().getOtherTeacherCourseInfos();

                // Runs only after every list has been replaced, so the cards always come from one
                // response.
                bindView();

            }

            @Override
            public void onAPIRequestFail(MainDataResult mainDataResult, String message) {
                // Failure with no banners held (for example, the very first request) shows the
                // error state with its reload button. With banners held, the old content stays
                // visible and only the load view is settled.
                if (mDataLoadView != null) {
                    if (mBannerInfos != null && mBannerInfos.isEmpty()) {
                        mDataLoadView.loadFail(null);
                    } else {
                        mDataLoadView.loadSuccess();
                    }
                }
                if (mPullToRefreshScrollView != null)
                    mPullToRefreshScrollView.onRefreshComplete();
            }
        });
    }

    /**
     * Clears the container, then appends sections in a fixed order: enrolled, trial, taught, other
     * teachers, sign-up. A section with a null or empty list adds neither a title nor any cards.
     */
    private void bindView() {
        mCourseViewGroup.removeAllViews();

        if (mUserCourseInfos != null && mUserCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("我报名的课程", false, null));
            int index = 0;
            for (MainCourseInfo courseInfo : mUserCourseInfos) {
                // The separator shows on every card except the section's last one; with 3 courses,
                // indexes 0 and 1 get the line and index 2 does not. Only the enrolled list passes
                // isMyCourse as true.
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mUserCourseInfos.size() - 1, true));
                index++;
            }
        }
        if (mClassCourseInfos != null && mClassCourseInfos.size() > 0) {
            // Sections that pass true get a visible "more" link that opens the full list for that
            // section.
            mCourseViewGroup.addView(bindCardTitle("可试听的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("可试听的课程================================11111" + mClassCourseInfos.get(0).getmCourseId());
                    MoreClassCourseActivity.start(getActivity());
                }
            }));
            int index = 0;
            for (MainCourseInfo courseInfo : mClassCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mClassCourseInfos.size() - 1, false));
                index++;
            }
        }
        if (mTeacherCourseInfos != null && mTeacherCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("我授课的课程", false, null));
            int index = 0;
            for (MainCourseInfo courseInfo : mTeacherCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mTeacherCourseInfos.size() - 1, false));
                index++;
            }
        }
        if (mOtherTeacherCourseInfos != null && mOtherTeacherCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("其他老师课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreTeacherCourseActivity.start(getActivity());
                }
            }));
            int index = 0;
            for (MainCourseInfo courseInfo : mOtherTeacherCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mOtherTeacherCourseInfos.size() - 1, false));
                index++;
            }
        }
        if (mSignCourseInfos != null && mSignCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("可报名的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("可试听的课程================================33333" + mSignCourseInfos.get(0).getmCourseId());
                    MoreSignCourseActivity.start(getActivity());
                }
            }));
            int index = 0;
            for (MainCourseInfo courseInfo : mSignCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mSignCourseInfos.size() - 1, false));
                index++;
            }
        }


    }

    /**
     * Appends only the enrolled and trial sections and does not clear the container first, so the
     * caller must clear it to avoid duplicates.
     */
    private void bindStudentData() {
        if (mUserCourseInfos != null && mUserCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("我报名的课程", false, null));

            int index = 0;
            for (MainCourseInfo courseInfo : mUserCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mUserCourseInfos.size() - 1, true));
                index++;
            }
        }

        if (mClassCourseInfos != null && mClassCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("可试听的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("可试听的课程================================44444" + mSignCourseInfos.get(0).getmCourseId());
                    MoreClassCourseActivity.start(getActivity());
                }
            }));
            int index = 0;
            for (MainCourseInfo courseInfo : mClassCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mClassCourseInfos.size() - 1, false));
                index++;
            }
        }


    }

    /**
     * Appends only the taught and other-teacher sections, likewise without clearing the container.
     */
    private void bindTeacherData() {
        if (mTeacherCourseInfos != null && mTeacherCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("我授课的课程", false, null));
            int index = 0;
            for (MainCourseInfo courseInfo : mTeacherCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mTeacherCourseInfos.size() - 1, false));
                index++;
            }
        }

        if (mOtherTeacherCourseInfos != null && mOtherTeacherCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("其他老师课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("可试听的课程================================55555" + mSignCourseInfos.get(0).getmCourseId());
                    MoreTeacherCourseActivity.start(getActivity());
                }
            }));
            int index = 0;
            for (MainCourseInfo courseInfo : mOtherTeacherCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mOtherTeacherCourseInfos.size() - 1, false));
                index++;
            }
        }

    }

    /**
     * Appends only the trial and sign-up sections, again without clearing; it needs no user data.
     */
    private void bindVisitorData() {
        if (mClassCourseInfos != null && mClassCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("可试听的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("可试听的课程================================666666" + mSignCourseInfos.get(0).getmCourseId());
                    MoreClassCourseActivity.start(getActivity());
                }
            }));
            int index = 0;
            for (MainCourseInfo courseInfo : mClassCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mClassCourseInfos.size() - 1, false));
                index++;
            }
        }
        if (mSignCourseInfos != null && mSignCourseInfos.size() > 0) {
            mCourseViewGroup.addView(bindCardTitle("可报名的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("可试听的课程================================7777" + mSignCourseInfos.get(0).getmCourseId());
                    MoreSignCourseActivity.start(getActivity());
                }
            }));
            int index = 0;
            for (MainCourseInfo courseInfo : mSignCourseInfos) {
                mCourseViewGroup.addView(bindMainCourseInfo(courseInfo, index != mSignCourseInfos.size() - 1, false));
                index++;
            }
        }

    }


    /**
     * Builds a section header. The "more" link is hidden when moreEnable is false, and a null
     * listener simply leaves it with no click action.
     */
    private View bindCardTitle(CharSequence title, boolean moreEnable, View.OnClickListener moreClickListener) {
        View cardTitle = getActivity().getLayoutInflater().inflate(R.layout.card_title_layout, null, false);
        CardTitleHolder cardTitleHolder = new CardTitleHolder(cardTitle);
        cardTitleHolder.mTitle.setText(title);
        cardTitleHolder.mMore.setVisibility(moreEnable ? View.VISIBLE : View.GONE);
        cardTitleHolder.mMore.setOnClickListener(moreClickListener);
        return cardTitle;
    }

    //     isMyCourse 是否为我的课程
    private View bindMainCourseInfo(final MainCourseInfo mainCourseInfo, boolean showBottomLine, final boolean isMyCourse) {
        // A new card is inflated per course, as bindView rebuilds the container from scratch each
        // time.
        View mainCourseInfoView = getActivity().getLayoutInflater().inflate(R.layout.main_course_item_layout, null, false);
        final MainCourseItemHolder mainCourseItemHolder = new MainCourseItemHolder(mainCourseInfoView);

        // The avatar is requested at 90 dp square, converted to pixels, with the default avatar as
        // the placeholder.
        int cover_size = DisplayUtils.dp2px(90);
        ImageCacheUtils.requestImage(mainCourseItemHolder.mAvatar, mainCourseInfo.getAvatar(), cover_size, cover_size, R.drawable.icon_avatar_default);

        // Time, status and topic are shown, while intro, people count and rating are hidden. The
        // last three are still filled below, so changing visibility here is enough to show them.
        mainCourseItemHolder.mTime.setVisibility(View.VISIBLE);
        mainCourseItemHolder.mStatus.setVisibility(View.VISIBLE);
        mainCourseItemHolder.mIssue.setVisibility(View.VISIBLE);
        mainCourseItemHolder.mIntro.setVisibility(View.GONE);
        mainCourseItemHolder.mPeopleCount.setVisibility(View.GONE);
        mainCourseItemHolder.mRateView.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the line's space, so the last card has the same height
        // as the others.
        mainCourseItemHolder.mBottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.INVISIBLE);

        System.out.println("课程名称:" + mainCourseInfo.getTitle() + ",主题:" + mainCourseInfo.getIssueTitle() + ",课程的id" + mainCourseInfo.getmCourseId());
        mainCourseItemHolder.mTitle.setText(mainCourseInfo.getTitle());

        mainCourseItemHolder.mTime.setText(String.format("上课时间:%s", mainCourseInfo.getLessonTimeDes()));
        mainCourseItemHolder.mStatus.setText(mainCourseInfo.getStatusName());
        mainCourseItemHolder.mIssue.setText(String.format("主题：%s", mainCourseInfo.getIssueTitle()));

        //课程简介
        mainCourseItemHolder.mIntro.setText(TextUtils.isEmpty(mainCourseInfo.getDesc()) ? getString(R.string.teacher_info_default) : mainCourseInfo.getDesc());

        //{#} 人学习过
        mainCourseItemHolder.mPeopleCount.setText(String.format("%d人学习过", Integer.parseInt(mainCourseInfo.getStudentCount())));

        mainCourseItemHolder.mRateView.setRate(Integer.parseInt(mainCourseInfo.getRate()));

        //0 未开始  1正在进行中
        if (mainCourseInfo.getCourseStatus().equals(String.valueOf(1))) {
            mainCourseItemHolder.mActiveIcon.setVisibility(View.VISIBLE);
            // The cast requires icon_room_active to be an animation-list drawable; the animation
            // starts right after it is set on the view.
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_room_active);
            mainCourseItemHolder.mActiveIcon.setImageDrawable(animationDrawable);
            animationDrawable.start();
        } else {
            mainCourseItemHolder.mActiveIcon.clearAnimation();
            mainCourseItemHolder.mActiveIcon.setVisibility(View.GONE);
        }

        // Hides the entry button only on status "0" courses that are not the user's. For example,
        // an enrolled course with status "0" keeps the button, while a trial course with status
        // "0" loses it.
        mainCourseItemHolder.mEntryButton.setVisibility(isMyCourse || !mainCourseInfo.getCourseStatus().equals(String.valueOf(0)) ? View.VISIBLE : View.GONE);

        // An enrolled course not yet started offers preparation (CoursePrepareActivity). Every
        // other visible button enters the classroom.
        if (isMyCourse && mainCourseInfo.getCourseStatus().equals(String.valueOf(0))) {
            mainCourseItemHolder.mEntryButton.setBackgroundResource(R.drawable.bg_mycourse_prepare);
            mainCourseItemHolder.mEntryButton.setText("课前预习");
        } else {
            mainCourseItemHolder.mEntryButton.setBackgroundResource(R.drawable.bg_button);
            mainCourseItemHolder.mEntryButton.setText("进入课堂");
        }

        mainCourseItemHolder.mEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three card listeners act only while mIsClickEnable is true and then clear
                // it, so a second tap does nothing until the flag is set true again.
                if (mIsClickEnable) {
                    //检测登录状态
                    if (AccountManager.instance().checkLogin(getActivity())) {
                        if (isMyCourse && mainCourseInfo.getCourseStatus().equals(String.valueOf(0))) {
                            CoursePrepareActivity.start(getActivity(), mainCourseInfo.getmCourseId());
                        } else {
                            //用户点击进入课堂时先判断是否为本人点击的老师的课程和其他人点击的课程
                            //如果是本人点击的老师的课程则不进行剩余课程次数判断
                            if (AccountManager.instance().getUserInfo().getUserId().equals(mainCourseInfo.getTeacherUserId())) {
                                // With a network available and a network type other than 2, a
                                // confirm dialog asks first, and only its confirm button opens the
                                // classroom. With no network, or with type 2, the classroom opens
                                // at once.
                                if (EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type() != 2) {
                                    DialogUtils.showMessageDialog(getActivity(), "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                        @Override
                                        public void onClick(MessageDialog result) {
                                            ClassRoomActivity.start(getActivity(), mainCourseInfo.getmCourseId());
                                        }
                                    }, "取消", null);
                                } else {
                                    ClassRoomActivity.start(getActivity(), mainCourseInfo.getmCourseId());
                                }

                            } else {
                                //是否有试听次数
                                boolean isFree = ClassRoomManager.instance().
                                        checkShowFreeLessonDialog(getActivity(), mainCourseInfo.getmCourseId(),
                                                new ClassRoomManager.OnFreeLessonConsumeListener() {
                                                    @Override
                                                    public void onFreeLessonConsume() {
                                                        if (EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type() != 2) {
                                                            DialogUtils.showMessageDialog(getActivity(), "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                                                @Override
                                                                public void onClick(MessageDialog result) {
                                                                    ClassRoomActivity.start(getActivity(), mainCourseInfo.getmCourseId());
                                                                }
                                                            }, "取消", null);
                                                        } else {
                                                            ClassRoomActivity.start(getActivity(), mainCourseInfo.getmCourseId());
                                                        }
                                                    }
                                                });

                                if (!isFree) {
                                    if (EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type() != 2) {
                                        DialogUtils.showMessageDialog(getActivity(), "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                            @Override
                                            public void onClick(MessageDialog result) {
                                                ClassRoomActivity.start(getActivity(), mainCourseInfo.getmCourseId());
                                            }
                                        }, "取消", null);
                                    } else {
                                        ClassRoomActivity.start(getActivity(), mainCourseInfo.getmCourseId());
                                    }
                                }
                            }
                        }
                    }
                    // The flag is cleared even when checkLogin fails and no page opens.
                    setIsClickEnable(false);
                }
            }
        });

        mainCourseItemHolder.mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsClickEnable) {
                    // The teacher page is built from the course through TeacherInfo.from, with no
                    // login check.
                    TeacherInfoActivity.start(getActivity(), TeacherInfo.from(mainCourseInfo));
                    setIsClickEnable(false);
                }
            }
        });

        mainCourseInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsClickEnable) {
                    System.out.println("MainCourseFragMent:点击整项==========" + mainCourseInfo.getmCourseId());
                    // The whole card opens course details with the course id and title; the
                    // buttons and avatar above handle their own taps.
                    CourseDetailActivity.start(getActivity(), mainCourseInfo.getmCourseId(), mainCourseInfo.getTitle(), false);
                    setIsClickEnable(false);
                }
            }
        });

        return mainCourseInfoView;
    }

    @Override
    public void onLogin(UserInfo userInfo) {
        // Login and logout both refetch, as the server returns lists that depend on the current
        // user.
        requestMainData();
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        requestMainData();
    }

    @Override
    public void onUserInfoModified(UserInfo userInfo) {

    }

    /**
     * Holds the title and "more" views of one section header; a new holder is made for each
     * header.
     */
    class CardTitleHolder {
        private TextView mTitle;
        private TextView mMore;

        public CardTitleHolder(View parent) {
            mTitle = (TextView) parent.findViewById(R.id.card_title);
            mMore = (TextView) parent.findViewById(R.id.card_title_more);
        }
    }

    /**
     * Caches the views of one course card so bindMainCourseInfo looks each one up only once; one
     * holder is made per card.
     */
    class MainCourseItemHolder {
        private View mBottomLine;

        //头像
        private ImageView mAvatar;
        //是否在上课
        private ImageView mActiveIcon;
        //进入课堂或课前预习
        private TextView mEntryButton;
        //上课时间
        private TextView mTime;
        //课程title
        private TextView mTitle;
        //课程状态
        private TextView mStatus;
        //课程主题
        private TextView mIssue;
        //课程简介
        private TextView mIntro;
        //人学过
        private TextView mPeopleCount;
        //打分
        private RateView mRateView;

        public MainCourseItemHolder(View parent) {
            mBottomLine = parent.findViewById(R.id.main_item_bottom_line);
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
