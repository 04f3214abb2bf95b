/*
 * Shows one video from the intent's "video_info" extra, plays it, and lists its comments, likes
 * and shares. Logged-in users can comment, like and share. onCreate wires the views and sends the
 * launching intent through onNewIntent. That binds the passed counts and calls requestVideoInfo,
 * which fetches fresh details behind a waiting dialog, then connects the player and loads the
 * first comment page. mHandler drives two timed jobs: hiding the playback controls and refreshing
 * progress once a second. Each successful comment, like or share sets RESULT_OK for the caller,
 * and the listeners registered in onCreate are removed in onDestroy.
 */
package com.melmenex.koreanclass.app.garden;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.InputDialogPanel;
import com.melmenex.koreanclass.core.VideoCodecChecker;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.SelfStudyAPI;
import com.melmenex.koreanclass.core.data.CommentVideoResult;
import com.melmenex.koreanclass.core.data.LikeResult;
import com.melmenex.koreanclass.core.data.ShareResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.data.VideoCommentInfo;
import com.melmenex.koreanclass.core.data.VideoCommentResult;
import com.melmenex.koreanclass.core.data.VideoInfo;
import com.melmenex.koreanclass.core.data.VideoInfoResult;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.share.SocialManager;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.dialog.VideoShareDialogPanel;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.emoji.EmojiHelper;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.BottomMore;
import com.umeng.scrshot.adapter.UMBaseAdapter;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频详情页界面
 */
