/*
 * Shows a chat room's message list and runs a hold-to-talk voice button on top of
 * RealTimeVoiceManager, sending text and voice start/end notices through ChatServerHelper over an
 * UltraNetConnection that the host sets. The host is expected to call connectRealTimeVoiceServer
 * to join the voice channel, then feed messages in through addChatContent or addChatContents.
 * Voice callbacks update a connected flag and forward talk events to an OnVoiceEventListener. One
 * main Handler drives four timed actions: hiding the toast, checking the talk-time limit, retrying
 * the voice join and sending a late end-voice notice. The list keeps at most the newest 50
 * entries.
 */
package com.melmenex.koreanclass.app.plaza.chatroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.InputDialogPanel;
import com.melmenex.koreanclass.app.component.MessageClickableSpan;
import com.melmenex.koreanclass.app.component.TextViewFixTouchConsume;
import com.melmenex.koreanclass.app.course.classroom.BanContent;
import com.melmenex.koreanclass.app.course.classroom.ChatContent;
import com.melmenex.koreanclass.app.course.classroom.KickContent;
import com.melmenex.koreanclass.app.course.classroom.MessageContent;
import com.melmenex.koreanclass.app.course.classroom.OnUserActionListener;
import com.melmenex.koreanclass.app.course.classroom.WelcomeContent;
import com.melmenex.koreanclass.core.chatserver.ChatServerHelper;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.ChannelInfo;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.RealTimeVoiceManager;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.emoji.EmojiHelper;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatForumFragment extends BaseFragment
{
	/**
	 * Cap on kept chat entries; adjustChatContents drops the oldest ones beyond it.
	 */
	private static final int CHAT_CONTENT_UPPER_LIMIT = 50;

	/**
	 * Message codes for mHandler; each one selects a branch in handleMessage.
	 */
	private static final int WHAT_HIDE_TOAST = 1;
	private static final int WHAT_UPDATE_RECORD_DURATION = 2;
	private static final int DELAY_UPDATE_RECORD_DURATION = 1 * 1000;
	private static final int WHAT_RECONNECT_VOICE = 3;
	private static final int WHAT_END_VOICE_SERVER = 4;

	private TextView mToast;
	private ImageView mVoice;
	private View mVolumePanel;
	private ImageView mVoiceVolume;
	private ImageView mChatIcon;
	private ListView mListView;

	/**
	 * The host activity, cast in onCreate; it answers isAdministrator, which lifts the voice ban,
	 * the busy state and the 20 second limit.
	 */
	private ChatRoomActivity mChatRoomActivity;
	private UserInfo mUserInfo;
	private ChannelInfo mChannelInfo;

	private ChatForumAdapter mChatForumAdapter;
	private List<ChatContent> mChatContents = new ArrayList<ChatContent>();

	/**
	 * Set in onCreate; the long-press handler refuses to talk until 10 seconds have passed since
	 * this time.
	 */
	private long mEntryTime;
	private int mRecordDuration; // 记录语音时长
	/**
	 * Wall-clock start of the current talk; WHAT_UPDATE_RECORD_DURATION and ACTION_UP both measure
	 * from it.
	 */
	private long mRecordStartTime;
	/**
	 * Time of the last accepted long press; another press within 2 seconds of it is ignored
	 * without a toast.
	 */
	private long mVoiceClickTime;

	/**
	 * Set through setIsVoiceBusy; while true the voice button is disabled.
	 */
	private boolean mIsVoiceBusy;
	private boolean mIsBanTxt;
	private boolean mIsBanVoice;

	private UltraNetConnection mConnection;

	private InputDialogPanel mInputDialogPanel;

	private OnUserActionListener mOnUserActionListener;
	private OnVoiceEventListener mOnVoiceEventListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so voice callbacks arrive for the fragment's
		// whole lifetime.
		RealTimeVoiceManager.instance().addListener(mVoiChannelAPIListener);
		mChatRoomActivity = (ChatRoomActivity)getActivity();
		mUserInfo = AccountManager.instance().getUserInfo();
		mEntryTime = System.currentTimeMillis();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Views are only valid after this runs; setters and addChatContent null-check them because
		// the host may call them earlier.
		View view = inflater.inflate(R.layout.chat_forum_layout, null, false);
		mToast = (TextView)view.findViewById(R.id.chat_toast);
		mVoice = (ImageView)view.findViewById(R.id.chat_action_voice);
		mVolumePanel = view.findViewById(R.id.volume_panel);
		mVoiceVolume = (ImageView)view.findViewById(R.id.chat_voice_volume);
		mChatIcon = (ImageView)view.findViewById(R.id.chat_action_input);

		mListView = (ListView)view.findViewById(R.id.chat_content_list);

		mChatForumAdapter = new ChatForumAdapter(getActivity());
		mListView.setAdapter(mChatForumAdapter);
		mToast.setVisibility(View.GONE);
		mVolumePanel.setVisibility(View.GONE);
		return view;
	}

	@Override
	protected void onLoadData()
	{

	}

	/**
	 * Stores the user and channel so enableVoice and the WHAT_RECONNECT_VOICE retry can reuse
	 * them, then logs in, joins and restores on a new thread so the caller is not blocked; any
	 * failure is only printed, and recovery is left to the onError retry.
	 */
	public void connectRealTimeVoiceServer(final UserInfo userInfo, final ChannelInfo channelInfo)
	{
		mUserInfo = userInfo;
		mChannelInfo = channelInfo;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					LoginInfo loginInfo = new LoginInfo();
					loginInfo.setUserId(userInfo.getUserId());
					loginInfo.setNickname(userInfo.getNickName());
					RealTimeVoiceManager.instance().setLoginInfo(loginInfo);
					RealTimeVoiceManager.instance().joinChannel(channelInfo.getRoomId());
					RealTimeVoiceManager.instance().restore();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Stops local talking and resets the button and volume panel; onDestroy calls it when the
	 * views may already be gone, hence the null check.
	 */
	public void endVoice()
	{
		RealTimeVoiceManager.instance().stopTalking();
		hideVolumePanel();
		if (mVoice != null)
			mVoice.setImageResource(R.drawable.icon_voice_normal);
	}

	public void forbidVoice()
	{
		RealTimeVoiceManager.instance().exitChannel();
	}

	/**
	 * Does nothing until connectRealTimeVoiceServer has stored a channel.
	 */
	public void enableVoice()
	{
		if (mChannelInfo != null)
			RealTimeVoiceManager.instance().joinChannel(mChannelInfo.getRoomId());
	}

	public void setIsBanTxt(boolean isBan)
	{
		mIsBanTxt = isBan;
	}

	/**
	 * Administrators are never marked as voice-banned; if the activity or user is not known yet,
	 * the flag is taken as given.
	 */
	public void setIsBanVoice(boolean isBan)
	{
		if (mChatRoomActivity != null && mUserInfo != null)
			mIsBanVoice = mChatRoomActivity.isAdministrator(mUserInfo.getUserId()) ? false : isBan;
		else
			mIsBanVoice = isBan;
	}

	/**
	 * Applies the busy state with the same administrator override, then greys out or restores the
	 * button; becoming busy also stops any talk in progress and its duration timer.
	 */
	public void setIsVoiceBusy(boolean isBusy)
	{
		if (mChatRoomActivity != null && mUserInfo != null)
			mIsVoiceBusy = mChatRoomActivity.isAdministrator(mUserInfo.getUserId()) ? false : isBusy;
		else
			mIsVoiceBusy = isBusy;

		if (mVoice != null)
		{
			mVoice.setEnabled(!mIsVoiceBusy);
			mVoice.setImageResource(mIsVoiceBusy ? R.drawable.icon_voice_disable : R.drawable.icon_voice_normal);
		}
		if (mIsVoiceBusy)
		{
			RealTimeVoiceManager.instance().stopTalking();
			mHandler.removeMessages(WHAT_UPDATE_RECORD_DURATION);
			if (mVolumePanel != null)
			{
				hideVolumePanel();
			}
		}
	}

	public void setConnection(UltraNetConnection connection)
	{
		mConnection = connection;
	}

	public void setOnUserActionListener(OnUserActionListener listener)
	{
		mOnUserActionListener = listener;
	}

	public void setOnVoiceEventListener(OnVoiceEventListener listener)
	{
		mOnVoiceEventListener = listener;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mChatIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// checkLogin is asked first, so a logged-out user is handled before the text ban
				// is checked.
				if (AccountManager.instance().checkLogin(getActivity()))
				{
					if (mIsBanTxt)
					{
						ToastUtils.show("您已被管理员禁言，请稍后再发言或联系管理员申诉");
					}
					else
					{
						// A new panel is built on each click; onPause dismisses whichever one was
						// built last.
						mInputDialogPanel = new InputDialogPanel(ChatForumFragment.this.getActivity(), new InputDialogPanel.OnSendListener()
						{
							@Override
							public void onSend(String inputContent)
							{
								// The message goes out only if a connection was set; otherwise the
								// text is dropped after the dialog closes.
								mInputDialogPanel.dismiss();
								if (mConnection != null)
								{
									UserInfo userInfo = AccountManager.instance().getUserInfo();
									ChatServerHelper.sendMessage(mConnection, inputContent, userInfo.getNickName(), userInfo.getUserId(), userInfo.getAvatar());
								}
							}
						});
						mInputDialogPanel.show();
					}
				}
			}
		});

		// A plain tap only re-arms the long-press gate; talking starts from onLongClick.
		mVoice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mIsTouchRelax = true;
			}
		});

		mVoice.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Checks run in order: touch still held, voice ban, login, voice channel joined,
				// 10 seconds since entry, 2 seconds since the last press. For example, with entry
				// at t=0 a press at 8 s shows the wait toast, and a press at 12 s starts talking
				// if none was accepted after 10 s.
				if (mIsTouchRelax)
				{
					if (mIsBanVoice)
					{
						ToastUtils.show("您已被管理员禁言，请稍后再发言或联系管理员申诉");
					}
					else
					{
						if (AccountManager.instance().checkLogin(ChatForumFragment.this.getActivity()))
						{
							if (!mIsVoiceServiceConnected)
							{
								ToastUtils.show("语音服务连接中，请稍后再试...");
							}
							else if (System.currentTimeMillis() - mEntryTime < 10 * 1000)
							{
								ToastUtils.show("10秒后才能说话");
							}
							else if (System.currentTimeMillis() - mVoiceClickTime >= 2 * 1000)
							{
								// Cancels a delayed end notice left over from the previous talk,
								// so it cannot reach the server after this new start.
								if (mHandler.hasMessages(WHAT_END_VOICE_SERVER))
									mHandler.removeMessages(WHAT_END_VOICE_SERVER);

								mVoiceClickTime = System.currentTimeMillis();
								mIsSpeaking = true;
								mVoice.setImageResource(R.drawable.icon_voice_pressed);
								LogUtils.i("ChatForum", "startTalking");
								RealTimeVoiceManager.instance().startTalking();
								ChatServerHelper.startVoice(mConnection, mUserInfo.getUserId(), mUserInfo.getNickName());
								showVolumePanel();
								mRecordStartTime = System.currentTimeMillis();
								// Only non-administrators get the per-second duration check that
								// enforces the 20 second limit.
								if (!mChatRoomActivity.isAdministrator(mUserInfo.getUserId()))
									mHandler.sendEmptyMessage(WHAT_UPDATE_RECORD_DURATION);
							}
						}
					}
				}
				return true;
			}
		});

		mVoice.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// ACTION_DOWN falls through into ACTION_MOVE, so both re-arm mIsTouchRelax and
				// return false, leaving the click and long-click detection to the view.
				boolean handled = false;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						handled = false;
					case MotionEvent.ACTION_MOVE:
						handled = false;
						mIsTouchRelax = true;
						break;
					// ACTION_UP and ACTION_CANCEL fall through into ACTION_OUTSIDE, so all three
					// stop talking and consume the event.
					case MotionEvent.ACTION_UP:
						handled = false;
					case MotionEvent.ACTION_CANCEL:
						handled = false;
					case MotionEvent.ACTION_OUTSIDE:
						mIsTouchRelax = false;
						handled = true;
						LogUtils.i("ChatForum", "stopTalking");
						RealTimeVoiceManager.instance().stopTalking();
						// Resets the busy state for this user, which re-enables the button and
						// shows its normal icon.
						setIsVoiceBusy(false);
						if(mIsSpeaking)
						{
							LogUtils.i("ChatForum", "endvoice");
							if (mHandler.hasMessages(WHAT_END_VOICE_SERVER))
								mHandler.removeMessages(WHAT_END_VOICE_SERVER);
							// The end notice is sent now and again one second later through
							// WHAT_END_VOICE_SERVER; a new long press within that second cancels
							// the second send.
							mHandler.sendEmptyMessageDelayed(WHAT_END_VOICE_SERVER, 1 * 1000);
							ChatServerHelper.endVoice(mConnection, mUserInfo.getUserId(), mUserInfo.getNickName());
							hideVolumePanel();
							mVoice.setImageResource(R.drawable.icon_voice_normal);
							// The long difference is cast to int before dividing, so whole seconds
							// are truncated: 7450 ms gives 7.
							mRecordDuration = (int)(System.currentTimeMillis() - mRecordStartTime) / 1000;
							mHandler.removeMessages(WHAT_UPDATE_RECORD_DURATION);
							mIsSpeaking = false;
						}
						break;
				}
				return handled;
			}
		});
	}

	/**
	 * Loads a fresh frame animation each time and starts it; it needs the views from onCreateView.
	 */
	private void showVolumePanel()
	{
		mVolumePanel.setVisibility(View.VISIBLE);
		AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.icon_volume);
		mVoiceVolume.setImageDrawable(drawable);
		drawable.start();
	}

	/**
	 * Puts the single static volume frame back in place of the animation, then hides the panel.
	 */
	private void hideVolumePanel()
	{
		if (mVoiceVolume != null)
			mVoiceVolume.setImageResource(R.drawable.icon_volume_1);
		if (mVolumePanel != null)
			mVolumePanel.setVisibility(View.GONE);
	}

	/**
	 * Colors the first place where nickname occurs in the toast text and shows it with a fade-in
	 * only if it was hidden. Each call restarts the 12 second hide timer, so a burst of toasts
	 * stays up until 12 seconds after the last one.
	 */
	public void showToast(String toast, String nickname)
	{
		if (getActivity() == null || mToast == null)
			return;

		if (TextUtils.isEmpty(nickname))
		{
			mToast.setText(toast);
		}
		else
		{
			SpannableString spannableString = new SpannableString(toast);
			ForegroundColorSpan span = new ForegroundColorSpan(0xffda444f);
			int start = toast.indexOf(nickname);
			int end = start + nickname.length();
			spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mToast.setText(spannableString);
		}
		if (mToast.getVisibility() != View.VISIBLE)
		{
			mToast.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			mToast.setVisibility(View.VISIBLE);
		}
		if (mHandler.hasMessages(WHAT_HIDE_TOAST))
			mHandler.removeMessages(WHAT_HIDE_TOAST);
		mHandler.sendEmptyMessageDelayed(WHAT_HIDE_TOAST, 12 * 1000);
	}

	/**
	 * A null entry is not added, but the list is still trimmed, pushed to the adapter and
	 * scrolled, so it can serve as a plain refresh.
	 */
	public void addChatContent(ChatContent content)
	{
		if (content != null)
		{
			synchronized (mChatContents)
			{
				mChatContents.add(content);
			}
		}
		adjustChatContents();
		if (mChatForumAdapter != null)
			mChatForumAdapter.setDatas(mChatContents);

		if(mListView != null)
		{
			// The 200 ms delay gives the list time to lay out the new rows before scrolling to the
			// last one.
			mListView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					scrollToEnd();
				}
			}, 200);
		}
	}

	/**
	 * Same flow as addChatContent for a batch; a null or empty list only refreshes and scrolls.
	 */
	public void addChatContents(List<ChatContent> chatContents)
	{
		if (chatContents != null && chatContents.size() > 0)
		{
			synchronized (mChatContents)
			{
				mChatContents.addAll(chatContents);
			}
		}
		adjustChatContents();
		if (mChatForumAdapter != null)
			mChatForumAdapter.setDatas(mChatContents);
		if (mListView != null)
			mListView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					scrollToEnd();
				}
			}, 200);
	}

	/**
	 * Removes entries from the front, the oldest, until the cap is met. For example, with 53
	 * entries targetCount is 3, and the first three are removed.
	 */
	private void adjustChatContents()
	{
		if (mChatContents.size() > CHAT_CONTENT_UPPER_LIMIT)
		{
			synchronized (mChatContents)
			{
				int removeCount = 0;
				Iterator<ChatContent> iterator = mChatContents.iterator();
				int targetCount = mChatContents.size() - CHAT_CONTENT_UPPER_LIMIT;
				while (iterator.next() != null && removeCount < targetCount)
				{
					removeCount++;
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Does nothing before onCreateView has built the adapter.
	 */
	public void clearChatContent()
	{
		if (mChatContents != null && mChatForumAdapter != null)
		{
			synchronized (mChatContents)
			{
				mChatContents.clear();
			}
			mChatForumAdapter.setDatas(mChatContents);
		}
	}

	/**
	 * Scrolls only when there are at least two rows.
	 */
	public void scrollToEnd()
	{
		if (mListView != null && mChatForumAdapter != null && mChatForumAdapter.getCount() > 1)
			mListView.smoothScrollToPosition(mChatForumAdapter.getCount() - 1);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Scrolls after a short delay so returning to the screen shows the newest messages.
		mListView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				scrollToEnd();
			}
		}, 200);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Closes an open input dialog so it does not outlive the visible fragment.
		if (mInputDialogPanel != null && mInputDialogPanel.isShowing())
			mInputDialogPanel.dismiss();
	}

	/**
	 * Stops local talking and drops every pending handler message before the voice service is torn
	 * down on a background thread; failures there are only printed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		endVoice();
		mHandler.removeMessages(WHAT_HIDE_TOAST);
		mHandler.removeMessages(WHAT_UPDATE_RECORD_DURATION);
		mHandler.removeMessages(WHAT_RECONNECT_VOICE);
		mHandler.removeMessages(WHAT_END_VOICE_SERVER);
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					RealTimeVoiceManager.instance().removeListener(mVoiChannelAPIListener);
					RealTimeVoiceManager.instance().removeAllListeners();
					RealTimeVoiceManager.instance().exitChannel();
					RealTimeVoiceManager.instance().exit();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Bound to the looper of the thread that builds the fragment, so its timed actions and the UI
	 * changes in them run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case WHAT_HIDE_TOAST:
					if (mToast != null)
					{
						mToast.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
						mToast.setVisibility(View.GONE);
					}
					break;
				case WHAT_UPDATE_RECORD_DURATION:
					// Same whole-second rounding as on release; 19.8 s since start gives 19.
					mRecordDuration = (int)(System.currentTimeMillis() - mRecordStartTime) / 1000;
					// the 20 second talking limit applies to non-administrators only
					if (!mChatRoomActivity.isAdministrator(mUserInfo.getUserId()))
					{
						// Under 20 seconds the check re-arms itself every second; at 20 or more,
						// talking is stopped, the end notice is sent and the chain ends without a
						// new message.
						if (mRecordDuration < 20)
						{
							mIsVoicePlayEnable = true;
							mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_RECORD_DURATION, 1 * 1000);
						}
						else
						{
							mIsVoicePlayEnable = false;
							RealTimeVoiceManager.instance().stopTalking();
							ChatServerHelper.endVoice(mConnection, mUserInfo.getUserId(), mUserInfo.getNickName());
							mHandler.removeMessages(WHAT_UPDATE_RECORD_DURATION);
							hideVolumePanel();
							ToastUtils.show("连续说话不能超过20秒");
						}
					}
					break;
				// The retry uses the user and channel stored by connectRealTimeVoiceServer and
				// repeats its login, join and restore steps, but here on the handler thread.
				case WHAT_RECONNECT_VOICE:
					try
					{
						if (mUserInfo != null && mChannelInfo != null)
						{
							LoginInfo loginInfo = new LoginInfo();
							loginInfo.setUserId(mUserInfo.getUserId());
							loginInfo.setNickname(mUserInfo.getNickName());
							RealTimeVoiceManager.instance().setLoginInfo(loginInfo);
							RealTimeVoiceManager.instance().joinChannel(mChannelInfo.getRoomId());
							RealTimeVoiceManager.instance().restore();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				// The delayed second end notice scheduled on release.
				case WHAT_END_VOICE_SERVER:
					if(mConnection != null && mUserInfo != null)
					{
						ChatServerHelper.endVoice(mConnection, mUserInfo.getUserId(), mUserInfo.getNickName());
					}
					break;
			}
		}
	};

	private boolean mIsSpeaking = false;
	/**
	 * Set by onJoinChannel and cleared by onExitChannel and onExit; the long press refuses to talk
	 * while it is false.
	 */
	private boolean mIsVoiceServiceConnected = false;
	private boolean mIsVoicePlayEnable = true;
	/**
	 * Re-armed by down, move and click, cleared by release; a long press is acted on only while it
	 * is true.
	 */
	private boolean mIsTouchRelax = true;

	private VoiChannelAPIListener mVoiChannelAPIListener = new VoiChannelAPIListener()
	{
		// Schedules a channel rejoin 3 seconds out, replacing any pending one, so a burst of
		// errors leads to a single retry 3 seconds after the last.
		@Override
		public void onError(ErrorType errorType)
		{
			LogUtils.i("devuser", "voice error:" + errorType.toString());
			if (mHandler.hasMessages(WHAT_RECONNECT_VOICE))
				mHandler.removeMessages(WHAT_RECONNECT_VOICE);
			mHandler.sendEmptyMessageDelayed(WHAT_RECONNECT_VOICE, 3 * 1000);
		}

		@Override
		public void onGetChannelMember(String s)
		{
			LogUtils.i("devuser", "onGetChannelMember:" + s);
		}

		@Override
		public void onGetUserNickname(Map<String, String> stringStringMap)
		{
			Set<String> set = stringStringMap.keySet();
			for (String key : set)
			{
				LogUtils.i("devuser", "onGetUserNickname:" + key + ":" + stringStringMap.get(key));
			}
		}

		@Override
		public void onJoinChannel(boolean b)
		{
			// A join result, success or not, cancels any pending retry; only a successful join
			// enables talking.
			mIsVoiceServiceConnected = b;
			mHandler.removeMessages(WHAT_RECONNECT_VOICE);
		}

		@Override
		public void onChannelRemoved()
		{

		}

		@Override
		public void onExitChannel(boolean b)
		{
			LogUtils.i("devuser", "onExitChannel:" + b);
			// A successful exit marks the channel as not connected; a failed exit leaves it marked
			// as connected.
			mIsVoiceServiceConnected = !b;
		}

		@Override
		public void onRemoveChannelMember(String s)
		{

		}

		@Override
		public void onExit(boolean b)
		{
			mIsVoiceServiceConnected = false;
		}

		@Override
		public void notifyChannelMemberTypes(Map<String, MemberType> stringMemberTypeMap)
		{

		}

		@Override
		public void notifyChannelTalkMode(TalkMode talkMode)
		{

		}

		@Override
		public void onSilencedStateChanged(boolean b, String s)
		{

		}

		// Talk start and stop events for any user id are passed straight to the host's listener,
		// if one is set.
		@Override
		public void onStartTalking(String userId)
		{
			LogUtils.i("devuser", "onStartTalking:" + userId);
			if (mOnVoiceEventListener != null)
			{
				mOnVoiceEventListener.onVoiceStart(userId);
			}
		}

		@Override
		public void onStopTalking(String userId)
		{
			LogUtils.i("devuser", "stoptalking:" + userId);
			if (mOnVoiceEventListener != null)
			{
				mOnVoiceEventListener.onVoiceEnd(userId);
			}
		}

		@Override
		public void onMuteStateChanged(boolean b)
		{

		}
	};

	/**
	 * Binds each ChatContent to one row, making the nickname clickable and showing the avatar only
	 * for chat messages.
	 */
	class ChatForumAdapter extends BaseDataAdapter<ChatContent>
	{
		public ChatForumAdapter(Context context)
		{
			super(context);
		}

		@Override
		protected View onNewItemView(LayoutInflater inflater, ViewGroup parent)
		{
			View view = inflater.inflate(R.layout.class_chat_item_layout, null, false);
			view.setTag(new ChatContentHolder(view));
			return view;
		}

		@Override
		protected void onBindItemView(View viewItem, final ChatContent chatContent, int position, ViewGroup parent)
		{
			ChatContentHolder holder = (ChatContentHolder)viewItem.getTag();
			// The row text is built once and every span is laid over that same string.
			String content = chatContent.build().toString();
			SpannableString spannableString = new SpannableString(content);
			if (chatContent instanceof MessageContent)
			{
				// If the nickname is not found in the text, the clickable span starts at 0 and
				// still covers the nickname's length.
				int start = content.indexOf(((MessageContent)chatContent).getNickname());
				if (start < 0)
					start = 0;
				int end = start + ((MessageContent)chatContent).getNickname().length();
				// Tapping the nickname passes the user id and nickname to mOnUserActionListener,
				// if one is set.
				spannableString.setSpan(new MessageClickableSpan(((MessageContent)chatContent).getUseId(), ((MessageContent)chatContent).getNickname(), new MessageClickableSpan.OnContentClickedListener()
				{
					@Override
					public void onContentClicked(String userId, String nickname)
					{
						if (mOnUserActionListener != null)
							mOnUserActionListener.onUserAction(userId, nickname);
					}
				}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Rows are reused, so the avatar's visibility is set on every bind; an empty
				// avatar URL hides it.
				if(TextUtils.isEmpty(((MessageContent)chatContent).getAvatar()))
				{
					holder.mAvatar.setVisibility(View.GONE);
				}
				else
				{
					holder.mAvatar.setVisibility(View.VISIBLE);
					int size = DisplayUtils.dp2px(30);
					ImageCacheUtils.requestImage(holder.mAvatar, ((MessageContent)chatContent).getAvatar(), size, size, R.drawable.icon_setting_avatar_default);
					holder.mAvatar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (mOnUserActionListener != null)
								mOnUserActionListener.onUserAction(((MessageContent)chatContent).getUseId(), ((MessageContent)chatContent).getNickname());
						}
					});
				}
			}
			else if (chatContent instanceof WelcomeContent)
			{
				int start = content.indexOf(((WelcomeContent)chatContent).getNickName());
				if (start < 0)
					start = 0;
				int end = start + ((WelcomeContent)chatContent).getNickName().length();
				spannableString.setSpan(new MessageClickableSpan(((WelcomeContent)chatContent).getUseId(), ((WelcomeContent)chatContent).getNickName(), new MessageClickableSpan.OnContentClickedListener()
				{
					@Override
					public void onContentClicked(String userId, String nickname)
					{
						if (mOnUserActionListener != null)
							mOnUserActionListener.onUserAction(userId, nickname);
					}
				}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.mAvatar.setVisibility(View.GONE);
			}
			else if (chatContent instanceof BanContent)
			{
				int start = content.indexOf(((BanContent)chatContent).getNickName());
				if (start < 0)
					start = 0;
				int end = start + ((BanContent)chatContent).getNickName().length();
				spannableString.setSpan(new MessageClickableSpan(((BanContent)chatContent).getUseId(), ((BanContent)chatContent).getNickName(), new MessageClickableSpan.OnContentClickedListener()
				{
					@Override
					public void onContentClicked(String userId, String nickname)
					{
						if (mOnUserActionListener != null)
							mOnUserActionListener.onUserAction(userId, nickname);
					}
				}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.mAvatar.setVisibility(View.GONE);
			}
			else if (chatContent instanceof KickContent)
			{
				int start = content.indexOf(((KickContent)chatContent).getNickName());
				if (start < 0)
					start = 0;
				int end = start + ((KickContent)chatContent).getNickName().length();
				spannableString.setSpan(new MessageClickableSpan(((KickContent)chatContent).getUseId(), ((KickContent)chatContent).getNickName(), new MessageClickableSpan.OnContentClickedListener()
				{
					@Override
					public void onContentClicked(String userId, String nickname)
					{
						if (mOnUserActionListener != null)
							mOnUserActionListener.onUserAction(userId, nickname);
					}
				}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.mAvatar.setVisibility(View.GONE);
			}
			// Emoji replacement runs on the spanned text, so the nickname span is applied before
			// it; the movement method makes the span clickable.
			holder.mContent.setText(EmojiHelper.instance().getExpressionString(getContext(), spannableString));
			holder.mContent.setMovementMethod(TextViewFixTouchConsume.FixTouchConsumeLinkMovementMethod.getInstance_2());
		}
	}

	/**
	 * Row view holder stored in the view's tag by onNewItemView, so finding the child views
	 * happens only once per row.
	 */
	class ChatContentHolder
	{
		private ImageView mAvatar;
		private TextView mContent;

		public ChatContentHolder(View parent)
		{
			mAvatar = (ImageView)parent.findViewById(R.id.class_chat_avatar);
			mContent = (TextView)parent.findViewById(R.id.class_chat_content);
		}
	}

	/**
	 * Receives voice talk start and end events for each user, as reported by the voice channel.
	 */
	public interface OnVoiceEventListener
	{
		public void onVoiceStart(String userId);
		public void onVoiceEnd(String userId);
	}
}
