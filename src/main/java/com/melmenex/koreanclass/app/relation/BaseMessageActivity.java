/*
 * Abstract chat screen: it shows a scrolling list of text and voice messages, loads older history
 * on pull-to-refresh, and uploads recorded voice clips. Subclasses supply the chat-server
 * connection, the paging request and the handling of an uploaded voice URL. Messages from several
 * source types are turned into one MessageData form, stored in mMessageDatas and drawn by
 * MessageAdapter, which splits rows into "mine" and "other" by comparing sender id with the
 * logged-in account. Once a WHAT_CHECK_CONNECTION message is posted, a handler re-checks the
 * connection every CHECK_INTERVAL ms and rebuilds it when it is offline. mPlayedVoice links voice
 * playback to the list so that the row being played shows an animated icon.
 */
package com.melmenex.koreanclass.app.relation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.UploadAPI;
import com.melmenex.koreanclass.core.chatserver.ClassChatMessageData;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.ClassMessage;
import com.melmenex.koreanclass.core.data.PrivateMessageInfo;
import com.melmenex.koreanclass.core.data.SendClassMessageResult;
import com.melmenex.koreanclass.core.data.UploadResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dragupdatelist.DragUpdateHelper;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.emoji.EmojiHelper;
import com.mellatec.common.emoji.EmoticonsWithInputLayout;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.media.VoiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 普通聊天界面
 */

