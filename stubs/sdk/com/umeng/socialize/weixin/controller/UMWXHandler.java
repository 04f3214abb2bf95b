// Stand-in for the social SDK's WeChat handler (friend or, with setToCircle, moments).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private boolean mToCircle;
    private String mTitle;

    /**
     * appId and appSecret are ignored; the SDK's handler uses them to reach WeChat.
     */
    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
        mToCircle = toCircle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public SHARE_MEDIA getPlatform() {
        return mToCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }

    @Override
    public int getRequestCode() {
        return mToCircle ? 10087 : 10086;
    }
}
