/*
 * Runs a chat channel screen with two tabs, a public chat stream and a member list, kept in step
 * with a ViewPager. It first shows the channel passed in the launch intent, then fetches fresh
 * details through PlazaAPI, opens an UltraNetConnection on a background thread and joins the voice
 * server through the chat fragment. Server events arrive through the inner IChatServer, which
 * posts every UI change onto mHandler; the same handler re-checks the connection every 8 seconds
 * and reconnects when needed. The member map, the two ban maps and the speaker queue are shared
 * state read by the tab fragments and the user action menu, and the channel owner gets extra
 * moderation items.
 */
package com.melmenex.koreanclass.app.plaza.chatroom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.SimpleDialogPanel;
import com.melmenex.koreanclass.app.component.SimplePopupPanel;
import com.melmenex.koreanclass.app.course.classroom.ChatContent;
import com.melmenex.koreanclass.app.course.classroom.KickContent;
import com.melmenex.koreanclass.app.course.classroom.MessageContent;
import com.melmenex.koreanclass.app.course.classroom.OnUserActionListener;
import com.melmenex.koreanclass.app.course.classroom.WelcomeContent;
import com.melmenex.koreanclass.app.relation.PrivateMessageActivity;
import com.melmenex.koreanclass.core.CityManager;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.ClassAPI;
import com.melmenex.koreanclass.core.api.PlazaAPI;
import com.melmenex.koreanclass.core.chatserver.BanData;
import com.melmenex.koreanclass.core.chatserver.KickData;
import com.melmenex.koreanclass.core.chatserver.MessageData;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.chatserver.VoiceData;
import com.melmenex.koreanclass.core.chatserver.WelcomeData;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChannelDetailResult;
import com.melmenex.koreanclass.core.data.ChannelInfo;
import com.melmenex.koreanclass.core.data.ChannelMemberInfo;
import com.melmenex.koreanclass.core.data.ChannelMemberResult;
import com.melmenex.koreanclass.core.data.CityData;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.DumpTabContentFactory;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.ActionItem;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.NumberUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 聊天广场
 */
