// Stand-in for the voice channel SDK's MemberType (the SDK can't be had): a member's rank, changed
// through elevate / demote and reported by notifyChannelMemberTypes.
package com.taldelor.api.voichannel;

public enum MemberType {
    Normal,
    Elevated
}
