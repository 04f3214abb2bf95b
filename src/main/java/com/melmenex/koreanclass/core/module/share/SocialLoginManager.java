/*
 * Runs a two-step third-party login. doOauthVerify authorizes on the chosen platform, then
 * getPlatformInfo fetches that platform's profile. Only when both steps succeed is a
 * SocialLoginInfo built and passed to the listener. Every failure or cancel path only shows a
 * toast and never reaches the listener. SocialLoginInfo turns each platform's differently keyed
 * profile map into one set of user id, SNS type, gender, avatar, nickname and token.
 */
package com.melmenex.koreanclass.core.module.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.mellatec.common.lib.utils.ToastUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

/**
 * 第三方登录: 授权后取平台的用户信息
 */
public class SocialLoginManager {

    /**
     * A service descriptor kept separate from SocialManager's share service.
     */
    private static final String DESCRIPTOR_LOGIN = "com.umeng.login";

    private UMSocialService mUMSocialService;

    public SocialLoginManager(Activity activity) {
        mUMSocialService = UMServiceFactory.getUMSocialService(DESCRIPTOR_LOGIN);
        // Registers the SSO handlers that login shares with sharing. The call does nothing once a
        // WeChat handler is already registered.
        SocialManager.addPlatforms(activity.getApplicationContext());
    }

    public UMSocialService getUMSocialService() {
        return mUMSocialService;
    }

    public void login(final Activity activity, SHARE_MEDIA media, final OnLoginCompleteListener listener) {
        mUMSocialService.doOauthVerify(activity, media, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(Bundle value, final SHARE_MEDIA platform) {
                // A null Bundle or a missing uid counts as a failed authorization. The token read
                // afterwards may still be null.
                final String uid = value == null ? null : value.getString("uid");
                if (TextUtils.isEmpty(uid)) {
                    ToastUtils.show("授权失败");
                    return;
                }
                final String token = value.getString("access_token");
                // The profile request starts only after authorization succeeds. The uid, the token
                // and the platform from the first step are carried into its callback through final
                // locals.
                mUMSocialService.getPlatformInfo(activity, platform, new SocializeListeners.UMDataListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(int status, Map<String, Object> info) {
                        // Only status 200 together with a non-null map is accepted; anything else
                        // shows the failure toast.
                        if (status != 200 || info == null) {
                            ToastUtils.show("获取用户信息失败");
                            return;
                        }
                        // A null listener is allowed; a successful login then has no visible
                        // result.
                        if (listener != null) {
                            listener.onLoginComplete(new SocialLoginInfo(platform, uid, token, info));
                        }
                    }
                });
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                ToastUtils.show("授权失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                ToastUtils.show("授权取消");
            }
        });
    }

    public interface OnLoginCompleteListener {
        void onLoginComplete(SocialLoginInfo info);
    }

    public static class SocialLoginInfo {
        private String mUserId;
        private int mSNSType;
        private int mGender;
        private String mAvatar;
        private String mNickName;
        private String mToken;

        /**
         * The platform decides which keys are read. WeChat uses openid, nickname, headimgurl and
         * sex; every other platform uses screen_name, profile_image_url and gender. Any platform
         * other than WEIXIN or QQ is typed as Sina.
         */
        SocialLoginInfo(SHARE_MEDIA platform, String uid, String token, Map<String, Object> info) {
            mUserId = uid;
            mToken = token;
            if (SHARE_MEDIA.WEIXIN == platform) {
                // 微信: openid, nickname, headimgurl, sex (1 男 2 女)
                mSNSType = AccountAPI.SNS_TYPE_WEIXIN;
                if (info.get("openid") != null) {
                    // WeChat's openid, when present, replaces the uid from authorization;
                    // otherwise that uid is kept.
                    mUserId = String.valueOf(info.get("openid"));
                }
                mNickName = string(info.get("nickname"));
                mAvatar = string(info.get("headimgurl"));
                // Only sex 1 gives male. Missing values (which become "") and 2 give female. A
                // Double 1.0 becomes "1" through number() and so counts as male.
                mGender = "1".equals(number(info.get("sex"))) ? UserInfo.GENDER_MALE : UserInfo.GENDER_FEMALE;
            } else {
                // QQ 与 新浪: screen_name, profile_image_url, gender ("男" 或 1)
                mSNSType = SHARE_MEDIA.QQ == platform ? AccountAPI.SNS_TYPE_QQ : AccountAPI.SNS_TYPE_SINA;
                mNickName = string(info.get("screen_name"));
                mAvatar = string(info.get("profile_image_url"));
                String gender = number(info.get("gender"));
                // Accepts both text and numeric gender: "男", 1 or 1.0 is male, while 0, "女" or an
                // absent value gives female.
                mGender = "男".equals(gender) || "1".equals(gender) ? UserInfo.GENDER_MALE : UserInfo.GENDER_FEMALE;
            }
        }

        private static String string(Object value) {
            // Null becomes "", so the nickname and avatar are never null.
            return value == null ? "" : String.valueOf(value);
        }

        /**
         * Collapses any Number to its int text, so 1, 1L and 1.0 all equal "1", and 1.9 truncates
         * to "1". Non-numbers go through string().
         */
        private static String number(Object value) {
            if (value instanceof Number) {
                return String.valueOf(((Number) value).intValue());
            }
            return string(value);
        }

        public String getUserId() {
            return mUserId;
        }

        public int getSNSType() {
            return mSNSType;
        }

        public int getGender() {
            return mGender;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public String getNickName() {
            return mNickName;
        }

        public String getToken() {
            return mToken;
        }
    }
}
