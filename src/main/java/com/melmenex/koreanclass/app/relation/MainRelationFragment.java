/*
 * Shows two tabs over a ViewPager that holds a private-message list and a class list, and keeps
 * the selected tab and the visible page in step. Touching a tab moves the pager through
 * onTabChanged, and a swipe moves the tab through onPageSelected. The round trip ends because
 * TabHost.setCurrentTab does nothing for the tab that is already current. setPage may be called
 * before the view exists: the index is kept in mTabIndex and applied when onCreateView builds the
 * pager.
 */
package com.melmenex.koreanclass.app.relation;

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
import com.mellatec.common.DumpTabContentFactory;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;

// 学习圈子: 私信好友和我的班级
public class MainRelationFragment extends BaseFragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Tab and page indices match: tabs and pager fragments are added in this order.
     */
    public static final int TAB_INDEX_FRIEND = 0;
    public static final int TAB_INDEX_CLASS = 1;

    /**
     * Null until onCreateView runs, which is why onTabChanged and setPage check it.
     */
    private ViewPager mViewPager;

    private TabHost mTabHost;

    private PrivateMessageListFragment mPrivateMessageListFragment;
    private UserClassListFragment mUserClassListFragment;

    /**
     * Only setPage writes this, so a swipe does not change it, and a recreated view opens on the
     * last index given to setPage (0, the friend tab, by default).
     */
    private int mTabIndex; // 当前选中

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.main_relation_layout, null, false);

        mTabHost = (TabHost) root.findViewById(android.R.id.tabhost);
        // setup() has to run before addTab when the TabHost is found by id rather than through a
        // TabActivity.
        mTabHost.setup();
        // The listener is set before the tabs are added, so the first addTab already fires
        // onTabChanged, at a point where the pager is not yet looked up.
        mTabHost.setOnTabChangedListener(this);

        final View friend = inflater.inflate(R.layout.garden_tab, null, false);
        ((TextView) friend.findViewById(R.id.main_tab_title)).setText("圈子好友");
        friend.setBackgroundResource(R.drawable.bg_garden_tab_left);
        // The tab's own content comes from DumpTabContentFactory; the pages the user sees live in
        // the ViewPager below.
        mTabHost.addTab(mTabHost.newTabSpec("friend").setIndicator(friend).setContent(new DumpTabContentFactory(getActivity())));

        final View myClass = inflater.inflate(R.layout.garden_tab, null, false);
        ((TextView) myClass.findViewById(R.id.main_tab_title)).setText("我的班级");
        myClass.setBackgroundResource(R.drawable.bg_garden_tab_right);
        mTabHost.addTab(mTabHost.newTabSpec("class").setIndicator(myClass).setContent(new DumpTabContentFactory(getActivity())));

        mViewPager = (ViewPager) root.findViewById(R.id.relation_pager);
        // There are only two pages, so a limit of 2 keeps both fragments alive while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(this);

        mPrivateMessageListFragment = new PrivateMessageListFragment();
        mUserClassListFragment = new UserClassListFragment();

        // The order here has to match TAB_INDEX_FRIEND and TAB_INDEX_CLASS, because tab index and
        // page index are used interchangeably.
        Fragment[] fragments = {mPrivateMessageListFragment, mUserClassListFragment};
        // The child fragment manager is used because the pages are nested inside this fragment.
        mViewPager.setAdapter(new SimpleFragmentPagerAdapter(getChildFragmentManager(), fragments));

        // applies an index set earlier by setPage
        mViewPager.setCurrentItem(mTabIndex);
        return root;
    }

    @Override
    protected void onLoadData() {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        TabWidget tabWidget = mTabHost.getTabWidget();
        int oldFocusability = tabWidget.getDescendantFocusability();
        // While the tab is switched, focus is blocked for the tab indicators, so TabWidget's
        // focusCurrentTab cannot pull focus away from the pager; the old setting is put back
        // afterwards.
        tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mTabHost.setCurrentTab(position);
        tabWidget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabChanged(String tabId) {
        // The tab index is used directly as the page index.
        final int currentTab = mTabHost.getCurrentTab();
        if (mViewPager != null) {
            mViewPager.setCurrentItem(currentTab);
        }
    }

    /**
     * Selects a page by TAB_INDEX_FRIEND or TAB_INDEX_CLASS, either now or at the next
     * onCreateView.
     */
    public void setPage(int tabIndex) {
        mTabIndex = tabIndex;
        // before the view exists the index is applied by onCreateView
        if (this.isAdded() && mViewPager != null) {
            mViewPager.setCurrentItem(mTabIndex);
        }
    }
}
