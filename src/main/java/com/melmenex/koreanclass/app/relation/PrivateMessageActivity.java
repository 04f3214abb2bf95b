/*
 * Runs a one-to-one chat on top of BaseMessageActivity, filling its shared list, adapter,
 * connection, offset and handler fields. onNewIntent reads the other user from the extras. When
 * someone is logged in, it loads the newest history page and starts the chat-server connection.
 * Pushed messages come in through IChatServer.getMessage, and the server's copy of each sent
 * message comes back from sendmessage; both go to the end of the list through addMessage. Each
 * history response stores the next offset in mOffsetId, and an offset of 0 or less marks the
 * history as complete. mIsClickEnable allows only one send at a time and is set again by the send
 * callbacks.
 */
package com.melmenex.koreanclass.app.relation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.MessageAPI;
import com.melmenex.koreanclass.core.api.StartupAPI;
import com.melmenex.koreanclass.core.chatserver.UltraNetConnection;
import com.melmenex.koreanclass.core.data.LastMessageResult;
import com.melmenex.koreanclass.core.data.PrivateMessageInfo;
import com.melmenex.koreanclass.core.data.SendMessageResult;
import com.melmenex.koreanclass.core.data.StartupResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

/**
 * One-to-one chat with the user of PARAM_USER_ID: history through getlastmessage, sending through
 * sendmessage, and the other user's messages pushed by the chat server of singlechat_url.
 */
public class PrivateMessageActivity extends BaseMessageActivity {

    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_NICKNAME = "nickname";

    /**
     * The other user's id: it addresses history requests and sends, and filters pushed messages.
     */
    private String mUserId;
    private String mNickname;
    /**
     * A single instance, returned by onCreateConnectInterface as the object the connection calls.
     */
    private IChatServer mChatServer = new IChatServer();

