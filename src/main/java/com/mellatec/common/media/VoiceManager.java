/*
 * Plays and records AMR voice clips through one shared MediaPlayer and one MediaRecorder held by a
 * process-wide singleton. Remote clips are cached under a per-URL file name in an audio cache
 * folder. play(String) reuses a non-empty cached file, or downloads it on a background task, then
 * hands the file to play(File). Each play or record call first stops what is current, so at most
 * one player and one recorder exist, and starting playback also ends any recording. Recordings go
 * to the same cache folder under names built by getRecordFilePath.
 */
package com.mellatec.common.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.mellatec.common.StoreConfig;
import com.mellatec.common.lib.thread.TaskScheduler;
import com.mellatec.common.lib.utils.DownloadUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.SecurityUtils;

import java.io.File;
import java.io.IOException;

public class VoiceManager {
    private static VoiceManager mInstance;
    private MediaPlayer mMediaPlayer;
    private MediaRecorder mMediaRecorder;

    private File mCacheDir;

    /**
     * Lazily creates the instance with a double check. Only the context passed on the first call
     * decides the cache folder; contexts passed later are ignored.
     */
    public static VoiceManager instance(Context context) {
        if (mInstance == null) {
            synchronized (VoiceManager.class) {
                if (mInstance == null) {
                    mInstance = new VoiceManager(context);
                }
            }
        }
        return mInstance;
    }

    private VoiceManager(Context context) {
        mCacheDir = FileUtils.createFolder(StoreConfig.getExternalAudioCachePath(context));

        // If the folder can't be created, this falls back to a File with an empty path, whose
        // absolute path resolves to the process working directory.
        if (mCacheDir == null) {
            mCacheDir = new File("");
        }

        // The .nomedia marker keeps Android's media scanner from indexing the cached clips.
        FileUtils.createFile(mCacheDir.getAbsolutePath() + File.separator + ".nomedia");

    }

    public String buildVoiceFilePath(String url) {
        // Hashing the URL with MD5 maps a given URL to the same 32-character name every time, so a
        // repeat play finds the earlier download.
        return mCacheDir.getAbsolutePath() + File.separator + SecurityUtils.MD5.get32MD5String(url) + ".amr";
    }

    public void play(String url, final MediaPlayer.OnPreparedListener onPreparedListener, final MediaPlayer.OnCompletionListener onCompletionListener) {
        File localVoiceFile = new File(buildVoiceFilePath(url));

        // A zero-length file is treated as a failed earlier download, so it is deleted and fetched
        // again.
        if (localVoiceFile.exists() && localVoiceFile.length() > 0) {
            play(localVoiceFile, onPreparedListener, onCompletionListener);
        } else {
            localVoiceFile.delete();
            // The download runs on a TaskScheduler task. When the task finishes,
            // onPostExecuteForeground plays the local path without checking the returned string.
            TaskScheduler.execute(new TaskScheduler.Task<String, String>(url) {
                @Override
                protected String onDoInBackground(String inputs) {
                    DownloadUtils.simpleDownload(inputs, localVoiceFile.getAbsolutePath());
                    return localVoiceFile.getAbsolutePath();
                }

                @Override
                protected void onPostExecuteForeground(String result) {
                    play(localVoiceFile, onPreparedListener, onCompletionListener);
                }
            });

        }

    }

    public void play(final File localFile, final MediaPlayer.OnPreparedListener onPreparedListener, final MediaPlayer.OnCompletionListener onCompletionListener) {
        // stop() releases the previous player and also any active recorder.
        stop();

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mMediaPlayer.setDataSource(localFile.getAbsolutePath());
            // prepareAsync returns at once. Playback starts in the prepared callback below, which
            // then forwards to the caller's listener if one was given.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();

                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mp);
                    }
                }
            });
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
        } catch (IOException e) {
            // On a bad data source the error is only printed, no listener is called, and
            // mMediaPlayer keeps the new unprepared player.
            e.printStackTrace();
        }
    }

    /**
     * Works the same way as play(File), but streams straight from the URL with no caching.
     */
    public void playOnline(String url, final MediaPlayer.OnPreparedListener onPreparedListener, final MediaPlayer.OnCompletionListener onCompletionListener) {
        stop();

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();

                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mp);
                    }
                }
            });
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void stopPlay() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            // Stop, reset and release free the native player. Nulling the field lets isPlaying and
            // later stop calls see that nothing is playing.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public String getRecordFilePath(String filename) {
        // A null or empty name maps to record.amr, so unnamed recordings overwrite each other.
        // Otherwise .amr is appended, so "msg1" becomes <cache>/msg1.amr.
        if (TextUtils.isEmpty(filename)) {
            filename = "record.amr";
        }else{
            filename += ".amr";
        }
        return mCacheDir.getAbsolutePath() + File.separator + filename;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void record(String file) {
        // Any earlier recording is stopped and the target file deleted first. MediaRecorder
        // requires the setters below to run in this order (source, format, encoder, output) before
        // prepare.
        stopRecord();

        File recordFile = new File(getRecordFilePath(file));

        recordFile.delete();


        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setOutputFile(recordFile.getAbsolutePath());

        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the recorder is released and cleared, so stopRecord won't call stop on a
            // recorder that never started.
            mMediaRecorder.release();
            mMediaRecorder = null;
            return;
        }
        mMediaRecorder.start();
    }

    public void record() {
        record(null);
    }

    public void stopRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public void stop() {
        stopPlay();
        stopRecord();
    }
}
