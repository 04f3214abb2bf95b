// Stand-in for the Vitamio video SDK's MediaPlayer: it decodes nothing. Preparing only reaches the
// stream (a failure is reported as an error); the duration is the stream's length at a nominal
// 16000 bytes a second, and while playing a clock (SystemClock.uptimeMillis) moves the position.
package io.vov.vitamio;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MediaPlayer {

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    static final int BYTES_PER_SECOND = 16000;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private long mDuration;
    private boolean mPrepared;
    private boolean mPlaying;
    private long mBasePosition;
    private long mStartedAt;
    private float mSpeed = 1.0f;
    private boolean mReleased;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnInfoListener mOnInfoListener;

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            if (mPlaying && getCurrentPosition() >= mDuration) {
                mBasePosition = mDuration;
                mPlaying = false;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(MediaPlayer.this);
                }
            } else if (mPlaying) {
                scheduleCompletion();
            }
        }
    };

    public void setDataSource(String path) {
        mPath = path;
    }

    /**
     * Reaches the stream on a worker thread; the listeners are called on the main thread.
     */
    public void prepareAsync() {
        final String path = mPath;
        new Thread("vitamio-prepare") {
            @Override
            public void run() {
                long length = -1;
                try {
                    URLConnection connection = new URL(path).openConnection();
                    if (connection instanceof HttpURLConnection
                            && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                        length = -1;
                    } else {
                        length = connection.getContentLengthLong();
                    }
                    connection.getInputStream().close();
                } catch (Exception e) {
                    length = -1;
                }
                final long streamLength = length;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReleased) {
                            return;
                        }
                        if (streamLength <= 0) {
                            if (mOnErrorListener != null) {
                                mOnErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                            }
                            return;
                        }
                        // Unlike the SDK, which reads the duration from the media, this uses the
                        // fixed rate whatever the real bitrate: a 1,600,000-byte stream gives
                        // 1,600,000 * 1000 / 16000 = 100,000 ms.
                        mDuration = streamLength * 1000 / BYTES_PER_SECOND;
                        mPrepared = true;
                        if (mOnBufferingUpdateListener != null) {
                            mOnBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, 100);
                        }
                        if (mOnInfoListener != null) {
                            mOnInfoListener.onInfo(MediaPlayer.this, MEDIA_INFO_BUFFERING_END, 0);
                        }
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(MediaPlayer.this);
                        }
                    }
                });
            }
        }.start();
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void start() {
        if (mPrepared && !mPlaying && mBasePosition < mDuration) {
            mStartedAt = SystemClock.uptimeMillis();
            mPlaying = true;
            scheduleCompletion();
        }
    }

    public void pause() {
        if (mPlaying) {
            mBasePosition = getCurrentPosition();
            mPlaying = false;
            mHandler.removeCallbacks(mCompletion);
        }
    }

    public void stop() {
        pause();
        mBasePosition = 0;
    }

    public void release() {
        stop();
        mReleased = true;
        mPrepared = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seekTo(long msec) {
        mBasePosition = Math.max(0, Math.min(msec, mDuration));
        mStartedAt = SystemClock.uptimeMillis();
        if (mPlaying) {
            scheduleCompletion();
        }
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        if (!mPlaying) {
            return mBasePosition;
        }
        long position = mBasePosition + (long) ((SystemClock.uptimeMillis() - mStartedAt) * mSpeed);
        return Math.min(position, mDuration);
    }

    public void setPlaybackSpeed(float speed) {
        mBasePosition = getCurrentPosition();
        mStartedAt = SystemClock.uptimeMillis();
        mSpeed = speed;
        if (mPlaying) {
            scheduleCompletion();
        }
    }

    /**
     * Nothing is decoded, so there is no frame to give.
     */
    public Bitmap getCurrentFrame() {
        return null;
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        long remaining = (long) ((mDuration - getCurrentPosition()) / mSpeed);
        mHandler.postDelayed(mCompletion, Math.max(0, remaining));
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }
}