    public static void start(Context context, String userId, String nickname) {
        context.startActivity(new Intent(context, PrivateMessageActivity.class)
                .putExtra(PARAM_USER_ID, userId)
                .putExtra(PARAM_NICKNAME, nickname));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            mUserId = intent.getStringExtra(PARAM_USER_ID);
            mNickname = intent.getStringExtra(PARAM_NICKNAME);
            setTitle(mNickname);
            // history and the connection both need the own user id
            if (AccountManager.instance().isLogin()) {
                // Offset 0 asks for the newest page and makes requestLastMessage replace the whole
                // list.
                mOffsetId = 0;
                requestLastMessage(mOffsetId);
                connectToChatServer();
            }
        }
    }

    @Override
    protected void connectToChatServer() {
        // The thread uses the connection held when this method was called.
        final UltraNetConnection connection = mConnection;
        StartupAPI.startup(new StartupAPI.RequestCallback<StartupResult.StartupInfo>() {
            @Override
            public void onRequestFinished(final StartupResult.StartupInfo data) {
                // The connect step runs on a plain thread of its own, away from the startup
                // callback's thread.
                new Thread() {
                    @Override
                    public void run() {
                        UserInfo userInfo = AccountManager.instance().getUserInfo();
                        // Without a chat url or user info, no connection is tried, but the later
                        // check is still scheduled.
                        if (data != null && !TextUtils.isEmpty(data.getChatUrl()) && userInfo != null) {
                            connection.client(mConnectInterface);
                            MessageAPI.connectChat(connection, data.getChatUrl(), userInfo.getUserId(), userInfo.getNickName());
                        }
                        // checks the connection later and reconnects when it is down
                        if (mChatConnectCheckHandler.hasMessages(WHAT_CHECK_CONNECTION)) {
                            // The pending check is removed first, so at most one check message is
                            // queued.
                            mChatConnectCheckHandler.removeMessages(WHAT_CHECK_CONNECTION);
                        }
                        mChatConnectCheckHandler.sendEmptyMessageDelayed(WHAT_CHECK_CONNECTION, CHECK_INTERVAL);
                    }
                }.start();
            }
        });
    }

    @Override
    protected Object onCreateConnectInterface() {
        return mChatServer;
    }

    /**
     * 私信服务端交互接口
     */
    public class IChatServer {
        /**
         * UltraNetConnection calls this by name with one argument, the decoded message object, on
         * its receive thread. The work is posted to mChatConnectCheckHandler so the list changes
         * on that handler's thread instead.
         */
        public void getMessage(final HashMap<String, Object> data) {
            if (data != null) {
                mChatConnectCheckHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        PrivateMessageData messageData = new PrivateMessageData(data);
                        // every message sent to this user comes here: only those of the user talked to
                        // belong to this screen
                        if (messageData.getFromId().equals(mUserId)) {
                            addMessage(MessageData.from(messageData));
                        }
                    }
                });
            }
        }
    }

    /**
     * Appends at the end, then selects the last row 200 ms later, after the adapter has been given
     * the new list.
     */
    private void addMessage(MessageData messageData) {
        mMessageDatas.add(messageData);
        mMessageAdapter.setDatas(mMessageDatas);
        mChatConnectCheckHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mListView.setSelection(mMessageAdapter.getCount() - 1);
            }
        }, 200);
    }

    @Override
    protected void requestLastMessage(final int offsetId) {
        // The status stays STARTED until one of the callbacks sets a final state. The request
        // needs a logged-in user, because getUserInfo() is dereferenced right away.
        mDataRequestStatus = DataRequestStatus.STARTED;
        MessageAPI.getLastMessage(AccountManager.instance().getUserInfo().getUserId(), mUserId, offsetId,
                new BaseAPI.APIRequestListener<LastMessageResult>() {

                    @Override
                    public void onAPIRequestSuccess(LastMessageResult response) {
                        if (offsetId == 0) {
                            mMessageDatas.clear();
                        }
                        List<PrivateMessageInfo> messages = response.getInfos();
                        int size = messages == null ? 0 : messages.size();
                        // an older page goes before the rows already shown, in its own order
                        for (int i = size - 1; i >= 0; i--) {
                            mMessageDatas.add(0, MessageData.from(messages.get(i)));
                        }
                        mMessageAdapter.setDatas(mMessageDatas);
                        if (offsetId == 0) {
                            // The first page jumps to the newest row. For an older page of, say, 3
                            // rows, selecting index 3 keeps the row that was on top before still
                            // on top.
                            mListView.setSelection(mMessageAdapter.getCount() - 1);
                        } else if (size > 0) {
                            mListView.setSelection(size);
                        }
                        mOffsetId = response.getExtra().getOffsetId();
                        // Any positive offset leaves SUCCESSFUL, so another older page can be
                        // requested with that offset.
                        mDataRequestStatus = mOffsetId <= 0 ? DataRequestStatus.COMPLETE : DataRequestStatus.SUCCESSFUL;
                        mListView.stopRefresh();
                    }

                    @Override
                    public void onAPIRequestFail(LastMessageResult response, String message) {
                        // On failure, the rows already shown stay as they are.
                        mDataRequestStatus = DataRequestStatus.FAILED;
                        mListView.stopRefresh();
                    }
                });
    }

    @Override
    protected void onSendVoice(String voice) {
        // A voice message has empty text and takes its duration from the recording layout.
        sendPrivateMessage("", voice, mEmoticonsWithInputLayout.getRecordDuration());
    }

    /**
     * Sends either text or a voice file. On success, the message the server returns is appended,
     * and a null from MessageData.from is skipped. Both outcomes enable sending again.
     */
    private void sendPrivateMessage(String message, String voice, int duration) {
        MessageAPI.sendMessage(AccountManager.instance().getUserInfo().getUserId(), mUserId, message, voice, duration,
                new BaseAPI.APIRequestListener<SendMessageResult>() {

                    @Override
                    public void onAPIRequestSuccess(SendMessageResult response) {
                        MessageData messageData = MessageData.from(response.getPrivateMessageInfo());
                        if (messageData != null) {
                            addMessage(messageData);
                        }
                        setIsClickEnable(true);
                    }

                    @Override
                    public void onAPIRequestFail(SendMessageResult response, String message) {
                        ToastUtils.show(response.getMessage());
                        setIsClickEnable(true);
                    }
                });
    }

    @Override
    public void onSend(int contentType, String content) {
        // one send at a time; type 1 is a recorded voice file
        if (mIsClickEnable) {
            // Any other contentType is sent as text, with no voice and a duration of 0.
            if (contentType == 1) {
                sendVoice(content);
            } else {
                sendPrivateMessage(content, "", 0);
            }
            // Sending stays disabled until a send callback enables it again; the input is cleared
            // at once, without waiting for the result.
            setIsClickEnable(false);
            mEmoticonsWithInputLayout.clearCommentInput();
            mEmoticonsWithInputLayout.hidePanel();
            mEmoticonsWithInputLayout.setRecordStatus(0);
            mEmoticonsWithInputLayout.setSendEnable(true);
        }
    }
}
