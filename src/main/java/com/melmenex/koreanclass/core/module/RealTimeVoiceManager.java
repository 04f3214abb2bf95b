/*
 * Wraps one shared VoiChannelAPI object behind a lazily created process-wide singleton so the rest
 * of the app reaches the voice channel through a single access point. Every public method forwards
 * straight to the same method on the wrapped object, so listener registration, channel membership,
 * member moderation and talking state all live inside that library object rather than here.
 */
package com.melmenex.koreanclass.core.module;

import android.content.Context;

import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.api.voichannel.VoiChannelAPIListener;

public class RealTimeVoiceManager {

    private static RealTimeVoiceManager mInstance;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer test from each building an instance.
     */
    public static RealTimeVoiceManager instance() {

        if (mInstance == null) {

            synchronized (RealTimeVoiceManager.class) {

                if (mInstance == null) {

                    mInstance = new RealTimeVoiceManager();
                }
            }
        }

        return mInstance;
    }

    private VoiChannelAPI mVoiChannelAPI;

    /**
     * Takes the library's own shared instance, so every call below reaches that one VoiChannelAPI
     * object.
     */
    private RealTimeVoiceManager() {
        mVoiChannelAPI = VoiChannelAPI.getInstance();
    }

    /**
     * Passes the application key to the library along with the given context.
     */
    public void init(Context context) {
        mVoiChannelAPI.init(context, "YOUR_VOICHANNEL_APP_KEY");
    }

    public void addListener(VoiChannelAPIListener listener) {
        mVoiChannelAPI.addListener(listener);
    }

    public void removeListener(VoiChannelAPIListener listener) {
        mVoiChannelAPI.removeListener(listener);
    }

    public void removeAllListeners() {
        mVoiChannelAPI.removeAllListeners();
    }

    public void demote(String memberId) {
        mVoiChannelAPI.demote(memberId);
    }

    public void elevate(String memberId) {
        mVoiChannelAPI.elevate(memberId);
    }

    public void setChannelTalkMode(TalkMode mode) {
        mVoiChannelAPI.setChannelTalkMode(mode);
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        mVoiChannelAPI.setLoginInfo(loginInfo);
    }

    public void silence(String memberId) {
        mVoiChannelAPI.silence(memberId);
    }

    public void unsilence(String memberId) {
        mVoiChannelAPI.unsilence(memberId);
    }

    public void startTalking() {
        mVoiChannelAPI.startTalking();
    }

    public void stopTalking() {
        mVoiChannelAPI.stopTalking();
    }

    public void exit() {
        mVoiChannelAPI.exit();
    }

    public void exitChannel() {
        mVoiChannelAPI.exitChannel();
    }

    public long getCurrentVoiceTrafficSend() {
        return mVoiChannelAPI.getCurrentVoiceTrafficSend();
    }

    /**
     * Joins with the given channel id; the second argument is always the empty string.
     */
    public void joinChannel(String id) {
        mVoiChannelAPI.joinChannel(id, "");
    }

    public void kickMember(String memberId) {
        mVoiChannelAPI.kickMember(memberId);
    }

    public void mute() {
        mVoiChannelAPI.mute();
    }

    public void restore() {
        mVoiChannelAPI.restore();
    }

    public void requestUserNickname(String[] useridList) {
        mVoiChannelAPI.requestUserNickname(useridList);
    }
}
