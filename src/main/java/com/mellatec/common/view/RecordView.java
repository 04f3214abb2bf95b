/*
 * A press-to-record voice widget that drives a four-state cycle through VoiceManager and mirrors
 * each state in its child views. Pressing the play image while idle starts recording, along with a
 * handler tick that refreshes the elapsed seconds once a second. Releasing, or reaching the
 * 20-second cap inside the tick, stops recording and enters the complete state. A click then plays
 * the recorded file, and a second click or the end of playback returns to complete. The reset text
 * stops the voice manager and goes back to idle, and every state change goes through
 * bindRecordView, which also tells the status listener.
 */
package com.mellatec.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.media.VoiceManager;

import java.io.File;

@SuppressLint("HandlerLeak")
public class RecordView extends FrameLayout {

    private View mVoicePanel;
    // 语音播放语音图片
    private LongPressImageView mVoicePlay;

    // 语音播放左边动画
    private ImageView mVoiceLeft;

    // 语音播放右边动画
    private ImageView mVoiceRight;

    // 录音时长
    private TextView mVoiceDuration;

    // 重置录音
    private TextView mVoiceReset;

    // 录音操作提示
    private TextView mVoiceTip;

    /**
     * The current state is one of the four RECORD_STATUS_ constants. Each press and click handler
     * checks it first, so input in any other state does nothing.
     */
    private int mRecordStatus = RECORD_STATUS_IDLE;
    /**
     * 空闲状态
     */
    public static final int RECORD_STATUS_IDLE = 0;
    /**
     * 录音开始状态
     */
    public static final int RECORD_STATUS_START = 1;
    /**
     * 录音完成状态
     */
    public static final int RECORD_STATUS_COMPLETE = 2;
    /**
     * 音频播放状态
     */
    public static final int RECORD_STATUS_PLAY = 3;

    /**
     * Whole seconds recorded, rounded up; it is cleared by reset and read through
     * getRecordDuration.
     */
    private int mRecordDuration;
    /**
     * Wall-clock start in milliseconds, set on press and used by both the tick and the release to
     * compute the duration.
     */
    private long mRecordStartTime;

