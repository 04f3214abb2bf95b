/*
 * Runs audio playback in a bound Android service. Clients call through the binder returned by
 * onBind, which forwards to the public methods here. A PlayList picks the current item, startPlay
 * builds a fresh MediaPlayer for it, and each status change is sent out as a broadcast carrying
 * the new PlayStatus code. A partial wake lock is held from onCreate to onDestroy. A phone-state
 * listener pauses playback during calls and resumes it afterward. Only one MediaPlayer is kept at
 * a time, and each start first releases the previous one.
 */
package com.melmenex.koreanclass.core.module.playserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayService extends Service {
    public static final String ACTION_PLAY_SERVICE = "com.melmenex.koreanclass.playservice";
    public static final String ACTION_PLAY_STATUS_CHANGED = "play_status_changed";
    public static final String ACTION_PLAY_MODE_CHANGED = "play_mode_changed";
    public static final String ACTION_PLAY_META_CHANGED = "play_meta_changed";
    public static final String ACTION_PLAY_PREPARED = "play_prepared";

    public static final String PARAM_PLAY_MODE = "play_mode";
    public static final String PARAM_PLAY_STATUS = "play_status";
    public static final String PARAM_PLAY_META = "play_meta";


    /**
     * Null when nothing is loaded; replaced by startPlay and playFile and released by stopPlay.
     */
    private MediaPlayer mMediaPlayer;
    private int mPlayStatus = PlayStatus.PLAY_STATUS_IDLE;
    private int mCurrentPosition = 0;
    private PowerManager.WakeLock mWakeLock;

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    onPhoneInterrupt();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    onPhoneIdleEvent();
                    break;
            }
        }
    };

    /**
     * Set only when a call interrupted active playback, so the idle event resumes only what the
     * call paused and not playback the user paused.
     */
    private boolean mNeedToResumeMediaPlayerAfterCalling = false;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so the single release in onDestroy frees it.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registration is undone with LISTEN_NONE in onDestroy.
        manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mPlayList = new PlayList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayServiceStub(this);
    }

    /**
     * RINGING followed by OFFHOOK reaches here twice: the first call pauses and sets the flag, so
     * the second does nothing.
     */
    private void onPhoneInterrupt() {
        if (!mNeedToResumeMediaPlayerAfterCalling
                && mMediaPlayer != null
                && mPlayStatus == PlayStatus.PLAY_STATUS_PLAY) {
            mNeedToResumeMediaPlayerAfterCalling = true;
            pausePlay();
        }
    }

    private void onPhoneIdleEvent() {
        if (mNeedToResumeMediaPlayerAfterCalling) {
            mNeedToResumeMediaPlayerAfterCalling = false;
            resumePlay();
        }
    }

    private void startPlay() {
        // Releases any earlier player first so two players never run at once. A position outside
        // the list makes getPlaying return null and ends in ERROR.
        stopPlay();
        MediaItem mediaItem = mPlayList.getPlaying();
        if (mediaItem != null && !TextUtils.isEmpty(mediaItem.getPath())) {
            // Listeners learn the new item before preparing starts, even if preparing later fails.
            sendBroadcast(new Intent(PlayService.ACTION_PLAY_META_CHANGED)
                    .putExtra(PlayService.PARAM_PLAY_META, (Parcelable) mediaItem));
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                setPlayStatus(PlayStatus.PLAY_STATUS_PREPARE);
                mMediaPlayer.setDataSource(mediaItem.getPath());
                // Preparation runs asynchronously. Playback starts in the prepared callback, which
                // also broadcasts ACTION_PLAY_PREPARED before moving the status to PLAY.
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        sendBroadcast(new Intent(PlayService.ACTION_PLAY_PREPARED));
                        mMediaPlayer.start();
                        setPlayStatus(PlayStatus.PLAY_STATUS_PLAY);
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setPlayStatus(PlayStatus.PLAY_STATUS_COMPLETE);
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        setPlayStatus(PlayStatus.PLAY_STATUS_ERROR);
                        // Returning false tells MediaPlayer the error was not handled, so it goes
                        // on to call the completion listener and ERROR is followed by COMPLETE.
                        return false;
                    }
                });
            } catch (Exception e) {
                setPlayStatus(PlayStatus.PLAY_STATUS_ERROR);
            }
        } else {
            setPlayStatus(PlayStatus.PLAY_STATUS_ERROR);
        }
    }

    /**
     * Does nothing when there is no player or the player is already playing. Otherwise it
     * continues from where pause left the player.
     */
    public void resumePlay() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setPlayStatus(PlayStatus.PLAY_STATUS_PLAY);
        }
    }

    public void pausePlay() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
            setPlayStatus(PlayStatus.PLAY_STATUS_PAUSE);
        }
    }

    public void stopPlay() {
        if (mMediaPlayer != null) {
            // stop, reset and release free the player's resources. The field is nulled so later
            // calls see no player, and IDLE is broadcast only when a player existed.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            setPlayStatus(PlayStatus.PLAY_STATUS_IDLE);
        }
    }

    /**
     * Because PlayList clamps, next on the last item restarts that same item from the beginning,
     * and prev on the first item restarts the first.
     */
    public void next() {
        mPlayList.next();
        startPlay();
    }

    public void prev() {
        mPlayList.prev();
        startPlay();
    }

    /**
     * Position is in milliseconds. The player is started after seeking, so seeking while paused
     * also resumes playback.
     */
    public void seek(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
            mMediaPlayer.start();
            setPlayStatus(PlayStatus.PLAY_STATUS_PLAY);
        }
    }

    /**
     * Trusts the player only after preparation. A status above PREPARE covers PLAY through
     * COMPLETE, while IDLE, PREPARE and ERROR (-1) fall back to the item's stored duration, or 0
     * with no item.
     */
    public int duration() {
        int duration;
        if (mPlayStatus > PlayStatus.PLAY_STATUS_PREPARE && mMediaPlayer != null
                && mMediaPlayer.getDuration() > 0) {
            duration = mMediaPlayer.getDuration();
        } else {
            MediaItem mediaItem = mPlayList.getPlaying();
            duration = mediaItem != null ? mediaItem.getDuration() : 0;
        }
        return duration;
    }

    /**
     * Milliseconds from the player, or 0 when no player exists.
     */
    public int getPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void setPlayStatus(int status) {
        mPlayStatus = status;
        sendBroadcast(new Intent(ACTION_PLAY_STATUS_CHANGED).putExtra(PARAM_PLAY_STATUS, status));
    }

    public int getPlayStatus() {
        return mPlayStatus;
    }

    /**
     * Plays a single path outside the play list. No meta or prepared broadcast is sent and the
     * list position stays where it was, so getPlayingMedia still reports the list item.
     */
    public void playFile(String path) {
        stopPlay();
        if (TextUtils.isEmpty(path)) {
            setPlayStatus(PlayStatus.PLAY_STATUS_ERROR);
        } else {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                setPlayStatus(PlayStatus.PLAY_STATUS_PREPARE);
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mMediaPlayer.start();
                        setPlayStatus(PlayStatus.PLAY_STATUS_PLAY);
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setPlayStatus(PlayStatus.PLAY_STATUS_COMPLETE);
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        setPlayStatus(PlayStatus.PLAY_STATUS_ERROR);
                        return false;
                    }
                });
            } catch (Exception e) {
                setPlayStatus(PlayStatus.PLAY_STATUS_ERROR);
            }
        }

    }

    private PlayList mPlayList;

    /**
     * No range check here; a position outside the list leads startPlay to ERROR.
     */
    public void playPosition(int position) {
        mPlayList.setPlayPosition(position);
        startPlay();
    }

    public void playList(MediaItem[] mediaItems, int position) {
        // Arrays.asList gives a fixed-size list that would throw on clear, so it is copied into an
        // ArrayList that a later update can clear.
        mPlayList.update(new ArrayList<>(Arrays.asList(mediaItems)));
        mPlayList.setPlayPosition(position);
        startPlay();
    }

    public int getPlayListLength() {
        return mPlayList.getMediaItems().size();
    }

    /**
     * Only stored in the play list and broadcast; playback already in progress is not touched.
     */
    public void setPlayMode(int mode) {
        mPlayList.setPlayMode(mode);
        sendBroadcast(new Intent(ACTION_PLAY_MODE_CHANGED)
                .putExtra(PARAM_PLAY_MODE, mode));
    }

    public int getPlayMode() {
        return mPlayList.getPlayMode();
    }

    /**
     * 0 stands for no current item.
     */
    public long getPlayingMediaId() {
        MediaItem mediaItem = mPlayList.getPlaying();
        return mediaItem == null ? 0 : mediaItem.getId();
    }

    public MediaItem getPlayingMedia() {
        return mPlayList.getPlaying();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops listening for calls first so no pause or resume arrives during teardown, then
        // releases the player, then the wake lock.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        stopPlay();
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
