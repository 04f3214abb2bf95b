/*
 * Process-wide singleton that wraps RealTimeVoiceManager for one-to-one voice chat and keeps a
 * timed heartbeat with the server. connectVoiceServer registers the shared channel listener and
 * joins the given room on a background thread. Events from that listener are forwarded to the
 * single OnChatUserListener set by the screen. A voice error schedules a reconnect to the stored
 * room after one second, and joining the channel cancels any pending reconnect. One handler
 * carries both the heartbeat and reconnect messages.
 */
package com.melmenex.koreanclass.app.plaza;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.melmenex.koreanclass.HyjsApplication;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.P2pChatAPI;
import com.melmenex.koreanclass.core.data.TickResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.RealTimeVoiceManager;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.lib.utils.LogUtils;

import java.util.List;
import java.util.Map;

/**
 * 点对点聊天
 */
public class P2PChatManager {

    /**
     * Room used by reconnect attempts; each connectVoiceServer call overwrites it.
     */
    public String mChatRoomId;

    private OnChatUserListener mOnChatUserListener;

    private static final int WHAT_HEART_BEAT = 1;

    private static final int WHAT_RECONNECT_VOICE = 2;

    /**
     * Heartbeat period of 60 000 ms, one minute.
     */
    private static final long DELAY_HEART_BEAT = 1000 * 60;

    /**
     * Remaining chat time taken from the latest successful tick reply.
     */
    public int mChatTimeRemained;

    /**
     * Chat id sent with each tick request.
     */
    public int mChatId;

    public static boolean mIsChatting = false;

    private static P2PChatManager mInstance;

