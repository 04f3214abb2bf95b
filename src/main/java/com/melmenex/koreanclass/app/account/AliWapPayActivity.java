/*
 * Runs a mobile web payment inside a WebView and ends the screen with a result code once the page
 * reaches a known success or failure address. onCreate configures the view and then calls
 * onNewIntent, which builds the payment URL from the "user_id" and "_money" extras and loads it. A
 * new intent arriving later reloads with the new values. Redirects are checked against the success
 * and failure addresses: success gives RESULT_OK and failure gives RESULT_CANCELED, and each shows
 * a toast and finishes.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.RechargeAPI;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;

public class AliWapPayActivity extends StickActionBarActivity {

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mUserId;
    private float mMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("支付入口");
        setActionIconEnable(false);
        setActionTextEnable(false);
        setContentView(R.layout.aliwap_pay_layout);

        mWebView = (WebView) findViewById(R.id.aliwap_pay_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.aliwap_pay_load_progress);
        // The bar is driven by DefaultWebChromeClient's progress values, which run from 0 to 100.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        mWebView.setWebChromeClient(new DefaultWebChromeClient());
        mWebView.setWebViewClient(new DefaultWebViewClient());
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = mWebView.getSettings();

        // JavaScript, and letting scripts open windows, are switched on for the payment pages
        // loaded here.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setBuiltInZoomControls(true);// 设置显示缩放按钮
        webSettings.setUseWideViewPort(true);// 支持双击缩放
        // Routing the launch intent through onNewIntent gives the first load and any later reload
        // the same path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            mUserId = intent.getStringExtra("user_id");
            // A missing amount extra defaults to 0 and a missing user id is null. Both are passed
            // as they are to the URL builder.
            mMoney = intent.getFloatExtra("_money", 0f);
            String url = RechargeAPI.aliWapPayUrl(mUserId, mMoney);
            mWebView.loadUrl(url);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    class DefaultWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBar.setProgress(newProgress);
            // The bar is hidden at full progress. onPageFinished also hides it, whichever comes
            // first.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    class DefaultWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Success is detected only here, when a navigation is offered for override. Failure is
            // checked here and also in onPageStarted.
            if (url.contains(RechargeAPI.aliWapPaySuccessUrl())) { //recharge success
                ToastUtils.show("充值成功！");
                setResult(RESULT_OK);
                finish();
            } else if(url.contains(RechargeAPI.aliWapPayFailUrl())){
                ToastUtils.show("充值失败！");
                setResult(RESULT_CANCELED);
                finish();
            }
            // After a match the default result still applies, which is false, so the WebView goes
            // on loading the URL while the activity finishes.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Catches a failure page that starts loading without going through
            // shouldOverrideUrlLoading.
            if(url.contains(RechargeAPI.aliWapPayFailUrl())){
                ToastUtils.show("充值失败！");
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load, and the progress bar is not reset.
            handler.cancel();
        }
    }
}
