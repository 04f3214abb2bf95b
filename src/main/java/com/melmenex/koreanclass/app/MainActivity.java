/*
 * Hosts four pages in a ViewPager kept in step with a TabHost, whose tab indicators each hold an
 * icon, a title and a flag image. While a user is logged in and the relation tab is not selected,
 * a Handler polls for new data every ten seconds. It shows the relation tab's flag when either
 * new-message count is above zero. Push payloads carried by the launching or a later intent are
 * dispatched by type after a short delay, to open other screens or switch pages. Observers and the
 * receiver are registered in onCreate, the chat heartbeat starts in onStart, and all of them are
 * released in onDestroy.
 */
package com.melmenex.koreanclass.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melmenex.koreanclass.HyjsApplication;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.MyCourseActivity;
import com.melmenex.koreanclass.app.account.MyInComeActivity;
import com.melmenex.koreanclass.app.course.MainCourseFragment;
import com.melmenex.koreanclass.app.course.TeacherInfoActivity;
import com.melmenex.koreanclass.app.garden.MainGardenFragment;
import com.melmenex.koreanclass.app.plaza.MainPlazaFragment;
import com.melmenex.koreanclass.app.plaza.P2PChatManager;
import com.melmenex.koreanclass.app.plaza.ReceiveChatActivity;
import com.melmenex.koreanclass.app.plaza.chatroom.ChatRoomActivity;
import com.melmenex.koreanclass.app.relation.MainRelationFragment;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CheckNewDataAPI;
import com.melmenex.koreanclass.core.data.ChannelInfo;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.NewDataInfoResult;
import com.melmenex.koreanclass.core.data.PushData;
import com.melmenex.koreanclass.core.data.TeacherInfo;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.version.VersionHelper;
import com.igexin.sdk.PushManager;
import com.mellatec.common.DumpTabContentFactory;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.common.statistic.Statistic;

/**
 * 主窗体
 */
public class MainActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, AccountManager.AccountObserver {

	/**
	 * Ten seconds in milliseconds, used both for the first poll and for every rescheduled poll.
	 */
	private static final long DELAY_CHECK_NEW_DATA = 10 * 1000;

	/**
	 * These indices must match both the order of addTab calls and the order of the fragments array
	 * in onCreate.
	 */
	private static final int TAB_INDEX_COURSE = 0;
	private static final int TAB_INDEX_GARDEN = 1;
	private static final int TAB_INDEX_PLAZA = 2;
	private static final int TAB_INDEX_RELATION = 3;
	private static final int WHAT_CHECK_NEW_DATA = 1;

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private MainCourseFragment mMainCourseFragment;
	private MainGardenFragment mMainGardenFragment;
	private MainPlazaFragment mMainPlazaFragment;
	private MainRelationFragment mMainRelationFragment;
	private MainTabHolder mCourseTab, mGardenTab, mPlazaTab, mRelationTab;
	/**
	 * Starts at 0, so the course page is shown first; it is updated only in onTabChanged and holds
	 * the previous tab until then.
	 */
	private int mTabIndex;
	
