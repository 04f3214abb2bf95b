// Stand-in for the voice channel SDK's ChannelJoinInfo (the SDK can't be had): where and which room
// ChannelService.joinChannel joins, decoded by VoiChannelAPI from the Base64 room id.
package com.taldelor.service;

public class ChannelJoinInfo {
    public int serverId;
    public int roomId;
    public String password;
    public String ip;
    public int port;
    public int udpPort;
}