public class VideoDetailActivity extends StickActionBarActivity implements AdapterView.OnItemClickListener,
        AccountManager.AccountObserver {

    private View mVideoPanel;
    private View mVideoActionPanel;
    private VideoView mVideoView;
    private ProgressBar mVideoLoading;
    private ImageView mPlay;
    private SeekBar mProgressBar;
    private TextView mDuration;
    private ListView mCommentListView;
    /**
     * Starts as the copy from the intent and is replaced by the server copy in requestVideoInfo;
     * its isFav flag decides whether the like button likes or unlikes.
     */
    private VideoInfo mVideoInfo;
    private ImageView mInputEntry;
    private TextView mCommentCount;
    private InputDialogPanel mInputDialogPanel;
    private CommentAdapter mCommentAdapter;
    /**
     * The single list behind mCommentAdapter: a request with offset 0 clears it, later pages
     * append to it, and the user's own new comment is inserted at index 0.
     */
    private List<VideoCommentInfo> mVideoCommentInfos = new ArrayList<VideoCommentInfo>();
    private ImageView mPeakEntry;
    private View mCommentPanel;
    private TextView mPeakCount;
    private View mPeakPanel;
    private ImageView mShareEntry;
    private TextView mShareCount;
    private View mSharePanel;
    private WaitingDialog mWaitingDialog;
    /**
     * Paging cursor returned by the server; 0 asks for the first page, and a value of 0 or less
     * after a response means there are no more pages.
     */
    private int mOffsetId;
    private BottomMore mBottomMore;
    /**
     * Becomes true in onPrepared; until then the play button ignores taps that would start
     * playback.
     */
    private boolean mIsVideoPrepared;
    /**
     * Playback position in milliseconds, saved when a call pauses playing video and passed back to
     * seekTo when the call ends.
     */
    private long mCurrentPosition;
    /**
     * Cleared both by onPause and by the idle branch of the phone listener, so at most one restart
     * follows each call.
     */
    private boolean mPausedByCall;

    /**
     * What-code for the delayed message that hides the playback controls.
     */
    private static final int WHAT_HIDE_VIDEO_ACTION_PANEL = 1;
    /**
     * Milliseconds the controls stay visible after they are shown.
     */
    private static final long DELAY_VIDEO_ACTION_PANEL_HIDE = 2000;
    /**
     * What-code for the self-rescheduling progress tick.
     */
    private static final int WHAT_UPDATE_LAPSE = 2;
    /**
     * Milliseconds between progress ticks, matching the one-second units of the seek bar.
     */
    private static final long DELAY_UPDATE_LAPSE = 1000;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_HIDE_VIDEO_ACTION_PANEL:
                    hideVideoActionPanel();
                    break;
                case WHAT_UPDATE_LAPSE:
                    // The player reports milliseconds; dividing by 1000 gives whole seconds to
                    // match the seek bar max set in onPrepared, e.g. 125400 ms becomes 125.
                    int duration = (int) (mVideoView.getDuration() / 1000);
                    int currentPosition = (int) (mVideoView.getCurrentPosition() / 1000);
                    mProgressBar.setProgress(currentPosition);
                    mDuration.setText(String.format("%s/%s",
                            TimeUtils.getExactTimeDescription(currentPosition),
                            TimeUtils.getExactTimeDescription(duration)));
                    // The tick reschedules itself only while the position is short of the
                    // duration, so the loop ends at the end of the video; removing first keeps a
                    // single tick pending.
                    if (mVideoView.getCurrentPosition() < mVideoView.getDuration()) {
                        mHandler.removeMessages(WHAT_UPDATE_LAPSE);
                        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_LAPSE, DELAY_UPDATE_LAPSE);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder title, replaced by bindExtraInfo once the video info is known.
        setTitle("影视标题");
        setContentView(R.layout.video_detail_layout);

        mVideoPanel = findViewById(R.id.video_panel);
        mVideoActionPanel = findViewById(R.id.video_action_panel);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoLoading = (ProgressBar) findViewById(R.id._video_loading);
        mProgressBar = (SeekBar) findViewById(R.id.video_play_seekbar);
        mDuration = (TextView) findViewById(R.id.video_duration);
        mPlay = (ImageView) findViewById(R.id.video_play_button);
        mCommentListView = (ListView) findViewById(R.id.video_comment_list);
        mInputEntry = (ImageView) findViewById(R.id.video_input_icon);
        mCommentCount = (TextView) findViewById(R.id.comment_count);
        mPeakEntry = (ImageView) findViewById(R.id.video_peak_icon);
        mPeakCount = (TextView) findViewById(R.id.peak_count);
        mShareEntry = (ImageView) findViewById(R.id.video_share_icon);
        mShareCount = (TextView) findViewById(R.id.share_count);
        mCommentPanel = findViewById(R.id.input_panel);
        mPeakPanel = findViewById(R.id.peak_panel);
        mSharePanel = findViewById(R.id.share_panel);

        // These clicks reach this activity's onClick, which dispatches on the view id.
        mCommentPanel.setOnClickListener(this);
        mPeakPanel.setOnClickListener(this);
        mSharePanel.setOnClickListener(this);
        mVideoPanel.setOnClickListener(this);
        mPlay.setOnClickListener(this);

        // Tapping the footer loads the next page from the server's cursor.
        mBottomMore = new BottomMore(getLayoutInflater(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestComment(mOffsetId);
            }
        });
        // The footer starts idle; requestComment moves it through started, successful, complete or
        // failed.
        mBottomMore.update(DataRequestStatus.IDLE);

        // The footer is added before setAdapter, because older Android versions throw when a
        // footer is added after the adapter is set.
        mCommentListView.addFooterView(mBottomMore.getView());
        mCommentAdapter = new CommentAdapter(this);
        mCommentListView.setAdapter(mCommentAdapter);
        mCommentListView.setOnItemClickListener(this);

        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here; programmatic setProgress calls from the
                // tick leave the label to handleMessage.
                if (fromUser) {
                    int duration = (int) (mVideoView.getDuration() / 1000);
                    mDuration.setText(String.format("%s/%s",
                            TimeUtils.getExactTimeDescription(progress),
                            TimeUtils.getExactTimeDescription(duration)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the tick while the thumb is dragged, so a pending update cannot move it
                // under the finger.
                mHandler.removeMessages(WHAT_UPDATE_LAPSE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds, so a thumb at 90 seeks to 90000 ms; playback always
                // resumes after a seek, even if it was paused before.
                mVideoView.seekTo(seekBar.getProgress() * 1000);
                mVideoView.start();
                mPlay.setImageResource(R.drawable.icon_pause);
                mHandler.removeMessages(WHAT_UPDATE_LAPSE);
                // Restarts the tick loop that was stopped when the drag began.
                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_LAPSE, DELAY_UPDATE_LAPSE);
            }
        });
        // The launching intent goes through onNewIntent, so a first launch and a relaunch use the
        // same loading path.
        onNewIntent(getIntent());

        // onLogin reloads the details, because the like state depends on the user.
        AccountManager.instance().registerAccountObserver(this);
        SocialManager.instance(this).getSocialService().registerListener(mSnsPostListener);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Call-state events pause and resume playback; onDestroy stops listening with LISTEN_NONE.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // The key must match the one written by startForResult; the later getId call needs
            // this extra to be present.
            mVideoInfo = (VideoInfo) intent.getSerializableExtra("video_info");
            bindExtraInfo(mVideoInfo);
            requestVideoInfo(mVideoInfo.getId(), true);
            // Clears any pending hide so the controls get a full two-second window from now.
            if (mHandler.hasMessages(WHAT_HIDE_VIDEO_ACTION_PANEL)) {
                mHandler.removeMessages(WHAT_HIDE_VIDEO_ACTION_PANEL);
            }
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_VIDEO_ACTION_PANEL, DELAY_VIDEO_ACTION_PANEL_HIDE);
        }
    }

    private void bindExtraInfo(VideoInfo videoInfo) {
        // The counts are shown as plain decimals, e.g. 12 comments shows "12".
        setTitle(mVideoInfo.getTitle());

        mCommentCount.setText(String.format("%d", videoInfo.getCommentcount()));
        mPeakCount.setText(String.format("%d", videoInfo.getLikeCount()));
        mShareCount.setText(String.format("%d", videoInfo.getShareCount()));

        // Only isFav equal to 1 shows the selected icon; any other value shows the normal one.
        mPeakEntry.setImageResource(videoInfo.getIsFav() == 1 ? R.drawable.icon_video_peak_selected
                : R.drawable.icon_video_peak_normal);
    }

    private void connectVideo() {
        // The spinner stays until preparation, buffering progress or a buffering-end event hides
        // it.
        mVideoLoading.setVisibility(View.VISIBLE);
        // The player is configured only inside the codec check callback, so nothing plays before
        // the check finishes.
        VideoCodecChecker.check(this, new VideoCodecChecker.Callback() {
            @Override
            public void onVideoCodecCheckFinished() {
                mVideoView.setVideoURI(Uri.parse(mVideoInfo.getUrl()));
                mVideoView.setVideoQuality(0);
                mVideoView.requestFocus();
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Kept so VideoTakeScreenShotAdapter can grab the current frame.
                        mMediaPlayer = mp;
                        mp.setPlaybackSpeed(1.0f);
                        mIsVideoPrepared = true;
                        mVideoLoading.setVisibility(View.GONE);
                        mPlay.setImageResource(R.drawable.icon_pause);
                        int duration = (int) (mVideoView.getDuration() / 1000);
                        int currentPosition = (int) (mVideoView.getCurrentPosition() / 1000);
                        // The max is set in seconds so the tick, the drag label and the seek
                        // conversion all use the same unit.
                        mProgressBar.setMax(duration);
                        mProgressBar.setProgress(currentPosition);
                        mDuration.setText(String.format("%s/%s",
                                TimeUtils.getExactTimeDescription(currentPosition),
                                TimeUtils.getExactTimeDescription(duration)));
                        // Starts the progress tick loop once the duration is known.
                        mHandler.removeMessages(WHAT_UPDATE_LAPSE);
                        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_LAPSE, DELAY_UPDATE_LAPSE);
                    }
                });
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mVideoLoading.setVisibility(View.GONE);
                    }
                });
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });
                mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // Spinner shown below 4 percent and hidden from 4 up, e.g. 3 shows it and
                        // 4 hides it.
                        mVideoLoading.setVisibility(percent >= 4 ? View.GONE : View.VISIBLE);
                    }
                });
                mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Only the buffering-end event hides the spinner; every info event reports
                        // true.
                        if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                            mVideoLoading.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });
            }
        });
    }

    private void requestComment(final int offsetId) {
        // Puts the footer in its loading state before the request goes out.
        mBottomMore.update(DataRequestStatus.STARTED);
        SelfStudyAPI.requestVideoComments(mVideoInfo.getId(), offsetId, new BaseAPI.APIRequestListener<VideoCommentResult>() {
            @Override
            public void onAPIRequestSuccess(VideoCommentResult videoCommentResult) {
                // Offset 0 means a fresh load, such as after login, so the old comments are
                // dropped before the new page is appended.
                if (offsetId == 0) {
                    mVideoCommentInfos.clear();
                }
                // The next cursor is stored before the page is checked, so a retry or the next tap
                // uses it.
                mOffsetId = videoCommentResult.getExtra().getOffsetId();
                List<VideoCommentInfo> commentInfos = videoCommentResult.getInfos();

                // A null or empty page marks the footer complete without touching the list.
                if (commentInfos != null && commentInfos.size() > 0) {
                    mVideoCommentInfos.addAll(commentInfos);
                    mCommentAdapter.setDatas(mVideoCommentInfos);
                    if (mBottomMore != null) {
                        mBottomMore.update(DataRequestStatus.SUCCESSFUL);
                    }
                } else {
                    if (mBottomMore != null) {
                        mBottomMore.update(DataRequestStatus.COMPLETE);
                    }
                }

                // A cursor of 0 or less ends paging: the footer shows "暂无评论" (no comments yet)
                // when the list is empty, otherwise "没有更多数据" (no more data). For example, a first
                // page of 5 items with cursor 0 goes successful and then complete with "no more
                // data".
                if (mOffsetId <= 0 && mBottomMore != null) {
                    mBottomMore.update(DataRequestStatus.COMPLETE, mVideoCommentInfos.isEmpty() ? "暂无评论" : "没有更多数据");
                }
            }

            @Override
            public void onAPIRequestFail(VideoCommentResult videoCommentResult, String message) {
                // Tapping the failed footer calls requestComment again with the unchanged
                // mOffsetId, so the same page is retried.
                if (mBottomMore != null) {
                    mBottomMore.update(DataRequestStatus.FAILED);
                }
            }
        });
    }

    private void showVideoActionPanel() {
        // Visibility is set before the animation so the slide-in is drawn.
        mVideoActionPanel.setVisibility(View.VISIBLE);
        mVideoActionPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
    }

    private void hideVideoActionPanel() {
        // Pairs with showVideoActionPanel; it runs from the delayed hide message.
        mVideoActionPanel.setVisibility(View.GONE);
        mVideoActionPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
    }

    /**
     * Comment rows react to taps only through the views inside them; the row click itself does
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        // Lets the base activity handle its own views before this switch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.input_panel:
                // Commenting, liking and sharing all proceed only when checkLogin returns true.
                if (AccountManager.instance().checkLogin(this)) {
                    mInputDialogPanel = new InputDialogPanel(this, new InputDialogPanel.OnSendListener() {
                        @Override
                        public void onSend(String text) {
                            // The panel closes before the request, and the typed text is sent
                            // unchanged.
                            mInputDialogPanel.dismiss();
                            SelfStudyAPI.commentVideo(mVideoInfo.getId(), text, new BaseAPI.APIRequestListener<CommentVideoResult>() {
                                @Override
                                public void onAPIRequestSuccess(CommentVideoResult commentVideoResult) {
                                    // Shows the comment count returned by the server rather than
                                    // adding one locally.
                                    mCommentCount.setText(String.format("%d", commentVideoResult.getCommentVideo().getCommentCount()));

                                    UserInfo userInfo = AccountManager.instance().getUserInfo();
                                    VideoCommentInfo videoCommentInfo = new VideoCommentInfo();
                                    videoCommentInfo.setId(commentVideoResult.getCommentVideo().getCommentId());
                                    // The account keeps gender as a string, which must parse as an
                                    // integer here.
                                    videoCommentInfo.setGender(Integer.parseInt(userInfo.getGender()));
                                    videoCommentInfo.setAvatar(userInfo.getAvatar());
                                    videoCommentInfo.setUserId(userInfo.getUserId());
                                    videoCommentInfo.setNickname(userInfo.getNickName());
                                    videoCommentInfo.setContent(text);

                                    // The new comment is inserted locally instead of reloading, so
                                    // mOffsetId and the pages already loaded stay as they are.
                                    mVideoCommentInfos.add(0, videoCommentInfo);
                                    mCommentAdapter.setDatas(mVideoCommentInfos);
                                    mBottomMore.update(DataRequestStatus.COMPLETE, mVideoCommentInfos.isEmpty() ? "暂无评论" : "没有更多数据");

                                    // Tells the caller that counts changed.
                                    setResult(RESULT_OK);
                                }

                                @Override
                                public void onAPIRequestFail(CommentVideoResult commentVideoResult, String message) {
                                    ToastUtils.show(commentVideoResult.getMessage());
                                }
                            });
                        }
                    });
                    mInputDialogPanel.show();
                }
                break;
            case R.id.peak_panel:
                if (AccountManager.instance().checkLogin(this)) {
                    // The current isFav decides the call; each success flips the flag, so the next
                    // tap does the opposite.
                    if (mVideoInfo.getIsFav() == 1) {
                        SelfStudyAPI.unlikeVideo(mVideoInfo.getId(),
                                new BaseAPI.APIRequestListener<LikeResult>() {
                                    @Override
                                    public void onAPIRequestSuccess(LikeResult likeResult) {
                                        mVideoInfo.setIsFav(0);
                                        // The like count shown comes from the server response.
                                        mPeakCount.setText(String.format("%d", likeResult.getLikeInfo().getLikeCount()));
                                        mPeakEntry.setImageResource(R.drawable.icon_video_peak_normal);
                                        setResult(RESULT_OK);
                                    }

                                    @Override
                                    public void onAPIRequestFail(LikeResult likeResult, String message) {
                                        ToastUtils.show(likeResult.getMessage());
                                    }
                                });
                    } else {
                        SelfStudyAPI.likeVideo(mVideoInfo.getId(),
                                new BaseAPI.APIRequestListener<LikeResult>() {
                                    @Override
                                    public void onAPIRequestSuccess(LikeResult likeResult) {
                                        mVideoInfo.setIsFav(1);
                                        mPeakCount.setText(String.format("%d", likeResult.getLikeInfo().getLikeCount()));
                                        mPeakEntry.setImageResource(R.drawable.icon_video_peak_selected);
                                        setResult(RESULT_OK);
                                    }

                                    @Override
                                    public void onAPIRequestFail(LikeResult likeResult, String message) {
                                        ToastUtils.show(likeResult.getMessage());
                                    }
                                });
                    }
                }
                break;
            case R.id.share_panel:
                if (AccountManager.instance().checkLogin(this)) {
                    shareEvent();
                }
                break;
            case R.id.video_panel:
                // Only acts while the controls are hidden; taps while they are visible neither
                // keep them up nor restart the timer.
                if (mVideoActionPanel.getVisibility() == View.GONE) {
                    if (mHandler.hasMessages(WHAT_HIDE_VIDEO_ACTION_PANEL)) {
                        mHandler.removeMessages(WHAT_HIDE_VIDEO_ACTION_PANEL);
                    }
                    showVideoActionPanel();
                    mHandler.sendEmptyMessageDelayed(WHAT_HIDE_VIDEO_ACTION_PANEL, DELAY_VIDEO_ACTION_PANEL_HIDE);
                }
                break;
            case R.id.video_play_button:
                // Pausing also stops the tick, so the seek bar freezes at the paused position.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mPlay.setImageResource(R.drawable.icon_play);
                    mHandler.removeMessages(WHAT_UPDATE_LAPSE);
                } else {
                    // Taps before onPrepared do nothing, because mIsVideoPrepared is still false.
                    if (mIsVideoPrepared) {
                        mVideoView.start();
                        mPlay.setImageResource(R.drawable.icon_pause);
                        mHandler.removeMessages(WHAT_UPDATE_LAPSE);
                        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_LAPSE, DELAY_UPDATE_LAPSE);
                    }
                }
                break;
        }
    }

    private void shareEvent() {
        // Each target first stores mSharemedia, so the post listener's onStart knows which target
        // started.
        VideoShareDialogPanel videoShareDialogPanel = new VideoShareDialogPanel(this, new VideoShareDialogPanel.OnVideoShareListener() {
            @Override
            public void onWeiboShare() {

                mSharemedia = SHARE_MEDIA.SINA;
                SocialManager.instance(VideoDetailActivity.this).share(VideoDetailActivity.this,
                        String.format(SHARE_CONTENT, mVideoInfo.getShareUrl()),
                        new UMImage(VideoDetailActivity.this, mVideoInfo.getCover()),
                        mVideoInfo.getShareUrl(), SHARE_MEDIA.SINA, mSnsPostListener);
            }

            @Override
            public void onQZoneShare() {
                mSharemedia = SHARE_MEDIA.QZONE;
                SocialManager.instance(VideoDetailActivity.this).share(VideoDetailActivity.this,
                        String.format(SHARE_CONTENT, mVideoInfo.getShareUrl()),
                        new UMImage(VideoDetailActivity.this, mVideoInfo.getCover()),
                        mVideoInfo.getShareUrl(), SHARE_MEDIA.QZONE, mSnsPostListener);
            }

            @Override
            public void onWeixinCircleShare() {
                mSharemedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                SocialManager.instance(VideoDetailActivity.this).share(VideoDetailActivity.this,
                        String.format(SHARE_CONTENT, ""),
                        new UMImage(VideoDetailActivity.this, mVideoInfo.getCover()),
                        mVideoInfo.getShareUrl(), SHARE_MEDIA.WEIXIN_CIRCLE, mSnsPostListener);
            }

            @Override
            public void onWeixinFriendShare() {
                mSharemedia = SHARE_MEDIA.WEIXIN;
                // The WeChat friend path registers the post listener again and sets the WeChat
                // title before sendTo.
                SocialManager.instance(VideoDetailActivity.this).getSocialService().registerListener(mSnsPostListener);
                SocialManager.instance(VideoDetailActivity.this).getWXHandler().setTitle("大饭上海话");
                SocialManager.instance(VideoDetailActivity.this).sendTo(VideoDetailActivity.this,
                        mVideoInfo.getShareUrl(),
                        String.format(SHARE_CONTENT, ""),
                        new UMImage(VideoDetailActivity.this, mVideoInfo.getCover()),
                        SHARE_MEDIA.WEIXIN, mSnsPostListener);
            }

            @Override
            public void onQQFriendShare() {
                mSharemedia = SHARE_MEDIA.QQ;
                // QQ uses the share URL as the app website before sending.
                SocialManager.instance(VideoDetailActivity.this).getSocialService().setAppWebSite(SHARE_MEDIA.QQ,
                        mVideoInfo.getShareUrl());
                SocialManager.instance(VideoDetailActivity.this).sendTo(VideoDetailActivity.this,
                        mVideoInfo.getShareUrl(),
                        String.format(SHARE_CONTENT, ""),
                        new UMImage(VideoDetailActivity.this, mVideoInfo.getCover()),
                        SHARE_MEDIA.QQ, mSnsPostListener);
            }
        });
        videoShareDialogPanel.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the SSO handler that matches the request code, so authorization that
        // the share library started in another activity can finish.
        UMSsoHandler ssoHandler = SocialManager.instance(this).getSocialService().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the player that onPause paused.
        mVideoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Open dialogs are closed when the screen pauses so their windows are not left attached.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        if (mInputDialogPanel != null && mInputDialogPanel.isShowing()) {
            mInputDialogPanel.dismiss();
        }
        // A pause clears the call flag, so a call that ends after the screen was left does not
        // restart playback.
        mPausedByCall = false;
        mVideoView.pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the player and drops pending messages so no handler job touches views after
        // destruction.
        mVideoView.stopPlayback();
        mHandler.removeMessages(WHAT_HIDE_VIDEO_ACTION_PANEL);
        mHandler.removeMessages(WHAT_UPDATE_LAPSE);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Undoes the listeners that onCreate registered.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        AccountManager.instance().unregisterAccountObserver(this);
        SocialManager.instance(this).getSocialService().unregisterListener(mSnsPostListener);
    }

    /**
     * Binds each VideoCommentInfo to an avatar and a nickname-colored text line, reusing a view
     * holder kept in the view tag.
     */
    class CommentAdapter extends BaseDataAdapter<VideoCommentInfo> {

        public CommentAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            // Rows are inflated without a parent; the tag set next is what onBindItemView reads
            // back.
            View view = inflater.inflate(R.layout.class_chat_item_layout, null, false);
            view.setTag(new CommentHolder(view));
            return view;
        }

        @Override
        protected void onBindItemView(View viewItem, VideoCommentInfo commentInfo, int position, ViewGroup parent) {
            CommentHolder holder = (CommentHolder) viewItem.getTag();

            // Avatars load as 30 dp squares, with the default avatar used as the placeholder.
            int width = DisplayUtils.dp2px(30);
            ImageCacheUtils.requestImage(holder.mAvatar, commentInfo.getAvatar(), width, width, R.drawable.icon_setting_avatar_default);

            // The line is nickname, colon, content, and the span colors only the nickname, e.g.
            // "Ann" and "hi" give "Ann:hi" with the span over 0 to 3.
            String content = commentInfo.getNickname() + ":" + commentInfo.getContent();
            SpannableString contentSpan = new SpannableString(content);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(-2472881);

            // The text begins with the nickname, so indexOf returns 0 and the span starts at the
            // first character.
            int start = content.indexOf(commentInfo.getNickname());
            int end = start + commentInfo.getNickname().length();
            contentSpan.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Emoji conversion runs after the span is set, on the whole spanned text.
            holder.mContent.setText(EmojiHelper.instance().getExpressionString(getContext(), contentSpan));
        }
    }

    class CommentHolder {
        private ImageView mAvatar;
        private TextView mContent;

        public CommentHolder(View parent) {
            // Views are looked up once per row here, not on every bind.
            mAvatar = (ImageView) parent.findViewById(R.id.class_chat_avatar);
            mContent = (TextView) parent.findViewById(R.id.class_chat_content);
        }
    }


    @Override
    public void onLogin(UserInfo userInfo) {
        // Reloads details and comments without reconnecting the video, since isFav and the
        // comments can differ for the new user.
        requestVideoInfo(mVideoInfo.getId(), false);
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        // Nothing to do.
    }

    @Override
    public void onUserInfoModified(UserInfo userInfo) {
        // Nothing to do.
    }

    private void requestVideoInfo(final int videoId, final boolean connectVideo) {
        // A new waiting dialog is made for each call, including retries.
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.show();
        SelfStudyAPI.requestVideoDetailInfo(videoId, new BaseAPI.APIRequestListener<VideoInfoResult>() {

            @Override
            public void onAPIRequestSuccess(VideoInfoResult videoInfoResult) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // The server copy replaces the intent copy, so later calls use its id, URL, share
                // URL and isFav.
                mVideoInfo = videoInfoResult.getVideoInfo();
                bindExtraInfo(mVideoInfo);

                // Only the first load connects the player; a reload after login leaves playback
                // running.
                if (connectVideo) {
                    connectVideo();
                }

                // Resetting the cursor to 0 makes requestComment clear and refill the list.
                mOffsetId = 0;
                requestComment(mOffsetId);
            }

            @Override
            public void onAPIRequestFail(VideoInfoResult videoInfoResult, String message) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }

                // Shows "提示" (notice) with "获取数据失败，是否重试?" (loading failed, retry?); retry repeats
                // the request with the same id and connect flag, and cancel does nothing.
                DialogUtils.showMessageDialog(VideoDetailActivity.this, "提示", "获取数据失败，是否重试?",
                        "重试", new BaseDialog.OnButtonClickListener<MessageDialog>() {

                            @Override
                            public void onClick(MessageDialog result) {
                                requestVideoInfo(videoId, connectVideo);
                            }
                        }, "取消", null);
            }
        });

    }

    /**
     * The target most recently chosen in shareEvent, read by the post listener's onStart.
     */
    private SHARE_MEDIA mSharemedia;

    private SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
            LogUtils.i("share_debug", "share start");
            // For QQ and QZone the share is recorded when posting starts; other targets are
            // recorded only on a completed post.
            if (mSharemedia == SHARE_MEDIA.QQ
                    || mSharemedia == SHARE_MEDIA.QZONE) {

                requestShareRecord(SelfStudyAPI.convertShareType(mSharemedia));
            }

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int stCode, SocializeEntity socializeEntity) {
            LogUtils.i("share_debug", "share complete:" + stCode);
            // Only status code 200 counts as a completed share worth recording.
            if (stCode == 200) {
                requestShareRecord(SelfStudyAPI.convertShareType(share_media));
            }
        }
    };

    /**
     * Time of the last recorded share; starting at 0 lets the first record through.
     */
    private long mShareStartTime;

    private void requestShareRecord(int shareType) {
        // Records at most one share per second, so an onStart and onComplete pair collapses to
        // one: start at 5000 ms and complete at 5600 ms gives 600, which is dropped.
        if (System.currentTimeMillis() - mShareStartTime > 1000) {
            mShareStartTime = System.currentTimeMillis();
            SelfStudyAPI.shareVideo(mVideoInfo.getId(), shareType, new BaseAPI.APIRequestListener<ShareResult>() {
                @Override
                public void onAPIRequestSuccess(ShareResult shareResult) {
                    LogUtils.i("share_debug", "sharevideo success:" + shareResult.getShareResultInfo().getShareCount());
                    // Shows the share count returned by the server.
                    mShareCount.setText(String.format("%d", shareResult.getShareResultInfo().getShareCount()));
                    setResult(RESULT_OK);
                }

                @Override
                public void onAPIRequestFail(ShareResult shareResult, String message) {
                    LogUtils.i("share_debug", "sharevideo error");
                }
            });
        }
    }


    /**
     * Share text template with one %s slot, filled with the share URL or an empty string.
     */
    private static final String SHARE_CONTENT = "韩语外教纯正发音~%s";

    /**
     * Callers get RESULT_OK in onActivityResult when a comment, like or share succeeded while this
     * screen was open.
     */
    public static void startForResult(Activity activity, VideoInfo videoInfo, int requestId) {
        activity.startActivityForResult(
                new Intent(activity, VideoDetailActivity.class).putExtra("video_info", videoInfo),
                requestId);
    }

    /**
     * Supplies the screenshot library with the current video frame, or null before the player is
     * prepared.
     */
    private class VideoTakeScreenShotAdapter extends UMBaseAdapter {

        @Override
        public Bitmap getBitmap() {
            return mMediaPlayer != null ? mMediaPlayer.getCurrentFrame() : null;
        }
    }

    /**
     * Set in onPrepared; null until the video is prepared.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * A ringing or active call saves the position and pauses playback. When the phone goes idle,
     * playback seeks to the saved position and restarts only if the call paused it while the
     * screen was in the foreground. mCurrentPosition stays 0 until a call has been seen.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                // Ringing and an active call are handled the same way.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mVideoView.isPlaying()) {
                        mPausedByCall = true;
                        mCurrentPosition = mVideoView.getCurrentPosition();
                    }
                    // Pauses even when nothing was playing; the flag and position are set only for
                    // video that was playing.
                    mVideoView.pause();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mPausedByCall) {
                        mPausedByCall = false;
                        // Resumes from the millisecond position saved when the call began.
                        mVideoView.seekTo(mCurrentPosition);
                        mVideoView.start();
                    }
                    break;
            }
        }
    };
}
