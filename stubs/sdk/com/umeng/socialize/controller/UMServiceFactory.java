// Stand-in for the social SDK's service factory. No platform app is here: sign-in answers "cancelled"
// unless a test has set an identity for the platform; shares are kept (shares()) and report the outcome
// a test may set (200 by default).
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMServiceFactory {

    /** one signed-in platform account: what the authorization and the user-info calls answer */
    public static class Identity {
        public final String uid;
        public final String accessToken;
        public final Map<String, Object> info;

        public Identity(String uid, String accessToken, Map<String, Object> info) {
            this.uid = uid;
            this.accessToken = accessToken;
            this.info = info;
        }
    }

    /** what one share sent */
    public static class Share {
        public final SHARE_MEDIA platform;
        public final String content;
        public final String imageUrl;
        public final int imageResId;
        public final String targetUrl;
        public final int outcome;

        Share(SHARE_MEDIA platform, String content, String imageUrl, int imageResId, String targetUrl, int outcome) {
            this.platform = platform;
            this.content = content;
            this.imageUrl = imageUrl;
            this.imageResId = imageResId;
            this.targetUrl = targetUrl;
            this.outcome = outcome;
        }
    }

    private static final Map<String, UMSocialService> SERVICES = new HashMap<String, UMSocialService>();
    private static final Map<SHARE_MEDIA, Identity> IDENTITIES = new HashMap<SHARE_MEDIA, Identity>();
    private static final List<Share> SHARES = new ArrayList<Share>();
    private static final SocializeConfig CONFIG = new SocializeConfig();
    private static int sShareOutcome = 200;

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = SERVICES.get(descriptor);
        if (service == null) {
            service = new UMSocialService(descriptor);
            SERVICES.put(descriptor, service);
        }
        return service;
    }

    public static SocializeConfig getConfig() {
        return CONFIG;
    }

    /** test hook: the account a sign-in on this platform answers with; null = cancelled again */
    public static synchronized void setIdentity(SHARE_MEDIA platform, Identity identity) {
        if (identity == null) {
            IDENTITIES.remove(platform);
        } else {
            IDENTITIES.put(platform, identity);
        }
    }

    static synchronized Identity identity(SHARE_MEDIA platform) {
        return IDENTITIES.get(platform);
    }

    /** test hook: the status code later shares report */
    public static synchronized void setShareOutcome(int code) {
        sShareOutcome = code;
    }

    static synchronized Share keep(SHARE_MEDIA platform, String content, String imageUrl, int imageResId,
                                   String targetUrl) {
        Share share = new Share(platform, content, imageUrl, imageResId, targetUrl, sShareOutcome);
        SHARES.add(share);
        return share;
    }

    public static synchronized List<Share> shares() {
        return new ArrayList<Share>(SHARES);
    }
}
