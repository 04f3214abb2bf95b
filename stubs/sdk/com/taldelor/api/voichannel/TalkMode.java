// Stand-in for the voice channel SDK's TalkMode (the SDK can't be had): a channel's talk mode, set
// through setChannelTalkMode and reported to every member by notifyChannelTalkMode.
package com.taldelor.api.voichannel;

public enum TalkMode {
    Free,
    ElevatedOnly
}