public abstract class BaseMessageActivity extends StickActionBarActivity
        implements EmoticonsWithInputLayout.OnInputContentSendListener {

    /**
     * Current chat-server connection; tryConnectChatServerIfOffline swaps it for a new instance
     * after it drops, so other code must not hold on to an old reference.
     */
    UltraNetConnection mConnection;
    EmoticonsWithInputLayout mEmoticonsWithInputLayout;
    DragUpdateListView mListView;
    MessageAdapter mMessageAdapter;
    /**
     * Backing list of shown messages, cleared in onDestroy.
     */
    List<MessageData> mMessageDatas = new ArrayList<MessageData>();
    /**
     * Paging state checked by the pull-to-refresh listener: COMPLETE means no older data, STARTED
     * means a request is in flight.
     */
    DataRequestStatus mDataRequestStatus = DataRequestStatus.IDLE;
    /**
     * Cursor passed to requestLastMessage when the user pulls for older messages.
     */
    int mOffsetId;
    //avatar的请求宽度
    int mAvatarWidth;

    /**
     * Voice URL now playing; rows whose voice equals it animate their icon, and it is reset to ""
     * when playback ends.
     */
    private String mPlayedVoice;

    /**
     * Object built by the subclass in onCreate before any view is set up; it is only stored here.
     */
    Object mConnectInterface;

    public static final int WHAT_CHECK_CONNECTION = 1;
    public static final long CHECK_INTERVAL = 8000;
    /**
     * The Handler is built during field setup, so it uses the looper of the thread that creates
     * the activity. Each check message reconnects if needed and then posts the next one.
     */
    Handler mChatConnectCheckHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_CHECK_CONNECTION) {
                tryConnectChatServerIfOffline();
                // Drop any other pending check before scheduling, so at most one delayed check is
                // queued and the loop cannot multiply.
                if (mChatConnectCheckHandler.hasMessages(WHAT_CHECK_CONNECTION)) {
                    mChatConnectCheckHandler
                            .removeMessages(WHAT_CHECK_CONNECTION);
                }
                mChatConnectCheckHandler.sendEmptyMessageDelayed(
                        WHAT_CHECK_CONNECTION, CHECK_INTERVAL);
            }
        };
    };

    /**
     * 尝试连接服务器, 仅当已经下线的情况下才尝试
     */
    private void tryConnectChatServerIfOffline() {
        // A null connection skips the check. A connected one is left alone; only a dropped one is
        // closed, replaced by a fresh object and reconnected through the subclass.
        if (mConnection != null && !mConnection.connected()) {
            mConnection.close();
            mConnection = new UltraNetConnection();
            connectToChatServer();
        }
    }

    /**
     * Rows get a time header when their timestamp exceeds the previous row's by more than this.
     * The difference is taken from the raw timestamp values.
     */
    public static final int SHOW_TIME_INTERVAL_IN_SECOND = 300;

    /**
     * Called after a fresh connection is built; it must connect mConnection as it is at that
     * moment.
     */
    protected abstract void connectToChatServer();
    protected abstract Object onCreateConnectInterface();


    /**
     * The order matters: the connect interface, input layout and adapter are all ready before the
     * launch intent is handled at the end.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionTextEnable(false);
        setActionIconEnable(false);
        setContentView(R.layout.private_message);
        // Avatars are requested at a 54dp square, converted to pixels once here and reused for
        // every row.
        mAvatarWidth = DisplayUtils.dp2px(54);
        mConnectInterface = onCreateConnectInterface();
        mEmoticonsWithInputLayout = (EmoticonsWithInputLayout) findViewById(R.id.emoticon_input_layout);
        mEmoticonsWithInputLayout.setOnInputContentSendListener(this);
        mEmoticonsWithInputLayout.setAccountManager(AccountManager.instance());
        mEmoticonsWithInputLayout.setVoiceEnable(true);

        mListView = (DragUpdateListView) findViewById(R.id.message_list_view);
        mListView.setOnStartRefreshListener(new DragUpdateHelper.OnStartRefreshListener() {
            @Override
            public void onStartRefreshEvent() {
                // With all history loaded, the user gets a toast and the spinner is stopped at
                // once. While a request is running the pull is ignored, so no second request for
                // the same offset is sent.
                if (mDataRequestStatus == DataRequestStatus.COMPLETE) {
                    ToastUtils.show("没有更多数据");
                    mListView.stopRefresh();
                } else if (mDataRequestStatus != DataRequestStatus.STARTED) {
                    requestLastMessage(mOffsetId);
                }
            }
        });
        // Any touch on the list closes the emoji/voice panel. Returning false lets the list still
        // scroll and handle the touch.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mEmoticonsWithInputLayout.hidePanel();
                return false;
            }
        });
        mMessageAdapter = new MessageAdapter(this);
        mListView.setAdapter(mMessageAdapter);

        // The connection must exist before onNewIntent runs, because the same intent path is
        // reused for the first launch.
        mConnection = new UltraNetConnection();
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Jump to the newest message (the last row) each time the screen comes back.
        mListView.setSelection(mMessageAdapter.getCount() - 1);
        mEmoticonsWithInputLayout.onResume();
    }

    @Override
    public void onBackPressed() {
        // The input layout may consume the back press, for example to close its panel; only when
        // it returns false does the activity close.
        if (!mEmoticonsWithInputLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    ;

    @Override
    protected void onDestroy() {
        // Pending connection checks are removed so the handler cannot reconnect once the activity
        // is gone. The connection is closed only if it is still up.
        super.onDestroy();
        if (mConnection != null && mConnection.connected()) {
            mConnection.close();
        }
        mChatConnectCheckHandler.removeMessages(WHAT_CHECK_CONNECTION);
        mMessageDatas.clear();
    }

    /**
     * Draws MessageData rows. Each row holds both a "mine" and an "other" panel and shows exactly
     * one of them.
     */
    class MessageAdapter extends BaseDataAdapter<MessageData> {

        public MessageAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            // Each new row keeps its MessageHolder in the view tag, so findViewById runs once per
            // row and not on every bind.
            View view = inflater.inflate(R.layout.private_message_item, null);
            view.setTag(new MessageHolder(view));
            return view;
        }

        @Override
        protected void onBindItemView(View viewItem, final MessageData messageData, int position, ViewGroup parent) {
            MessageHolder holder = (MessageHolder) viewItem.getTag();
            // The first row always shows its time. A later row shows its time only when the gap to
            // the previous row is over SHOW_TIME_INTERVAL_IN_SECOND; for example, times 1000 then
            // 1301 show a header, but 1000 then 1300 do not.
            if (position == 0) {
                holder.mTimeView.setVisibility(View.VISIBLE);
                holder.mTimeView.setText(TimeUtils.getFormattedTimeString(messageData.getTimeStamp()));
            } else {
                long prevTime = ((MessageData) getItem(position - 1)).getTimeStamp();
                long curTime = messageData.getTimeStamp();
                if (curTime - prevTime > SHOW_TIME_INTERVAL_IN_SECOND) {
                    holder.mTimeView.setVisibility(View.VISIBLE);
                    holder.mTimeView.setText(TimeUtils.getFormattedTimeString(messageData.getTimeStamp()));
                } else {
                    holder.mTimeView.setVisibility(View.GONE);
                }
            }
            // The logged-in user's id is compared with each message's sender, so account info must
            // be present while rows are bound.
            UserInfo hostUserInfo = AccountManager.instance().getUserInfo();
            String message = messageData.getMessage();
            SpannableString spannableMessage = new SpannableString(message);
            // Emoji codes in the text become image spans. A null result falls back to an empty
            // string so setText gets a value.
            CharSequence expressionStr = EmojiHelper.instance().getExpressionString(BaseMessageActivity.this, spannableMessage);
            if (expressionStr == null) {
                expressionStr = "";
            }
            if (hostUserInfo.getUserId().equals(messageData.getUserId())) {
                holder.mOtherPanel.setVisibility(View.GONE);
                holder.mMyPanel.setVisibility(View.VISIBLE);
                // Own messages take the avatar from the account, not from the message.
                ImageCacheUtils.requestImage(holder.mMyAvatar, hostUserInfo.getAvatar(), mAvatarWidth, mAvatarWidth, R.drawable.icon_setting_avatar_default);
                holder.mMyMessage.setText(expressionStr);

                // A non-empty voice URL makes the row a voice bubble: icon and duration show and
                // the text is hidden. Otherwise only the text shows.
                boolean hasVoice = !TextUtils.isEmpty(messageData.getVoice());
                holder.mMyVoice.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
                holder.mMyVoiceDuration.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
                holder.mMyMessage.setVisibility(hasVoice ? View.GONE : View.VISIBLE);

                // Duration is printed with two apostrophes, so 12 shows as 12''.
                holder.mMyVoiceDuration.setText(String.format("%d''", messageData.getVoiceDuration()));
                // Only the row whose voice matches mPlayedVoice gets a fresh, running animation
                // drawable. Recycled rows are reset to the static icon so an old animation does
                // not remain.
                if (messageData.getVoice() != null && messageData.getVoice().equals(mPlayedVoice)) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.my_voice_ani);
                    holder.mMyVoice.setImageDrawable(animationDrawable);
                    animationDrawable.start();
                } else {
                    holder.mMyVoice.setImageResource(R.drawable.icon_my_voice_stick);
                }
                // The listener is set again on every bind because rows are recycled and must play
                // the voice of the message now bound.
                holder.mMyVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVoice(messageData.getVoice());
                    }
                });
            } else {
                holder.mOtherPanel.setVisibility(View.VISIBLE);
                holder.mMyPanel.setVisibility(View.GONE);
                // Other people's avatars come from the message itself.
                ImageCacheUtils.requestImage(holder.mOtherAvatar, messageData.getAvatar(), mAvatarWidth, mAvatarWidth, R.drawable.icon_setting_avatar_default);
                holder.mOtherMessage.setText(expressionStr);

                boolean hasVoice = !TextUtils.isEmpty(messageData.getVoice());
                holder.mOtherVoice.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
                holder.mOtherDuration.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
                holder.mOtherMessage.setVisibility(hasVoice ? View.GONE : View.VISIBLE);

                holder.mOtherDuration.setText(String.format("%d''", messageData.getVoiceDuration()));
                // Same playing-state check as for own messages, with the animation used for other
                // people's bubbles.
                if (messageData.getVoice() != null && messageData.getVoice().equals(mPlayedVoice)) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.other_voice_ani);
                    holder.mOtherVoice.setImageDrawable(animationDrawable);
                    animationDrawable.start();
                } else {
                    holder.mOtherVoice.setImageResource(R.drawable.icon_other_voice_stick);
                }
                holder.mOtherVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVoice(messageData.getVoice());
                    }
                });
            }
        }

        /**
         * Marking the URL before the refresh makes the tapped row start animating right away. The
         * completion callback clears the mark and refreshes again, which stops the animation.
         */
        private void playVoice(String url) {
            mPlayedVoice = url;
            VoiceManager.instance(BaseMessageActivity.this).play(url, null, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayedVoice = "";
                    mMessageAdapter.notifyDataSetChanged();
                }
            });
            mMessageAdapter.notifyDataSetChanged();
        }

        /**
         * Caches the views of one row layout; filled once in onNewItemView.
         */
        class MessageHolder {

            private TextView mTimeView;
            private View mMyPanel;
            private View mOtherPanel;
            private ImageView mMyAvatar;
            private ImageView mOtherAvatar;
            private TextView mMyMessage;
            private TextView mOtherMessage;
            private ImageView mMyVoice;
            private TextView mMyVoiceDuration;
            private ImageView mOtherVoice;
            private TextView mOtherDuration;

            public MessageHolder(View parent) {
                mTimeView = (TextView) parent.findViewById(R.id.message_time);
                mOtherPanel = parent.findViewById(R.id.other_message_panel);
                mMyPanel = parent.findViewById(R.id.my_message_panel);
                mOtherAvatar = (ImageView) parent.findViewById(R.id.other_avatar);
                mMyAvatar = (ImageView) parent.findViewById(R.id.my_avatar);
                mOtherMessage = (TextView) parent.findViewById(R.id.other_message);
                mMyMessage = (TextView) parent.findViewById(R.id.my_message);
                mMyVoice = (ImageView) parent.findViewById(R.id.my_voice);
                mMyVoiceDuration = (TextView) parent.findViewById(R.id.my_voice_duration);
                mOtherVoice = (ImageView) parent.findViewById(R.id.other_voice);
                mOtherDuration = (TextView) parent.findViewById(R.id.other_voice_duration);
            }
        }
    }

    /**
     * Loads the page of older messages before lastId. It is triggered by pull-to-refresh and must
     * update mDataRequestStatus and mOffsetId so later pulls behave correctly.
     */
    protected abstract void requestLastMessage(int lastId);

    /**
     * One format for every message source, holding sender, text, optional voice URL with duration,
     * and timestamp. Each from() overload returns null for null input.
     */
    public static class MessageData {

        private String mMessageId;
        private String mUserId;
        private String mAvatar;
        private String mNickname;
        private String mMessage;
        private String mVoice;
        private int mVoiceDuration;
        private long mTimeStamp;

        public static MessageData from(PrivateMessageInfo privateMessageInfo) {
            if (privateMessageInfo == null) {
                return null;
            }
            MessageData messageData = new MessageData();
            messageData.setUserId(privateMessageInfo.getFromId());
            messageData.setMessageId(privateMessageInfo.getMessageId());
            messageData.setMessage(privateMessageInfo.getMessage());
            messageData.setAvatar(privateMessageInfo.getFromAvatar());
            messageData.setNickname(privateMessageInfo.getFromNickName());
            messageData.setVoice(privateMessageInfo.getVoice());
            messageData.setVoiceDuration(privateMessageInfo.getDuration());
            messageData.setTimeStamp(privateMessageInfo.getTimeStamp());
            return messageData;
        }

        public static MessageData from(ClassMessage message) {
            if (message == null) {
                return null;
            }
            MessageData data = new MessageData();
            // Numeric ids become strings so every source shares one id type.
            data.setMessageId(String.valueOf(message.getId()));
            data.setUserId(message.getUserId());
            data.setMessage(message.getContent());
            data.setNickname(message.getNickname());
            data.setAvatar(message.getAvatar());
            data.setUserId(message.getUserId());
            data.setTimeStamp(message.getAddTime());
            data.setVoice(message.getVoice());
            data.setVoiceDuration(message.getDuration());
            return data;
        }

        public static MessageData from(SendClassMessageResult.SendClassMessageInfo message) {
            if (message == null) {
                return null;
            }
            MessageData data = new MessageData();
            data.setMessageId(String.valueOf(message.getId()));
            data.setUserId(message.getUserId());
            data.setMessage(message.getContent());
            data.setNickname(message.getNickname());
            data.setAvatar(message.getAvatar());
            data.setUserId(message.getUserId());
            data.setTimeStamp(message.getTime());
            data.setVoice(message.getVoice());
            data.setVoiceDuration(message.getDuration());
            return data;
        }

        public static MessageData from(ClassChatMessageData message) {
            if (message == null) {
                return null;
            }
            MessageData data = new MessageData();
            // Messages pushed over the chat connection carry no id here, so the id is set to an
            // empty string.
            data.setMessageId("");
            data.setUserId(message.getUserId());
            data.setMessage(message.getContent());
            data.setNickname(message.getNickName());
            data.setAvatar(message.getAvatar());
            data.setUserId(message.getUserId());
            data.setTimeStamp(message.getTime());
            data.setVoice(message.getVoice());
            data.setVoiceDuration(message.getDuration());
            return data;
        }

        public static MessageData from(PrivateMessageData privateMessageData) {
            if (privateMessageData == null) {
                return null;
            }
            MessageData messageData = new MessageData();
            messageData.setUserId(privateMessageData.getFromId());
            messageData.setMessageId(privateMessageData.getId());
            messageData.setMessage(privateMessageData.getMessage());
            messageData.setAvatar(privateMessageData.getFromAvatar());
            messageData.setNickname(privateMessageData.getFromNickname());
            messageData.setVoice(privateMessageData.getVoice());
            messageData.setVoiceDuration(privateMessageData.getVoiceDuration());
            messageData.setTimeStamp(privateMessageData.getTimeStamp());
            return messageData;
        }

        public MessageData() {
            super();
        }

        public MessageData(String messageId, String userId, String avatar, String nickname, String message, String voice, int voiceDuration, long timeStamp) {
            mMessageId = messageId;
            mUserId = userId;
            mAvatar = avatar;
            mNickname = nickname;
            mMessage = message;
            mVoice = voice;
            mVoiceDuration = voiceDuration;
            mTimeStamp = timeStamp;
        }

        public String getMessageId() {
            return mMessageId;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public String getNickname() {
            return mNickname;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getVoice() {
            return mVoice;
        }

        public int getVoiceDuration() {
            return mVoiceDuration;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        public void setMessageId(String messageId) {
            mMessageId = messageId;
        }

        public void setUserId(String userId) {
            mUserId = userId;
        }

        public void setAvatar(String avatar) {
            mAvatar = avatar;
        }

        public void setNickname(String nickname) {
            mNickname = nickname;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public void setVoice(String voice) {
            mVoice = voice;
        }

        public void setVoiceDuration(int voiceDuration) {
            mVoiceDuration = voiceDuration;
        }

        public void setTimeStamp(long timeStamp) {
            mTimeStamp = timeStamp;
        }
    }

    /**
     * Counts upload attempts for the current voice. It is a single field, so uploads running at
     * the same time share one count.
     */
    private int mSendVoiceCount = 0;

    /**
     * Uploads a local voice file and passes its server URL to onSendVoice. On failure it calls
     * itself again with the same path.
     */
    protected void sendVoice(final String voicePath) {
        ++mSendVoiceCount;
        UploadAPI.uploadVoice(voicePath, new BaseAPI.APIRequestListener<UploadResult>() {
            @Override
            public void onAPIRequestSuccess(UploadResult result) {
                String voice = result.getUploadInfo().getUrl();
                // A success resets the count so the next recording gets its full set of attempts.
                mSendVoiceCount = 0;
                onSendVoice(voice);
            }

            @Override
            public void onAPIRequestFail(UploadResult result, String message) {
                // 上传失败时重试, 连续失败达到上限后放弃
                if (mSendVoiceCount < 5) {
                    sendVoice(voicePath);
                } else {
                    // On giving up, the count is reset, the user is told, and clicks are enabled
                    // again so another recording can be sent.
                    mSendVoiceCount = 0;
                    ToastUtils.show("发送语音失败");
                    setIsClickEnable(true);
                }
            }
        });
    }

    ;

    /**
     * Receives the uploaded voice URL; the subclass sends it as a message.
     */
    protected abstract void onSendVoice(String voice);
}
