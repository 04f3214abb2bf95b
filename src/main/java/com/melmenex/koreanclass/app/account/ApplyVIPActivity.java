/*
 * Sells membership through the Alipay SDK and then confirms the purchase with the server before
 * granting it. A button tap picks 1, 3, 6 or 12 months. payEvent asks the server for an order,
 * then runs the blocking AliPay.pay call on a worker thread. If the SDK reports success, the
 * thread posts a message to mHandler, which polls the server for the order's status. When the
 * server confirms, the local account is upgraded and synced, and the screen then finishes with an
 * "apply_result" extra. The remaining membership days are shown from local data and then refreshed
 * after a sync.
 */
package com.melmenex.koreanclass.app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.AliPayAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.AliPayInfoResult;
import com.melmenex.koreanclass.core.data.AliPayResultResult;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.pay.Result;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.ToastUtils;

public class ApplyVIPActivity extends StickActionBarActivity {

    /**
     * The only message type. Each one triggers one server query for the payment status of
     * mOutTradeNo.
     */
    private static final int WHAT_UPDATE_ALI_PAY_RESULT = 1;
    private static final boolean TEST_MODEL = true;

    private WaitingDialog mWaitingDialog;
    /**
     * Counts the status messages handled. It is reset to 0 when the SDK reports success and again
     * when the server confirms.
     */
    private int mUpdateAlipayResultCount = 0;
    private String mOutTradeNo;
    private Button mVIP1Month;
    private Button mVIP3Month;
    private Button mVIP6Month;
    private Button mVIP12Month;
    private TextView mVIPDay;

    /**
     * Created on the main thread with the default constructor, so messages posted by the payment
     * thread are handled on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_ALI_PAY_RESULT:

                    // The status is queried while the counter is 0 to 4. The message at count 5,
                    // or a missing order number, shows the failure toast and stops polling, so the
                    // server is asked at most five times.
                    if (mUpdateAlipayResultCount >= 5 || TextUtils.isEmpty(mOutTradeNo)) {
                        ToastUtils.show("开通会员失败，请再试一次");
                    } else {
                        AliPayAPI.getPayResult(mOutTradeNo, new BaseAPI.APIRequestListener<AliPayResultResult>() {

                            @Override
                            public void onAPIRequestSuccess(AliPayResultResult aliPayResultResult) {
                                AliPayResultResult.AliPayResult result = aliPayResultResult.getAliPayResult();
                                // A status of "0" from the server means paid. On that, the VIP
                                // level is set to 1 only if a user is logged in.
                                if (result != null && result.getmIsSuccess().equals("0")) {
                                    if (AccountManager.instance().isLogin()) {
                                        AccountManager.instance().getUserInfo().setVIPLevel(1);
                                        AccountManager.instance().commitModify();
                                        mUpdateAlipayResultCount = 0;
                                        ToastUtils.show("开通会员成功");
                                        setResult(RESULT_OK, new Intent().putExtra("apply_result", true));
                                        // The screen finishes only after the account sync
                                        // completes, so the caller sees refreshed account data.
                                        AccountManager.instance().sync(new AccountManager.SyncCallback() {
                                            @Override
                                            public void onSyncFinished() {
                                                finish();
                                            }
                                        });
                                    }
                                }
                                // A missing result or any other status schedules another check in
                                // 2 seconds. A paid result while logged out schedules nothing.
                                if (result == null || !result.getmIsSuccess().equals("0")) {
                                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 2000);
                                }
                            }

                            @Override
                            public void onAPIRequestFail(AliPayResultResult aliPayResultResult, String s) {
                                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 2000);
                            }
                        });
                    }
                    // The counter rises on every handled message, including the one that gives up.
                    mUpdateAlipayResultCount++;
                    break;
            }
        }
    };

    /**
     * Remaining VIP time is treated as seconds, so 172800 shows 2 days. Integer division drops
     * part days, so 129600 shows 1.
     */
    private long DAY_IN_SECONDS = 24 * 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("开通会员");
        setContentView(R.layout.apply_vip_layout);
        mVIPDay = (TextView) findViewById(R.id.vip_left_day);
        mVIP1Month = (Button) findViewById(R.id.month_1_buy);
        mVIP3Month = (Button) findViewById(R.id.month_3_buy);
        mVIP6Month = (Button) findViewById(R.id.month_6_buy);
        mVIP12Month = (Button) findViewById(R.id.month_12_buy);
        mVIP1Month.setOnClickListener(this);
        mVIP3Month.setOnClickListener(this);
        mVIP6Month.setOnClickListener(this);
        mVIP12Month.setOnClickListener(this);

        // Shows the locally stored value at once, then the same text again once the sync finishes.
        long vipRemainTime = AccountManager.instance().getUserInfo().getVIPRemainTime();
        mVIPDay.setText(String.format("您当前剩余的会员天数:%s", vipRemainTime / DAY_IN_SECONDS));
        AccountManager.instance().sync(new AccountManager.SyncCallback() {
            @Override
            public void onSyncFinished() {
                long vipRemainTime = AccountManager.instance().getUserInfo().getVIPRemainTime();
                mVIPDay.setText(String.format("您当前剩余的会员天数:%s", vipRemainTime / DAY_IN_SECONDS));
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.month_1_buy) {
            payEvent(1);
        } else if (id == R.id.month_3_buy) {
            payEvent(3);
        } else if (id == R.id.month_6_buy) {
            payEvent(6);
        } else if (id == R.id.month_12_buy) {
            payEvent(12);
        }
    }

    private void payEvent(int monthCount) {
        // A new waiting dialog is created on each purchase tap. It is dismissed when the order
        // request succeeds or fails, or in onPause.
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setMessage("正在处理，请稍后...");
        mWaitingDialog.show();
        // Requests an order for the chosen number of months with a fixed amount and an empty
        // string argument.
        AliPayAPI.payVIP(monthCount, 0.01f, "", new BaseAPI.APIRequestListener<AliPayInfoResult>() {
            @Override
            public void onAPIRequestSuccess(AliPayInfoResult aliPayInfoResult) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                AliPayInfoResult.AliPayInfo aliPayInfo = aliPayInfoResult.getAliPayInfo();
                if (aliPayInfo != null) {
                    // Kept in a field so that the handler's polling can query this order later.
                    mOutTradeNo = aliPayInfo.getOutTradeNo();
                    System.out.println("订单编号:" + mOutTradeNo);
                    // AliPay.pay blocks until the payment UI returns, so it runs off the main
                    // thread.
                    Thread thread = new Thread() {
                        public void run() {
                            AliPay alipay = new AliPay(ApplyVIPActivity.this, mHandler);
                            System.out.println("后端返的参数格式========" + aliPayInfo.getParams());
                            //调用支付接口，获取支付结果
                            String result = alipay.pay(aliPayInfo.getParams());
                            System.out.println("订单结果:" + result);
                            Result resultObj = new Result(result);
                            // Polling starts only if the SDK's own result reports success, with
                            // the first check after 1 second.
                            if (resultObj.isSuccess()) {
                                mUpdateAlipayResultCount = 0;
                                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 1000);
                            }
                        }
                    };
                    thread.start();
                }
            }

            @Override
            public void onAPIRequestFail(AliPayInfoResult aliPayInfoResult, String s) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                ToastUtils.show(s);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending status check so that no poll is started after the screen is destroyed.
        mHandler.removeMessages(WHAT_UPDATE_ALI_PAY_RESULT);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ApplyVIPActivity.class);
        context.startActivity(intent);
    }
}
