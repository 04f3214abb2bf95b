// Stand-in for the social SDK's SSO handler base: one platform, its request code, its share target URL.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

public abstract class UMSsoHandler {

    private String mTargetUrl;

    public abstract SHARE_MEDIA getPlatform();

    public abstract int getRequestCode();

    public void addToSocialSDK() {
        UMServiceFactory.getConfig().setSsoHandler(this);
    }

    public void setTargetUrl(String url) {
        mTargetUrl = url;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    /** the stand-in's sign-in answers at once, so no platform screen returns here */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
