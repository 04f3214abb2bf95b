/*
 * Drives the chat-matching screen. The user picks between finding a fellow learner or a coach,
 * then taps the match button to ask the server for candidates. A successful reply goes to
 * bindMatchUser, which registers a listener on the shared P2PChatManager, starts the voice
 * connection and fills the gallery with one avatar per returned user. When the voice layer reports
 * a member, the listener opens ChattingActivity and posts a reset of the screen back to friend
 * mode. If the app is not in the foreground one second after a pause, giveUpMatching tears the
 * match down.
 */
package com.melmenex.koreanclass.app.plaza;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.P2pChatAPI;
import com.melmenex.koreanclass.core.data.FindChatResult;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.fragment.StickActionBarFragment;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.cache.imagecache.ImageLoadTaskInfo;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.RoundRectImageView;
import com.mellatec.common.view.ScrollableViewGroup;

/**
 * 聊天页面
 */
public class MainPlazaFragment extends StickActionBarFragment {

    /**
     * Value of mFindType that makes the match button send findChat.
     */
    public static final int FIND_FRIEND = 0;

    /**
     * Value of mFindType that makes the match button send findCoach.
     */
    public static final int FIND_COACH = 1;

    /**
     * Handler message that rewrites the tip and reposts itself every DELAY_TIPS ms, so once sent
     * it repeats until removed.
     */
    private static final int WHAT_CHANGE_TIPS = 1;

    /**
     * Handler message that turns gallery auto-scroll on; it is sent one second after an avatar
     * image finishes loading.
     */
    private static final int WHAT_TOGGLE_SCROLL = 2;

    /**
     * Tip refresh period in milliseconds, so 3 seconds.
     */
    private static final long DELAY_TIPS = 3000;

    /**
     * Server result code for an account with no chat time left; failures with this code open the
     * purchase dialog instead of a toast.
     */
    private static final int CODE_NO_CHAT_TIME = 100;

    private static final String FRIEND_TIPS = "你可以约起来哦，找同窗一起说韩语";

    private static final String COACH_TIPS = "不差钱，任性请高师学韩语,奏是拽!";

    /**
     * Current search mode; the two mode buttons set it, and it returns to FIND_FRIEND when a match
     * connects or is given up.
     */
    private int mFindType = FIND_FRIEND;

    private TextView mFindFriend;

    private TextView mFindCoach;

    private ScrollableViewGroup mGallery;

    private TextView mTips;

    private ImageView mStartMatch;

    private TextView mStartMatchTitle;

    /**
     * Last match result, kept so the join callback in bindMatchUser can read the room, section and
     * chat ids after the request has returned.
     */
    private FindChatResult.FindChatInfo mFindChatInfo;

    /**
     * One-slot tip text; the mode buttons overwrite slot 0, so the handler loop and every reset
     * show the tip of the last selected mode.
     */
    private static final String[] TIP_LIST = {
            FRIEND_TIPS};

