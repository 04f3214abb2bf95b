/*
 * Provides a comment input bar: an EditText, a send button, a toggleable emoji panel, and an
 * optional voice recorder. The panels are mutually exclusive. Opening the emoji panel or the
 * recorder hides the soft keyboard, and touching the text field hides both panels. Text and voice
 * also exclude each other: typing resets the recording status, and a non-zero recording status
 * clears the text. An optional reply-to prefix at the start of the text is kept whole by a
 * TextWatcher and stripped before sending. The send listener receives either the trimmed text or,
 * when no text remains, the recording file path.
 */
package com.mellatec.common.emoji;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmenex.common.R;
import com.mellatec.common.account.IAccountManager;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.media.VoiceManager;
import com.mellatec.common.view.RecordView;

public class EmoticonsWithInputLayout extends LinearLayout {
    /**
     * Passed as the first argument to onSend, telling the listener whether the content is text or
     * a voice file path.
     */
    public static final int INPUT_TYPE_TXT = 0;
    public static final int INPUT_TYPE_VOICE = 1;

    public interface OnInputContentSendListener {
        void onSend(int inputType, String content);
    }

    private static final int REPLY_MAX_LENGTH = 200;

    private View mViewSendComment;
    private View mViewSendText;
    private View mLayoutEmpty;
    private View mLayoutBottom;
    private EditText mEtComment;
    private ImageView mViewEmoticons;
    private ImageView mVoiceIcon;
    private ImageView mVoiceFlag;
    private RecordView mRecordView;
    private EmoticonsLayout mEmoticonsLayout;
    private boolean mCommentAvatarAnimation;
    private InputMethodManager mInputMgr;

    /**
     * True after the emoji button opens the panel; cleared when that button closes it or when
     * onBackPressed hides it.
     */
    private boolean mAddIgnore;
    /**
     * Time of the last login check, used to run checkLogin at most once per second of touches.
     */
    private long mStartTime = 0;

    /**
     * The reply prefix expected at the start of the input; the watcher and the send handler both
     * treat its length as the prefix span.
     */
    private String mReplyTo;

    private IAccountManager mAccountManager;
    private OnInputContentSendListener mOnInputContentSendListener;

    public EmoticonsWithInputLayout(Context context) {
        this(context, null);
    }

    public EmoticonsWithInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setLayoutBottomBackgroundColor(int color) {
        mLayoutBottom.setBackgroundColor(color);
    }

