/*
 * Gives callers one shared entry point whose methods mostly forward channel, talking and
 * member-control requests to a single ChannelService owned by the instance. joinChannel first
 * decodes a Base64 JSON descriptor into a ChannelJoinInfo before handing it on. startTalking and
 * stopTalking bracket the service call with a monitor that tracks sent voice data, which
 * getCurrentVoiceTrafficSend reads back. setHostAndPort skips the service and writes a static base
 * URL in AppSettings. Listeners registered here are passed straight to the service.
 */
package com.taldelor.api.voichannel;

import android.content.Context;
import android.util.Base64;

import com.taldelor.service.ChannelJoinInfo;
import com.taldelor.service.ChannelService;
import com.taldelor.set.AppSettings;
import com.taldelor.set.MonitorStore;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiChannelAPI {
    private static VoiChannelAPI instance = null;
    private ChannelService service = new ChannelService();

    private VoiChannelAPI() {
        super();
    }

    /**
     * Creates the instance on the first call, and later calls return the same object, so every
     * caller shares one ChannelService.
     */
    public static VoiChannelAPI getInstance() {
        if (instance == null) {
            instance = new VoiChannelAPI();
        }
        return instance;
    }

    public void init(final Context context, final String appKey) {
        service.init(context, appKey);
    }

    public void setHostAndPort(String host, int port) {
        AppSettings.baseUrl = host + ":" + port + "/respApi";
    }

    public void setLoginInfo(LoginInfo userInfo) {
        service.setLoginInfo(userInfo);
    }

    public void requestUserNickname(String[] userIdArray) {
        service.requestUserNickname(userIdArray);
    }

    public void exit() {
        service.exit();
    }

    @Deprecated
    public void joinChannel(String channelInfo) {
        // Joins with a null password.
        joinChannel(channelInfo, null);
    }

    public void joinChannel(String channelInfo, String channelPassword) {
        // If decoding fails this stays empty, so the JSON parse below throws and the error path
        // reports it.
        String decoded = "";
        try {
            decoded = new String(Base64.decode(channelInfo.getBytes("utf-8"),
                    Base64.DEFAULT), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jobj = new JSONObject(decoded);
            ChannelJoinInfo loginInfo = new ChannelJoinInfo();
            // serverId and roomId are required. A missing or non-integer value throws
            // JSONException and ends in the error notification.
            loginInfo.serverId = jobj.getInt("serverId");
            loginInfo.roomId = jobj.getInt("roomId");
            loginInfo.password = channelPassword;
            // The address fields are copied only when all three keys are present. Otherwise
            // ChannelJoinInfo keeps whatever values it already holds for them.
            if (jobj.has("ip") && jobj.has("port") && jobj.has("udpPort")) {
                loginInfo.ip = jobj.getString("ip");
                loginInfo.port = jobj.getInt("port");
                loginInfo.udpPort = jobj.getInt("udpPort");
            }
            service.joinChannel(loginInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure is reported through the service as ErrorUnknown with code 999.
            service.notifyError(999,
                    ErrorType.ErrorUnknown);
        }
    }

    public void exitChannel() {
        service.exitChannel();
    }

    public void kickMember(String userID) {
        service.kickMember(userID);
    }

    public void startTalking() {
        // The voice-send monitor is started with a value of 0 before the service starts talking.
        MonitorStore.getMonitor("monitor.single_voice_data_send").start(0l);
        service.startTalking();
    }

    public void stopTalking() {
        service.stopTalking();
        // The monitor is stopped only after the service stops talking, so it spans the whole
        // sending period.
        MonitorStore.getMonitor("monitor.single_voice_data_send").stop();
    }

    public long getCurrentVoiceTrafficSend() {
        // A null monitor value gives 0. Any other value is cast to Long, so a value of another
        // type would throw ClassCastException.
        Object o = MonitorStore.getMonitor("monitor.single_voice_data_send").getValue();
        if (o == null)
            return 0;
        return ((Long)o).longValue();
    }

    public void unsilence(String userid) {
        service.unsilence(userid);
    }

    public void silence(String userid) {
        service.silence(userid);
    }

    public void mute() {
        service.mute();
    }

    public void restore() {
        service.restore();
    }

    public void elevate(String userid) {
        service.elevate(userid);
    }

    public void demote(String userid) {
        service.demote(userid);
    }

    public void setChannelTalkMode(TalkMode talkmode) {
        service.setChannelTalkMode(talkmode);
    }

    public void addListener(VoiChannelAPIListener listener) {
        service.addListener(listener);
    }

    public boolean removeListener(VoiChannelAPIListener listener) {
        return service.removeListener(listener);
    }

    public boolean removeAllListeners() {
        return service.removeAllListeners();
    }

}
