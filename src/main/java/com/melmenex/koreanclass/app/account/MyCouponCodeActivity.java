/*
 * Shows the logged-in user's invite code, or a no-code panel when the code is empty, and lets the
 * user share the code to social platforms. The hint text is filled later by a StartupAPI callback
 * with two amounts from the startup info. Sharing goes through SocialManager, with one handler per
 * platform in a share dialog. Every handler passes mSnsPostListener, which onCreate registers and
 * onDestroy unregisters. onActivityResult passes results to the SSO handler registered for the
 * request code.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.StartupAPI;
import com.melmenex.koreanclass.core.data.StartupResult;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.share.SocialManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.VideoShareDialogPanel;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * @ClassName: MyCouponCodeActivity
 * @Description: 我的邀请码，展示并分享邀请码
 */
public class MyCouponCodeActivity extends StickActionBarActivity {
    /**
     * Site address that the QQ friend share sets as the app website.
     */
    private static final String OFFICIAL_SET = "http://www.koreanclass.example";
    /**
     * Share text for Weibo and QZone: the first %s takes the code, and the second receives an
     * empty string.
     */
    private static final String SHARE_CONTENT = "妈妈再也不担心我听不懂韩语了！生活实用韩语速成班邀请码%s, 立省学费%s";
    /**
     * Hint template: the first %s gets getInViteMoney() and the second getProxyPrice(), both from
     * the startup callback.
     */
    private static final String INTRO_CONTENT = "您可以把它分享给朋友/同事/同学，当他们报名课程的时候，输入您提供的邀请码，可以立即减免%s元，同时您将在一个星期后得到%s元的推荐奖励";

    private View mNoCouponPanel;
    private View mCouponPanel;
    private TextView mCouponCode;
    private TextView mHint;
    private Button mCouponShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的邀请码");
        setContentView(R.layout.my_coupon_code_layout);
        mNoCouponPanel = findViewById(R.id.no_coupon_code_panel);
        mCouponPanel = findViewById(R.id.coupon_panel);
        mCouponCode = (TextView) findViewById(R.id.coupon_code);
        mCouponShare = (Button) findViewById(R.id.coupon_share);
        mHint = (TextView) findViewById(R.id.coupon_hint);

        // The no-code panel starts hidden, and the branch below picks which panel shows. INVISIBLE
        // keeps each panel's layout space.
        mNoCouponPanel.setVisibility(View.INVISIBLE);
        mCouponShare.setOnClickListener(this);
        String code = AccountManager.instance().getUserInfo().getInviteCode();
        // A null or empty invite code shows the no-code panel instead of the code.
        if (TextUtils.isEmpty(code)) {
            mCouponPanel.setVisibility(View.INVISIBLE);
            mNoCouponPanel.setVisibility(View.VISIBLE);
        } else {
            mCouponPanel.setVisibility(View.VISIBLE);
            mNoCouponPanel.setVisibility(View.INVISIBLE);
            mCouponCode.setText(code);
        }
        // The hint keeps its layout text until this callback arrives.
        StartupAPI.startup(new StartupAPI.RequestCallback<StartupResult.StartupInfo>() {
            @Override
            public void onRequestFinished(StartupResult.StartupInfo startupInfo) {
                mHint.setText(String.format(INTRO_CONTENT, startupInfo.getInViteMoney(), startupInfo.getProxyPrice()));
            }
        });
        // Registered once here and removed in onDestroy with the same listener instance.
        SocialManager.instance(this).getSocialService().registerListener(mSnsPostListener);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.coupon_share) {
            // The code is read from AccountManager again at click time, not from the text view.
            final String code = AccountManager.instance().getUserInfo().getInviteCode();
            VideoShareDialogPanel ds = new VideoShareDialogPanel(this, new VideoShareDialogPanel.OnVideoShareListener() {

                @Override
                public void onWeixinFriendShare() {
                    String url = String.format("http://www.koreanclass.example/?s=%s", "weixinhaoyou");
                    // Registers the listener again before sharing, and also passes it to sendTo.
                    SocialManager.instance(MyCouponCodeActivity.this).getSocialService().registerListener(mSnsPostListener);
                    // 微信好友
                    SocialManager.instance(MyCouponCodeActivity.this).getWXHandler().setTitle("大饭上海话");
                    SocialManager
                            .instance(MyCouponCodeActivity.this)
                            .sendTo(MyCouponCodeActivity.this, url, String.format("上海话在线学习速成班邀请码%s，立省学费", code, ""),
                                    new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share), SHARE_MEDIA.WEIXIN, mSnsPostListener);
                }

                @Override
                public void onWeixinCircleShare() {
                    // The share URLs differ only in the s query value.
                    String url = String.format("http://www.koreanclass.example/?s=%s", "weixinpyq");
                    SocialManager.instance(MyCouponCodeActivity.this).getSocialService().registerListener(mSnsPostListener);

                    // 微信朋友圈
                    SocialManager
                            .instance(MyCouponCodeActivity.this)
                            .share(MyCouponCodeActivity.this, String.format("上海话在线学习速成班邀请码%s，立省学费", code),
                                    new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share), url, SHARE_MEDIA.WEIXIN_CIRCLE,
                                    mSnsPostListener);
                }

                @Override
                public void onWeiboShare() {
                    String url = String.format("http://www.koreanclass.example/?s=%s", "weibo");
                    // Weibo and QZone format SHARE_CONTENT with an empty amount and call share()
                    // rather than sendTo().
                    SocialManager.instance(MyCouponCodeActivity.this).share(MyCouponCodeActivity.this,
                            String.format(SHARE_CONTENT, code, ""), new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share), url,
                            SHARE_MEDIA.SINA, mSnsPostListener);
                }

                @Override
                public void onQZoneShare() {
                    String url = String.format("http://www.koreanclass.example/?s=%s", "qqkongjian");
                    SocialManager.instance(MyCouponCodeActivity.this)
                            .share(MyCouponCodeActivity.this, String.format(SHARE_CONTENT, code, ""),
                                    new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share), url, SHARE_MEDIA.QZONE, mSnsPostListener);
                }

                @Override
                public void onQQFriendShare() {
                    String url = String.format("http://www.koreanclass.example/?s=%s", "qqhaoyou");
                    // The QQ friend share sets the app website to OFFICIAL_SET before sending.
                    SocialManager.instance(MyCouponCodeActivity.this).getSocialService().setAppWebSite(SHARE_MEDIA.QQ, OFFICIAL_SET);
                    SocialManager.instance(MyCouponCodeActivity.this)
                            .sendTo(MyCouponCodeActivity.this, url, String.format("邀请码%s", code, ""),
                                    new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share), SHARE_MEDIA.QQ, mSnsPostListener);
                }

            });
            ds.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        SocialManager.instance(this).getSocialService().unregisterListener(mSnsPostListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes that have an SSO handler in the social service's config are
        // forwarded; any other result is ignored here.
        UMSsoHandler handler = SocialManager.instance(this).getSocialService().getConfig().getSsoHandler(requestCode);
        if (handler != null) {
            handler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Both callbacks are empty, so starting or finishing a share shows no response. Keeping the
     * listener in a field lets the same instance be registered, passed to shares and unregistered.
     */
    private SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
        }
    };

    /**
     * Takes no extras; the screen reads the code from AccountManager itself.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MyCouponCodeActivity.class);
        context.startActivity(intent);
    }
}
