// Stand-in for the social SDK's service: entity init, share listeners, sharing, sign-in and platform user
// info, all answered at once on the caller's thread (see UMServiceFactory).
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UMSocialService {

    private final SocializeEntity mEntity;
    private final List<SocializeListeners.SnsPostListener> mListeners = new ArrayList<SocializeListeners.SnsPostListener>();
    private final Map<SHARE_MEDIA, String> mAppWebSites = new HashMap<SHARE_MEDIA, String>();
    private String mShareContent;
    private UMImage mShareMedia;

    UMSocialService(String descriptor) {
        mEntity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return UMServiceFactory.getConfig();
    }

    /**
     * The context is not used and the status is always 200. Both listener calls arrive before this
     * returns, whereas the real SDK fetches the entity from its server.
     */
    public void initEntity(Context context, SocializeListeners.SocializeClientListener listener) {
        if (listener != null) {
            listener.onStart();
            listener.onComplete(200, mEntity);
        }
    }

    public void registerListener(SocializeListeners.SnsPostListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(SocializeListeners.SnsPostListener listener) {
        mListeners.remove(listener);
    }

    public void setAppWebSite(SHARE_MEDIA platform, String url) {
        mAppWebSites.put(platform, url);
    }

    public void setShareContent(String content) {
        mShareContent = content;
    }

    public void setShareMedia(UMImage image) {
        mShareMedia = image;
    }

    /** share through the platform's share page */
    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        // The context is not used. The real SDK opens its share editor with it, but here nothing
        // is shown: the share is recorded and reported to every listener before this returns.
        share(platform, listener);
    }

    /** share straight to the platform (friend shares) */
    public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        // Here this is no different from postShare: both go to share() and ignore the context. In
        // the real SDK, directShare skips the share editor that postShare shows.
        share(platform, listener);
    }

    private void share(SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        Set<SocializeListeners.SnsPostListener> listeners = new LinkedHashSet<SocializeListeners.SnsPostListener>(mListeners);
        if (listener != null) {
            listeners.add(listener);
        }
        for (SocializeListeners.SnsPostListener l : listeners) {
            l.onStart();
        }
        UMSsoHandler handler = getConfig().getSsoHandler(platform);
        String targetUrl = handler != null && handler.getTargetUrl() != null ? handler.getTargetUrl() : mAppWebSites.get(platform);
        UMServiceFactory.Share share = UMServiceFactory.keep(platform, mShareContent,
                mShareMedia == null ? null : mShareMedia.getUrl(), mShareMedia == null ? 0 : mShareMedia.getResId(),
                targetUrl);
        for (SocializeListeners.SnsPostListener l : listeners) {
            l.onComplete(platform, share.outcome, mEntity);
        }
    }

    /** sign-in: "cancelled" unless a test has set an identity for the platform */
    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        UMServiceFactory.Identity identity = UMServiceFactory.identity(platform);
        if (identity == null) {
            listener.onCancel(platform);
            return;
        }
        Bundle value = new Bundle();
        value.putString("uid", identity.uid);
        value.putString("access_token", identity.accessToken);
        listener.onComplete(value, platform);
    }

    /** the signed-in platform user's info; status 200 only after a sign-in with an identity */
    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        UMServiceFactory.Identity identity = UMServiceFactory.identity(platform);
        if (identity == null) {
            listener.onComplete(-101, null);
        } else {
            listener.onComplete(200, new HashMap<String, Object>(identity.info));
        }
    }
}
