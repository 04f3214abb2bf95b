// Stand-in for the voice channel SDK's ErrorType (the SDK can't be had): the error kinds given to
// VoiChannelAPIListener.onError. The stand-in reports every failure as ErrorUnknown.
package com.taldelor.api.voichannel;

public enum ErrorType {
    ErrorUnknown
}