    public RecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.record_view_layout, this, true);
        mVoicePanel = findViewById(R.id.comment_voice_layout);
        mVoicePlay = (LongPressImageView) findViewById(R.id.comment_voice_play);
        mVoiceLeft = (ImageView) findViewById(R.id.comment_voice_left);
        mVoiceRight = (ImageView) findViewById(R.id.comment_voice_right);
        mVoiceDuration = (TextView) findViewById(R.id.comment_voice_duration);
        mVoiceReset = (TextView) findViewById(R.id.comment_voice_reset);
        mVoiceTip = (TextView) findViewById(R.id.comment_voice_tip);

        mRecordStatus = RECORD_STATUS_IDLE;
        // Puts the views in the idle look; no listener can be set yet, so none is notified here.
        bindRecordView(mRecordStatus);

        mVoiceReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset is only visible in the complete state (see bindRecordView), so recording
                // has already stopped when it runs; the duration is cleared along with the state.
                VoiceManager.instance(getContext()).stop();
                mRecordStatus = RECORD_STATUS_IDLE;
                mRecordDuration = 0;
                bindRecordView(mRecordStatus);
            }
        });

        mVoicePlay.setOnLongPressListener(new LongPressImageView.OnLongPressListener() {

            @Override
            public void onClick() {
                if (mRecordStatus == RECORD_STATUS_COMPLETE) {
                    // Plays the file at the record path. The completion callback stops playback
                    // and returns to the complete state, so the same file can be played again.
                    VoiceManager.instance(getContext()).play(new File(VoiceManager.instance(getContext())
                            .getRecordFilePath(null)), null, new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            VoiceManager.instance(getContext()).stopPlay();
                            mRecordStatus = RECORD_STATUS_COMPLETE;
                            bindRecordView(mRecordStatus);

                        }
                    });
                    // The state switches to playing as soon as play has been started, not when
                    // playback ends.
                    mRecordStatus = RECORD_STATUS_PLAY;
                    bindRecordView(mRecordStatus);
                } else if (mRecordStatus == RECORD_STATUS_PLAY) {

                    VoiceManager.instance(getContext()).stopPlay();
                    mRecordStatus = RECORD_STATUS_COMPLETE;
                    bindRecordView(mRecordStatus);
                }

            }

            @Override
            public void onPressStart() {
                if (mRecordStatus == RECORD_STATUS_IDLE) {
                    VoiceManager.instance(getContext()).record();
                    mRecordStartTime = System.currentTimeMillis();
                    // The first tick is sent at once, so the counter is refreshed immediately and
                    // then every DELAY_UPDATE_RECORD_DURATION ms.
                    mHandler.sendEmptyMessage(WHAT_UPDATE_RECORD_DURATION);
                    mRecordStatus = RECORD_STATUS_START;
                    bindRecordView(mRecordStatus);
                }

            }

            @Override
            public void onPressRelease() {
                if (mRecordStatus == RECORD_STATUS_START) {
                    // Rounded up to whole seconds: a press of 2,300 ms gives 2.3 and then 3, so
                    // any press longer than zero ms counts as at least one second.
                    float duration = (System.currentTimeMillis() - mRecordStartTime) / 1000.00f;
                    mRecordDuration = (int) (Math.ceil(duration));
                    mVoiceDuration.setText(mRecordDuration + "''");
                    VoiceManager.instance(getContext()).stopRecord();
                    // Cancels the pending tick so it cannot overwrite the duration or stop
                    // recording a second time.
                    mHandler.removeMessages(WHAT_UPDATE_RECORD_DURATION);
                    mRecordStatus = RECORD_STATUS_COMPLETE;
                    bindRecordView(mRecordStatus);
                }

            }
        });
    }

    public RecordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordView(Context context) {
        this(context, null, 0);
    }

    private static final int DELAY_UPDATE_RECORD_DURATION = 1000;
    private static final int WHAT_UPDATE_RECORD_DURATION = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case WHAT_UPDATE_RECORD_DURATION:// 更新录音时长
                float duration = (System.currentTimeMillis() - mRecordStartTime) / 1000.00f;
                mRecordDuration = (int) (Math.ceil(duration));
                mVoiceDuration.setText(mRecordDuration + "''");
                // The cap is checked on the rounded value: at 19,004 ms the duration rounds up to
                // 20 and recording stops, so it ends after 19 s, depending on when the tick lands.
                if (mRecordDuration < 20) {
                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_RECORD_DURATION, DELAY_UPDATE_RECORD_DURATION);
                } else {
                    VoiceManager.instance(getContext()).stopRecord();
                    mHandler.removeMessages(WHAT_UPDATE_RECORD_DURATION);
                    ToastUtils.show("录音已经20秒了，不能再录了");
                    mRecordStatus = RECORD_STATUS_COMPLETE;
                    bindRecordView(mRecordStatus);
                }
                break;

            default:
                break;
            }
        }

    };

    @SuppressWarnings("deprecation")
    private void bindRecordView(int recordStatus) {
        switch (recordStatus) {
        case RECORD_STATUS_IDLE:// 空闲状态
            mVoicePlay.setImageResource(R.drawable.icon_post_voice_no_record);
            mVoiceLeft.setVisibility(View.VISIBLE);
            mVoiceRight.setVisibility(View.VISIBLE);
            // Static first frames replace any animation still shown from an earlier state.
            mVoiceLeft.setImageResource(R.drawable.icon_voice_left_0);
            mVoiceRight.setImageResource(R.drawable.icon_voice_right_0);
            mVoiceDuration.setVisibility(View.GONE);
            mVoiceReset.setVisibility(View.GONE);
            mVoiceTip.setText("按住录音,最长20秒");
            break;
        case RECORD_STATUS_START: {// 开始录音
            mVoicePlay.setImageResource(R.drawable.icon_post_voice_recording);
            mVoiceLeft.setVisibility(View.VISIBLE);
            mVoiceRight.setVisibility(View.VISIBLE);
            // Fresh animation drawables are loaded and started each time this state is entered;
            // the complete state only hides these views.
            AnimationDrawable ado_lef = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_voice_left);
            AnimationDrawable ado_right = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_voice_right);
            mVoiceLeft.setImageDrawable(ado_lef);
            mVoiceRight.setImageDrawable(ado_right);
            ado_lef.start();
            ado_right.start();
            mVoiceDuration.setVisibility(View.VISIBLE);
            mVoiceReset.setVisibility(View.GONE);
            mVoiceDuration.setText("0''");
            mVoiceTip.setText("录音中...");
            break;
        }
        case RECORD_STATUS_COMPLETE:// 录音完成
            mVoicePlay.setImageResource(R.drawable.icon_post_voice_play);
            mVoiceDuration.setVisibility(View.VISIBLE);
            mVoiceLeft.setVisibility(View.GONE);
            mVoiceRight.setVisibility(View.GONE);
            mVoiceReset.setVisibility(View.VISIBLE);
            mVoiceTip.setText("点击播放");
            break;
        case RECORD_STATUS_PLAY: {// 播放录音
            mVoicePlay.setImageResource(R.drawable.icon_post_voice_pause);
            mVoiceDuration.setVisibility(View.VISIBLE);
            mVoiceLeft.setVisibility(View.VISIBLE);
            mVoiceRight.setVisibility(View.VISIBLE);
            AnimationDrawable ado_left = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_voice_left);
            AnimationDrawable ado_right = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_voice_right);
            mVoiceLeft.setImageDrawable(ado_left);
            mVoiceRight.setImageDrawable(ado_right);
            ado_left.start();
            ado_right.start();
            mVoiceReset.setVisibility(View.GONE);
            mVoiceTip.setText("点击暂停");
            break;
        }

        default:
            break;
        }
        if (mOnRecordStatusChangedListener != null) {
            mOnRecordStatusChangedListener.onRecordStatusChanged(recordStatus);
        }
    }

    public interface OnRecordStatusChangedListener {
        void onRecordStatusChanged(int status);
    }

    /**
     * Changes only the stored state and the views; it does not start or stop recording, playback
     * or the tick.
     */
    public void setRecordStatus(int recordStatus) {
        this.mRecordStatus = recordStatus;
        bindRecordView(mRecordStatus);
    }

    public int getRecordDuration() {
        return mRecordDuration;
    }

    public int getRecordStatus() {
        return mRecordStatus;
    }

    private OnRecordStatusChangedListener mOnRecordStatusChangedListener;

    public void setOnRecordStatusChangedListener(OnRecordStatusChangedListener onRecordStatusChangedListener) {
        this.mOnRecordStatusChangedListener = onRecordStatusChangedListener;
    }
}
