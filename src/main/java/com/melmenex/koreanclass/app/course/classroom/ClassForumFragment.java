/*
 * Shows a classroom's chat feed and the controls for typing a message, push-to-talk voice, rating
 * the lesson and starting the class. The host ClassRoomActivity supplies the chat-server
 * connection and later calls connectRealTimeVoiceServer, after the view exists, to join the room's
 * voice channel on a background thread. The voice listener registered in onCreate tracks whether
 * the channel is joined and, on error, asks mHandler to rejoin after a second. The user's role
 * (administrator, class member, or neither) decides which buttons show and how the ban and busy
 * flags are forced. Chat entries go into a list capped at 50 and are drawn by the inner adapter
 * with clickable nicknames.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.melmenex.koreanclass.app.plaza.chatroom.ChatForumFragment;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.ClassAPI;
import com.melmenex.koreanclass.core.chatserver.ChatServerHelper;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ClassRoomInfoResult;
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

public class ClassForumFragment extends BaseFragment {

    private ImageView mClassVoice, mClassInput, mClassRate;
    private ListView mChatContentList;
    private InputDialogPanel mInputDialogPanel;
    private RateDialogPanel mRateDialogPanel;
    private UltraNetConnection mConnection;
    private OnUserActionListener mOnUserActionListener;
    private ClassForumAdapter mClassForumAdapter;
    /**
     * Backing list for the adapter; every add, trim and clear locks on this list itself, since
     * entries may arrive from more than one caller.
     */
    private List<ChatContent> mChatContents = new ArrayList<ChatContent>();
    private TextView mClassToast, mStartClass;
    private ClassRoomActivity mClassRoomActivity;
    private UserInfo mUserInfo;
    /**
     * True blocks text input; setIsBanTxt forces it true for anyone who is neither administrator
     * nor class member.
     */
    private boolean mIsBanTxt;
    /**
     * mIsBanVoice blocks starting a voice turn; mIsVoiceBusy disables the voice button and is set
     * through setIsVoiceBusy.
     */
    private boolean mIsBanVoice, mIsVoiceBusy;
    private ImageView mvolumeAnimationView;
    private View mVolumePanel;

    /**
     * Course status cached from the room info and updatable through setCourseStatus; the rate
     * button refuses to open while it is 0.
     */
    private int mCourseStatus;
    private int mLessonRate; //课堂评分，这里做缓存用

    private ChatForumFragment.OnVoiceEventListener mOnVoiceEventListener;

    /**
     * Maximum number of chat entries kept; adjustChatContents drops the oldest ones beyond this.
     */
    private static final int CHAT_CONTENT_UPPER_LIMIT = 50;

    private ClassRoomInfoResult.ClassRoomInfo mClassRoomInfo;

    /**
     * Message codes for mHandler; each one is also cleared in onDestroy so no delayed action runs
     * after the fragment is gone.
     */
    private static final int WHAT_HIDE_TOAST = 1;
    private static final int WHAT_RECONNECT_VOICE = 2;
    private static final int WHAT_END_VOICE_SERVER = 4;

    /**
     * Set by onJoinChannel and onExitChannel; the voice long-press refuses to start talking until
     * this is true.
     */
    private boolean mIsVoiceServiceConnected = false;

    /**
     * Time the fragment was created; talking is refused for the first 10000 ms after it.
     */
    private long mEntryTime;

    /**
     * Built without a Looper, so it posts to the thread that creates the fragment, which makes the
     * toast hide, rejoin and end-voice steps run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fired 12000 ms after the last showToast call; fades the banner out and hides it.
                case WHAT_HIDE_TOAST:
                    if (null != mClassToast) {
                        mClassToast.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                        mClassToast.setVisibility(View.GONE);
                    }
                    break;
                // Rejoin scheduled by onError: repeats the login, join and restore sequence of
                // connectRealTimeVoiceServer, but only once both the user and the room info are
                // known.
                case WHAT_RECONNECT_VOICE:
                    try {
                        if (mUserInfo != null && mClassRoomInfo != null) {
                            LoginInfo loginInfo = new LoginInfo();
                            loginInfo.setUserId(mUserInfo.getUserId());
                            loginInfo.setNickname(mUserInfo.getNickName());
                            RealTimeVoiceManager.instance().setLoginInfo(loginInfo);
                            RealTimeVoiceManager.instance().joinChannel(String.valueOf(mClassRoomInfo.getRoomId()));
                            RealTimeVoiceManager.instance().restore();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Second end-voice notice to the chat server, sent 1000 ms after the one sent
                // directly when the finger lifts.
                case WHAT_END_VOICE_SERVER:
                    if (mConnection != null && mUserInfo != null) {
                        ChatServerHelper.endVoice(mConnection, mUserInfo.getUserId(), mUserInfo.getNickName());
                    }
                    break;
            }
        }
    };

    /**
     * Time of the last accepted voice start; a new long-press within 2000 ms of it is ignored.
     */
    private long mVoiceClickTime;

    /**
     * True between an accepted voice start and the finger lifting; the touch handler only notifies
     * the chat server and resets the icon when this is set.
     */
    private boolean mIsSpeaking = false;
    /**
     * True while the finger is down or moving on the voice button, false once it lifts; the
     * long-press handler only acts while it is true.
     */
    private boolean mIsTouchRelax = true;

    public void setOnVoiceEventListener(ChatForumFragment.OnVoiceEventListener listener) {
        mOnVoiceEventListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy's background thread, so voice events reach this
        // fragment for its whole life.
        RealTimeVoiceManager.instance().addListener(mVoiChannelAPIListener);

        // The host must be a ClassRoomActivity; every role check goes through it.
        mClassRoomActivity = (ClassRoomActivity) getActivity();
        mUserInfo = AccountManager.instance().getUserInfo();
        mEntryTime = System.currentTimeMillis();

    }

    /**
     * Must be called after onCreateView, since bindAction and the start-class line touch views.
     * Stores the room info and its status and rate, then joins the channel on a new thread so the
     * login, join and restore calls stay off the calling thread.
     */
    public void connectRealTimeVoiceServer(final UserInfo userInfo, final ClassRoomInfoResult.ClassRoomInfo classRoomInfo) {
        mUserInfo = userInfo;
        mClassRoomInfo = classRoomInfo;
        mCourseStatus = mClassRoomInfo.getCourseStatus();
        mLessonRate = mClassRoomInfo.getLessonRate();
        bindAction();
        // Overrides the visibility bindAction just set: the start button shows only for an
        // administrator whose course status is not 1, so an administrator in a room with status 1
        // sees no button.
        mStartClass.setVisibility(mClassRoomActivity.isAdministrator(mUserInfo.getUserId())
                && mClassRoomInfo.getCourseStatus() != 1 ? View.VISIBLE : View.GONE);
        // Any failure here only prints a stack trace; the listener's onError path is what
        // schedules a later rejoin.
        new Thread() {
            @Override
            public void run() {
                try {
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserId(userInfo.getUserId());
                    loginInfo.setNickname(userInfo.getNickName());
                    RealTimeVoiceManager.instance().setLoginInfo(loginInfo);
                    RealTimeVoiceManager.instance().joinChannel(String.valueOf(classRoomInfo.getRoomId()));
                    RealTimeVoiceManager.instance().restore();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public void setCourseStatus(int status) {
        this.mCourseStatus = status;
    }

    /**
     * Picks buttons by role: administrators get the start button and no rating, class members get
     * rating and no start button, and everyone else gets neither and a plain voice icon.
     */
    public void bindAction() {
        if (mClassRoomActivity.isAdministrator(mUserInfo.getUserId())) {
            mStartClass.setVisibility(View.VISIBLE);
            mClassRate.setVisibility(View.GONE);
        } else if (mClassRoomActivity.isClassMember(mUserInfo.getUserId())) {
            mStartClass.setVisibility(View.GONE);
            mClassRate.setVisibility(View.VISIBLE);
        } else {
            mStartClass.setVisibility(View.GONE);
            mClassRate.setVisibility(View.GONE);
            mClassVoice.setImageResource(R.drawable.icon_voice_normal);
        }
    }

    /**
     * Members and administrators take the given value; anyone else is always banned from typing
     * regardless of the argument.
     */
    public void setIsBanTxt(boolean banTxt) {
        this.mIsBanTxt = mClassRoomActivity.isAdministrator(mUserInfo.getUserId())
                || mClassRoomActivity.isClassMember(mUserInfo.getUserId()) ? banTxt : true;
    }

    /**
     * Administrators are never voice-banned, non-members always are, and class members take the
     * value passed in.
     */
    public void setIsBanVoice(boolean banVoice) {
        if (mClassRoomActivity.isAdministrator(mUserInfo.getUserId())) {
            banVoice = false;
        } else if (!mClassRoomActivity.isAdministrator(mUserInfo.getUserId())
                && !mClassRoomActivity.isClassMember(mUserInfo.getUserId())) {
            banVoice = true;
        }
        this.mIsBanVoice = banVoice;

    }

    /**
     * Administrators and non-members are both forced to not busy; only class members keep the
     * given value. The button is disabled and shows the disabled icon while busy.
     */
    public void setIsVoiceBusy(boolean voiceBusy) {
        if (mClassRoomActivity.isAdministrator(mUserInfo.getUserId())) {
            voiceBusy = false;
        } else if (!mClassRoomActivity.isAdministrator(mUserInfo.getUserId())
                && !mClassRoomActivity.isClassMember(mUserInfo.getUserId())) {
            voiceBusy = false;
        }
        this.mIsVoiceBusy = voiceBusy;
        if (null != mClassVoice) {
            mClassVoice.setEnabled(!voiceBusy);
            mClassVoice.setImageResource(voiceBusy ? R.drawable.icon_voice_disable : R.drawable.icon_voice_normal);
        }
        // Becoming busy ends any turn in progress at the voice SDK and hides the level panel, so a
        // member cannot keep talking once the channel is taken.
        if (mIsVoiceBusy) {
            RealTimeVoiceManager.instance().stopTalking();
            if (null != mVolumePanel) {
                hideVolumePanel();
            }
        }
    }

    public void setConnection(UltraNetConnection connection) {
        mConnection = connection;
    }

    public void setOnUserActionListener(OnUserActionListener l) {
        mOnUserActionListener = l;
    }

    /**
     * Only join, exit, talking start and stop, and error events are handled; the rest are left
     * empty.
     */
    private VoiChannelAPIListener mVoiChannelAPIListener = new VoiChannelAPIListener() {

        @Override
        public void onRemoveChannelMember(String member) {

        }

        @Override
        public void onMuteStateChanged(boolean muted) {

        }

        // Any join result cancels a pending rejoin, so after a failed join the next onError is
        // what schedules another attempt.
        @Override
        public void onJoinChannel(boolean success) {
            mIsVoiceServiceConnected = success;
            LogUtils.i("liuxiaoming", "onJoinchannel:" + success);
            System.out.println("onJoinchannel:" + success);
            mHandler.removeMessages(WHAT_RECONNECT_VOICE);
        }

        @Override
        public void onGetUserNickname(Map<String, String> nicknames) {

        }

        @Override
        public void onGetChannelMember(String member) {

        }

        // A successful exit marks the channel as disconnected; a failed exit leaves it marked
        // connected.
        @Override
        public void onExitChannel(boolean success) {
            mIsVoiceServiceConnected = !success;
        }

        @Override
        public void onExit(boolean success) {

        }

        @Override
        public void onChannelRemoved() {

        }

        // Talking events from the SDK are passed on to the listener set through
        // setOnVoiceEventListener, if any.
        @Override
        public void onStartTalking(String userId) {

            if (null != mOnVoiceEventListener) {
                LogUtils.i("liuxiaoming", "startTalking:" + userId);
                mOnVoiceEventListener.onVoiceStart(userId);
            }

        }

        @Override
        public void onStopTalking(String userId) {
            if (null != mOnVoiceEventListener) {
                LogUtils.i("liuxiaoming", "stopTalking:" + userId);
                mOnVoiceEventListener.onVoiceEnd(userId);
            }
        }

        @Override
        public void onSilencedStateChanged(boolean silenced, String userId) {

        }

        @Override
        public void notifyChannelTalkMode(TalkMode talkMode) {

        }

        @Override
        public void notifyChannelMemberTypes(Map<String, MemberType> memberTypes) {

        }

        // Replaces any pending rejoin with a fresh one 1000 ms out, so a burst of errors leads to
        // a single rejoin one second after the last.
        @Override
        public void onError(ErrorType errorType) {
            LogUtils.i("", "ErrorType:" + errorType);
            if (mHandler.hasMessages(WHAT_RECONNECT_VOICE)) {
                mHandler.removeMessages(WHAT_RECONNECT_VOICE);
            }
            mHandler.sendEmptyMessageDelayed(WHAT_RECONNECT_VOICE, 1000);
        }
    };

    /**
     * Both the volume panel and toast banner start hidden, and rating and start buttons stay
     * hidden until bindAction picks them by role.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.class_forum_layout, null, false);
        mChatContentList = (ListView) view.findViewById(R.id.class_content_list);
        mClassToast = (TextView) view.findViewById(R.id.class_toast);
        mClassVoice = (ImageView) view.findViewById(R.id.class_action_voice);
        mClassInput = (ImageView) view.findViewById(R.id.class_action_input);
        mClassRate = (ImageView) view.findViewById(R.id.class_action_rate);
        mStartClass = (TextView) view.findViewById(R.id.class_action_control_mic);
        mVolumePanel = view.findViewById(R.id.volume_panel);
        mvolumeAnimationView = (ImageView) view.findViewById(R.id.class_voice_volume);
        mVolumePanel.setVisibility(View.GONE);
        mClassToast.setVisibility(View.GONE);

        mClassRate.setVisibility(View.GONE);
        mStartClass.setVisibility(View.GONE);

        mClassForumAdapter = new ClassForumAdapter(getActivity());
        mChatContentList.setAdapter(mClassForumAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rating opens a dialog preselected with the cached mLessonRate; picking a value caches it
        // at once and sends it to the server.
        mClassRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks the cached mCourseStatus, which setCourseStatus can change, not the
                // status stored inside mClassRoomInfo.
                if (ClassForumFragment.this.mCourseStatus == 0) {
                    ToastUtils.show("课堂已经结束了，不能给老师评分");
                    return;
                }
                mRateDialogPanel = new RateDialogPanel(getActivity(), new RateDialogPanel.OnRateListener() {

                    @Override
                    public void onRate(final int rate) {
                        // The cache is updated before the request returns, so the next dialog
                        // shows the chosen rate even if the request fails.
                        mLessonRate = rate;
                        ClassAPI.rate(mClassRoomInfo.getId(), mClassRoomInfo.getLessonId(), rate,
                                new BaseAPI.APIRequestListener<BaseData>() {
                            @Override
                            public void onAPIRequestSuccess(BaseData data) {
                                ToastUtils.show("评价成功");
                            }

                            @Override
                            public void onAPIRequestFail(BaseData data, String message) {
                                ToastUtils.show(data.getMessage());
                            }
                        });

                    }
                });
                mRateDialogPanel.setSelect(mLessonRate);
                mRateDialogPanel.show();
            }
        });

        // Non-members are told they cannot speak, banned members get the ban notice, and others
        // get an input dialog whose text goes to the chat server.
        mClassInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!mClassRoomActivity.isAdministrator(mUserInfo.getUserId())
                        && !mClassRoomActivity.isClassMember(mUserInfo.getUserId())) {
                    ToastUtils.show("矮油，偷师弟子不能说话哦~");
                } else {
                    if (mIsBanTxt) {
                        ToastUtils.show("您已被管理员禁言，请稍后再发言或联系管理员申诉");
                        return;
                    }
                    mInputDialogPanel = new InputDialogPanel(getActivity(), new InputDialogPanel.OnSendListener() {

                        @Override
                        public void onSend(String content) {
                            // The dialog closes before sending; with no connection set the text is
                            // dropped.
                            mInputDialogPanel.dismiss();
                            if (null != mConnection) {
                                // Reads the user again from the account manager rather than using
                                // mUserInfo.
                                UserInfo userInfo = AccountManager.instance().getUserInfo();
                                ChatServerHelper.sendMessage(mConnection, content, userInfo.getNickName(), userInfo.getUserId(),
                                        userInfo.getAvatar());
                            }
                        }
                    });
                    mInputDialogPanel.show();
                }
            }
        });


        // Here status 0 means the class cannot be started yet; any other value asks the server to
        // turn the class on and hides the button on success. Failures are silent.
        mStartClass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reads the status from mClassRoomInfo, not the cached mCourseStatus.
                if (mClassRoomInfo.getCourseStatus() == 0) {
                    ToastUtils.show("当前还不是上课时间");
                } else {
                    ClassAPI.toggleClass(mClassRoomInfo.getId(), true, new BaseAPI.APIRequestListener<BaseData>() {

                        @Override
                        public void onAPIRequestSuccess(BaseData data) {
                            ToastUtils.show("已经开始上课");
                            mStartClass.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAPIRequestFail(BaseData data, String message) {

                        }
                    });
                }
            }
        });

        // A plain tap only rearms the long-press; talking starts only from a long press.
        mClassVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsTouchRelax = true;
            }
        });

        // Checks run in order: role, voice ban, channel joined, 10 s since entry, 2 s since last
        // start. Passing all starts talking at the SDK, tells the chat server, and shows the level
        // panel. Always returns true so the long press is consumed.
        mClassVoice.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // If the finger has already lifted, mIsTouchRelax is false and a late long-press
                // does nothing.
                if (mIsTouchRelax) {
                    if (!mClassRoomActivity.isAdministrator(mUserInfo.getUserId()) && !mClassRoomActivity.isClassMember(mUserInfo.getUserId())) {
                        ToastUtils.show("矮油，偷师弟子不能说话哦~");
                    } else {
                        if (mIsBanVoice) {
                            ToastUtils.show("您已被管理员禁言，请稍后再发言或联系管理员申诉");
                            return true;
                        }
                        if (!mIsVoiceServiceConnected) {
                            ToastUtils.show("语音服务连接中，请稍后再试...");
                        } else {
                            // Example: a long-press 7000 ms after onCreate is refused; one at
                            // 10000 ms or later passes this check.
                            if (System.currentTimeMillis() - mEntryTime < 10000) {
                                ToastUtils.show("10秒后才能说话");
                                return true;
                            }
                            // Example: a start at 20000 ms followed by a press at 21500 ms is
                            // ignored silently, without a toast.
                            if (System.currentTimeMillis() - mVoiceClickTime < 2000) {
                                // 小于两秒不响应
                                return true;
                            }
                            // Drops a delayed end-voice notice still pending from the previous
                            // turn so it cannot reach the server after this new start.
                            if (mHandler.hasMessages(WHAT_END_VOICE_SERVER)) {
                                mHandler.removeMessages(WHAT_END_VOICE_SERVER);
                            }
                            // Recorded only when a turn really starts, so refused presses do not
                            // push back the 2 s window.
                            mVoiceClickTime = System.currentTimeMillis();
                            mIsSpeaking = true;
                            mClassVoice.setImageResource(R.drawable.icon_voice_pressed);
                            RealTimeVoiceManager.instance().startTalking();
                            ChatServerHelper.startVoice(mConnection, mUserInfo.getUserId(), mUserInfo.getNickName());
                            showVolumePanel();
                        }
                    }
                }
                return true;
            }
        });

        // Down and move return false so the view's own long-press detection still runs; up, cancel
        // and outside are consumed here and end the turn.
        mClassVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consumed = false;
                final int action = motionEvent.getAction();
                LogUtils.i("liuxiaoming", "action:" + action);
                switch (action) {

                    // Rearms the long-press for this touch.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mIsTouchRelax = true;
                        consumed = false;
                        break;
                    // Talking is stopped at the SDK and the busy state cleared on every lift, even
                    // when no turn was started.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        consumed = true;
                        mIsTouchRelax = false;
                        LogUtils.i("liuxiaoming", "action:==" + "isSpeaking:" + mIsSpeaking);
                        RealTimeVoiceManager.instance().stopTalking();
                        // Resets the button to enabled with the normal icon, subject to the role
                        // rules inside setIsVoiceBusy.
                        setIsVoiceBusy(false);
                        // The chat server hears the end twice, once now and once 1000 ms later
                        // through WHAT_END_VOICE_SERVER, replacing any earlier pending notice.
                        if (mIsSpeaking) {
                            if (mHandler.hasMessages(WHAT_END_VOICE_SERVER)) {
                                mHandler.removeMessages(WHAT_END_VOICE_SERVER);
                            }
                            mHandler.sendEmptyMessageDelayed(WHAT_END_VOICE_SERVER, 1000);
                            ChatServerHelper.endVoice(mConnection, mUserInfo.getUserId(), mUserInfo.getNickName());
                            hideVolumePanel();
                            mClassVoice.setImageResource(R.drawable.icon_voice_normal);
                            mIsSpeaking = false;
                        }
                }
                return consumed;
            }
        });
    }


    /**
     * Loads the level animation fresh each time and starts it; hideVolumePanel replaces it with a
     * still image.
     */
    private void showVolumePanel() {
        mVolumePanel.setVisibility(View.VISIBLE);
        final AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_volume);
        mvolumeAnimationView.setImageDrawable(anim);
        anim.start();
    }

    /**
     * Callable from outside and from onDestroy; the null checks here and in hideVolumePanel let it
     * run before the views exist.
     */
    public void endVoice() {
        RealTimeVoiceManager.instance().stopTalking();
        hideVolumePanel();
        if (mClassVoice != null)
            mClassVoice.setImageResource(R.drawable.icon_voice_normal);

    }

    /**
     * Leaving the channel leads to onExitChannel, which clears mIsVoiceServiceConnected and so
     * blocks new voice turns.
     */
    public void forbidVoice() {
        RealTimeVoiceManager.instance().exitChannel();
    }

    /**
     * Rejoins the room's channel; does nothing until connectRealTimeVoiceServer has stored the
     * room info.
     */
    public void enableVoice() {
        if (mClassRoomInfo != null) {
            RealTimeVoiceManager.instance().joinChannel(String.valueOf(mClassRoomInfo.getRoomId()));
        }
    }

    /**
     * Resets the level image to a still frame, which also drops the running animation drawable.
     */
    private void hideVolumePanel() {
        if (null != mvolumeAnimationView) {
            mvolumeAnimationView.setImageResource(R.drawable.icon_volume_1);
        }
        if (null != mVolumePanel) {
            mVolumePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a banner message, coloring the first occurrence of nickname when one is given. Each
     * call restarts the 12000 ms hide timer, so the banner stays up until 12 s after the last
     * message.
     */
    public void showToast(String toast, String nickname) {
        if (null != mClassToast) {

            if (TextUtils.isEmpty(nickname)) {
                mClassToast.setText(toast);
            } else {
                SpannableString spannableString = new SpannableString(toast);
                ForegroundColorSpan span = new ForegroundColorSpan(0xffda444f);
                // Example: toast "Tom joined" with nickname "Tom" gives start 0 and end 3,
                // coloring the first three characters.
                int start = toast.indexOf(nickname);
                int end = start + nickname.length();
                spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mClassToast.setText(spannableString);
            }
            // Fades in only when hidden, so back-to-back messages just swap the text.
            if (mClassToast.getVisibility() != View.VISIBLE) {
                mClassToast.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                mClassToast.setVisibility(View.VISIBLE);
            }
            if (mHandler.hasMessages(WHAT_HIDE_TOAST)) {
                mHandler.removeMessages(WHAT_HIDE_TOAST);
            }
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_TOAST, 12000);
        }
    }

    /**
     * A null entry is not added, but the list is still trimmed, pushed to the adapter and
     * scrolled.
     */
    public void addChatContent(ChatContent chatContent) {
        if (null != chatContent) {
            synchronized (mChatContents) {
                mChatContents.add(chatContent);
            }
        }
        adjustChatContents();
        if (null != mClassForumAdapter) {
            mClassForumAdapter.setDatas(mChatContents);
        }
        if (null != mChatContentList) {
            // The scroll is posted 200 ms later instead of run now, after the adapter has been
            // given the new list.
            mChatContentList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToEnd();
                }
            }, 200);
        }
    }

    /**
     * A null or empty list still trims and refreshes.
     */
    public void addChatContents(List<ChatContent> chatContents) {
        if (null != chatContents && chatContents.size() > 0) {
            synchronized (mChatContents) {
                mChatContents.addAll(chatContents);
            }
        }
        adjustChatContents();
        if (null != mClassForumAdapter) {
            mClassForumAdapter.setDatas(mChatContents);
        }
        if (null != mChatContentList) {
            mChatContentList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToEnd();
                }
            }, 200);
        }
    }

    /**
     * Removes the oldest entries from the front until CHAT_CONTENT_UPPER_LIMIT remain. Example: 53
     * entries give overflow 3, so the first three are removed and 50 are left.
     */
    private void adjustChatContents() {
        if (mChatContents.size() > CHAT_CONTENT_UPPER_LIMIT) {
            synchronized (mChatContents) {
                int i = 0;
                int overflow = mChatContents.size() - CHAT_CONTENT_UPPER_LIMIT;
                Iterator<ChatContent> iterator = mChatContents.iterator();
                // next() is called before i is compared, so the loop reads one element past the
                // last removed one; since size exceeds the limit there is always such an element.
                while (null != iterator.next() && i < overflow) {
                    i++;
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Clears only once the adapter exists, so calls before onCreateView leave the list as it is.
     */
    public void clearChatContent() {
        if (null != mChatContents && null != mClassForumAdapter) {
            synchronized (mChatContents) {
                mChatContents.clear();
            }
            mClassForumAdapter.setDatas(mChatContents);
        }
    }

    /**
     * Scrolls only when the adapter holds more than one row; with zero or one row nothing moves.
     */
    public void scrollToEnd() {
        if (null != mChatContentList && null != mClassForumAdapter && mClassForumAdapter.getCount() > 1) {
            mChatContentList.smoothScrollToPosition(mClassForumAdapter.getCount() - 1);
        }
    }

    /**
     * Scrolls to the newest entry after the view comes back, using the same 200 ms delay as the
     * add methods.
     */
    @Override
    public void onResume() {
        super.onResume();
        mChatContentList.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToEnd();
            }
        }, 200);

    }

    /**
     * Closes any open rating or input dialog when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (null != mRateDialogPanel && mRateDialogPanel.isShowing()) {
            mRateDialogPanel.dismiss();
        }
        if (null != mInputDialogPanel && mInputDialogPanel.isShowing()) {
            mInputDialogPanel.dismiss();
        }
    }

    /**
     * Stops talking on this thread, then removes listeners, leaves the channel and exits the voice
     * SDK on a background thread; failures there are only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        endVoice();
        new Thread() {
            @Override
            public void run() {
                try {
                    RealTimeVoiceManager.instance().removeListener(mVoiChannelAPIListener);
                    RealTimeVoiceManager.instance().removeAllListeners();
                    RealTimeVoiceManager.instance().exitChannel();
                    RealTimeVoiceManager.instance().exit();
                } catch (Throwable ee) {
                    ee.printStackTrace();
                }
            }
        }.start();

        // Clears all three pending handler actions so no banner hide, rejoin or end-voice notice
        // runs after destruction.
        mHandler.removeMessages(WHAT_HIDE_TOAST);
        mHandler.removeMessages(WHAT_RECONNECT_VOICE);
        mHandler.removeMessages(WHAT_END_VOICE_SERVER);
    }

    @Override
    protected void onLoadData() {

    }

    /**
     * Cached in each row's tag by onNewItemView so binding skips the view lookups.
     */
    class ChatContentHolder {
        private ImageView mAvatar;
        private TextView mContent;

        public ChatContentHolder(View contentView) {
            mAvatar = (ImageView) contentView.findViewById(R.id.class_chat_avatar);
            mContent = (TextView) contentView.findViewById(R.id.class_chat_content);
        }
    }

    /**
     * Draws each ChatContent as one row of text, with the sender's nickname clickable and an
     * avatar for some entry types.
     */
    class ClassForumAdapter extends BaseDataAdapter<ChatContent> {

        public ClassForumAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup viewGroup) {
            View view = inflater.inflate(R.layout.class_chat_item_layout, null, false);
            view.setTag(new ChatContentHolder(view));
            return view;
        }

        /**
         * Builds the row text with chatContent.build(), then handles five entry types alike: find
         * the nickname, attach a clickable span that reports the user id and nickname to
         * mOnUserActionListener, and set the avatar. Only MessageContent and ClassActionContent
         * rows can show an avatar.
         */
        @Override
        protected void onBindItemView(View viewItem, ChatContent chatContent, int dataPosition,
                                      ViewGroup viewGroup) {
            ChatContentHolder holder = (ChatContentHolder) viewItem.getTag();
            SpannableString spannableString;
            String content = chatContent.build().toString();
            spannableString = new SpannableString(content);
            // If the nickname is not in the text, start falls back to 0 and the span covers the
            // first nickname-length characters. Example: text "Tom: hi" with nickname "Tom" spans
            // 0 to 3.
            if (chatContent instanceof MessageContent) {
                int start = content.indexOf(((MessageContent) chatContent).getNickname());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((MessageContent) chatContent).getNickname().length();
                spannableString.setSpan(new MessageClickableSpan(((MessageContent) chatContent).getUseId(),
                                ((MessageContent) chatContent).getNickname(),
                                new MessageClickableSpan.OnContentClickedListener() {
                                    @Override
                                    public void onContentClicked(String id, String nickname) {
                                        if (null != mOnUserActionListener) {
                                            mOnUserActionListener.onUserAction(id, nickname);
                                        }
                                    }
                                }),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Rows are reused, so the avatar's visibility is set on every bind; an empty
                // avatar string hides it.
                if (TextUtils.isEmpty(((MessageContent) chatContent).getAvatar())) {
                    holder.mAvatar.setVisibility(View.GONE);
                } else {
                    holder.mAvatar.setVisibility(View.VISIBLE);
                    // Avatar requested at 30 dp square, with a default image while loading or on
                    // failure.
                    int avatarSize = DisplayUtils.dp2px(30);
                    ImageCacheUtils.requestImage(holder.mAvatar, ((MessageContent) chatContent).getAvatar(),
                            avatarSize,
                            avatarSize, R.drawable.icon_setting_avatar_default);
                    // Tapping the avatar reports the same user id and nickname as tapping the
                    // nickname text.
                    holder.mAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != mOnUserActionListener) {
                                mOnUserActionListener.onUserAction(((MessageContent) chatContent).getUseId(), ((MessageContent) chatContent).getNickname());
                            }
                        }
                    });
                }
            } else if (chatContent instanceof ClassActionContent) {
                // Same span logic as the message branch, using this type's getUserId and
                // getNickname.
                int start = content.indexOf(((ClassActionContent) chatContent).getNickname());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((ClassActionContent) chatContent).getNickname().length();
                spannableString.setSpan(new MessageClickableSpan(((ClassActionContent) chatContent).getUserId(),
                                ((ClassActionContent) chatContent).getNickname(),
                                new MessageClickableSpan.OnContentClickedListener() {
                                    @Override
                                    public void onContentClicked(String id, String nickname) {
                                        if (null != mOnUserActionListener) {
                                            mOnUserActionListener.onUserAction(id, nickname);
                                        }
                                    }
                                }),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (TextUtils.isEmpty(((ClassActionContent) chatContent).getAvatar())) {
                    holder.mAvatar.setVisibility(View.GONE);
                } else {
                    holder.mAvatar.setVisibility(View.VISIBLE);
                    int avatarSize = DisplayUtils.dp2px(30);
                    ImageCacheUtils.requestImage(holder.mAvatar, ((ClassActionContent) chatContent).getAvatar(),
                            avatarSize,
                            avatarSize, R.drawable.icon_setting_avatar_default);
                    holder.mAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != mOnUserActionListener) {
                                mOnUserActionListener.onUserAction(((ClassActionContent) chatContent).getUserId(), ((ClassActionContent) chatContent).getNickname());
                            }
                        }
                    });
                }
            } else if (chatContent instanceof WelcomeContent) {
                // Welcome, ban and kick rows get the clickable nickname but never show an avatar.
                int start = content.indexOf(((WelcomeContent) chatContent).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((WelcomeContent) chatContent).getNickName().length();
                spannableString.setSpan(new MessageClickableSpan(((WelcomeContent) chatContent).getUseId(),
                                ((WelcomeContent) chatContent).getNickName(),
                                new MessageClickableSpan.OnContentClickedListener() {
                                    @Override
                                    public void onContentClicked(String id, String nickname) {
                                        if (null != mOnUserActionListener) {
                                            mOnUserActionListener.onUserAction(id, nickname);
                                        }
                                    }
                                }),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mAvatar.setVisibility(View.GONE);
            } else if (chatContent instanceof BanContent) {
                int start = content.indexOf(((BanContent) chatContent).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((BanContent) chatContent).getNickName().length();
                spannableString.setSpan(new MessageClickableSpan(((BanContent) chatContent).getUseId(),
                                ((BanContent) chatContent).getNickName(),
                                new MessageClickableSpan.OnContentClickedListener() {
                                    @Override
                                    public void onContentClicked(String id, String nickname) {
                                        if (null != mOnUserActionListener) {
                                            mOnUserActionListener.onUserAction(id, nickname);
                                        }
                                    }
                                }),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mAvatar.setVisibility(View.GONE);
            } else if (chatContent instanceof KickContent) {
                int start = content.indexOf(((KickContent) chatContent).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((KickContent) chatContent).getNickName().length();
                spannableString.setSpan(new MessageClickableSpan(((KickContent) chatContent).getUseId(),
                                ((KickContent) chatContent).getNickName(),
                                new MessageClickableSpan.OnContentClickedListener() {
                                    @Override
                                    public void onContentClicked(String id, String nickname) {
                                        if (null != mOnUserActionListener) {
                                            mOnUserActionListener.onUserAction(id, nickname);
                                        }
                                    }
                                }),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mAvatar.setVisibility(View.GONE);
            }
            // Emoji codes are converted last, on the spanned text, so the nickname span stays
            // attached.
            holder.mContent.setText(EmojiHelper.instance().getExpressionString(getContext(), spannableString));
            // The movement method makes the clickable spans respond to taps inside the row.
            holder.mContent.setMovementMethod(TextViewFixTouchConsume.FixTouchConsumeLinkMovementMethod.getInstance_2());
        }
    }


}
