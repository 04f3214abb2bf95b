/*
 * Holds one lazily created share service, registering SSO handlers for WeChat friends, WeChat
 * moments, QQ, QZone and Sina on first use; SocialLoginManager calls the same registration. sendTo
 * and share each set a per-platform target URL, then the text and image on the one service, and
 * then call directShare or postShare respectively. Since that content lives on the single shared
 * service, each call replaces what the previous one set.
 */
package com.melmenex.koreanclass.core.module.share;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * 分享: 微信好友/朋友圈, QQ好友/空间, 新浪微博
 */
public class SocialManager {

    static final String DESCRIPTOR_SHARE = "com.umeng.share";

    static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
    static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    private static SocialManager mInstance;

    /**
     * The first caller's application context is kept. Contexts passed in later calls are ignored
     * once the instance exists.
     */
    public static SocialManager instance(Context context) {
        if (mInstance == null) {
            synchronized (SocialManager.class) {
                if (mInstance == null) {
                    mInstance = new SocialManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    private UMSocialService mSocialService;
    private UMWXHandler mWXHandler;
    private UMWXHandler mWXCircleHandler;

    private SocialManager(Context context) {
        mSocialService = UMServiceFactory.getUMSocialService(DESCRIPTOR_SHARE);
        addPlatforms(context);
        // Handlers are fetched after registration. The casts rely on the WeChat entries being
        // UMWXHandler objects, which is what addPlatforms creates.
        mWXHandler = (UMWXHandler) mSocialService.getConfig().getSsoHandler(SHARE_MEDIA.WEIXIN);
        mWXCircleHandler = (UMWXHandler) mSocialService.getConfig().getSsoHandler(SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    /**
     * 注册各平台的SSO, 登录与分享共用
     */
    static void addPlatforms(Context context) {
        // The WeChat handler serves as the marker: if it is present, every platform is taken as
        // registered and nothing is added twice, whether login or sharing called first.
        if (UMServiceFactory.getConfig().getSsoHandler(SHARE_MEDIA.WEIXIN) != null) {
            return;
        }
        new UMWXHandler(context, WEIXIN_APP_ID, WEIXIN_APP_SECRET).addToSocialSDK();
        // A second WeChat handler, flagged with setToCircle(true), is created alongside the plain
        // one used for friends.
        UMWXHandler circleHandler = new UMWXHandler(context, WEIXIN_APP_ID, WEIXIN_APP_SECRET);
        circleHandler.setToCircle(true);
        circleHandler.addToSocialSDK();
        new UMQQSsoHandler(context, QQ_APP_ID, QQ_APP_KEY).addToSocialSDK();
        new QZoneSsoHandler(context, QQ_APP_ID, QQ_APP_KEY).addToSocialSDK();
        new SinaSsoHandler().addToSocialSDK();
    }

    public UMSocialService getSocialService() {
        return mSocialService;
    }

    public UMWXHandler getWXHandler() {
        return mWXHandler;
    }

    /**
     * 发给好友 (微信好友, QQ好友)
     */
    public void sendTo(Activity activity, String targetUrl, String text, UMImage image, SHARE_MEDIA media,
                       SocializeListeners.SnsPostListener listener) {
        setTargetUrl(media, targetUrl);
        // Text and image go onto the shared service just before the post, so a later sendTo or
        // share call replaces them.
        mSocialService.setShareContent(text);
        mSocialService.setShareMedia(image);
        mSocialService.directShare(activity, media, listener);
    }

    /**
     * 分享到朋友圈, 新浪微博, QQ空间
     */
    public void share(Activity activity, String text, UMImage image, String targetUrl, SHARE_MEDIA media,
                      SocializeListeners.SnsPostListener listener) {
        setTargetUrl(media, targetUrl);
        mSocialService.setShareContent(text);
        mSocialService.setShareMedia(image);
        mSocialService.postShare(activity, media, listener);
    }

    private void setTargetUrl(SHARE_MEDIA media, String targetUrl) {
        // The moments handler is used from the stored field rather than looked up. Other media use
        // their registered handler, and a medium with no handler gets no target URL.
        UMSsoHandler handler = media == SHARE_MEDIA.WEIXIN_CIRCLE ? mWXCircleHandler
                : mSocialService.getConfig().getSsoHandler(media);
        if (handler != null) {
            handler.setTargetUrl(targetUrl);
        }
    }
}
