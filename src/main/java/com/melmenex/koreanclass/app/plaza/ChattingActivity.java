/*
 * Runs one paired speaking-practice session: it reads the room, section, chat and user ids from
 * the launch intent, then loads the chapter list, then the chosen section's sentences, then the
 * partner's profile, and shows the sentences in a list with one row highlighted. A handler drives
 * an mm:ss elapsed-time display and a once-a-minute check of remaining study time. In voice-server
 * mode it connects only after the chapters load, and the timer waits for the manager's talk-start
 * callback; otherwise the timer starts at once. The static P2PChatManager state (listener,
 * mIsChatting, mChatId) is set in onCreate and onNewIntent and cleared in onDestroy.
 */
package com.melmenex.koreanclass.app.plaza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.P2pChatAPI;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.ChatInfo;
import com.melmenex.koreanclass.core.data.ChatInfoResult;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.melmenex.koreanclass.core.data.SectionResult;
import com.melmenex.koreanclass.core.data.Sentence;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.DataLoadView;

/**
 * 主/被叫对话界面
 */
public class ChattingActivity extends StickActionBarActivity {
	private ImageView mFromAvatar;
	private TextView mFromNickname;
	private ImageView mToAvatar;
	private TextView mToNickname;
	private TextView mChattingTime;

	private ListView mChatContentList;
	private DataLoadView mDataLoadView;

	private WaitingDialog mWaitingDialog;

	private ChattingContentAdapter mAdapter;
	private ChapterListResult.ChapterListInfo mChapterListInfo;
	private SectionInfo mSectionInfo;
	private ChatInfo mChatInfo;

	private int mSectionId;
	private int mChatId;
	private boolean mNeedConnectVoiceServer;
	private String mUserId;
	private String mChatRoomId;

	/**
	 * Index of the highlighted sentence row; it is reset to 0 whenever a different section is
	 * picked.
	 */
	private int mSelection = 0;
	/**
	 * Wall-clock start of the session in milliseconds; the timer text is the current time minus
	 * this value.
	 */
	private long mChatTimeStart;

