/*
 * Shows an incoming practice-chat invitation and lets the user decline it, decline it for the day,
 * or accept it. onNewIntent, which onCreate also calls, reads the chat id and room id from the
 * intent. requestChatInfo then fetches the chat's details, retrying on failure, and bindChatInfo
 * fills the avatar, gender icon and highlighted prompt. Accepting fetches the chat info again to
 * check it is still open, then opens ChattingActivity and reports acceptance through receiveChat.
 * The retry counters and mChatInfo are shared by the asynchronous callbacks, and each button path
 * ends the activity with finish().
 */
package com.melmenex.koreanclass.app.plaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.P2pChatAPI;
import com.melmenex.koreanclass.core.data.ChatInfo;
import com.melmenex.koreanclass.core.data.ChatInfoResult;
import com.melmenex.koreanclass.core.data.ReceiveChatResult;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.NumberUtils;
import com.mellatec.common.lib.utils.ToastUtils;

public class ReceiveChatActivity extends Activity {

    private ImageView mAvatar;
    private ImageView mGender;
    private TextView mText;
    private Button mRefuse;
    private Button mAccept;
    private Button mRefuseChatToday;

    /**
     * Set from the intent extras in onNewIntent, and used later by the accept handler; mChatId is
     * 0 when the extra is missing.
     */
    private int mChatId;
    private String mChatRoomId;
    /**
     * Holds the last chat info fetched; both the initial fetch and the check on accept overwrite
     * it.
     */
    private ChatInfo mChatInfo;

    /**
     * Attempt counters for receiveChat and requestChatInfo. Each is incremented before a call and
     * reset to 0 on success or after the last failed attempt, so the next sequence starts from
     * zero.
     */
    private int mConnectCount = 0;
    private int mRequestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.receive_chat_activity);

        mRefuseChatToday = (Button) findViewById(R.id.button_no_action_today);
        mAvatar = (ImageView) findViewById(R.id.receive_avatar);
        mGender = (ImageView) findViewById(R.id.receive_gender);
        mText = (TextView) findViewById(R.id.receive_txt);
        mRefuse = (Button) findViewById(R.id.chat_refuse);
        mAccept = (Button) findViewById(R.id.chat_accept);

        mRefuseChatToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the refusal with no listener and finishes at once, so the call's result is
                // never awaited.
                P2pChatAPI.refuseChat(null);
                finish();
            }
        });
        mRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain refusal makes no server call; the activity just closes.
                finish();
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Fetches the chat again instead of trusting mChatInfo, because its state may have
                // changed since the invitation was shown.
                P2pChatAPI.requestChatInfos(mChatId, new BaseAPI.APIRequestListener<ChatInfoResult>() {
                    @Override
                    public void onAPIRequestSuccess(ChatInfoResult data) {
                        mChatInfo = data.getChatInfo();
                        // A positive requester id means the invitation still exists, and a
                        // positive target id means another user already took it. Only the case
                        // with a requester and no target opens the chat room; the other two cases
                        // just show a toast.
                        if (NumberUtils.toLong(mChatInfo.getUserId()) > 0) {
                            if (NumberUtils.toLong(mChatInfo.getToUserId()) > 0) {
                                ToastUtils.show("有人已经抢先接受对练");
                            } else {
                                // The room is opened before receiveChat is sent, and the activity
                                // finishes right after, while receiveChat keeps retrying from its
                                // own callbacks.
                                ChattingActivity.start(ReceiveChatActivity.this, mChatRoomId, "", 0, mChatId, true);
                                receiveChat();
                            }
                        } else {
                            ToastUtils.show("对方已取消对练");
                        }
                        finish();
                    }

                    @Override
                    public void onAPIRequestFail(ChatInfoResult data, String errorMsg) {
                        finish();
                    }
                });
            }
        });


        // Routes the launch intent through the same path used for later intents, so extras are
        // read and the fetch starts in one place.
        onNewIntent(getIntent());
    }

    /**
     * Reports acceptance to the server and calls itself again on failure. The counter goes 1, 2, …
     * 5 and resets to 0 on success or after the fifth failure.
     */
    private void receiveChat() {
        mConnectCount++;
        P2pChatAPI.receiveChat(mChatId, new BaseAPI.APIRequestListener<ReceiveChatResult>() {
            @Override
            public void onAPIRequestSuccess(ReceiveChatResult data) {
                mConnectCount = 0;
            }

            @Override
            public void onAPIRequestFail(ReceiveChatResult data, String errorMsg) {
                // retry up to 5 attempts in total
                if (mConnectCount < 5)
                    receiveChat();
                else {
                    mConnectCount = 0;
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            mChatId = intent.getIntExtra("chat_id", 0);
            mChatRoomId = intent.getStringExtra("chat_room_id");
            requestChatInfo(mChatId);
        }
    }

    /**
     * The extra keys here must match the ones read in onNewIntent.
     */
    public static void start(Context context, int chatId, String chatRoomId) {
        context.startActivity(new Intent(context, ReceiveChatActivity.class)
                .putExtra("chat_id", chatId).putExtra("chat_room_id", chatRoomId));
    }

    /**
     * Loads the chat details and binds them to the views; each failure re-issues the same request.
     * For example, failures at counts 1 to 4 retry, and the fifth failure shows a network error
     * toast and closes the activity.
     */
    private void requestChatInfo(final int chatId) {
        mRequestCount++;
        P2pChatAPI.requestChatInfos(chatId, new BaseAPI.APIRequestListener<ChatInfoResult>() {
            @Override
            public void onAPIRequestSuccess(ChatInfoResult data) {
                mChatInfo = data.getChatInfo();
                bindChatInfo(mChatInfo);
                mRequestCount = 0;
            }

            @Override
            public void onAPIRequestFail(ChatInfoResult data, String errorMsg) {
                if (mRequestCount < 5)
                    requestChatInfo(chatId);
                else {
                    mRequestCount = 0;
                    ToastUtils.show("获取数据失败，请检查您的网络");
                    finish();
                }
            }
        });
    }

    /**
     * Loads the avatar with the default icon as fallback, and picks the male icon only when gender
     * is 1, the female icon for any other value. It then builds the prompt with the nickname
     * first.
     */
    private void bindChatInfo(ChatInfo chatInfo) {
        ImageCacheUtils.requestImage(
                mAvatar,
                chatInfo.getAvatar(),
                mAvatar.getWidth(),
                mAvatar.getHeight(),
                R.drawable.icon_avatar_default);
        mGender.setImageResource(
                chatInfo.getGender() == 1 ?
                        R.drawable.icon_chat_male :
                        R.drawable.icon_chat_female);
        String content = String.format("%s求对练，是否参与？", chatInfo.getNickname());
        // highlight the nickname at the start of the text
        ForegroundColorSpan span = new ForegroundColorSpan(0xffda444f);
        SpannableString spannableString = new SpannableString(content);
        // The format string puts the nickname at index 0, so the span runs from 0 to its length;
        // for example, the nickname Kim colours characters 0 to 3.
        spannableString.setSpan(span, 0, 0 + chatInfo.getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mText.setText(spannableString);
    }

}