    /**
     * Created with the fragment, so it uses that thread's looper; its messages and posted
     * runnables touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CHANGE_TIPS:
                    // Always shows slot 0 and then reposts itself, which forms a 3-second loop
                    // that only removeMessages or onDestroy ends.
                    mTips.setText(TIP_LIST[0]);
                    mHandler.sendEmptyMessageDelayed(WHAT_CHANGE_TIPS, DELAY_TIPS);
                    break;
                case WHAT_TOGGLE_SCROLL:
                    // Does nothing while the gallery field is still unset.
                    if (mGallery != null) {
                        mGallery.setEnableAutoScroll(true);
                    }
                    break;
                default:
                    break;

            }
        };
    };

    @Override
    protected void onLoadData() {
    }

    /**
     * Builds the screen in friend mode, with the red background on the friend button and none on
     * the coach button. Gallery auto-scroll stays off and user scrolling is disabled until avatars
     * load.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBackButtonEnable(false);
        setTitle("约起来吧");
        setActionText("最近联系人");


        View view = inflater.inflate(R.layout.main_plaza_layout, null, false);
        mFindFriend = (TextView) view.findViewById(R.id.find_friend);
        mFindCoach = (TextView) view.findViewById(R.id.find_coach);
        mGallery = (ScrollableViewGroup) view.findViewById(R.id.layout_gallery);

        mTips = (TextView) view.findViewById(R.id._tips);

        mStartMatch = (ImageView) view.findViewById(R.id.start_match);
        mStartMatchTitle = (TextView) view.findViewById(R.id.start_match_title);

        mFindFriend.setOnClickListener(this);
        mFindCoach.setOnClickListener(this);
        mStartMatch.setOnClickListener(this);
        mFindFriend.setEnabled(true);
        mFindCoach.setEnabled(true);

        // The 1800 ms interval applies only after WHAT_TOGGLE_SCROLL turns auto-scroll on.
        mGallery.setAutoScrollDelay(1800);
        mGallery.setEnableAutoScroll(false);

        mGallery.setScrollByUserEnable(false);
        mFindFriend.setBackgroundResource(R.drawable.bg_button_red);
        mFindCoach.setBackgroundResource(0);

        mFindType = FIND_FRIEND;
        return view;
    }

    /**
     * The action-bar text opens the recent-contacts list, but only once checkLogin passes.
     */
    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        if (AccountManager.instance().checkLogin(getActivity())) {
            startActivity(new Intent(getActivity(), LatestVisitActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.find_friend) {
            // The gallery is cleared only on a real mode change, so tapping the active button
            // again keeps the shown avatars; switching mode drops them and brings the match button
            // back.
            if (mFindType != FIND_FRIEND) {
                mFindType = FIND_FRIEND;
                mGallery.removeAllViews();
                mStartMatch.setVisibility(View.VISIBLE);
                mStartMatchTitle.setVisibility(View.VISIBLE);
            }
            mFindFriend.setBackgroundResource(R.drawable.bg_button_red);
            mFindCoach.setBackgroundResource(0);

            // Writing slot 0 makes later handler ticks and resets show the friend tip.
            TIP_LIST[0] = FRIEND_TIPS;
            mTips.setText(TIP_LIST[0]);
            // Removing the tip loop and disabling auto-scroll stops the animation left over from a
            // previous match.
            mHandler.removeMessages(WHAT_CHANGE_TIPS);
            mGallery.setEnableAutoScroll(false);
        } else if (id == R.id.find_coach) {
            if (mFindType != FIND_COACH) {
                mFindType = FIND_COACH;
                mGallery.removeAllViews();
                mStartMatch.setVisibility(View.VISIBLE);
                mStartMatchTitle.setVisibility(View.VISIBLE);
            }
            mFindFriend.setBackgroundResource(0);
            mFindCoach.setBackgroundResource(R.drawable.bg_button_red);
            mHandler.removeMessages(WHAT_CHANGE_TIPS);

            // From here on, ticks and resets show the coach tip until the friend button rewrites
            // slot 0.
            TIP_LIST[0] = COACH_TIPS;
            mTips.setText(TIP_LIST[0]);
            mGallery.setEnableAutoScroll(false);
        } else if (id == R.id.start_match) {
            if (AccountManager.instance().checkLogin(getActivity())) {
                mStartMatch.setClickable(false);
                // Starts the 3-second tip loop. The mode held at this moment decides which search
                // request is sent.
                mHandler.sendEmptyMessageDelayed(WHAT_CHANGE_TIPS, DELAY_TIPS);
                mStartMatch.setClickable(true);
                if (mFindType == FIND_FRIEND) {
                    findChat();
                } else {
                    findCoach();
                }

            }
        }
    }

    /**
     * Handles a successful search reply. With an empty user list it only stores the info and shows
     * a toast. Otherwise it installs the listener before the connection starts, so callbacks from
     * that connection reach it. It then rebuilds the gallery with one avatar per user and hides
     * the match button while waiting.
     */
    private void bindMatchUser(FindChatResult.FindChatInfo findChatInfo) {
        mFindChatInfo = findChatInfo;
        if (!mFindChatInfo.getUserInfos().isEmpty()) {
            P2PChatManager.get().setOnChatUserListener(new P2PChatManager.OnChatUserListener() {
                @Override
                public void onJoinChannel(boolean b) {

                }

                // Called when the voice layer reports a channel member. It opens the chat with
                // that member id, then posts the view reset through mHandler so it runs on the
                // handler's looper.
                @Override
                public void onUserJoin(final String s) {
                    ToastUtils.show("对话已连接...");
                    ChattingActivity.start(getActivity(), mFindChatInfo.getChatRoomId(),
                            s, mFindChatInfo.getSectionId(), mFindChatInfo.getChatId(), false);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFindType = FIND_FRIEND;
                            mGallery.removeAllViews();
                            mStartMatch.setVisibility(View.VISIBLE);
                            mStartMatchTitle.setVisibility(View.VISIBLE);
                            mFindFriend.setBackgroundResource(R.drawable.bg_button_red);
                            mFindCoach.setBackgroundResource(0);
                            mHandler.removeMessages(WHAT_CHANGE_TIPS);
                            mTips.setText(TIP_LIST[0]);
                        }
                    });
                }

                @Override
                public void onUserExit(String s) {

                }

                @Override
                public void onStartTalk() {

                }
            });

            LogUtils.i("voicechat", "roomId:" + findChatInfo.getChatRoomId());
            P2PChatManager.get().connectVoiceServer(findChatInfo.getChatRoomId(), "正在匹配连接，请稍后...");