	private static final String PARAM_NEED_CONNECT_VOICE_SERVER = "is_need_connect_voice_server";
	/**
	 * The timer tick is 1000 ms; the remaining-time check runs every 60000 ms.
	 */
	private static final long DELAY_CAL_TIME = 1 * 1000;
	private static final long DELAY_NO_TIME = 1 * 60 * 1000;
	private static final int WHAT_CAL_TIME = 0x1;
	private static final int WHAT_SHOW_NO_TIME_TIPS = 0x2;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each timer message schedules the next one a second later, so once started the chain
			// runs until onDestroy clears the handler's queue.
			if (WHAT_CAL_TIME == msg.what) {
				long offset = System.currentTimeMillis() - mChatTimeStart;
				mChattingTime.setText(TimeUtils.getFormattedTimeFromMills(
						offset, "mm:ss"));
				mHandler.sendEmptyMessageDelayed(WHAT_CAL_TIME, DELAY_CAL_TIME);
			} else if (WHAT_SHOW_NO_TIME_TIPS == msg.what) {
				// The check reschedules itself before testing, so it repeats every minute even
				// while a dialog is open.
				mHandler.sendEmptyMessageDelayed(WHAT_SHOW_NO_TIME_TIPS,
						DELAY_NO_TIME);
				// A prompt is shown only when no earlier prompt is still visible and the manager
				// reports zero or less time left, so prompts never stack.
				if ((null == mMessageDialog || !mMessageDialog.isShowing())
						&& P2PChatManager.get().mChatTimeRemained <= 0) {
					mMessageDialog = DialogUtils
							.showMessageDialog(
									ChattingActivity.this,
									"温馨提示",
									"您的学习时间不足，请购买后继续",
									"去购买",
									new BaseDialog.OnButtonClickListener<MessageDialog>() {
										@Override
										public void onClick(MessageDialog result) {
											BuyChatTimeActivity
													.start(ChattingActivity.this);
										}
									}, "取消", null);
				}
			}
		}
	};
	/**
	 * Retry counters for chat info and sentences: each request increments its counter, and success
	 * or giving up resets it to 0.
	 */
	private int mRequestChatInfoCount = 0;
	private int mRequestSentenceCount = 0;
	private MessageDialog mMessageDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The back button loses its icon and shows text instead.
		getBackView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		getBackView().setText("结束");
		setTitle("");
		setActionText("更换主题");
		setContentView(R.layout.chatting_layout);

		mFromAvatar = (ImageView) findViewById(R.id.from_avatar);
		mFromNickname = (TextView) findViewById(R.id.from_nickname);
		mToAvatar = (ImageView) findViewById(R.id.to_avatar);
		mToNickname = (TextView) findViewById(R.id.to_nickname);
		mChattingTime = (TextView) findViewById(R.id.chatting_time);

		mChatContentList = (ListView) findViewById(R.id.chat_content_listview);

		mDataLoadView = new DataLoadView(this,
				new DataLoadView.OnReloadListener() {
					@Override
					public void onReload() {
						requestSentence(mSectionId);
					}
				}, (ViewGroup) getContentView());

		// A tap moves the highlight to that row, redraws the list so the adapter restyles the
		// rows, and then opens ReceiveChatActivity.
		mChatContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelection = position;
				mAdapter.notifyDataSetChanged();

				startActivity(new Intent(ChattingActivity.this,
						ReceiveChatActivity.class));
			}
		});

		mAdapter = new ChattingContentAdapter(this);
		mChatContentList.setAdapter(mAdapter);

		// The launch intent goes through the same path as a later relaunch. This call must follow
		// the creation of mDataLoadView and mAdapter, because requestData uses both.
		onNewIntent(getIntent());

		mWaitingDialog = new WaitingDialog(this);

		// 注册事件监听
		P2PChatManager.get().setOnChatUserListener(
				new P2PChatManager.OnChatUserListener() {

					@Override
					public void onUserJoin(String uid) {

					}

					// When the partner leaves, the screen closes, and onDestroy then disconnects
					// the voice server.
					@Override
					public void onUserExit(String uid) {
						ToastUtils.show("对方已结束对练");
						finish();
					}

					// In voice-server mode, both handler loops begin only here, once talk has
					// started.
					@Override
					public void onStartTalk() {
						mChatTimeStart = System.currentTimeMillis();
						mHandler.sendEmptyMessageDelayed(WHAT_CAL_TIME,
								DELAY_CAL_TIME);
						mHandler.sendEmptyMessageDelayed(
								WHAT_SHOW_NO_TIME_TIPS, DELAY_NO_TIME);
					}

					@Override
					public void onJoinChannel(boolean isSucc) {
						ToastUtils.show("对话已连线...");
					}
				});

		P2PChatManager.mIsChatting = true;
	}

	public static void start(Context context, String chatRoomId, String userId,
			int sectionId, int chatId, boolean needConnectVoiceServer) {
		context.startActivity(new Intent(context, ChattingActivity.class)
				.putExtra("chat_room_id", chatRoomId)
				.putExtra("section_id", sectionId)
				.putExtra("chat_id", chatId)
				.putExtra("user_id", userId)
				.putExtra(PARAM_NEED_CONNECT_VOICE_SERVER,
						needConnectVoiceServer));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWaitingDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing every pending message stops both self-rescheduling loops, so they never touch
		// this activity's views after it is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		P2PChatManager.get().disconnectVoiceServer();
		P2PChatManager.get().setOnChatUserListener(null);
		P2PChatManager.mIsChatting = false;
	}

	/**
	 * Super is not called: the screen closes only after the user confirms in the dialog.
	 */
	@Override
	public void onBackPressed() {
		DialogUtils.showMessageDialog(this, "温馨提示", "您确定要退出对练吗？",
				new BaseDialog.OnButtonClickListener<MessageDialog>() {
					@Override
					public void onClick(MessageDialog result) {
						ChattingActivity.this.finish();
					}
				}, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With a null intent, the ids from the previous launch are kept.
		if (intent != null) {
			mChatRoomId = intent
					.getStringExtra("chat_room_id");
			mSectionId = intent.getIntExtra(
					"section_id", 0);
			mChatId = intent.getIntExtra("chat_id", 0);
			// The chat id is also published to the shared manager for code outside this screen.
			P2PChatManager.get().mChatId = mChatId;
			mNeedConnectVoiceServer = intent.getBooleanExtra(
					PARAM_NEED_CONNECT_VOICE_SERVER, false);
			mUserId = intent.getStringExtra("user_id");
		}

		// Outside voice-server mode nothing waits for the talk-start callback, so timing starts
		// immediately.
		if (!mNeedConnectVoiceServer) {
			// 开始计时
			mChatTimeStart = System.currentTimeMillis();
			mHandler.sendEmptyMessageDelayed(WHAT_CAL_TIME, DELAY_CAL_TIME);
		}

		requestData();
	}

	@Override
	protected void onActionEvent() {
		super.onActionEvent();
		// Request code 1 is the value onActivityResult checks to detect the picker's reply.
		ChatIssuePickerActivity.startForResult(this, mSectionId,
				1);
	}

	private void requestChatInfo() {
		// The retry rule allows at most five attempts: the count is 1 on the first call, each
		// failure below 5 calls again, and the fifth failure resets the count and stops without
		// notice.
		mRequestChatInfoCount++;
		// 获取对方和自己的信息
		P2pChatAPI.requestChatInfos(mChatId,
				new BaseAPI.APIRequestListener<ChatInfoResult>() {
					@Override
					public void onAPIRequestSuccess(ChatInfoResult result) {
						mChatInfo = result.getChatInfo();

						mRequestChatInfoCount = 0;

						bindChatInfo(mChatInfo);
					}

					@Override
					public void onAPIRequestFail(ChatInfoResult result,
							String message) {
						if (mRequestChatInfoCount < 5) {
							requestChatInfo();
						} else {
							mRequestChatInfoCount = 0;
						}
					}
				});
	}

	private void requestUserInfo() {
		// Used outside voice-server mode: the left side shows the logged-in account, and the right
		// side shows the profile fetched for mUserId.
		AccountAPI.requestUserInfo(mUserId,
				new BaseAPI.APIRequestListener<LoginResult>() {
					@Override
					public void onAPIRequestSuccess(LoginResult result) {
						final UserInfo userInfo = result.getUserInfo();
						if (null != mFromAvatar) {
							ImageCacheUtils
									.requestImage(
											mFromAvatar,
											AccountManager.instance()
													.getUserInfo().getAvatar(),
											mFromAvatar.getWidth(),
											mFromAvatar.getHeight(),
											R.drawable.icon_avatar_default);
							mFromNickname.setText(AccountManager.instance()
									.getUserInfo().getNickName());

							ImageCacheUtils.requestImage(mToAvatar,
									userInfo.getAvatar(), mToAvatar.getWidth(),
									mToAvatar.getHeight(),
									R.drawable.icon_avatar_default);
							mToNickname.setText(userInfo.getNickName());
						}
					}

					@Override
					public void onAPIRequestFail(LoginResult result,
							String message) {

					}
				});
	}

	/**
	 * The left side always takes the chat record's own avatar and nickname. The right side shows
	 * the logged-in account in voice-server mode, and otherwise the record's "to" fields.
	 */
	private void bindChatInfo(ChatInfo chatInfo) {
		ImageCacheUtils.requestImage(mFromAvatar, chatInfo.getAvatar(),
				mFromAvatar.getWidth(), mFromAvatar.getHeight(),
				R.drawable.icon_avatar_default);
		mFromNickname.setText(chatInfo.getNickname());

		ImageCacheUtils.requestImage(mToAvatar,
				mNeedConnectVoiceServer ? AccountManager.instance()
						.getUserInfo().getAvatar() : chatInfo.getToAvatar(),
				mToAvatar.getWidth(), mToAvatar.getHeight(),
				R.drawable.icon_avatar_default);
		mToNickname
				.setText(mNeedConnectVoiceServer ? AccountManager.instance()
						.getUserInfo().getNickName() : chatInfo.getToNickname());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			int sectionId = data.getIntExtra(
					"section_id", 0);
			// Picking the section already shown does nothing. A new section shows the waiting
			// dialog, which is dismissed when its sentences arrive, and moves the highlight back
			// to the first row.
			if (mSectionId != sectionId) {
				mSectionId = sectionId;
				mWaitingDialog.setMessage("数据加载中，请稍后...");
				mWaitingDialog.show();
				requestSentence(mSectionId);

				mSelection = 0;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The chapter list is fetched only once. Later calls reuse the cached list and go straight to
	 * loading sentences.
	 */
	private void requestData() {
		mDataLoadView.startLoading(null);
		if (null == mChapterListInfo) {
			requestChapter();
		} else {
			// A section id of 0 means none was passed in, so the first section of the first chapter is used.
			if (mSectionId == 0) {
				mSectionId = mChapterListInfo.getChapterInfos().get(0).getSectionInfos().get(0).getId();
			}
			requestSentence(mSectionId);
		}
	}

	private void requestChapter() {
		P2pChatAPI.requestChapterSection(new BaseAPI.APIRequestListener<ChapterListResult>() {
			@Override
			public void onAPIRequestSuccess(ChapterListResult response) {
				mChapterListInfo = response.getChapterListInfo();
				if (mSectionId == 0) {
					mSectionId = mChapterListInfo.getChapterInfos().get(0)
							.getSectionInfos().get(0).getId();
				}
				requestSentence(mSectionId);
				// The voice connection is made only here, after the first chapter load succeeds.
				// Relaunches that find the cached list never connect again.
				if (mNeedConnectVoiceServer) {
					ToastUtils.show("正在连线，请稍后...");
					P2PChatManager.get().connectVoiceServer(mChatRoomId, null);
				}
			}

			@Override
			public void onAPIRequestFail(ChapterListResult response,
					String message) {
				ToastUtils.show("获取主题失败");
				if (null != mDataLoadView) {
					mDataLoadView.loadFail(null);
				}
			}
		});
	}

	private void requestSentence(final int sectionId) {
		// The same five-attempt rule as for chat info applies here, but giving up shows a toast.
		// The DataLoadView is not set to failed, so its reload button is not offered.
		mRequestSentenceCount++;
		P2pChatAPI.requestSectionSentences(sectionId,
				new BaseAPI.APIRequestListener<SectionResult>() {
					@Override
					public void onAPIRequestSuccess(SectionResult response) {
						if (mWaitingDialog != null) {
							mWaitingDialog.dismiss();
						}
						mSectionInfo = response.getSectionInfo();
						setTitle(mSectionInfo.getTitle());

						mRequestSentenceCount = 0;

						if (null != mDataLoadView) {
							mDataLoadView.loadSuccess();
						}

						// Sentences are bound before the partner info is requested, so the list
						// appears even if that later request fails.
						mAdapter.setDatas(mSectionInfo.getSentences());

						if (mNeedConnectVoiceServer) {// 连线状态需要刷新对方信息
							requestChatInfo();
						} else {
							requestUserInfo();
						}
					}

					@Override
					public void onAPIRequestFail(SectionResult response,
							String message) {
						if (mRequestSentenceCount < 5) {
							requestSentence(sectionId);
						} else {
							mRequestSentenceCount = 0;
							ToastUtils.show("获取主题失败");
						}
					}
				});
	}

	/**
	 * Each row shows the dialect text as its title and the plain content as its subtitle, and the
	 * highlighted row gets larger, brighter text.
	 */
	private class ChattingContentAdapter extends BaseDataAdapter<Sentence> {
		public ChattingContentAdapter(Context context) {
			super(context);
		}

		@Override
		protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.sentence_item_layout, null,
					false);
			// The holder is kept in the view's tag so that recycled rows skip findViewById.
			view.setTag(new LearnSegmentHolder(view));
			return view;
		}

		@Override
		protected void onBindItemView(View viewItem, Sentence data,
				int position, ViewGroup parent) {
			LearnSegmentHolder holder = (LearnSegmentHolder) viewItem.getTag();
			holder.mTitle.setText(data.getDialectContent());
			holder.mSubtitle.setText(data.getContent());

			// 选中状态特殊处理，字体放大，亮度加强
			int alpha = 128;
			// The clamp to 0–140 leaves the starting 128 unchanged, so unselected rows draw at
			// alpha 128 and the selected row at 220.
			alpha = Math.max(Math.min(alpha, 140), 0);
			if (position == mSelection) {
				alpha = 220;
				holder.mTitle.setTextSize(18);
				holder.mSubtitle.setTextSize(15);
				holder.mSubtitle.setVisibility(View.VISIBLE);
			} else {
				holder.mTitle.setTextSize(14);
				holder.mSubtitle.setVisibility(View.GONE);
			}
			// Title text is white and subtitle text is a light grey, both using the alpha chosen
			// above.
			holder.mTitle.setTextColor(Color.argb(alpha, 0xff, 0xff, 0xff));
			holder.mSubtitle
					.setTextColor(Color.argb(alpha, 0xe0, 0xde, 0xde));
		}
	}

	/**
	 * Caches the two text views of a sentence row, looked up once when the row is inflated.
	 */
	class LearnSegmentHolder {
		private TextView mTitle;
		private TextView mSubtitle;

		public LearnSegmentHolder(View parent) {
			mTitle = (TextView) parent.findViewById(R.id.sentence_title);
			mSubtitle = (TextView) parent.findViewById(R.id.sentence_subtitle);
		}
	}
}
