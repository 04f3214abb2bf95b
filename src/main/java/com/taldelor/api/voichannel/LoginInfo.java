/*
 * Holds a user id and a nickname as mutable strings. The no-argument constructor leaves both
 * empty, and the one-argument constructor reuses the id as the nickname.
 */
package com.taldelor.api.voichannel;

public class LoginInfo {
    private String userId = "";
    private String nickname = "";

    public LoginInfo(String userId, String nickname) {
        super();
        this.userId = userId;
        this.nickname = nickname;
    }

    public LoginInfo(String userId) {
        super();
        this.userId = userId;
        // The nickname falls back to the id, so a non-empty id also gives a non-empty nickname.
        this.nickname = this.userId;
    }

    public LoginInfo() {
        super();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

}