	/**
	 * The polling loop reschedules itself only while its condition holds; otherwise the message is
	 * consumed and polling stops until onTabChanged or onLogin posts a new one.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_CHECK_NEW_DATA:
				// Example: if the relation tab (3) is selected when the message fires, nothing is
				// checked or reposted; switching to tab 0 then restarts the ten-second cycle.
				if (AccountManager.instance().isLogin()
						&& mTabIndex != TAB_INDEX_RELATION) {
					checkNewData();
					mHandler.sendEmptyMessageDelayed(WHAT_CHECK_NEW_DATA, DELAY_CHECK_NEW_DATA);
				}
				break;
			}
		};
	};
	
	/**
	 * Reacts to the "action_show_video_list" broadcast by showing the garden page and its inner
	 * page 1, the same action as push type 5.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_show_video_list".equals(action)) {
				mViewPager.setCurrentItem(TAB_INDEX_GARDEN);
				if (mMainGardenFragment != null) {
					mMainGardenFragment.setPage(1);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found with findViewById needs setup() before any addTab call.
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);

		// Every tab indicator starts with its flag hidden; only the relation tab's flag is toggled
		// later.
		mCourseTab = new MainTabHolder(LayoutInflater.from(this).inflate(
				R.layout.main_tab_layout, null, false));
		mCourseTab.mFlag.setVisibility(View.GONE);
		mCourseTab.mTitle.setText("我的课表");
		mCourseTab.mIcon.setImageResource(R.drawable.icon_main_tab_course);
		mTabHost.addTab(mTabHost.newTabSpec("course")
				.setIndicator(mCourseTab.mRoot)
				.setContent(new DumpTabContentFactory(this)));

		mGardenTab = new MainTabHolder(LayoutInflater.from(this).inflate(
				R.layout.main_tab_layout, null, false));
		mGardenTab.mFlag.setVisibility(View.GONE);
		mGardenTab.mTitle.setText("天生我才");
		mGardenTab.mIcon.setImageResource(R.drawable.icon_main_tab_garden);
		mTabHost.addTab(mTabHost.newTabSpec("garden")
				.setIndicator(mGardenTab.mRoot)
				.setContent(new DumpTabContentFactory(this)));

		mPlazaTab = new MainTabHolder(LayoutInflater.from(this).inflate(
				R.layout.main_tab_layout, null, false));
		mPlazaTab.mFlag.setVisibility(View.GONE);
		mPlazaTab.mTitle.setText("约起来吧");
		mPlazaTab.mIcon.setImageResource(R.drawable.icon_main_tab_plaza);
		mTabHost.addTab(mTabHost.newTabSpec("plaza")
				.setIndicator(mPlazaTab.mRoot)
				.setContent(new DumpTabContentFactory(this)));

		mRelationTab = new MainTabHolder(LayoutInflater.from(this).inflate(
				R.layout.main_tab_layout, null, false));
		mRelationTab.mFlag.setVisibility(View.GONE);
		mRelationTab.mTitle.setText("学习圈子");
		mRelationTab.mIcon.setImageResource(R.drawable.icon_main_tab_relation);
		mTabHost.addTab(mTabHost.newTabSpec("relation")
				.setIndicator(mRelationTab.mRoot)
				.setContent(new DumpTabContentFactory(this)));

		mViewPager = (ViewPager) findViewById(R.id.main_content_pager);
		// A limit of 6 is above the four pages, so every fragment is kept once created and none is
		// destroyed when swiping.
		mViewPager.setOffscreenPageLimit(6);
		mViewPager.setOnPageChangeListener(this);

		mMainCourseFragment = new MainCourseFragment();
		mMainGardenFragment = new MainGardenFragment();
		mMainPlazaFragment = new MainPlazaFragment();
		mMainRelationFragment = new MainRelationFragment();
		// Array order defines page positions and must line up with the TAB_INDEX constants and the
		// tab order.
		Fragment fragments[] = { mMainCourseFragment, mMainGardenFragment,
				mMainPlazaFragment, mMainRelationFragment };
		mViewPager.setAdapter(new SimpleFragmentPagerAdapter(
				getSupportFragmentManager(), fragments));
		mViewPager.setCurrentItem(mTabIndex);

		// Posts the first poll; later ones are reposted by the Handler itself.
		mHandler.sendEmptyMessageDelayed(WHAT_CHECK_NEW_DATA, DELAY_CHECK_NEW_DATA);
		
		PushManager.getInstance().initialize(this.getApplicationContext());
		PushManager.getInstance().setSilentTime(this.getApplicationContext(), 0, 7);
		
		// One second after creation, refreshes the stored user info for a logged-in user and
		// checks for an app update; a failed user info request is ignored.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(AccountManager.instance().isLogin()) {
					AccountAPI.requestUserInfo(AccountManager.instance().getUserInfo().getUserId(), new BaseAPI.APIRequestListener<LoginResult>() {
						
						@Override
						public void onAPIRequestSuccess(LoginResult loginInfo) {
							UserInfo userInfo = loginInfo.getUserInfo();
							// Only a non-null user info replaces the stored one.
							if (userInfo != null) {
								AccountManager.instance().updateUserInfo(userInfo);
								AccountManager.instance().commitModify();
							}
						}
						
						@Override
						public void onAPIRequestFail(LoginResult loginInfo, String message) {
							
						}
					});
				}
				VersionHelper.checkUpdate(MainActivity.this, null);
			}
		}, 1000);
		
		IntentFilter intentFilter = new IntentFilter("action_show_video_list");
		registerReceiver(mBroadcastReceiver, intentFilter);
		AccountManager.instance().registerAccountObserver(this);
		// Treats a push payload in the launching intent the same way as one delivered later to an
		// existing instance.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			PushData pushData = (PushData) intent.getSerializableExtra("push_data");
			if (pushData != null) {
				processPushMessageEvent(pushData);
			}
		}
	}
	
	/**
	 * 处理推送消息
	 * 
	 * @param pushData
	 */
	private void processPushMessageEvent(final PushData pushData) {
		// The action runs 800 ms later on the main thread. Most types require a login, but types
		// 4, 5 and 9 do not. Type 2 does nothing, and types not listed are ignored.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				switch (pushData.getType()) {
				case 6:
					//打开我的课程
					if (AccountManager.instance().isLogin()) {
						MyCourseActivity.start(MainActivity.this);
					}
					break;
				case 3:
					//打开聊天室页面
					if (AccountManager.instance().isLogin()) {
						ChannelInfo channelInfo = new ChannelInfo();
						channelInfo.setId(pushData.getId());
						ChatRoomActivity.startForResult(MainActivity.this, channelInfo, 1);
					}
					break;
				case 2:
					if (AccountManager.instance().isLogin()) {
						
					}
					break;
				case 7:
					//打开收益列表
					if (AccountManager.instance().isLogin()) {
						MyInComeActivity.start(MainActivity.this);
					}
					break;
				case 5:
					//打开天生我才页面
					mViewPager.setCurrentItem(TAB_INDEX_GARDEN);
					if (mMainGardenFragment != null) {
						mMainGardenFragment.setPage(1);
					}
					break;
				case 4:
					//打开教师页面
					if (pushData.getId() > 0) {
						TeacherInfo teacherInfo = new TeacherInfo();
						teacherInfo.setId(pushData.getId());
						TeacherInfoActivity.start(MainActivity.this, teacherInfo);
					}
					break;
				case 1:
					//打开圈子好友页面
					if (AccountManager.instance().isLogin()) {
						if (mViewPager != null) {
							mViewPager.setCurrentItem(TAB_INDEX_RELATION);
							if (mMainRelationFragment != null) {
								mMainRelationFragment.setPage(0);
							}
						}
					}
					
					break;
				case 9:
					//抢单，打开接单列表
					ReceiveChatActivity.start(MainActivity.this, pushData.getId(), pushData.getChatRoomId());
					break;
				}
			}
		}, 800);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Descendant focus is blocked while the tab is changed, so the tab widget cannot take
		// focus from the swiped page; the old setting is restored afterwards.
		TabWidget widget = mTabHost.getTabWidget();
		final int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// This fires onTabChanged, which sets the pager to the same position again; the callbacks
		// stop there because both widgets ignore a request for the index they already show.
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		switch (position) {
		case 0:
			setTitle("我的课表");
			break;
		case 1:
			setTitle("天生我才");
			break;
		case 2:
			setTitle("约起来吧");
			break;
		case 3:
			setTitle("学习圈子");
			break;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Reached from a tab click and also from onPageSelected after a swipe, so pager and tabs
		// always end on the same index.
		int position = mTabHost.getCurrentTab();
		if (mViewPager != null) {
			mViewPager.setCurrentItem(position);
		}
		// The garden list is reset only when arriving from another tab, since mTabIndex still
		// holds the previous tab here.
		if (position == TAB_INDEX_GARDEN && mTabIndex != TAB_INDEX_GARDEN) {
			// 重置天生我才列表
			mMainGardenFragment.resetIssueList();
		}
		mTabIndex = position;
		// Removing before posting keeps at most one poll pending, even if tabs change quickly.
		if (mTabIndex != TAB_INDEX_RELATION) {
			// 保证只有一个轮询在运行
			mHandler.removeMessages(WHAT_CHECK_NEW_DATA);
			mHandler.sendEmptyMessageDelayed(WHAT_CHECK_NEW_DATA, DELAY_CHECK_NEW_DATA);
			if (mRelationTab != null) {
				// Shows the flag from counts already stored by the last successful poll, without
				// waiting for a new one.
				mRelationTab.mFlag.setVisibility((HyjsApplication.mNewClassMessage > 0 || HyjsApplication.mNewMessage > 0) ? View.VISIBLE : View.GONE);
			}
		} else {
			if (mRelationTab != null) {
				mRelationTab.mFlag.setVisibility(View.GONE);
			}
		}
		// Called on every tab change that does not end on the plaza tab, including changes between
		// two other tabs.
		if (mTabIndex != TAB_INDEX_PLAZA && mMainPlazaFragment != null) {
			mMainPlazaFragment.giveUpMatching();
		}
	}
	
	/**
	 * Requests new-data counts and stores them in HyjsApplication's static fields, then sets the
	 * relation flag. The flag stays hidden while that tab is selected, and otherwise shows when
	 * either count is above zero. A null data block or a failed request changes nothing.
	 */
	public void checkNewData() {
		CheckNewDataAPI.checkNewData(new BaseAPI.APIRequestListener<NewDataInfoResult>() {

			@Override
			public void onAPIRequestSuccess(NewDataInfoResult newDataInfoResult) {
				NewDataInfoResult.NewDataInfo newDataInfo = newDataInfoResult.getNewDataInfo();
				if (newDataInfo != null) {
					HyjsApplication.mNewClassMessage = newDataInfo.getNewClassMessage();
					HyjsApplication.mNewMessage = newDataInfo.getNewMessage();
					if (mTabIndex == TAB_INDEX_RELATION) {
						mRelationTab.mFlag.setVisibility(View.GONE);
					} else {
						mRelationTab.mFlag.setVisibility((HyjsApplication.mNewClassMessage > 0 || HyjsApplication.mNewMessage > 0) ? View.VISIBLE : View.GONE);
					}
				}
			}

			@Override
			public void onAPIRequestFail(NewDataInfoResult newDataInfoResult,
					String message) {
				
			}
		});
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		P2PChatManager.get().startHeartBeat();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Statistic.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard only when a view holds focus, since the window token is taken
		// from that view.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		Statistic.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending poll so the Handler does not act after the activity is gone.
		mHandler.removeMessages(WHAT_CHECK_NEW_DATA);
		unregisterReceiver(mBroadcastReceiver);
		AccountManager.instance().unregisterAccountObserver(this);
		P2PChatManager.get().stopHeartBeat();
	}

	/**
	 * Restarts polling after login, because the loop stops once it sees a logged-out state.
	 */
	@Override
	public void onLogin(UserInfo userInfo) {
		mHandler.removeMessages(WHAT_CHECK_NEW_DATA);
		mHandler.sendEmptyMessageDelayed(WHAT_CHECK_NEW_DATA, DELAY_CHECK_NEW_DATA);
	}

	@Override
	public void onLogout(UserInfo userInfo) {
		// Only hides the flag; the pending poll ends by itself on its next run because isLogin()
		// is then false.
		mRelationTab.mFlag.setVisibility(View.GONE);
	}

	@Override
	public void onUserInfoModified(UserInfo userInfo) {
		
	}
	
	/**
	 * Keeps references to the views of one tab indicator so their icon, title and flag can be
	 * changed after the tab is added.
	 */
	class MainTabHolder {
		private View mRoot;
		private ImageView mIcon;
		private TextView mTitle;
		private ImageView mFlag;

		public MainTabHolder(View root) {
			mRoot = root;
			mIcon = (ImageView) mRoot.findViewById(R.id.main_tab_icon);
			mTitle = (TextView) mRoot.findViewById(R.id.main_tab_txt);
			mFlag = (ImageView)mRoot.findViewById(R.id.main_flag);
		}
	}
}