    /**
     * Heartbeat loop: each tick calls the API. On success the next tick runs a minute later; on
     * failure it retries at once. Either path continues only while isForeground is true, so
     * backgrounding ends the loop.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_HEART_BEAT) {
                P2pChatAPI.ticky(mChatId, new BaseAPI.APIRequestListener<TickResult>() {
                    @Override
                    public void onAPIRequestSuccess(TickResult tickResult) {
                            mChatTimeRemained = tickResult.getTickInfo().getRemainTime();
                        if (isForeground()) { // 当前在前台
                            mHandler.sendEmptyMessageDelayed(WHAT_HEART_BEAT, DELAY_HEART_BEAT);
                        }
                    }

                    @Override
                    public void onAPIRequestFail(TickResult tickResult, String reason) {
                        if (isForeground()) { // 当前在前台
                            mHandler.sendEmptyMessage(WHAT_HEART_BEAT);
                        }
                    }
                });
            } else  if (msg.what == WHAT_RECONNECT_VOICE) {
                connectVoiceServer(mChatRoomId, null);
            }

        }
    };

    private P2PChatManager() {
    }

    /**
     * Lazy creation with a second null check inside the class lock, so two threads racing here
     * still build only one instance.
     */
    public static P2PChatManager get() {
        if (mInstance == null) {
            synchronized (P2PChatManager.class) {
                if (mInstance == null) {
                    mInstance = new P2PChatManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Reads the top activity of the first running task and reports foreground when its name
     * contains the app's package name; a null task list counts as background.
     */
    public boolean isForeground() {
        ActivityManager am = (ActivityManager)HyjsApplication.instance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        String cmpNameTemp = null;
        if (list != null){
            cmpNameTemp = (list.get(0).topActivity).toString();
        }
        if (cmpNameTemp == null) {
            return false;
        }
        return cmpNameTemp.contains(HyjsApplication.instance().getPackageName());
    }

    /**
     * Removes every pending message, which stops the heartbeat and also cancels a scheduled voice
     * reconnect.
     */
    public void stopHeartBeat() {
        mHandler.removeCallbacksAndMessages(null); // 停止心跳包
    }

    public void startHeartBeat() {
        mHandler.sendEmptyMessage(WHAT_HEART_BEAT); // 开始心跳包
    }

    public interface OnChatUserListener {
        void onJoinChannel(boolean b);
        void onUserJoin(final String s);
        void onUserExit(String s);
        void onStartTalk();
    }

    private VoiChannelAPIListener mVoiChannelAPIListener = new VoiChannelAPIListener() {
        @Override
        public void onExit(boolean b) {
            LogUtils.i("voicechat", "nExit:" + b);
        }

        // In order: cancels any pending reconnect, reports the join, starts talking, then signals
        // onStartTalk.
        @Override
        public void onJoinChannel(boolean b) {
            mHandler.removeMessages(WHAT_RECONNECT_VOICE);
            if (mOnChatUserListener != null) {
                mOnChatUserListener.onJoinChannel(b);
            }
            RealTimeVoiceManager.instance().startTalking();
            if (mOnChatUserListener != null) {
                mOnChatUserListener.onStartTalk();
            }

            LogUtils.i("voicechat", "onJoinChannel:" + b);
        }

        @Override
        public void onGetUserNickname(Map<String, String> map) {

        }

        // Treats each reported member as the partner joining and passes the id to the screen.
        @Override
        public void onGetChannelMember(final String s) {
            LogUtils.i("voicechat", "onGetChannelMember:" + s);
            if (mOnChatUserListener != null) {
                mOnChatUserListener.onUserJoin(s);
            }
        }

        @Override
        public void onStartTalking(String s) {

        }

        @Override
        public void onExitChannel(boolean b) {
            LogUtils.i("voicechat", "onExitChannel:" + b);
        }

        @Override
        public void onStopTalking(String s) {

        }

        @Override
        public void notifyChannelMemberTypes(Map<String, MemberType> map) {

        }

        @Override
        public void notifyChannelTalkMode(TalkMode talkMode) {

        }

        @Override
        public void onChannelRemoved() {

        }

        @Override
        public void onMuteStateChanged(boolean b) {

        }

        // Remove-then-send keeps at most one reconnect pending, so a burst of errors triggers a
        // single reconnect one second after the last error.
        @Override
        public void onError(ErrorType errorType) {
            LogUtils.i("voicechat", "onError:" + errorType);
            if (mHandler.hasMessages(WHAT_RECONNECT_VOICE)) {
                mHandler.removeMessages(WHAT_RECONNECT_VOICE);
            }
            mHandler.sendEmptyMessageDelayed(WHAT_RECONNECT_VOICE, 1000);
        }

        @Override
        public void onRemoveChannelMember(String s) {
            LogUtils.i("voicechat", "onRemoveChannelMember:" + s);
            if (mOnChatUserListener != null) {
                mOnChatUserListener.onUserExit(s);
            }
        }

        @Override
        public void onSilencedStateChanged(boolean b, String s) {

        }
    };

    /**
     * Registers the listener on the calling thread. It then logs in with the current account's id
     * and nickname and joins the room on a new thread; exceptions there are only printed.
     */
    public void connectVoiceServer(String roomId, CharSequence waitingMessage) {
        mChatRoomId = roomId;
        RealTimeVoiceManager.instance().addListener(mVoiChannelAPIListener);
        new Thread() {
            public void run() {
                try {
                    UserInfo userInfo = AccountManager.instance().getUserInfo();
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserId(userInfo.getUserId());
                    loginInfo.setNickname(userInfo.getNickName());
                    RealTimeVoiceManager.instance().setLoginInfo(loginInfo);
                    RealTimeVoiceManager.instance().joinChannel(mChatRoomId);
                    RealTimeVoiceManager.instance().restore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Stops talking and cancels a pending reconnect at once. On a new thread it then drops the
     * listeners, leaves the channel and exits the voice service.
     */
    public void disconnectVoiceServer() {
        RealTimeVoiceManager.instance().stopTalking();
        mHandler.removeMessages(WHAT_RECONNECT_VOICE);
        new Thread() {
            @Override
            public void run() {
                try {
                    RealTimeVoiceManager.instance().removeListener(mVoiChannelAPIListener);
                    RealTimeVoiceManager.instance().removeAllListeners();
                    RealTimeVoiceManager.instance().exitChannel();
                    RealTimeVoiceManager.instance().exit();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Replaces any earlier listener, so events reach only the screen that set it last.
     */
    public void setOnChatUserListener(OnChatUserListener listener) {
        mOnChatUserListener = listener;
    }
}
