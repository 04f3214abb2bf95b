// Stand-in for the voice channel SDK's DataCallback (the SDK can't be had): how UserService hands
// the voice API's answers back (codes from CallbackCode).
package com.taldelor.service;

public interface DataCallback {

    void onError(int code, Object extra);

    void onMessage(int code, Object payload);
}
