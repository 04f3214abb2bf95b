// Stand-in for the voice channel SDK's ChatSdk (the SDK can't be had): only the type UserService
// keeps in its static field; no member of it is used.
package com.taldelor.service;

public class ChatSdk {
}
