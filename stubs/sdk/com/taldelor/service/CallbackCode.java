// Stand-in for the voice channel SDK's CallbackCode (the SDK can't be had): the codes UserService
// passes to DataCallback.
package com.taldelor.service;

public class CallbackCode {

    public static class ErrorCode {
        public static final int ALSDKErrorMsgCreateToken = 1;
        public static final int ALSDKErrorMsgConnectionTrust = 2;
    }

    public static class MessageCode {
        public static final int ALSDKMsgCreateToken = 101;
        public static final int ALSDKMsgChannelGetMembersInfo = 102;
    }
}
