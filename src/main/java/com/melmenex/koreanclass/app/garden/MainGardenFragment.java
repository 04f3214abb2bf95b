/*
 * Hosts the main course screen: a two-tab TabHost stacked over a ViewPager that holds a course
 * list page and a video list page, and keeps the two in step. A tab change moves the pager through
 * onTabChanged, and a swipe moves the tab through onPageSelected. The requested page arrives
 * through the tab_index argument or setPage and is kept in mTabIndex, which onCreateView applies
 * once the pager exists. onLoadData starts the video codec check.
 */
package com.melmenex.koreanclass.app.garden;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.VideoCodecChecker;
import com.mellatec.common.DumpTabContentFactory;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;

// 主课程页
public class MainGardenFragment extends BaseFragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener{

    /**
     * Page indices. They match the order in which tabs are added and fragments are handed to the
     * pager, so index 0 is both the first tab and the course list page.
     */
    public static final int TAB_INDEX_DIALOG = 0;
    public static final int TAB_INDEX_VIDEO = 1;

    private ViewPager mViewPager;

    private TabHost mTabHost;

    private CourseListFragment mCourseListFragment;
    private VideoListFragment mVideoListFragment;

    /**
     * Requested page, kept so it can be applied when the pager is created later.
     */
    private int mTabIndex; // 当前选中

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (null != arguments) {
            mTabIndex = arguments.getInt("tab_index", TAB_INDEX_DIALOG);
            // On a first creation onCreateView has not run yet, so the pager is still null and the
            // index is applied later in onCreateView.
            if(mViewPager!=null){
                mViewPager.setCurrentItem(mTabIndex);
            }
            // Clearing the arguments means tab_index is read only from this first bundle.
            this.setArguments(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.main_garden_layout, null, false);

        mTabHost = root.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);

        final View dailyPhrase = LayoutInflater.from(getActivity()).inflate(R.layout.garden_tab, null, false);
        ((TextView) dailyPhrase.findViewById(R.id.main_tab_title)).setText("天天韩语");
        dailyPhrase.setBackgroundResource(R.drawable.bg_garden_tab_left);
        mTabHost.addTab(mTabHost.newTabSpec("dailyPhrase").setIndicator(dailyPhrase).setContent(new DumpTabContentFactory(getActivity())));


        final View videoDialogue = LayoutInflater.from(getActivity()).inflate(R.layout.garden_tab, null, false);
        ((TextView) videoDialogue.findViewById(R.id.main_tab_title)).setText("玩转台词");
        videoDialogue.setBackgroundResource(R.drawable.bg_garden_tab_right);
        mTabHost.addTab(mTabHost.newTabSpec("videoDialogue").setIndicator(videoDialogue).setContent(new DumpTabContentFactory(getActivity())));

        mViewPager = root.findViewById(R.id.garden_pager);
        // With only two pages, a limit of 2 keeps the fragments of both pages alive while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(this);

        mCourseListFragment = new CourseListFragment();
        mVideoListFragment = new VideoListFragment();

        Fragment [] fragments =
                {mCourseListFragment,mVideoListFragment};
        mViewPager.setAdapter(new SimpleFragmentPagerAdapter(getChildFragmentManager(), fragments));

        // Applies the index from the arguments or from an earlier setPage call; it is 0 when
        // neither supplied one.
        mViewPager.setCurrentItem(mTabIndex);
        return root;
    }

    @Override
    protected void onLoadData() {
        // The check runs when data loading is triggered; nothing is done when it finishes.
        VideoCodecChecker.check(getActivity(), new VideoCodecChecker.Callback() {
            @Override
            public void onVideoCodecCheckFinished() {

            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        TabWidget tabWidget = mTabHost.getTabWidget();
        // Descendant focus is blocked only while the tab is switched, so the tab widget's children
        // do not take focus because of a swipe; the previous setting is put back afterwards.
        int oldFocusability = tabWidget.getDescendantFocusability();
        tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mTabHost.setCurrentTab(position);
        tabWidget.setDescendantFocusability(oldFocusability);

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Delegates to the course list page so it collapses the entry it last opened; does nothing
     * before onCreateView has created that page.
     */
    public void resetIssueList() {
        if(mCourseListFragment!=null) {
            mCourseListFragment.collapseLastOpen();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTabChanged(String tabId) {

        // The TabHost index equals the pager page because tabs and fragments were added in the
        // same order.
        final int currentTab = mTabHost.getCurrentTab();
        if (mViewPager != null) {
            mViewPager.setCurrentItem(currentTab);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Can be called before the view exists; the index is then kept and applied in onCreateView.
     */
    public void setPage(int tabIndex) {
        mTabIndex = tabIndex;
        if(this.isAdded()&&mViewPager!=null){
            mViewPager.setCurrentItem(mTabIndex);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