            int size = mFindChatInfo.getUserInfos().size();
            // Decode size for each avatar: 104 dp converted to pixels, used for both width and
            // height.
            int mAvatarWidth = DisplayUtils.dp2px(104);
            mGallery.removeAllViews();
            for (int i = 0; i < size; i++) {
                RoundRectImageView avatar = (RoundRectImageView) (LayoutInflater.from(getActivity())
                        .inflate(R.layout.find_chat_user_layout, null, false));
                ImageCacheUtils.requestImage(avatar, mFindChatInfo.getUserInfos().get(i).getAvatar(),
                        mAvatarWidth, mAvatarWidth, R.drawable.icon_avatar_default, new ImageCache.CallBack() {
                    @Override
                    public void onLoadFinished(ImageLoadTaskInfo imageLoadTaskInfo, Bitmap bitmap) {
                        // Remove-then-send restarts the one-second timer on each load, so
                        // auto-scroll turns on one second after the last avatar finishes. For
                        // example, loads at 0.2 s and 0.5 s enable it at 1.5 s.
                        mHandler.removeMessages(WHAT_TOGGLE_SCROLL);
                        mHandler.sendEmptyMessageDelayed(WHAT_TOGGLE_SCROLL, 1000);
                    }
                });
                mGallery.addView(avatar);
            }
            mStartMatch.setVisibility(View.GONE);
            mStartMatchTitle.setVisibility(View.GONE);
        } else {
            ToastUtils.show("没有找到匹配的人");
        }

    }

    /**
     * Asks the server for coach candidates with argument 0. Success passes the info to
     * bindMatchUser. A failure with CODE_NO_CHAT_TIME opens the purchase dialog, and any other
     * failure shows the server message.
     */
    private void findCoach() {
        P2pChatAPI.findCoach(0, new BaseAPI.APIRequestListener<FindChatResult>() {
            @Override
            public void onAPIRequestSuccess(FindChatResult findChatResult) {
                ToastUtils.show("已向10位老师发出了陪练请求...");
                FindChatResult.FindChatInfo findChatInfo = findChatResult.getFindChatInfo();
                bindMatchUser(findChatInfo);
            }

            @Override
            public void onAPIRequestFail(FindChatResult target, String reason) {
                if (target.getCode() == CODE_NO_CHAT_TIME) {
                    buyChatTime();
                } else {
                    ToastUtils.show(target.getMessage());
                }
            }
        });
    }

    /**
     * Same flow as findCoach, but it sends the peer-search request.
     */
    private void findChat() {
        P2pChatAPI.findChat(0, new BaseAPI.APIRequestListener<FindChatResult>() {
            @Override
            public void onAPIRequestSuccess(FindChatResult findChatResult) {
                ToastUtils.show("已向10位学友发出了对练邀请...");
                FindChatResult.FindChatInfo findChatInfo = findChatResult.getFindChatInfo();
                bindMatchUser(findChatInfo);
            }

            @Override
            public void onAPIRequestFail(FindChatResult target, String reason) {
                if (target.getCode() == CODE_NO_CHAT_TIME) {
                    buyChatTime();
                } else {
                    ToastUtils.show(target.getMessage());
                }
            }
        });
    }

    /**
     * One second after a pause, it gives up the match if the app's package is not on the top task.
     * Moving on to ChattingActivity keeps the voice connection, while leaving the app drops it.
     */
    public void onPause() {
        super.onPause();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!P2PChatManager.get().isForeground()) {
                    giveUpMatching();
                }
            }
        }, 1000);
    }

    /**
     * Disconnects voice and restores the friend-mode screen, the same reset that runs after a
     * successful join.
     */
    public void giveUpMatching() {
        P2PChatManager.get().disconnectVoiceServer();
        mFindType = FIND_FRIEND;
        mGallery.removeAllViews();
        mStartMatch.setVisibility(View.VISIBLE);
        mStartMatchTitle.setVisibility(View.VISIBLE);
        mFindFriend.setBackgroundResource(R.drawable.bg_button_red);
        mFindCoach.setBackgroundResource(0);
        mHandler.removeMessages(WHAT_CHANGE_TIPS);
        mTips.setText(TIP_LIST[0]);
    }

    /**
     * Shows a two-button dialog. Only the confirm button has a listener, and it opens the purchase
     * screen with its result delivered to this fragment.
     */
    private void buyChatTime() {
        DialogUtils.showMessageDialog(getActivity(), "温馨提示", "您的学习时间不足，请购买后继续", "去购买",
                new BaseDialog.OnButtonClickListener<MessageDialog>() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        BuyChatTimeActivity.startForResult(MainPlazaFragment.this);
                    }
                }, "取消", null
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears every pending message and runnable, including the tip loop, the scroll toggle and the
     * delayed give-up check, so none of them run after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

}