public class ChatRoomActivity extends StickActionBarActivity implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
        OnUserActionListener, ChatForumFragment.OnVoiceEventListener {
    /**
     * Gets an empty click listener in onCreate, which makes it clickable so it takes taps itself
     * instead of letting them reach views beneath it.
     */
    private View mClassRoomBoard;
    /**
     * Tab indices match the order in which tabs are added in onCreate and the order of the
     * fragment array given to the pager.
     */
    private static final int TAB_INDEX_CHAT = 0;
    private static final int TAB_INDEX_MEMBER = 1;

    private TextView mOnlineCountView;
    private TextView mRoomIdView;
    private TextView mIssueContentView;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private ChatForumFragment mChatForumFragment;
    private ChatMemberFragment mChatMemberFragment;

    /**
     * Message code for the periodic connection check handled by mHandler.
     */
    private static final int WHAT_CHECK_CHAT_SERVER_CONNECTION = 1;
    /**
     * 8 * 1000 = 8000 ms between connection checks.
     */
    private static final long DELAY_CHAT_SERVER_CONNECTION = 8*1000;

    /**
     * Members keyed by user id. Putting an id again replaces its info but keeps its first
     * position, so the member list keeps the order in which users were first seen.
     */
    private LinkedHashMap<String, ChannelMemberInfo> mMembers = new LinkedHashMap<String, ChannelMemberInfo>();
    private UltraNetConnection mUltraNetConnection;
    /**
     * Set in onDestroy. The runnable that the connect thread posts reads it, so a thread that
     * finishes late does not restart the check loop.
     */
    private boolean mDestroyed;
    /**
     * Given to every new connection as its client. Its methods build data objects on the calling
     * thread and post all UI work to mHandler.
     */
    private IChatServer mChatServer = new IChatServer();
    private ChannelInfo mChannelInfo;
    private UserInfo mUserInfo;

    /**
     * Menu click handling switches on these ids, not on the item's position in the list.
     */
    private static final int ACTION_CHAT_TO = 0;
    private static final int ACTION_FORBID_TXT = 1;
    private static final int ACTION_FORBID_VOICE = 2;
    private static final int ACTION_KICK = 3;
    private static final int ACTION_REPORT = 4;
    private static final int ACTION_ENABLE_TXT = 6;
    private static final int ACTION_ENABLE_VOICE = 7;
    /**
     * Shared static menu items; onUserAction picks a subset of them for each tap.
     */
    private static final ActionItem ACTION_ITEM_CHAT_TO = new ActionItem(ACTION_CHAT_TO, 0, "与TA私聊");
    private static final ActionItem ACTION_ITEM_FORBID_TXT = new ActionItem(ACTION_FORBID_TXT, 0, "禁止文聊");
    private static final ActionItem ACTION_ITEM_FORBID_VOICE = new ActionItem(ACTION_FORBID_VOICE, 0, "禁止语音");
    private static final ActionItem ACTION_ITEM_REPORT = new ActionItem(ACTION_REPORT, 0, "举报");
    private static final ActionItem ACTION_ITEM_ENABLE_TXT = new ActionItem(ACTION_ENABLE_TXT, 0, "允许文聊");
    private static final ActionItem ACTION_ITEM_ENABLE_VOICE = new ActionItem(ACTION_ENABLE_VOICE, 0, "允许语音");
    /**
     * Kept in fields so onPause can dismiss whichever panel is open.
     */
    private SimplePopupPanel mSimplePopupPanel;
    private SimpleDialogPanel mSimpleDialogPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("阿拉读新闻");
        setContentView(R.layout.chat_room_layout);

        mClassRoomBoard = findViewById(R.id.class_room_board);
        mIssueContentView = (TextView) findViewById(R.id.chat_issue_content);
        mOnlineCountView = (TextView) findViewById(R.id.member_count);
        mRoomIdView = (TextView) findViewById(R.id.room_id);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost that is not inside a TabActivity needs setup() before tabs can be added.
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);

        View chatTabView = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
        ((TextView)chatTabView.findViewById(R.id.main_tab_title)).setText("公屏");
        chatTabView.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
        // Pages are shown by the ViewPager below. onTabChanged and onPageSelected keep the current
        // tab and the current page the same.
        mTabHost.addTab(mTabHost.newTabSpec("forum").setIndicator(chatTabView)
                .setContent(new DumpTabContentFactory(this)));

        View memberTabView = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
        ((TextView)memberTabView.findViewById(R.id.main_tab_title)).setText("成员");
        memberTabView.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
        mTabHost.addTab(mTabHost.newTabSpec("member").setIndicator(memberTabView)
                .setContent(new DumpTabContentFactory(this)));

        mViewPager = (ViewPager) findViewById(R.id.class_room_pager);
        // A limit of 3 covers both pages, so neither fragment is torn down when the other tab is
        // shown.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(this);

        mChatForumFragment = new ChatForumFragment();
        mChatMemberFragment = new ChatMemberFragment();

        // Listeners are attached before onNewIntent, because the channel request it starts can
        // call into both fragments.
        mChatForumFragment.setOnVoiceEventListener(this);
        mChatForumFragment.setOnUserActionListener(this);
        mChatMemberFragment.setOnUserActionListener(this);

        // Array order gives the page indices: chat at TAB_INDEX_CHAT, members at TAB_INDEX_MEMBER.
        Fragment[] fragments = new Fragment[] { mChatForumFragment,
                mChatMemberFragment };
        mViewPager.setAdapter(new SimpleFragmentPagerAdapter(
                getSupportFragmentManager(), fragments));
        mViewPager.setCurrentItem(0);

        // Handles the launch intent through the same path as later intents. It must run after the
        // fragments exist, because it calls mChatMemberFragment.setChannelInfo.
        onNewIntent(getIntent());
        // Cached for onUserAction, which tests whether the current user owns the channel.
        mUserInfo = AccountManager.instance().getUserInfo();

        mClassRoomBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Keeps the screen on while in the room; onStop turns it off again.
        getWindow().getDecorView().setKeepScreenOn(true);

        // Watches call state so voice can be stopped during calls; onDestroy unregisters the
        // listener.
        TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the "channel_info" extra that startForResult puts in. With no intent or no extra,
        // nothing here changes.
        if(intent != null) {
            mChannelInfo = (ChannelInfo) intent.getSerializableExtra("channel_info");
            if(mChannelInfo != null) {
                // Only the channel owner gets the action icon, which opens the import-issue and
                // settings menu in onActionEvent.
                if(!TextUtils.isEmpty(mChannelInfo.getUserId()) && mChannelInfo.getUserId().equals(AccountManager.instance().getUserInfo().getUserId())) {
                    setActionViewRes(R.drawable.icon_action_more);
                }
                mChatMemberFragment.setChannelInfo(mChannelInfo);
                // Shows the passed-in channel right away; requestChannelInfo then replaces it with
                // the server copy and connects.
                bindView(mChannelInfo);
                requestChannelInfo(mChannelInfo.getId());
            }
        }
    }

    /**
     * True only when a channel is loaded and the given id is its owner id; false while
     * mChannelInfo is null.
     */
    boolean isAdministrator(String userId) {
        return mChannelInfo != null && mChannelInfo.getUserId().equals(userId);
    }

    /**
     * Gives "-1" when the user is not logged in or no channel is loaded; otherwise the account's
     * own user type.
     */
    private String getUserType() {
        if(AccountManager.instance().isLogin() && mChannelInfo != null) {
            return AccountManager.instance().getUserInfo().getUserType();
        }

        return String.valueOf(-1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the keep-screen-on flag set in onCreate.
        getWindow().getDecorView().setKeepScreenOn(false);
    }

    /**
     * Used as a set: each text-banned user id maps to itself. onUserAction reads it to choose
     * between the ban and unban items, and the getter exposes it to other classes.
     */
    HashMap<String, String> mBanTxtMap = new HashMap<String, String>();
    public HashMap<String, String> getBanTxtMap() {
        return mBanTxtMap;
    }

    /**
     * Voice-ban set, built the same way as mBanTxtMap.
     */
    HashMap<String, String> mBanVoiceMap = new HashMap<String, String>();
    public HashMap<String, String> getBanVoiceMap() {
        return mBanVoiceMap;
    }

    /**
     * On success, replaces mChannelInfo with the server copy, rebinds the header and opens the
     * first chat connection with reconnect false. It also joins voice when logged in and records
     * the current user's own ban flags. On failure it offers a retry dialog, which calls this
     * method again with the same channel id as many times as the user chooses.
     */
    private void requestChannelInfo(final int channelId) {
        PlazaAPI.requestChannelDetailInfo(channelId,
                new BaseAPI.APIRequestListener<ChannelDetailResult>() {
                    @Override
                    public void onAPIRequestSuccess(
                            ChannelDetailResult channelDetailResult) {
                        mChannelInfo = channelDetailResult.getChannelInfo();
                        // Repeats the owner check against the fresh data, since the owner id may
                        // differ from the copy passed in the intent.
                        if(!TextUtils.isEmpty(mChannelInfo.getUserId()) && mChannelInfo.getUserId().equals(AccountManager.instance().getUserInfo().getUserId())) {
                            setActionViewRes(R.drawable.icon_action_more);
                        }
                        bindView(mChannelInfo);
                        // The first connection is made with reconnect false; later ones come from
                        // the periodic check or onVoiceStart with reconnect true.
                        connectChatServer(false, getUserType(), mChannelInfo);
                        if(AccountManager.instance().isLogin()) {
                            mChatForumFragment.connectRealTimeVoiceServer(AccountManager.instance().getUserInfo(), mChannelInfo);
                        }

                        mChatMemberFragment.setChannelInfo(mChannelInfo);
                        // Brings the ban maps for the current user in line with the channel flags,
                        // so the maps and the chat fragment agree.
                        String userId = AccountManager.instance().getUserInfo().getUserId();
                        if(mChannelInfo.getIsBanChat()) {
                            mBanTxtMap.put(userId, userId);
                        } else {
                            mBanTxtMap.remove(userId);
                        }

                        if(mChannelInfo.getIsBanVoice()) {
                            mBanVoiceMap.put(userId, userId);
                        } else {
                            mBanVoiceMap.remove(userId);
                        }

                        mChatForumFragment.setIsBanTxt(mChannelInfo.getIsBanChat());
                        mChatForumFragment.setIsBanVoice(mChannelInfo.getIsBanVoice());
                    }

                    @Override
                    public void onAPIRequestFail(
                            ChannelDetailResult channelDetailResult,
                            String message) {
                        DialogUtils.showMessageDialog(ChatRoomActivity.this,
                                "提示", "请求数据失败，是否重试？", "重试",
                                new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                    @Override
                                    public void onClick(MessageDialog result) {
                                        requestChannelInfo(channelId);
                                    }
                                }, "取消", null);
                    }
                });
    }

    /**
     * Counts consecutive member requests. Trace: the first call sets it to 1, and each failure
     * below 5 calls again. The fifth failure finds 5 < 5 false and resets it to 0, so one chain
     * makes at most 5 requests. A success also resets it.
     */
    int mRequestMemberCount = 0;
    private void requestChannelMembers() {
        ++mRequestMemberCount;
        // Needs mChannelInfo to be set. Callers reach this only after a channel has been loaded,
        // through the welcome event or the member tab.
        PlazaAPI.requestChannelMembers(mChannelInfo.getId(),
                new BaseAPI.APIRequestListener<ChannelMemberResult>() {
                    @Override
                    public void onAPIRequestSuccess(ChannelMemberResult result) {
                        mRequestMemberCount = 0;
                        List<ChannelMemberInfo> memberInfos = result.getInfos();
                        // A null or empty list leaves the members, ban maps and count label as
                        // they were.
                        if (memberInfos != null && memberInfos.size() > 0) {
                            for (ChannelMemberInfo info : memberInfos) {
                                // Entries are only added or replaced here, so the map grows with
                                // each distinct user id returned.
                                mMembers.put(info.getUserId(), info);
                                if(info.getIsBanChat()) {
                                    mBanTxtMap.put(info.getUserId(), info.getUserId());
                                } else {
                                    mBanTxtMap.remove(info.getUserId());
                                }
                                if(info.getIsBanVoice()) {
                                    mBanVoiceMap.put(info.getUserId(), info.getUserId());
                                } else {
                                    mBanVoiceMap.remove(info.getUserId());
                                }
                            }
                            // Hands the fragment a new list copied from the map values, in
                            // insertion order.
                            mChatMemberFragment
                                    .setMembers(new ArrayList<ChannelMemberInfo>(
                                            mMembers.values()));
                            // The online label shows the number of distinct users in the map,
                            // which can differ from the count the server sends with each welcome.
                            mOnlineCountView.setText(String.format("当前在线:%d",
                                    mMembers.size()));
                        }
                    }

                    @Override
                    public void onAPIRequestFail(ChannelMemberResult channelMemberResult, String message) {
                        if(mRequestMemberCount < 5) {
                            requestChannelMembers();
                        } else {
                            mRequestMemberCount = 0;
                        }
                    }
                });
    }

    /**
     * Fills the title, issue text, online count and channel id label from one ChannelInfo. It is
     * used for both the intent copy and the fetched copy.
     */
    private void bindView(ChannelInfo channelInfo) {
        setTitle(channelInfo.getTitle());
        mIssueContentView.setText(channelInfo.getIssueContent());
        mOnlineCountView.setText(String.format("当前在线:%d", channelInfo.getUserCount()));
        mRoomIdView.setText(String.format("频道ID:%d", channelInfo.getId()));
    }

    /**
     * Closes any previous connection, ignoring errors from close, and hands a new connection to
     * the chat fragment before it connects. A background thread then registers mChatServer, sends
     * the user and channel fields as the handshake and connects. After that it schedules the next
     * check on the main thread. The local copy lets the thread keep using its own connection even
     * if another call replaces the field meanwhile.
     */
    private void connectChatServer(final boolean reconnect, final String userType, final ChannelInfo channelInfo) {
        if(mUltraNetConnection != null) {
            try {
                mUltraNetConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mUltraNetConnection = null;
        }

        mUltraNetConnection = new UltraNetConnection();
        mChatForumFragment.setConnection(mUltraNetConnection);
        final UltraNetConnection connection = mUltraNetConnection;
        new Thread() {
            @Override
            public void run() {
                // With a null channelInfo no connect is tried, but the check below is still
                // scheduled, so polling continues.
                if(connection != null && (channelInfo != null)) {
                    connection.client(mChatServer);
                    UserInfo userInfo = AccountManager.instance().getUserInfo();
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put("nickname", userInfo.getNickName());
                    info.put("userid", userInfo.getUserId());
                    info.put("avatar", userInfo.getAvatar());
                    info.put("user_type", userType);
                    info.put("isreconnect", reconnect);
                    // The channel's voice and text ban flags are sent under these two keys,
                    // together with whether this is a reconnect.
                    info.put("voice_chat_enabled", channelInfo.getIsBanVoice());
                    info.put("text_chat_enabled", channelInfo.getIsBanChat());
                    info.put("vip_type", userInfo.getVIPLevel());
                    // Municipal provinces report the province name. Other users report their city
                    // name, or an empty string when the city id is not found.
                    String cityName = "";
                    if(CityManager.instance().isMunicipal(userInfo.getProvId())) {
                        cityName = CityManager.instance().findProvince(userInfo.getProvId()).getName();
                    } else {
                        CityData cityData = CityManager.instance().findCity(userInfo.getCityId());
                        if(cityData == null) {
                            cityName = "";
                        } else {
                            cityName = cityData.getName();
                        }
                    }

                    info.put("city", cityName);
                    // Connect errors are only printed; the periodic check will then find the
                    // connection down and try again.
                    try {
                        connection.connect(channelInfo.getChatUrl(), info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Queues the next connection check 8 seconds out, whether or not the connect call
                // above succeeded, replacing any check already pending.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without this check, a thread that ends after onDestroy would re-arm the
                        // loop that onDestroy just cancelled.
                        if(mDestroyed) {
                            return;
                        }
                        // When the handler itself triggers a reconnect, it has already queued its
                        // own next check. Removing it first keeps only one pending check, not two
                        // loops.
                        mHandler.removeMessages(WHAT_CHECK_CHAT_SERVER_CONNECTION);
                        mHandler.sendEmptyMessageDelayed(WHAT_CHECK_CHAT_SERVER_CONNECTION, DELAY_CHAT_SERVER_CONNECTION);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        mSimplePopupPanel = new SimplePopupPanel(ChatRoomActivity.this,
                DisplayUtils.dp2px(128),
                new ActionItem[]{
                        new ActionItem(0, R.drawable.icon_import_issue, "导入话题"),
                        new ActionItem(1, R.drawable.icon_room_set, "频道设置")
                }, new ActionItem.OnItemClickListener() {
            @Override
            public void onItemClick(ActionItem mi, int position) {
                switch (position) {
                    case 0:
                        ImportIssueActivity.start(ChatRoomActivity.this, mChannelInfo.getId(), mChannelInfo.getIssueContent());
                        break;
                    case 1:
                        ChatRoomSettingActivity.start(ChatRoomActivity.this, mChannelInfo);
                        break;
                }
            }
        });

        // Drops the popup 86dp to the left of the action view and 2dp below it.
        mSimplePopupPanel.showAsDropDown(getActionView(), -DisplayUtils.dp2px(86), DisplayUtils.dp2px(2));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mSimplePopupPanel != null) {
            mSimplePopupPanel.dismiss();
        }

        if(mSimpleDialogPanel != null && mSimpleDialogPanel.isShowing()) {
            mSimpleDialogPanel.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        mHandler.removeMessages(WHAT_CHECK_CHAT_SERVER_CONNECTION);
        if(mUltraNetConnection != null) {
            try {
                mUltraNetConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mUltraNetConnection = null;
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CHECK_CHAT_SERVER_CONNECTION:
                    //定时检查聊天服务器连接，断开则重新连接
                    if(EnvironmentUtils.Network.isNetWorkAvailable() && (mUltraNetConnection == null || !mUltraNetConnection.connected() && AccountManager.instance().isLogin())) {
                        connectChatServer(true, getUserType(), mChannelInfo);
                    }
                    // Re-arms the check after every run, whether or not a reconnect was started.
                    mHandler.sendEmptyMessageDelayed(WHAT_CHECK_CHAT_SERVER_CONNECTION, DELAY_CHAT_SERVER_CONNECTION);
                    break;
            }
        }
    };

    /**
     * When calls are idle, voice is allowed again. During a ringing or active call, any current
     * voice is ended and voice is blocked. Other states are ignored.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged (int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mChatForumFragment.enableVoice();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    mChatForumFragment.endVoice();
                    mChatForumFragment.forbidVoice();
                    break;
            }
        }
    };

    /**
     * Receives chat server events. Each method ignores null data, converts the map into a data
     * object, and posts the UI work to mHandler, because fragments and views may only be touched
     * on the main thread.
     */
    public class IChatServer {
        /**
         * One chat line becomes a MessageContent built from its content, user id, nickname and
         * avatar.
         */
        public void getMessage(final HashMap<String, Object> datas) {

            if(datas != null) {
                final MessageData messageData = new MessageData(datas);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageContent messageContent = new MessageContent(messageData.getContent(), messageData.getUserId(), messageData.getNickName(), messageData.getAvatar());
                        mChatForumFragment.addChatContent(messageContent);
                    }
                });
            }
        }

        /**
         * Turns a batch of earlier messages into contents in list order and adds them with one
         * addChatContents call. Null or empty lists are ignored.
         */
        public void ServerLastMessage(final List<HashMap<String, Object>> datas) {
            if(datas != null && datas != null && datas.size() > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<ChatContent> chatContents = new ArrayList<ChatContent>();
                        for(HashMap<String, Object> d : datas) {
                            MessageData messageData = new MessageData(d);
                            MessageContent messageContent = new MessageContent(messageData.getContent(), messageData.getUserId(), messageData.getNickName(), messageData.getAvatar());
                            chatContents.add(messageContent);
                        }
                        mChatForumFragment.addChatContents(chatContents);
                    }
                });
            }
        }

        /**
         * Adds a welcome line, sets the online label to the server's number, and shows a different
         * toast when the owner joins. It loads members when the map is still empty. For the
         * current user's own welcome, voice is marked busy when the voice user id converts to a
         * number above zero.
         */
        public void welcome(final HashMap<String, Object> datas) {
            if(datas != null) {
                final WelcomeData welcomeData = new WelcomeData(datas);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("ChatRoomLog", "welcome:" + welcomeData.getNum());
                        mChatForumFragment.addChatContent(new WelcomeContent(welcomeData.getUserId(), welcomeData.getNickName(), "", "房间"));
                        mOnlineCountView.setText(String.format("当前在线:%d",
                                welcomeData.getNum()));
                        if(isAdministrator(welcomeData.getUserId())) {
                            mChatForumFragment.showToast(String.format("房主（%s）驾到", welcomeData.getNickName()), welcomeData.getNickName());
                        } else {
                            mChatForumFragment.showToast(String.format("%s进入频道", welcomeData.getNickName()), welcomeData.getNickName());
                        }
                        // Loads members only while the map is empty, so in practice the first
                        // welcome after entering triggers the request.
                        if((mMembers == null || mMembers.isEmpty()) && mChannelInfo != null) {
                            requestChannelMembers();
                        }

                        // Only the current user's own welcome changes the voice-busy state.
                        if(AccountManager.instance().getUserInfo().getUserId().equals(welcomeData.getUserId()))
                            mChatForumFragment.setIsVoiceBusy(NumberUtils.toInt(welcomeData.getVoiceUserId()) > 0);
                    }
                });
            }
        }

        /**
         * Ban type 0 means text; any other value means voice. When the event targets the current
         * user, the chat fragment's ban flag and a toast are updated. The ban map for the target
         * is updated in every case, and the member list is refreshed so its labels match.
         */
        public void ServerBanMessage(final HashMap<String, Object> datas) {
            if(datas != null) {
                final BanData banData = new BanData(datas);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("ChatRoomLog", "ServerBanMessage");
                        if(AccountManager.instance().isLogin() && AccountManager.instance().getUserInfo().getUserId().equals(banData.getUserId())) {
                            if(banData.getBanType() == 0) {
                                mChatForumFragment.setIsBanTxt(banData.isBan());
                            } else {
                                mChatForumFragment.setIsBanVoice(banData.isBan());
                            }

                            if(banData.isBan()) {
                                mChatForumFragment.showToast(banData.getBanType() == 0 ? "您被管理员禁止文聊" : "您被管理员禁止语音", null);
                            } else {
                                mChatForumFragment.showToast(banData.getBanType() == 0 ? "管理员恢复了您的文聊功能" : "管理员恢复了您的语音功能", null);
                            }
                        }

                        if(banData.getBanType() == 0) {
                            if(banData.isBan()) {
                                mBanTxtMap.put(banData.getUserId(), banData.getUserId());
                            } else {
                                mBanTxtMap.remove(banData.getUserId());
                            }
                        } else {
                            if(banData.isBan()) {
                                mBanVoiceMap.put(banData.getUserId(), banData.getUserId());
                            } else {
                                mBanVoiceMap.remove(banData.getUserId());
                            }
                        }

                        mChatMemberFragment.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Only adds a kick line to the chat; the member map and member list are not changed here.
         */
        public void ServerSendKickUser(final HashMap<String, Object> datas) {
            if(datas != null) {
                final KickData kickData = new KickData(datas);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("ChatRoomLog", "ServerSendKickUser");
                        mChatForumFragment.addChatContent(new KickContent(kickData.getUserId(), kickData.getNickName()));
                    }
                });
            }
        }

        /**
         * Updates the issue label and the stored channel info. The issue-import screen opened from
         * onActionEvent receives mChannelInfo's issue, so it starts from the new text.
         */
        public void ServerSetChannelNotice(final HashMap<String, Object> datas) {
            if(datas != null) {
                final SetChannelIssueData setChannelIssueData = new SetChannelIssueData(datas);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("ChatRoomLog", "ServerSetChannelNotice:" + setChannelIssueData.getChannelId() + ":" + setChannelIssueData.getIssue());
                        mChatForumFragment.showToast(String.format("管理员更换了话题"), null);
                        mIssueContentView.setText(setChannelIssueData.getIssue());
                        mChannelInfo.setIssueContent(setChannelIssueData.getIssue());
                    }
                });
            }
        }

        /**
         * Keeps one active speaker. Trace: with queue [A], B starting gives [A, B]. The owner is
         * absent, so A stays speaker and B is removed. With queue [A], the owner O starting gives
         * [A, O]. O is found, so every non-owner entry is removed, leaving [O], and O is the
         * speaker.
         */
        public void ServerStartVoice(final HashMap<String, Object> datas) {
            if(datas !=null) {
                final VoiceData voiceData = new VoiceData(datas);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSpeakerQueue.add(voiceData);

                        VoiceData speaker;
                        if(mSpeakerQueue.size() > 1) {
                            int size = mSpeakerQueue.size();
                            // Looks for the channel owner in the queue; the owner outranks anyone
                            // already speaking.
                            speaker = getSpeaker(mChannelInfo.getUserId());
                            if(speaker != null) {
                                // Walks backward so removing index i does not shift the entries
                                // still to be visited.
                                for(int i=size-1; i>=0; i--) {
                                    String uid = mSpeakerQueue.get(i).getUserId();
                                    if(!uid.equals(mChannelInfo.getUserId())) {
                                        mSpeakerQueue.remove(i);
                                    }
                                }
                            } else {
                                speaker = mSpeakerQueue.get(0);
                                for(int i=size-1; i>=1; i--) {
                                    mSpeakerQueue.remove(i);
                                }
                            }
                        } else {
                            speaker = voiceData;
                        }

                        final String sId = speaker.getUserId();
                        // Applied 100 ms later: voice is busy for everyone except the chosen
                        // speaker.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mChatForumFragment.setIsVoiceBusy(!AccountManager.instance().getUserInfo().getUserId().equals(sId));
                            }
                        }, 100);

                        LogUtils.i("ChatRoomLog", "ServerstartVoice:" + mSpeakerQueue.size());
                        mChatForumFragment.showToast(String.format("%s正在发言", speaker.getNickName()), speaker.getNickName());
                    }
                });
            }
        }

        /**
         * Removes the last queue entry for that user. Voice is freed and the end toast shown only
         * when the queue becomes empty, so an owner's entries keep voice busy until all of them
         * end.
         */
        public void ServerEndVoice(final HashMap<String, Object> datas) {
            if(datas != null) {
                final VoiceData voiceData = new VoiceData(datas);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeSpeaker(voiceData.getUserId());
                        LogUtils.i("ChatRoomLog", "ServerEndVoice:" + mSpeakerQueue.size());
                        if(mSpeakerQueue.isEmpty()) {
                            mChatForumFragment.setIsVoiceBusy(false);
                            mChatForumFragment.showToast(String.format("%s发言结束", voiceData.getNickName()), voiceData.getNickName());
                        }
                    }
                });
            }
        }

        /**
         * Unlike the other handlers, it parses its data inside the runnable. It updates the title,
         * icon and password on the stored channel, and marks the result OK with param_result true,
         * so the caller of startForResult can tell that channel settings changed.
         */
        public void ServerSetChannel(final HashMap<String, Object> datas) {
            if(datas != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("ChatRoomLog", "ServerSetChannel");
                        final ChannelSetData channelSetData = new ChannelSetData(datas);
                        mChannelInfo.setTitle(channelSetData.getTitle());
                        mChannelInfo.setIcon(channelSetData.getIcon());
                        mChannelInfo.setPassword(channelSetData.getPassword());
                        setTitle(channelSetData.getTitle());
                        setResult(RESULT_OK, new Intent().putExtra("param_result", true));
                    }
                });
            }
        }
    }

    /**
     * Uses the "channel_info" key that onNewIntent reads. The result set later by ServerSetChannel
     * and onActivityResult goes back through requestCode.
     */
    public static void startForResult(Activity activity, ChannelInfo channelInfo, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ChatRoomActivity.class).putExtra("channel_info", channelInfo), requestCode);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Focus on the tab widget's children is blocked while the tab changes, so moving to the
        // swiped page does not move focus into the tabs. The widget's previous focus setting is
        // restored afterward.
        TabWidget widget = mTabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabChanged(String tabId) {
        // Moves the pager to the tab's page. Each time the member tab is chosen, the member list
        // is requested again.
        int position = mTabHost.getCurrentTab();
        if (mViewPager != null) {
            mViewPager.setCurrentItem(position);
        }
        if (position == TAB_INDEX_MEMBER) {
            requestChannelMembers();
        }
    }

    @Override
    public void onUserAction(final String userId, final String nickName) {
        if (AccountManager.instance().isSelf(userId)) {
            return;
        }

        ActionItem.OnItemClickListener itemClickListener = new ActionItem.OnItemClickListener() {
            @Override
            public void onItemClick(ActionItem mi, int position) {
                final ChannelMemberInfo channelMemberInfo = mMembers.get(userId);
                switch (mi.getId()) {
                    case ACTION_CHAT_TO:
                        PrivateMessageActivity.start(ChatRoomActivity.this, userId, nickName);
                        break;
                    case ACTION_ENABLE_TXT:
                        PlazaAPI.banUser(channelMemberInfo.getChannelId(), channelMemberInfo.getUserId(), 0, false, new BaseAPI.APIRequestListener<BaseData>() {
                            @Override
                            public void onAPIRequestSuccess(BaseData data) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "的文聊已解禁");
                                getBanTxtMap().remove(channelMemberInfo.getUserId());
                                mChatMemberFragment.notifyDataSetChanged();
                            }

                            @Override
                            public void onAPIRequestFail(BaseData data, String message) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "的文聊解禁失败");
                            }
                        });
                        break;
                    case ACTION_ENABLE_VOICE:
                        PlazaAPI.banUser(channelMemberInfo.getChannelId(), channelMemberInfo.getUserId(), 1, false, new BaseAPI.APIRequestListener<BaseData>() {
                            @Override
                            public void onAPIRequestSuccess(BaseData data) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "的语音已解禁");
                                getBanVoiceMap().remove(channelMemberInfo.getUserId());
                                mChatMemberFragment.notifyDataSetChanged();
                            }

                            @Override
                            public void onAPIRequestFail(BaseData data, String message) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "的语音解禁失败");
                            }
                        });
                        break;
                    case ACTION_FORBID_TXT:
                        PlazaAPI.banUser(channelMemberInfo.getChannelId(), channelMemberInfo.getUserId(), 0, true, new BaseAPI.APIRequestListener<BaseData>() {
                            @Override
                            public void onAPIRequestSuccess(BaseData data) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "已被禁止文聊");
                                getBanTxtMap().put(channelMemberInfo.getUserId(), channelMemberInfo.getUserId());
                                mChatMemberFragment.notifyDataSetChanged();
                            }

                            @Override
                            public void onAPIRequestFail(BaseData data, String message) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "禁止文聊失败");
                            }
                        });
                        break;
                    case ACTION_FORBID_VOICE:
                        PlazaAPI.banUser(channelMemberInfo.getChannelId(), channelMemberInfo.getUserId(), 1, true, new BaseAPI.APIRequestListener<BaseData>() {
                            @Override
                            public void onAPIRequestSuccess(BaseData data) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "已被禁语音");
                                getBanVoiceMap().put(channelMemberInfo.getUserId(), channelMemberInfo.getUserId());
                                mChatMemberFragment.notifyDataSetChanged();
                            }

                            @Override
                            public void onAPIRequestFail(BaseData data, String message) {
                                ToastUtils.show(channelMemberInfo.getNickname() + "禁止语音失败");
                            }
                        });
                        break;
                    case ACTION_KICK:
                        // Kick goes through ClassAPI. Both callbacks are empty, so the outcome
                        // shows up only through server events.
                        ClassAPI.kickUser(channelMemberInfo.getChannelId(), channelMemberInfo.getUserId(), new BaseAPI.APIRequestListener<BaseData>() {
                            @Override
                            public void onAPIRequestSuccess(BaseData data) {
                            }

                            @Override
                            public void onAPIRequestFail(BaseData data, String message) {
                            }
                        });
                        break;
                    // Report only shows a toast; no request is sent.
                    case ACTION_REPORT:
                        ToastUtils.show("举报成功");
                        break;
                }
            }
        };

        List<ActionItem> items = new ArrayList<ActionItem>();
        ChannelMemberInfo channelMemberInfo = mMembers.get(userId);

        // The channel owner gets chat, text and voice ban toggles for listed members, and report.
        // Everyone else gets only chat and report.
        if (!isAdministrator(mUserInfo.getUserId())) {
            items.add(ACTION_ITEM_CHAT_TO);
            items.add(ACTION_ITEM_REPORT);

            ActionItem[] actionItems = new ActionItem[items.size()];
            items.toArray(actionItems);
            mSimpleDialogPanel = new SimpleDialogPanel(ChatRoomActivity.this,
                    actionItems, itemClickListener, true);
            mSimpleDialogPanel.show();
        } else {
            items.add(ACTION_ITEM_CHAT_TO);
            // Ban toggles need the member's channel id, so they appear only for users already in
            // mMembers.
            if (channelMemberInfo != null) {
                // A user found in the ban map gets the unban item, and an unlisted one gets the
                // ban item. For example, an id in mBanTxtMap shows "允许文聊".
                items.add(getBanTxtMap().containsKey(channelMemberInfo.getUserId()) ? ACTION_ITEM_ENABLE_TXT : ACTION_ITEM_FORBID_TXT);
                items.add(getBanVoiceMap().containsKey(channelMemberInfo.getUserId()) ? ACTION_ITEM_ENABLE_VOICE : ACTION_ITEM_FORBID_VOICE);
            }
            items.add(ACTION_ITEM_REPORT);

            ActionItem[] actionItems = new ActionItem[items.size()];
            items.toArray(actionItems);
            mSimpleDialogPanel = new SimpleDialogPanel(ChatRoomActivity.this,
                    actionItems, itemClickListener, false);
            mSimpleDialogPanel.show();
        }
    }

    /**
     * Voice speaker queue. It is changed by the ServerStartVoice and ServerEndVoice runnables and
     * by onVoiceEnd; the first two run on the main thread.
     */
    LinkedList<VoiceData> mSpeakerQueue = new LinkedList<VoiceData>();
    /**
     * Scans from the end and removes only the last entry matching the id. An empty queue or an
     * unknown id leaves it unchanged.
     */
    private void removeSpeaker(String s) {
        if(!mSpeakerQueue.isEmpty()) {
            int size = mSpeakerQueue.size();
            for(int i=size-1; i>=0; i--) {
                if(mSpeakerQueue.get(i).getUserId().equals(s)) {
                    mSpeakerQueue.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first entry from the front with the given user id, or null when there is none or
     * the queue is empty.
     */
    private VoiceData getSpeaker(String uid) {
        VoiceData voiceData = null;
        int size = mSpeakerQueue.size();
        for(int i=0; i<size; i++) {
            if(mSpeakerQueue.get(i).getUserId().equals(uid)) {
                voiceData = mSpeakerQueue.get(i);
                break;
            }
        }
        return voiceData;
    }

    @Override
    public void onVoiceStart(String userId) {
        if(EnvironmentUtils.Network.isNetWorkAvailable() && (mUltraNetConnection == null || !mUltraNetConnection.connected() && AccountManager.instance().isLogin())) {
            connectChatServer(true, getUserType(), mChannelInfo);
        }

        if(mUltraNetConnection == null || !mUltraNetConnection.connected()) {
            ToastUtils.show("服务断开，请检查您的网络或退出房间并重新进入房间～");
        }
    }

    @Override
    public void onVoiceEnd(final String userId) {
        removeSpeaker(userId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(RESULT_OK, new Intent().putExtra("param_result", true));
    }
}