    public void setOnInputContentSendListener(OnInputContentSendListener listener) {
        mOnInputContentSendListener = listener;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        // Carries the number of leading characters to remove from beforeTextChanged to
        // afterTextChanged; 0 means remove nothing.
        private int mDeleteEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An edit that starts inside the prefix removes the whole prefix. With prefix "@Amy:"
            // in "@Amy:hello", deleting index 4 (start 4, count 1) gives 4, so "@Amyhello" loses 4
            // chars and becomes "hello". Deleting index 2 gives 5 - 1 + 0 = 4, so "@Ay:hello" also
            // becomes "hello".
            if (!TextUtils.isEmpty(mReplyTo) && s.toString().contains(mReplyTo)) {
                if (start < mReplyTo.length()) {
                    if (start + count >= mReplyTo.length()) {
                        mDeleteEnd = start;
                    } else {
                        mDeleteEnd = mReplyTo.length() - count + after;
                    }
                    // Once the prefix is broken, the reply target is dropped, so later edits and
                    // sends no longer treat any prefix specially.
                    mReplyTo = null; // 用户删除或修改回复人的名字则清空回复人
                } else {
                    mDeleteEnd = 0;
                }
            } else {
                mDeleteEnd = 0;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (mDeleteEnd > 0) {
                    // This delete fires the watcher again; because mReplyTo is already null, the
                    // nested pass sets mDeleteEnd to 0.
                    s.delete(0, mDeleteEnd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any typed text discards a pending recording, keeping text and voice exclusive.
            if (s.length() > 0) {
                mVoiceFlag.setVisibility(View.GONE);
                mRecordView.setRecordStatus(0);
            }
        }
    };

    public void setAccountManager(IAccountManager accountManager) {
        mAccountManager = accountManager;
    }

    private void init() {
        mCommentAvatarAnimation = true;
        mInputMgr = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.emoticon_with_input, this,
                true);
        mViewSendComment = view.findViewById(R.id.layout_send);
        mViewSendText = view.findViewById(R.id.tv_send);
        mLayoutBottom = view.findViewById(R.id.layout_bottom);
        mVoiceIcon = (ImageView) view.findViewById(R.id.btn_voice);
        mVoiceFlag = (ImageView) view.findViewById(R.id.voice_flag);
        mRecordView = (RecordView) view.findViewById(R.id.record_view);
        // Voice controls start hidden; setVoiceEnable(true) shows the microphone button.
        mVoiceIcon.setVisibility(View.GONE);
        mVoiceFlag.setVisibility(View.GONE);
        mRecordView.setVisibility(View.GONE);
        setSendEnable(true);
        mEtComment = (EditText) view.findViewById(R.id.et_comment);
        mViewEmoticons = (ImageView) view.findViewById(R.id.btn_emoctions);
        mEmoticonsLayout = (EmoticonsLayout) view.findViewById(R.id.emot_icon_layout);
        mEmoticonsLayout.setVisibility(View.GONE);
        mEmoticonsLayout.setInputEditText(mEtComment);

        mViewSendComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEtComment.getText().toString().trim();
                if (!TextUtils.isEmpty(getReplyTo()) && !TextUtils.isEmpty(content)) {
                    // Strips the prefix by length alone; min keeps substring in range, so content
                    // shorter than the prefix becomes empty.
                    content = content.substring(Math.min(getReplyTo().length(), content.length()));
                }
                int count = content != null ? content.length() : 0;
                // Nothing is sent when there is neither text nor a recording; a toast prompts the
                // user instead.
                if (count == 0 && mRecordView.getRecordStatus() == 0) {
                    ToastUtils.show("请输入文本或语音");
                } else {
                    setSendEnable(true);
                    if (mOnInputContentSendListener != null) {
                        // Empty text with a recording sends the voice type and the recorder's file
                        // path; otherwise the trimmed text is sent as the text type.
                        mOnInputContentSendListener.onSend(count == 0 ? INPUT_TYPE_VOICE
                                : INPUT_TYPE_TXT, count == 0 ? VoiceManager.instance(getContext())
                                .getRecordFilePath(null) : content);
                    }
                }
            }
        });

        mViewEmoticons.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommentAvatarAnimation = false;
                mRecordView.setVisibility(View.GONE);
                // Toggles the emoji panel; opening it dismisses the keyboard, and closing it
                // returns focus to the text field.
                if (mEmoticonsLayout.getVisibility() == View.GONE) {
                    mEmoticonsLayout.setVisibility(VISIBLE);
                    mInputMgr.hideSoftInputFromWindow(mEtComment.getWindowToken(), 0);
                    if (mAddIgnore == false) {
                        mAddIgnore = true;
                    }
                } else {
                    mEmoticonsLayout.setVisibility(GONE);
                    mAddIgnore = false;
                    mEtComment.requestFocus();
                }
                if (mLayoutEmpty != null) {
                    mLayoutEmpty.setVisibility(View.VISIBLE);
                }
            }
        });

        mEtComment.addTextChangedListener(mTextWatcher);
        mEtComment.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentAvatarAnimation = false;
                mEmoticonsLayout.setVisibility(View.GONE);
                mRecordView.setVisibility(View.GONE);
                if (mLayoutEmpty != null) {
                    mLayoutEmpty.setVisibility(View.VISIBLE);
                }

                // Limits login checks to one per 1000 ms, however many touch events arrive in that
                // time.
                if (System.currentTimeMillis() - mStartTime > 1000) {
                    if (mAccountManager != null) {
                        mAccountManager.checkLogin(getContext());
                    }
                    mStartTime = System.currentTimeMillis();
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        mVoiceIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmoticonsLayout.setVisibility(GONE);
                if (mRecordView.getVisibility() == View.VISIBLE) {
                    mRecordView.setVisibility(View.GONE);
                } else {
                    mRecordView.setVisibility(View.VISIBLE);
                    mInputMgr.hideSoftInputFromWindow(mEtComment.getWindowToken(), 0);
                }
            }
        });

        mRecordView.setOnRecordStatusChangedListener(new RecordView.OnRecordStatusChangedListener() {
            @Override
            public void onRecordStatusChanged(int recordStatus) {
                // Starting or holding a recording clears the typed text, so only one kind of
                // content is pending.
                if (recordStatus != 0) {
                    mEtComment.setText("");
                }
                mVoiceFlag.setVisibility(recordStatus != 0 ? View.VISIBLE
                        : View.GONE);
            }
        });
    }

    public void setVoiceEnable(boolean enable) {
        mVoiceIcon.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setRecordStatus(int recordStatus) {
        mRecordView.setRecordStatus(recordStatus);
        mVoiceFlag.setVisibility(View.GONE);
    }

    public void setHint(CharSequence charSequence) {
        mEtComment.setHint(charSequence);
    }

    public int getRecordDuration() {
        return mRecordView.getRecordDuration();
    }

    public void setSoftInputReplyTo(CharSequence hintText) {
        mEtComment.setHint(hintText);
        // Focus and the forced keyboard run after a 400 ms delay on the EditText's message queue,
        // not at once.
        mEtComment.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEtComment.requestFocus();
                mInputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 400);
    }

    public boolean isShowCommentAvatarAnimation() {
        return mCommentAvatarAnimation;
    }

    public void setIsShowCommentAvatarAnimation(boolean isShow) {
        mCommentAvatarAnimation = isShow;
    }

    /**
     * Resets text, send state, panels and reply target together, so a cleared input carries no
     * leftover prefix.
     */
    public void clearCommentInput() {
        mEtComment.setText("");
        setSendEnable(true);
        hidePanel();
        mReplyTo = null;
    }

    public void setInputHint(CharSequence hint) {
        mEtComment.setHint(hint);
    }

    public EditText getInput() {
        return mEtComment;
    }

    public void hidePanel() {
        mInputMgr.hideSoftInputFromWindow(mEtComment.getWindowToken(), 0);
        mEmoticonsLayout.setVisibility(GONE);
        mRecordView.setVisibility(View.GONE);
    }

    public void setSendEnable(boolean enable) {
        mViewSendComment.setEnabled(enable);
    }

    public void onResume() {
        if (mEmoticonsLayout.getVisibility() == View.VISIBLE) {
            mEtComment.clearFocus();
        }
        // Requires the EditText's context to be an Activity; any other context makes this cast
        // throw.
        Activity activity = (Activity) mEtComment.getContext();
        if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            if (mLayoutEmpty != null) {
                mLayoutEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setmEmoticonsLayoutVisibility(int visibility) {
        mEmoticonsLayout.setVisibility(visibility);
        if (mLayoutEmpty != null) {
            mLayoutEmpty.setVisibility(visibility);
        }
    }

    /**
     * Always hides the keyboard, but returns true only when the emoji panel was open and got
     * hidden, so the caller knows whether back was consumed.
     */
    public boolean onBackPressed() {
        boolean isHiden = false;
        mCommentAvatarAnimation = false;
        mInputMgr.hideSoftInputFromWindow(mEtComment.getWindowToken(), 0);
        if (mEmoticonsLayout.getVisibility() == View.VISIBLE) {
            mAddIgnore = false;
            mEmoticonsLayout.setVisibility(View.GONE);
            isHiden = true;
        }
        return isHiden;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    /**
     * The watcher only acts when the input text contains this string, so the same text should sit
     * at the start of the input.
     */
    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }
}
