/*
 * Runs the live class room for one course. Loading is chained: onNewIntent reads the course id,
 * class room info is fetched, then the member list, and the first successful member load binds the
 * board and opens the chat server connection. Chat server callbacks arrive through IChatServer and
 * are posted onto mHandler, which also drives three timers: a reconnect check, the class clock and
 * the remaining-time countdown. Text and voice bans are kept as two user-id maps. Those maps are
 * fed by the member list, by server ban messages and by the teacher's own actions. A ViewPager of
 * forum, member and timetable fragments is kept on the same index as a TabHost.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.SimpleDialogPanel;
import com.melmenex.koreanclass.app.plaza.chatroom.ChatForumFragment;
import com.melmenex.koreanclass.app.relation.PrivateMessageActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.ClassAPI;
import com.melmenex.koreanclass.core.chatserver.BanData;
import com.melmenex.koreanclass.core.chatserver.ChangeClassData;
import com.melmenex.koreanclass.core.chatserver.KickData;
import com.melmenex.koreanclass.core.chatserver.MessageData;
import com.melmenex.koreanclass.core.chatserver.SetSectionData;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.chatserver.VoiceData;
import com.melmenex.koreanclass.core.chatserver.WelcomeData;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ClassMemberInfo;
import com.melmenex.koreanclass.core.data.ClassMembersResult;
import com.melmenex.koreanclass.core.data.ClassRoomInfoResult;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.melmenex.koreanclass.core.data.SectionListResult;
import com.melmenex.koreanclass.core.data.Sentence;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.DumpTabContentFactory;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.ActionItem;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.NumberUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class ClassRoomActivity extends StickActionBarActivity implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener, OnUserActionListener, ChatForumFragment.OnVoiceEventListener {

	/**
	 * Gap between chat server connection checks, 8000 ms; each check schedules the next.
	 */
	private static final long DELAY_CHAT_SERVER_CONNECTION = 8 * 1000;
	/**
	 * One-second tick shared by the class clock and the remaining-time countdown.
	 */
	private static final long DELAY_CLASS_PAPSE = 1 * 1000;

	/**
	 * Message codes handled by mHandler.handleMessage; onDestroy removes all three.
	 */
	private static final int WHAT_CHECK_CHAT_SERVER_CONNECTION = 1;
	private static final int WHAT_CLASS_LAPSE = 2;
	private static final int WHAT_REMAIN_TIME_UPDATE = 3;

	/**
	 * Tab indices must match both the order tabs are added in onCreate and the fragment array
	 * order, because the pager and the tabs are synced by index alone.
	 */
	private static final int TAB_INDEX_FORUM = 0;
	private static final int TAB_INDEX_MEMBER = 1;
	private static final int TAB_INDEX_TIMETABLE = 2;

	/**
	 * Ids matched in the switch of onUserAction's item listener.
	 */
	private static final int ACTION_CHAT_TO = 0;
	private static final int ACTION_FORBID_TXT = 1;
	private static final int ACTION_FORBID_VOICE = 2;
	private static final int ACTION_KICK = 3;
	private static final int ACTION_REPORT = 4;
	private static final int ACTION_ENABLE_TXT = 6;
	private static final int ACTION_ENABLE_VOICE = 7;

	/**
	 * Shared panel items; onUserAction picks a forbid or an enable item per member from the ban
	 * maps.
	 */
	private static final ActionItem ACTION_ITEM_CHAT_TO = new ActionItem(ACTION_CHAT_TO, 0, "与TA私聊");
	private static final ActionItem ACTION_ITEM_FORBID_TXT = new ActionItem(ACTION_FORBID_TXT, 0, "禁止文聊");
	private static final ActionItem ACTION_ITEM_FORBID_VOICE = new ActionItem(ACTION_FORBID_VOICE, 0, "禁止语音");
	private static final ActionItem ACTION_ITEM_REPORT = new ActionItem(ACTION_REPORT, 0, "举报");
	private static final ActionItem ACTION_ITEM_ENABLE_TXT = new ActionItem(ACTION_ENABLE_TXT, 0, "允许文聊");
	private static final ActionItem ACTION_ITEM_ENABLE_VOICE = new ActionItem(ACTION_ENABLE_VOICE, 0, "允许语音");

	private View mClassBoard;
	private TextView mClassTime;
	private TextView mTitle;
	private ImageView mPrev;
	private ImageView mNext;

	private TabHost mTabHost;
	private ViewPager mViewPager;

	private ListView mListView;
	private SentenceListAdapter mSentenceListAdapter;

	private ClassForumFragment mClassForumFragment;
	private ClassMemberFragment mClassMemberFragment;
	private ClassTimetableFragment mClassTimetableFragment;

	/**
	 * Read from the "course_id" extra; also parsed as an int for member requests and the section
	 * list screen.
	 */
	private String mCourseId;
	private ClassRoomInfoResult.ClassRoomInfo mClassRoomInfo;
	private UserInfo mUserInfo;
	/**
	 * True from initData until a member request succeeds; while true, the next successful member
	 * load runs the one-time setup and the members tab does not start its own request.
	 */
	private boolean mIsInitData;
	private SimpleDialogPanel mSimpleDialogPanel;
	/**
	 * Wall-clock time when class info arrived; the countdown measures from it against
	 * getRemainTime() seconds.
	 */
	private long mRemainTimeStart;

	/**
	 * Keyed by user id; put replaces an existing entry but keeps its place, so the member list
	 * keeps first-seen order. Entries are only added or replaced here.
	 */
	private LinkedHashMap<String, ClassMemberInfo> mClassMemberInfos = new LinkedHashMap<String, ClassMemberInfo>();
	private List<SectionInfo> mSectionInfos = new ArrayList<SectionInfo>();

	/**
	 * Zero-based index into mSectionInfos, re-derived from mSectionId whenever bindSection runs.
	 */
	private int mSectionPosition = 0;
	private int mSectionId = 0;
	private int mChapterId = 0;

	/**
	 * Counts endClass attempts; reset on success or after the fifth failure.
	 */
	private int mEndClassCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("介绍认识");
		setContentView(R.layout.class_room_layout);

		mClassBoard = findViewById(R.id.class_room_board);
		mClassTime = (TextView) findViewById(R.id.class_time);
		mTitle = (TextView) findViewById(R.id.section_name);
		mPrev = (ImageView) findViewById(R.id.section_prev);
		mNext = (ImageView) findViewById(R.id.section_next);

		mListView = (ListView) findViewById(R.id.section_list);
		// A footer view is added to the sentence list.
		View footer = getLayoutInflater().inflate(R.layout.list_dump_bottom, null, false);
		mListView.addFooterView(footer);
		mSentenceListAdapter = new SentenceListAdapter(this);
		mListView.setAdapter(mSentenceListAdapter);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);

		View tabForum = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
		((TextView) tabForum.findViewById(R.id.main_tab_title)).setText("公屏");
		tabForum.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
		mTabHost.addTab(mTabHost.newTabSpec("forum").setIndicator(tabForum)
				.setContent(new DumpTabContentFactory(this)));

		View tabMember = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
		((TextView) tabMember.findViewById(R.id.main_tab_title)).setText("成员");
		tabMember.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
		mTabHost.addTab(mTabHost.newTabSpec("member").setIndicator(tabMember)
				.setContent(new DumpTabContentFactory(this)));

		View tabTimetable = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
		((TextView) tabTimetable.findViewById(R.id.main_tab_title)).setText("课时");
		tabTimetable.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
		mTabHost.addTab(mTabHost.newTabSpec("timetable").setIndicator(tabTimetable)
				.setContent(new DumpTabContentFactory(this)));

		mViewPager = (ViewPager) findViewById(R.id.class_room_pager);
		// With three pages and a limit of 3, all three fragments stay alive, so fragment calls
		// made from chat callbacks reach a live page.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setOnPageChangeListener(this);

		// fragments
		mClassMemberFragment = new ClassMemberFragment();
		mClassForumFragment = new ClassForumFragment();
		mClassTimetableFragment = new ClassTimetableFragment();
		mClassForumFragment.setOnVoiceEventListener(this);
		mClassMemberFragment.setOnUserActionListener(this);
		mClassForumFragment.setOnUserActionListener(this);

		// Array order is forum, member, timetable, matching the TAB_INDEX constants.
		Fragment fragments[] = {
				mClassForumFragment,
				mClassMemberFragment,
				mClassTimetableFragment,
		};
		SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(0);
		// Called by hand to read the course id and start loading; it must follow fragment creation
		// because onNewIntent calls mClassTimetableFragment.
		onNewIntent(getIntent());
		mUserInfo = AccountManager.instance().getUserInfo();
		// Screen stays on while in the class room; onStop turns this off.
		getWindow().getDecorView().setKeepScreenOn(true);

		// monitor the phone call activity
		// 获取电话通讯服务
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 通过电话通讯服务注册电话状态监听器，在监听器中处理电话状态的改变
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A null intent keeps the previous course id, but data is reloaded either way.
		if (intent != null) {
			mCourseId = intent.getStringExtra("course_id");
			mClassTimetableFragment.setCourseId(mCourseId);
		}
		initData();
	}

	/**
	 * Entry point; the course id travels as the "course_id" extra that onNewIntent reads.
	 */
	public static void start(Context context, String courseId) {
		context.startActivity(new Intent(context, ClassRoomActivity.class).putExtra("course_id", courseId));
	}

	private UltraNetConnection mUltraNetConnection;

	private IChatServer mChatServer = new IChatServer();

	/**
	 * Used as sets: key and value are both the user id, and presence means banned. Fragments read
	 * them through the getters below.
	 */
	HashMap<String, String> mBanTxtMap = new HashMap<String, String>();
	HashMap<String, String> mBanVoiceMap = new HashMap<String, String>();

	public HashMap<String, String> getBanTxtMap() {
		return mBanTxtMap;
	}

	public HashMap<String, String> getBanVoiceMap() {
		return mBanVoiceMap;
	}

	public void addBanTxt(String userId) {
		mBanTxtMap.put(userId, userId);
	}

	public void removeBanTxt(String userId) {
		mBanTxtMap.remove(userId);
	}

	public void addBanVoice(String userId) {
		mBanVoiceMap.put(userId, userId);
	}

	public void removeBanVoice(String userId) {
		mBanVoiceMap.remove(userId);
	}

	/**
	 * Volatile flag set first in onDestroy; the connection check reads it and then neither
	 * reconnects nor reschedules.
	 */
	private volatile boolean mDestroyed = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_CHECK_CHAT_SERVER_CONNECTION:
				if (mDestroyed) {
					break;
				}
				// Reconnects when there is no connection, or when the connection is down and the
				// user is logged in (&& binds tighter than ||). The check then reschedules itself
				// every 8 s whatever the outcome.
				if (EnvironmentUtils.Network.isNetWorkAvailable()) {
					if (mUltraNetConnection == null || !mUltraNetConnection.connected()
							&& AccountManager.instance().isLogin()) {
						connectChatServer(true, getUserType(), mClassRoomInfo);
					}
				}
				mHandler.sendEmptyMessageDelayed(WHAT_CHECK_CHAT_SERVER_CONNECTION, DELAY_CHAT_SERVER_CONNECTION);
				break;
			case WHAT_CLASS_LAPSE:
				long currented = System.currentTimeMillis();
				// Clock value = server-reported lapse in seconds + whole seconds since
				// mClassStartTime. Example: lapse 125 and 5300 ms elapsed gives 130, shown as
				// "02:10".
				long lapse = currented - mClassStartTime;
				long classLapse = mClassRoomInfo.getClassLapse() + lapse / 1000;
				mClassTime.setText(formatTime(classLapse));
				mHandler.sendEmptyMessageDelayed(WHAT_CLASS_LAPSE, DELAY_CLASS_PAPSE);
				break;
			case WHAT_REMAIN_TIME_UPDATE:
				long lps = System.currentTimeMillis() - mRemainTimeStart;
				// getRemainTime() is in seconds. Example: 60 ends the class once 60000 ms have
				// passed since the class info arrived. Every user gets the toast and the screen
				// closes; endClass only contacts the server for the teacher.
				if (lps >= mClassRoomInfo.getRemainTime() * 1000L) {
					// 自动结课
					endClass();
					// 本节课已经结束
					mClassForumFragment.setCourseStatus(0);
					ToastUtils.show("本节课已经结束，请到自学园地或到广场实战练习");
					finish();
				} else {
					mHandler.sendEmptyMessageDelayed(WHAT_REMAIN_TIME_UPDATE, DELAY_CLASS_PAPSE);
				}
				break;
			}
		}
	};

	/**
	 * Replaces any existing connection, closing the old one first, then connects on a background
	 * thread with a user info map built from the account.
	 */
	private void connectChatServer(final boolean isReconnectClassRoom, final String userType,
			final ClassRoomInfoResult.ClassRoomInfo classRoomInfo) {
		if (mUltraNetConnection != null) {
			try {
				mUltraNetConnection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mUltraNetConnection = null;
		}
		mUltraNetConnection = new UltraNetConnection();
		// The forum fragment gets the new connection before it connects.
		mClassForumFragment.setConnection(mUltraNetConnection);
		// The thread works on this local copy, so it keeps using its own connection even if the
		// field is replaced by a later call.
		final UltraNetConnection connection = mUltraNetConnection;
		// Connecting runs on its own thread. Exceptions from connect are only printed, and the
		// 8-second connection check is scheduled afterwards either way, replacing any check
		// already pending.
		new Thread() {
			public void run() {
				if (connection != null) {
					// Registers mChatServer as the receiver of server callbacks before connecting.
					connection.client(mChatServer);
					UserInfo userInfo = AccountManager.instance().getUserInfo();
					HashMap<String, Object> userinfoMap = new HashMap<String, Object>();
					userinfoMap.put("nickname", userInfo.getNickName());
					userinfoMap.put("userid", userInfo.getUserId());
					userinfoMap.put("avatar", userInfo.getAvatar());
					userinfoMap.put("user_type", userType);
					// Sent as 1 from the periodic check and onVoiceStart, and 0 from the first
					// connect after the member load.
					userinfoMap.put("isreconnect", isReconnectClassRoom ? 1 : 0);
					try {
						connection.connect(classRoomInfo.getChatUrl(), userinfoMap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mHandler.removeMessages(WHAT_CHECK_CHAT_SERVER_CONNECTION);
						mHandler.sendEmptyMessageDelayed(WHAT_CHECK_CHAT_SERVER_CONNECTION, DELAY_CHAT_SERVER_CONNECTION);
					}
				});
			};
		}.start();
	}

	private long mClassStartTime = 0;

	private void bindClassInfo() {
		if (mClassRoomInfo != null) {
			// Status 1 is a class in progress: the clock starts from the server lapse. Any other
			// status hides the clock.
			if (mClassRoomInfo.getCourseStatus() == 1) {
				mClassStartTime = System.currentTimeMillis();
				mClassTime.setVisibility(View.VISIBLE);
				mClassTime.setText(formatTime(mClassRoomInfo.getClassLapse()));
				mHandler.sendEmptyMessageDelayed(WHAT_CLASS_LAPSE, DELAY_CLASS_PAPSE);
			} else {
				mClassTime.setVisibility(View.INVISIBLE);
			}

			// Only the teacher sees the section arrows and the action text.
			mPrev.setVisibility(isAdministrator(mUserInfo.getUserId()) ? View.VISIBLE : View.INVISIBLE);
			mNext.setVisibility(isAdministrator(mUserInfo.getUserId()) ? View.VISIBLE : View.INVISIBLE);

			mPrev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Moving back from position 0 only shows a toast.
					if (mSectionPosition == 0) {
						ToastUtils.show("已经是第一节了");
						return;
					}
					int sectionPosition = mSectionPosition - 1;
					sectionPosition = Math.max(0, sectionPosition);
					final SectionInfo sectionInfo = mSectionInfos.get(sectionPosition);
					if (sectionInfo != null) {
						// The server is told first, and local section state changes only on
						// success; bindSection then re-derives position from the id.
						ClassAPI.setClassIssue(mCourseId, sectionInfo.getId(), new BaseAPI.APIRequestListener<BaseData>() {

							@Override
							public void onAPIRequestSuccess(BaseData data) {
								mSectionId = sectionInfo.getId();
								mSectionPosition = getSectionPosition(mSectionId);
								bindSection();
							}

							@Override
							public void onAPIRequestFail(BaseData data, String message) {
								ToastUtils.show("切换章节失败");
							}
						});
					}
				}
			});
			mNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// On the last section only a toast is shown; findSection guards the index and
					// returns null outside the list.
					if (mSectionPosition == mSectionInfos.size() - 1) {
						ToastUtils.show("已经是最后一节了");
						return;
					}
					int sectionPosition = mSectionPosition + 1;
					sectionPosition = Math.min(mSectionInfos.size() - 1, sectionPosition);
					final SectionInfo sectionInfo = findSection(sectionPosition);
					if (sectionInfo != null) {
						ClassAPI.setClassIssue(mCourseId, sectionInfo.getId(), new BaseAPI.APIRequestListener<BaseData>() {

							@Override
							public void onAPIRequestSuccess(BaseData data) {
								mSectionId = sectionInfo.getId();
								mSectionPosition = getSectionPosition(mSectionId);
								bindSection();
							}

							@Override
							public void onAPIRequestFail(BaseData data, String message) {
								ToastUtils.show("切换章节失败");
							}
						});
					}
				}
			});
			if (isAdministrator(mUserInfo.getUserId())) {
				setActionTextEnable(true);
				// The action text opens the section list through onActionEvent.
				setActionText("课件");
			} else {
				setActionTextEnable(false);
			}
			bindSection();
		}
	}

	private void bindSection() {
		// With no sections the board is left untouched.
		if (mSectionInfos == null || mSectionInfos.size() <= 0) {
			return;
		}
		// getSectionPosition returns 0 for an unknown id, so an unmatched id falls back to the
		// first section; the clamp keeps the index in range.
		mSectionPosition = getSectionPosition(mSectionId);
		mSectionPosition = Math.max(0, Math.min(mSectionPosition, mSectionInfos.size() - 1));
		// The title comes from the section matched by id, or else from the clamped position;
		// sentences always come from the position.
		SectionInfo sectionInfo = findSectionById(mSectionId);
		if (sectionInfo == null) {
			sectionInfo = mSectionInfos.get(mSectionPosition);
		}
		setTitle(sectionInfo.getTitle());
		// Shown one-based, e.g. index 2 gives "第3节".
		mTitle.setText(String.format("第%d节", mSectionPosition + 1));
		List<Sentence> sentences = mSectionInfos.get(mSectionPosition).getSentences();
		mSentenceListAdapter.setDatas(sentences);
	}

	private SectionInfo findSectionById(int sectionId) {
		if (mSectionInfos != null && mSectionInfos.size() > 0) {
			for (SectionInfo sectionInfo : mSectionInfos) {
				if (sectionInfo.getId() == sectionId) {
					return sectionInfo;
				}
			}
		}
		return null;
	}

	private String getUserType() {
		UserInfo userInfo = AccountManager.instance().getUserInfo();
		return userInfo.getUserType();
	}

	/**
	 * Teacher check by user id; false until class info has arrived.
	 */
	boolean isAdministrator(String userId) {
		return mClassRoomInfo != null && mClassRoomInfo.getTeacherInfo().getUserId().equals(userId);
	}

	/**
	 * Membership means presence in mClassMemberInfos, so it is false until the member list has
	 * loaded.
	 */
	boolean isClassMember(String userId) {
		return mClassMemberInfos.get(userId) != null;
	}

	private void initData() {
		mIsInitData = true;
		requestClassInfo();
	}

	private void showNoPrepareAni() {
		// A centered custom toast whose image plays a frame animation, started before the toast is
		// shown.
		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		View toastView = getLayoutInflater().inflate(R.layout.class_no_pre_layout, null, false);
		ImageView noPreImage = (ImageView) toastView.findViewById(R.id.no_pre_image);
		AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.class_no_pre_ani);
		noPreImage.setImageDrawable(drawable);
		drawable.start();
		toast.setView(toastView);
		toast.show();
	}

	private void requestClassInfo() {
		ClassAPI.requestClassRoomInfo(mCourseId, new BaseAPI.APIRequestListener<ClassRoomInfoResult>() {

			@Override
			public void onAPIRequestSuccess(ClassRoomInfoResult classRoomInfoResult) {
				mClassRoomInfo = classRoomInfoResult.getClassRoomInfo();
				mChapterId = mClassRoomInfo.getChapterId();
				mSectionInfos = mClassRoomInfo.getSectionInfos();
				mSectionId = mClassRoomInfo.getSectionId();
				// The server position is one-based; the field is zero-based.
				mSectionPosition = mClassRoomInfo.getPosition() - 1;
				// Unless free lessons are unlimited, the free lesson count from the server is
				// stored on the account, and this class id goes into the free-lesson pool.
				if (!ClassRoomManager.instance().isFreeLessonUnlimited()) {
					// 更新免费剩余总课单位
					AccountManager.instance().getUserInfo().setFreeLessonCount(mClassRoomInfo.getFreeLessonCount());
					AccountManager.instance().commitModify();
					ClassRoomManager.instance().putInFreeLessonPool(mClassRoomInfo.getId());
				}
				mRemainTimeStart = System.currentTimeMillis();
				// The countdown starts only once class info is in; then members are fetched.
				mHandler.sendEmptyMessageDelayed(WHAT_REMAIN_TIME_UPDATE, DELAY_CLASS_PAPSE);

				requestClassMembers();
			}

			@Override
			public void onAPIRequestFail(ClassRoomInfoResult classRoomInfoResult, String message) {
				// On failure the user may retry the whole request; cancelling leaves the screen
				// without class data.
				DialogUtils.showMessageDialog(ClassRoomActivity.this, "提示", "请求课堂信息失败，是否重试？", "重试",
						new BaseDialog.OnButtonClickListener<MessageDialog>() {

							@Override
							public void onClick(MessageDialog result) {
								requestClassInfo();
							}
						}, "取消", null);
			}
		});
	}

	int mRequestMemberCount = 0;

	private void requestClassMembers() {
		// Counts attempts, not failures: a failure retries at once while the count is below 5, so
		// at most 5 attempts run back to back. Success or giving up resets it.
		mRequestMemberCount++;
		ClassAPI.requestClassMembers(Integer.parseInt(mCourseId), new BaseAPI.APIRequestListener<ClassMembersResult>() {

			@Override
			public void onAPIRequestSuccess(ClassMembersResult classMembersResult) {
				mRequestMemberCount = 0;
				List<ClassMemberInfo> classMemberInfos = classMembersResult.getClassMembersInfo()
						.getClassMemberInfos();
				// Each member's ban flags (1 means banned) set or clear that user in both maps.
				// The fragment is updated only when the list is not empty.
				if (classMemberInfos != null && classMemberInfos.size() > 0) {
					for (ClassMemberInfo classMemberInfo : classMemberInfos) {
						mClassMemberInfos.put(classMemberInfo.getUserId(), classMemberInfo);
						if (classMemberInfo.getIsBanChat() == 1) {
							mBanTxtMap.put(classMemberInfo.getUserId(), classMemberInfo.getUserId());
						} else {
							mBanTxtMap.remove(classMemberInfo.getUserId());
						}
						if (classMemberInfo.getIsBanVoice() == 1) {
							mBanVoiceMap.put(classMemberInfo.getUserId(), classMemberInfo.getUserId());
						} else {
							mBanVoiceMap.remove(classMemberInfo.getUserId());
						}
					}
					mClassMemberFragment.setMembers(new ArrayList<ClassMemberInfo>(mClassMemberInfos.values()));
					mClassMemberFragment.setVisitorCount(classMembersResult.getClassMembersInfo().getVisitorCount());
					mClassMemberFragment.setUserType(getUserType());
				}
				// One-time setup. It runs only on the first successful member load after initData
				// and needs mClassRoomInfo, which requestClassInfo set before chaining here.
				if (mIsInitData) {
					if (AccountManager.instance().isLogin()) {
						mClassForumFragment.connectRealTimeVoiceServer(AccountManager.instance().getUserInfo(),
								mClassRoomInfo);
					}
					String userId = AccountManager.instance().getUserInfo().getUserId();
					// The user's own ban state comes from class room info and overrides any value
					// just taken from the member list.
					if (mClassRoomInfo.getIsBanChat()) {
						mBanTxtMap.put(userId, userId);
					} else {
						mBanTxtMap.remove(userId);
					}
					if (mClassRoomInfo.getIsBanVoice()) {
						mBanVoiceMap.put(userId, userId);
					} else {
						mBanVoiceMap.remove(userId);
					}
					mClassForumFragment.setIsBanTxt(mClassRoomInfo.getIsBanChat());
					mClassForumFragment.setIsBanVoice(mClassRoomInfo.getIsBanVoice());
					mClassTimetableFragment.setCourseId(mCourseId);
					bindClassInfo();
					connectChatServer(false, getUserType(), mClassRoomInfo);
					// A member other than the teacher who has not prepared sees the animation
					// after 900 ms.
					if (!isAdministrator(userId) && isClassMember(userId)) {
						if (!mClassRoomInfo.getHasPrepared()) {
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									showNoPrepareAni();
								}
							}, 900);
						}
					}
				}
				mIsInitData = false;
			}

			@Override
			public void onAPIRequestFail(ClassMembersResult classMembersResult, String message) {
				if (mRequestMemberCount < 5) {
					requestClassMembers();
				} else {
					mRequestMemberCount = 0;
				}
			}
		});
	}

	@Override
	public void onUserAction(final String userId, String nickName) {
		// Tapping yourself does nothing, and visitors (neither teacher nor member) get no panel.
		if (AccountManager.instance().isSelf(userId)) {
			return;
		}
		if ((!isAdministrator(mUserInfo.getUserId())) && (!isClassMember(mUserInfo.getUserId()))) {
			return;
		}

		ActionItem.OnItemClickListener listener = new ActionItem.OnItemClickListener() {

			@Override
			public void onItemClick(ActionItem mi, int position) {
				// The member is looked up again at click time by the captured user id.
				final ClassMemberInfo classMemberInfo = mClassMemberInfos.get(userId);
				switch (mi.getId()) {
				case ACTION_REPORT:
					ToastUtils.show("举报成功");
					break;
				case ACTION_KICK:
					// The kick callbacks do nothing with the result.
					ClassAPI.kickUser(classMemberInfo.getCourseId(), classMemberInfo.getUserId(),
							new BaseAPI.APIRequestListener<BaseData>() {

								@Override
								public void onAPIRequestSuccess(BaseData data) {

								}

								@Override
								public void onAPIRequestFail(BaseData data, String message) {

								}
							});
					break;
				case ACTION_FORBID_TXT:
					// banUser's third argument selects text (0) or voice (1), and the fourth
					// selects ban (true) or lift (false); the ban maps change only after the
					// server succeeds.
					ClassAPI.banUser(classMemberInfo.getCourseId(), classMemberInfo.getUserId(), 0, true,
							new BaseAPI.APIRequestListener<BaseData>() {

								@Override
								public void onAPIRequestSuccess(BaseData data) {
									ToastUtils.show(classMemberInfo.getNickname() + "已被禁言");
									getBanTxtMap().put(classMemberInfo.getUserId(), classMemberInfo.getUserId());
									mClassMemberFragment.notifyDataSetChanged();
								}

								@Override
								public void onAPIRequestFail(BaseData data, String message) {
									ToastUtils.show(classMemberInfo.getNickname() + "禁言失败");
								}
							});
					break;
				case ACTION_FORBID_VOICE:
					ClassAPI.banUser(classMemberInfo.getCourseId(), classMemberInfo.getUserId(), 1, true,
							new BaseAPI.APIRequestListener<BaseData>() {

								@Override
								public void onAPIRequestSuccess(BaseData data) {
									ToastUtils.show(classMemberInfo.getNickname() + "已被禁语音");
									getBanVoiceMap().put(classMemberInfo.getUserId(), classMemberInfo.getUserId());
									mClassMemberFragment.notifyDataSetChanged();
								}

								@Override
								public void onAPIRequestFail(BaseData data, String message) {
									ToastUtils.show(classMemberInfo.getNickname() + "禁止语音失败");
								}
							});
					break;
				case ACTION_CHAT_TO:
					PrivateMessageActivity.start(ClassRoomActivity.this, classMemberInfo.getUserId(),
							classMemberInfo.getNickname());
					break;
				case ACTION_ENABLE_TXT:
					ClassAPI.banUser(classMemberInfo.getCourseId(), classMemberInfo.getUserId(), 0, false,
							new BaseAPI.APIRequestListener<BaseData>() {

								@Override
								public void onAPIRequestSuccess(BaseData data) {
									ToastUtils.show(classMemberInfo.getNickname() + "的文聊已解禁");
									getBanTxtMap().remove(classMemberInfo.getUserId());
									mClassMemberFragment.notifyDataSetChanged();
								}

								@Override
								public void onAPIRequestFail(BaseData data, String message) {
									ToastUtils.show(classMemberInfo.getNickname() + "的文聊解禁失败");
								}
							});
					break;
				case ACTION_ENABLE_VOICE:
					ClassAPI.banUser(classMemberInfo.getCourseId(), classMemberInfo.getUserId(), 1, false,
							new BaseAPI.APIRequestListener<BaseData>() {

								@Override
								public void onAPIRequestSuccess(BaseData data) {
									ToastUtils.show(classMemberInfo.getNickname() + "的语音聊天已解禁");
									getBanVoiceMap().remove(classMemberInfo.getUserId());
									mClassMemberFragment.notifyDataSetChanged();
								}

								@Override
								public void onAPIRequestFail(BaseData data, String message) {
									ToastUtils.show(classMemberInfo.getNickname() + "的语音聊天解禁失败");
								}
							});
					break;
				}
			}
		};

		List<ActionItem> actionItems = new ArrayList<ActionItem>();
		ClassMemberInfo classMemberInfo = mClassMemberInfos.get(userId);
		// Only users present in the member list can be acted on.
		if (classMemberInfo == null) {
			return;
		}
		// The teacher sees chat, a text toggle, a voice toggle and report, each toggle chosen from
		// the current ban maps; a member sees chat and report.
		if (isAdministrator(mUserInfo.getUserId())) {
			actionItems.add(ACTION_ITEM_CHAT_TO);
			actionItems.add((getBanTxtMap().containsKey(classMemberInfo.getUserId())) ? ACTION_ITEM_ENABLE_TXT
					: ACTION_ITEM_FORBID_TXT);
			actionItems.add(getBanVoiceMap().containsKey(classMemberInfo.getUserId()) ? ACTION_ITEM_ENABLE_VOICE
					: ACTION_ITEM_FORBID_VOICE);
			actionItems.add(ACTION_ITEM_REPORT);
			ActionItem[] items = new ActionItem[actionItems.size()];
			actionItems.toArray(items);
			mSimpleDialogPanel = new SimpleDialogPanel(this, items, listener, false);
			mSimpleDialogPanel.show();
		} else if (isClassMember(mUserInfo.getUserId())) {
			actionItems.add(ACTION_ITEM_CHAT_TO);
			actionItems.add(ACTION_ITEM_REPORT);
			ActionItem[] items = new ActionItem[actionItems.size()];
			actionItems.toArray(items);
			mSimpleDialogPanel = new SimpleDialogPanel(this, items, listener, true);
			mSimpleDialogPanel.show();
		}
	}

	/**
	 * Receives chat server events. Each method builds its data object on the calling thread, then
	 * posts the UI and state work to mHandler, so maps, the speaker queue and fragments are only
	 * touched from the handler's thread.
	 */
	public class IChatServer {

		public void getMessage(HashMap<String, Object> msgMap) {
			if (msgMap != null) {
				final MessageData messageData = new MessageData(msgMap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Avatar from the member list when the sender is known, otherwise from the
						// message.
						ClassMemberInfo classMemberInfo = mClassMemberInfos.get(messageData.getUserId());
						MessageContent messageContent = new MessageContent(messageData.getContent(),
								messageData.getUserId(), messageData.getNickName(),
								(classMemberInfo == null) ? messageData.getAvatar() : classMemberInfo.getAvatar());
						mClassForumFragment.addChatContent(messageContent);
					}
				});
			}

		}

		/**
		 * A batch of earlier messages, added to the forum in one call with the same avatar rule.
		 */
		public void ServerLastMessage(final List<HashMap<String, Object>> msgMaps) {
			if (msgMaps != null && msgMaps != null && msgMaps.size() > 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						List<ChatContent> chatContents = new ArrayList<ChatContent>();
						for (HashMap<String, Object> msgMap : msgMaps) {
							MessageData messageData = new MessageData(msgMap);
							ClassMemberInfo classMemberInfo = mClassMemberInfos.get(messageData.getUserId());
							MessageContent messageContent = new MessageContent(messageData.getContent(),
									messageData.getUserId(), messageData.getNickName(),
									(classMemberInfo == null) ? messageData.getAvatar() : classMemberInfo.getAvatar());
							chatContents.add(messageContent);
						}
						mClassForumFragment.addChatContents(chatContents);
					}
				});
			}
		}

		public void welcome(HashMap<String, Object> welcomeMap) {
			if (welcomeMap != null) {
				final WelcomeData welcomeData = new WelcomeData(welcomeMap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						LogUtils.i("sample_dev", "welcome-voiceUserId:" + welcomeData.getUserId());
						mClassForumFragment.addChatContent(new WelcomeContent(welcomeData.getUserId(), welcomeData
								.getNickName(), "", "课堂"));
						if (isAdministrator(welcomeData.getUserId())) {
							mClassForumFragment.showToast(String.format("欢迎老师（%s）进入课堂", welcomeData.getNickName()),
									welcomeData.getNickName());
						}
						// For the user's own welcome, voice is marked busy when the voice user id
						// parses to a positive number.
						if (AccountManager.instance().getUserInfo().getUserId().equals(welcomeData.getUserId())) {
							mClassForumFragment.setIsVoiceBusy(NumberUtils.toInt(welcomeData.getVoiceUserId()) > 0);
						}
					}
				});
			}
		}

		public void ServerBanMessage(HashMap<String, Object> banMap) {
			if (banMap != null) {
				final BanData banData = new BanData(banMap);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						LogUtils.i("sample_dev", "ServerBanMessage");
						if (AccountManager.instance().isLogin()) {
							// Only the affected user gets the forum flag and toast; every client
							// updates its ban maps and member list.
							if (AccountManager.instance().getUserInfo().getUserId().equals(banData.getUserId())) {
								// Ban type 0 is text; any other value is voice.
								if (banData.getBanType() == 0) {
									mClassForumFragment.setIsBanTxt(banData.isBan());
								} else {
									mClassForumFragment.setIsBanVoice(banData.isBan());
								}
								if (banData.isBan()) {
									mClassForumFragment.showToast(
											(banData.getBanType() == 0) ? "您被老师禁止文聊" : "您被老师禁止语音",
											null);
								} else {
									mClassForumFragment.showToast(
											(banData.getBanType() == 0) ? "老师恢复了您的文聊功能"
													: "老师恢复了您的语音功能", null);
								}
							}
						}
						if (banData.getBanType() == 0) {
							if (banData.isBan()) {
								mBanTxtMap.put(banData.getUserId(), banData.getUserId());
							} else {
								mBanTxtMap.remove(banData.getUserId());
							}
						} else {
							if (banData.isBan()) {
								mBanVoiceMap.put(banData.getUserId(), banData.getUserId());
							} else {
								mBanVoiceMap.remove(banData.getUserId());
							}
						}
						mClassMemberFragment.notifyDataSetChanged();
					}
				});
			}
		}

		public void ServerSendKickUser(HashMap<String, Object> kickMap) {
			if (kickMap != null) {
				final KickData kickData = new KickData(kickMap);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						LogUtils.i("sample_dev", "ServerSendKickUser");
						mClassForumFragment.addChatContent(new KickContent(kickData.getUserId(), kickData
								.getNickName()));
					}
				});
			}
		}

		public void ServerSetCourseSection(HashMap<String, Object> setSectionMap) {
			if (setSectionMap != null) {
				final SetSectionData setSectionData = new SetSectionData(setSectionMap);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						LogUtils.i("sample_dev",
								"ServerSetCourseSection:" + setSectionData.getChapterId() + ":"
										+ setSectionData.getSectionId());
						mClassForumFragment.showToast(
								String.format("老师切换了新的章节:%s", setSectionData.getSectionTitle()),
								null);
						// Within the same chapter only the local section changes; a new chapter
						// triggers a fetch of its section list, retried up to 5 times.
						if (mChapterId == setSectionData.getChapterId()) {
							mSectionId = setSectionData.getSectionId();
							mSectionPosition = getSectionPosition(mSectionId);
							bindSection();
						} else {
							mChapterId = setSectionData.getChapterId();
							requestSection(setSectionData.getSectionId());
						}
					}
				});
			}
		}

		public void ServerStartVoice(HashMap<String, Object> voiceMap) {
			if (voiceMap != null) {
				final VoiceData voiceData = new VoiceData(voiceMap);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						VoiceData currentVoice = voiceData;
						// The new speaker is appended. With more than one entry, any teacher entry
						// wins and every non-teacher entry is dropped; without one, the first
						// queued speaker stays and the rest are dropped. Example: [A] then B gives
						// [A, B], then [A], and the toast names A; [A] then teacher T gives [T].
						mSpeakerQueue.add(voiceData);
						if (mSpeakerQueue.size() > 1) {
							int size = mSpeakerQueue.size();
							currentVoice = getSpeaker(mClassRoomInfo.getTeacherUserId());
							if (currentVoice != null) {
								String uid;
								for (int i = size - 1; i >= 0; i--) {
									uid = mSpeakerQueue.get(i).getUserId();
									if (!uid.equals(mClassRoomInfo.getTeacherUserId())) {
										mSpeakerQueue.remove(i);
									}
								}
							} else {
								currentVoice = mSpeakerQueue.get(0);
								for (int i = size - 1; i >= 1; i--) {
									mSpeakerQueue.remove(i);
								}
							}
						}
						final String sid = currentVoice.getUserId();
						// After 100 ms, voice is marked busy for everyone except the current
						// speaker.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mClassForumFragment.setIsVoiceBusy(!AccountManager.instance().getUserInfo().getUserId()
										.equals(sid));
							}
						}, 100);
						mClassForumFragment.showToast(String.format("%s正在发言", currentVoice.getNickName()),
								currentVoice.getNickName());
					}
				});
			}
		}

		public void ServerEndVoice(HashMap<String, Object> voiceMap) {
			if (voiceMap != null) {
				final VoiceData voiceData = new VoiceData(voiceMap);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						LogUtils.i("sample_dev", "ServerEndVoice");
						// Busy clears and the toast shows only once the queue is empty; a removed
						// non-speaker leaves the current speaker in place.
						removeSpeaker(voiceData.getUserId());
						if (mSpeakerQueue.isEmpty()) {
							mClassForumFragment.setIsVoiceBusy(false);
							mClassForumFragment.showToast(String.format("%s发言结束", voiceData.getNickName()),
									voiceData.getNickName());
						}
					}
				});
			}
		}

		public void ServerChangeClass(HashMap<String, Object> classMap) {
			if (classMap != null) {
				final ChangeClassData changeClassData = new ChangeClassData(classMap);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						LogUtils.i("sample_dev", "ServerChangeClass");
						mClassForumFragment.setCourseStatus(changeClassData.courseStatus());
						mClassForumFragment.addChatContent(new ClassActionContent(changeClassData.courseStatus(),
								mClassRoomInfo.getTeacherUserId(), mClassRoomInfo.getTeacherInfo().getNickName(),
								mClassRoomInfo.getTeacherInfo().getAvatar()));
						mClassForumFragment.showToast((changeClassData.courseStatus() == 1) ? "上课咯~~"
								: "本节课已经结束，" + "请到自学园地或到广场实战练习", "");
						mClassRoomInfo.setCourseStatus(changeClassData.courseStatus());
						// A class start restarts the clock from zero lapse.
						if (changeClassData.courseStatus() == 1) {
							mClassStartTime = System.currentTimeMillis();
							mClassTime.setVisibility(View.VISIBLE);
							mClassRoomInfo.setClassLapse(0);
							mClassTime.setText(formatTime(mClassRoomInfo.getClassLapse()));
							mHandler.sendEmptyMessageDelayed(WHAT_CLASS_LAPSE, DELAY_CLASS_PAPSE);
						}
					}
				});
			}
		}

	}

	private String formatTime(long sec) {
		// Minutes are not wrapped at an hour: 3725 s gives "62:05".
		int min = (int) (sec / 60);
		int timeSec = (int) (sec % 60);
		return String.format("%02d:%02d", min, timeSec);
	}

	/**
	 * Voice entries in arrival order; index 0 is the current speaker unless a teacher entry
	 * displaced the rest.
	 */
	LinkedList<VoiceData> mSpeakerQueue = new LinkedList<VoiceData>();

	@Override
	public void onVoiceStart(String userId) {
		// Same reconnect rule as the periodic check. The warning check runs right after the
		// reconnect thread is started, while connecting still runs in the background.
		if (EnvironmentUtils.Network.isNetWorkAvailable()) {
			if (mUltraNetConnection == null || !mUltraNetConnection.connected()
					&& AccountManager.instance().isLogin()) {
				connectChatServer(true, getUserType(), mClassRoomInfo);
			}
		}
		if (mUltraNetConnection == null || !mUltraNetConnection.connected()) {
			ToastUtils.show("服务断开，请检查您的网络或退出课堂并重新进入课堂～");
		}
	}

	@Override
	public void onVoiceEnd(String userId) {
		removeSpeaker(userId);
	}

	/**
	 * Removes only the last matching entry, scanning from the tail.
	 */
	private void removeSpeaker(String userId) {
		if (!mSpeakerQueue.isEmpty()) {

			int size = mSpeakerQueue.size();
			for (int i = size - 1; i >= 0; i--) {
				if (mSpeakerQueue.get(i).getUserId().equals(userId)) {
					mSpeakerQueue.remove(i);
					return;
				}

			}
		}
	}

	/**
	 * Returns the first matching entry, or null.
	 */
	private VoiceData getSpeaker(String userId) {
		int size = mSpeakerQueue.size();
		for (int i = 0; i < size; i++) {
			if (mSpeakerQueue.get(i).getUserId().equals(userId)) {
				return mSpeakerQueue.get(i);
			}
		}
		return null;
	}

	private int mRequestSectionCount = 0;

	private void requestSection(final int sectionId) {
		// Same attempt counting as requestClassMembers: at most 5 back-to-back attempts. An empty
		// result keeps the current sections.
		mRequestSectionCount++;
		ClassAPI.requestSections(sectionId, new BaseAPI.APIRequestListener<SectionListResult>() {

			@Override
			public void onAPIRequestSuccess(SectionListResult sectionListResult) {
				mRequestSectionCount = 0;
				List<SectionInfo> sectionInfos = sectionListResult.getSectionListInfo().getSectionInfos();
				if (sectionInfos != null && sectionInfos.size() > 0) {
					mSectionInfos = sectionInfos;
					mSectionId = sectionId;
					mSectionPosition = getSectionPosition(mSectionId);
					bindSection();
				}
			}

			@Override
			public void onAPIRequestFail(SectionListResult sectionListResult, String message) {
				if (mRequestSectionCount < 5) {
					requestSection(sectionId);
				} else {
					mRequestSectionCount = 0;
				}
			}
		});
	}

	private SectionInfo findSection(int sectionPosition) {
		if (mSectionInfos != null && sectionPosition >= 0 && sectionPosition < mSectionInfos.size()) {
			return mSectionInfos.get(sectionPosition);
		}
		return null;
	}

	/**
	 * Returns 0 both for the first section and for an id not found, so callers cannot tell the two
	 * apart.
	 */
	private int getSectionPosition(int sectionId) {
		int position = 0;
		if (mSectionInfos != null) {
			int size = mSectionInfos.size();
			for (int i = 0; i < size; i++) {
				if (mSectionInfos.get(i).getId() == sectionId) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	@Override
	protected void onActionEvent() {
		super.onActionEvent();
		// Integer.parseInt throws NumberFormatException if the course id is not numeric.
		ClassSectionListActivity.start(this, Integer.parseInt(mCourseId), mChapterId, mSectionId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The member action panel is closed whenever the screen loses the foreground.
		if (mSimpleDialogPanel != null) {
			mSimpleDialogPanel.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		getWindow().getDecorView().setKeepScreenOn(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before timers are removed so a check already being handled will not reschedule.
		mDestroyed = true;
		mHandler.removeMessages(WHAT_CHECK_CHAT_SERVER_CONNECTION);
		mHandler.removeMessages(WHAT_CLASS_LAPSE);
		mHandler.removeMessages(WHAT_REMAIN_TIME_UPDATE);
		if (mUltraNetConnection != null) {
			try {
				mUltraNetConnection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mUltraNetConnection = null;
		}

		// phone call activity
		// 获取电话通讯服务
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Unregisters the call-state listener registered in onCreate.
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private void endClass() {
		// 老师自动结课
		if (isAdministrator(mUserInfo.getUserId())) {
			mEndClassCount++;
			ClassAPI.toggleClass(mClassRoomInfo.getId(), false, new BaseAPI.APIRequestListener<BaseData>() {

				@Override
				public void onAPIRequestSuccess(BaseData data) {
					mEndClassCount = 0;
				}

				@Override
				public void onAPIRequestFail(BaseData data, String message) {
					if (mEndClassCount < 5) {
						endClass();
					} else {
						mEndClassCount = 0;
					}
				}
			});
		}
	}

	class SentenceListAdapter extends BaseDataAdapter<Sentence> {

		public SentenceListAdapter(Context context) {
			super(context);
		}

		@Override
		protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
			// Each row gets a SentenceHolder tag once, so binding skips repeated findViewById.
			View view = inflater.inflate(R.layout.sentence_item_layout, null, false);
			view.setTag(new SentenceHolder(view));
			return view;
		}

		@Override
		public Sentence getItem(int position) {
			return (Sentence) super.getItem(position);
		}

		@Override
		protected void onBindItemView(View viewItem, Sentence sentence, int position, ViewGroup parent) {
			SentenceHolder holder = (SentenceHolder) viewItem.getTag();
			// Title shows the dialect text and subtitle the plain content.
			holder.mTitle.setText(sentence.getDialectContent());
			holder.mSubtitle.setText(sentence.getContent());
		}
	}

	class SentenceHolder {

		private TextView mTitle;
		private TextView mSubtitle;

		public SentenceHolder(View parent) {
			mTitle = (TextView) parent.findViewById(R.id.sentence_title);
			mSubtitle = (TextView) parent.findViewById(R.id.sentence_subtitle);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		TabWidget widget = mTabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Descendant focus is blocked while the tab changes and then restored, so the tab widget
		// does not take focus from the pager swipe.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Keeps the pager on the same index as the tab. Opening the members tab reloads the member
	 * list without the initial setup, unless the initial load is still on its way.
	 */
	@Override
	public void onTabChanged(String tabId) {
		int position = mTabHost.getCurrentTab();
		if (mViewPager != null) {
			mViewPager.setCurrentItem(position);
		}
		switch (position) {
		case TAB_INDEX_FORUM:
			break;
		case TAB_INDEX_MEMBER:
			if (!mIsInitData) {
				requestClassMembers();
			}
			break;
		case TAB_INDEX_TIMETABLE:
			// The timetable refreshes each time its tab is selected.
			mClassTimetableFragment.updateTimetable();
			break;
		}
	}

	// monitor the phone call activity
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			// Idle re-enables voice; off-hook and ringing both end any voice in progress and
			// forbid new voice.
			case TelephonyManager.CALL_STATE_IDLE:
				mClassForumFragment.enableVoice();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// 通话
				mClassForumFragment.endVoice();
				mClassForumFragment.forbidVoice();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// 响铃
				mClassForumFragment.endVoice();
				mClassForumFragment.forbidVoice();
				break;
			default:
				break;
			}
		}
	};
}
