/*
 * Receives voice-channel events. Implementations are registered through VoiChannelAPI.addListener,
 * which hands them to the service. Results of join, exit and exit-channel arrive as booleans, and
 * member and talking changes carry the affected user id. Nicknames and member types arrive as maps
 * keyed by user id.
 */
package com.taldelor.api.voichannel;

import java.util.Map;

public interface VoiChannelAPIListener {

    public abstract void onJoinChannel(boolean result);

    public abstract void onError(ErrorType errType);

    public abstract void onExit(boolean result);

    public abstract void onGetUserNickname(
            Map<String, String> userId_nickname_map);

    public abstract void onGetChannelMember(String userID);

    public abstract void onExitChannel(boolean result);

    public abstract void onRemoveChannelMember(String userID);

    public abstract void onStartTalking(String userID);

    public abstract void onStopTalking(String userID);

    public abstract void onSilencedStateChanged(boolean silenced, String userID);

    public abstract void onMuteStateChanged(boolean muted);

    public abstract void onChannelRemoved();

    public abstract void notifyChannelTalkMode(TalkMode talkmode);

    public abstract void notifyChannelMemberTypes(
            Map<String, MemberType> userid_type_map);

}
