/*
 * Shows the user's remaining practice-chat minutes, lists one row per price package, and runs an
 * Alipay purchase when a row's buy button is tapped. onCreate calls requestPriceList, which makes
 * up to five attempts and then shows the server's message; on success bindView fills the header
 * and builds the rows. A buy tap asks the server for payment parameters, stores the trade number
 * in mOutTradeNo, and runs the Alipay SDK pay call on a background thread. If the SDK reports
 * success, mHandler queries the server's order status up to five times, two seconds apart, and on
 * confirmation commits and syncs the account before finishing.
 */
package com.melmenex.koreanclass.app.plaza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.AliPayAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.P2pChatAPI;
import com.melmenex.koreanclass.core.data.AliPayInfoResult;
import com.melmenex.koreanclass.core.data.AliPayResultResult;
import com.melmenex.koreanclass.core.data.ChatPriceListResult;
import com.melmenex.koreanclass.core.data.CoachPriceInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.pay.Result;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.ToastUtils;

import io.vov.vitamio.utils.Log;

import java.util.List;

/**
 * 购买时间
 */
public class BuyChatTimeActivity extends StickActionBarActivity {

    /**
     * Tag for the log line written from the payment thread.
     */
    private static final String TAG = BuyChatTimeActivity.class.getSimpleName();

    public static void start(Context context){
        context.startActivity(new Intent(context,BuyChatTimeActivity.class));
    }

    /**
     * Launches the screen from a fragment, using the fragment's host activity as the context.
     */
    public static void startForResult(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(),BuyChatTimeActivity.class));
    }

    private TextView mRemainTime;
    private LinearLayout mItemGroup;
    private WaitingDialog mWaitingDialog;
    /**
     * The only message code the handler reacts to; each message triggers one order-status query.
     */
    private static final int WHAT_UPDATE_ALI_PAY_RESULT = 1;
    /**
     * Number of status queries since the last SDK success; it is reset to 0 there and on confirmed
     * payment, and at 5 the next message gives up.
     */
    private int mUpdateAlipayResultCount = 0;

    /**
     * Trade number from the most recent payForTime response; an empty value makes polling fail at
     * once.
     */
    private String mOutTradeNo;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // 定时检测支付宝订单状态回调
                case WHAT_UPDATE_ALI_PAY_RESULT:
                    // Trace: the counter is 0 to 4 on the first five messages, so five queries
                    // run, and the sixth message only shows the failure toast.
                    if(mUpdateAlipayResultCount >= 5 || TextUtils.isEmpty(mOutTradeNo)) {
                        ToastUtils.show("购买失败");
                    } else {
                        AliPayAPI.getPayResult(mOutTradeNo, new BaseAPI.APIRequestListener<AliPayResultResult>() {
                            @Override
                            public void onAPIRequestSuccess(AliPayResultResult aliPayResultResult) {
                                AliPayResultResult.AliPayResult aliPayResult = aliPayResultResult.getAliPayResult();

                                // Only a status flag of "0" counts as paid, and the purchase is
                                // applied only while the user is logged in.
                                if (aliPayResult != null && aliPayResult.getmIsSuccess().equals("0")) {
                                    if (AccountManager.instance().isLogin()) {
                                        // The screen closes only from the sync callback, after
                                        // AccountManager reports that its sync has finished.
                                        AccountManager.instance().commitModify();
                                        mUpdateAlipayResultCount = 0;
                                        ToastUtils.show("购买成功");
                                        setResult(RESULT_OK,new Intent().putExtra("apply_result",true));
                                        AccountManager.instance().sync(new AccountManager.SyncCallback() {
                                            @Override
                                            public void onSyncFinished() {
                                                finish();
                                            }
                                        });
                                    }
                                }

                                // A missing result or any flag other than "0" schedules another
                                // query in 2 s; a paid order with no logged-in user schedules
                                // nothing, so polling stops.
                                if (aliPayResult == null || !aliPayResult.getmIsSuccess().equals("0")) {
                                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 2 * 1000);
                                }
                            }

                            @Override
                            public void onAPIRequestFail(AliPayResultResult aliPayResultResult, String errorMsg) {
                                // A failed query is retried on the same 2 s schedule and still
                                // counts toward the five-query limit.
                                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 2 * 1000);
                            }
                        });
                    }
                    // The counter is raised when the message is handled, not when the asynchronous
                    // response arrives.
                    mUpdateAlipayResultCount++;
                    break;
            }
        }
    };

    /**
     * Attempts for the price-list request; reset to 0 on success and after giving up.
     */
    private int mRequestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("购买陪练时间");
        setContentView(R.layout.buy_chat_time_layout);
        mRemainTime = (TextView) findViewById(R.id.remain_time);
        mItemGroup  = (LinearLayout) findViewById(R.id.buy_item_group);
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setMessage("请稍后...");
        requestPriceList();
    }

    private void requestPriceList(){
        mWaitingDialog.show();
        // Trace: the first call makes this 1, and each failure retries while it is below 5, so the
        // fifth failure stops with five requests made.
        mRequestCount++;
        P2pChatAPI.requestChatPriceList(new BaseAPI.APIRequestListener<ChatPriceListResult>() {
            @Override
            public void onAPIRequestSuccess(ChatPriceListResult chatPriceListResult) {
                mWaitingDialog.dismiss();
                mRequestCount = 0;
                bindView(chatPriceListResult.getChatTime(), chatPriceListResult.getCoachPriceInfoList());

            }
            @Override
            public void onAPIRequestFail(ChatPriceListResult chatPriceListResult, String s) {
                if(mRequestCount < 5){
                    // The retry is immediate, with no delay, and the waiting dialog stays shown.
                    requestPriceList();
                } else {
                    mWaitingDialog.dismiss();
                    mRequestCount = 0;
                    ToastUtils.show(chatPriceListResult.getMessage());
                }


            }
        });
    }

    /**
     * Sets the header from remainTime; when the package list is null or empty it returns after the
     * header, so no rows are added.
     */
    private void bindView(int remainTime,List<CoachPriceInfo> coachPriceInfoList ){
        if(mRemainTime != null){
            mRemainTime.setText(String.format("您当前剩余的陪练时间为%d分钟",remainTime));
            if(coachPriceInfoList == null || coachPriceInfoList.isEmpty()){
                return;
            }
            int count = 0;
            for(final CoachPriceInfo info : coachPriceInfoList){
                // Each row is inflated without a parent and then added to mItemGroup in list
                // order.
                View contentView = getLayoutInflater().inflate(R.layout.chat_time_item,null,false);
                TextView chatTime = (TextView) contentView.findViewById(R.id.chat_time);
                TextView chatBuy = (TextView) contentView.findViewById(R.id.chat_time_buy);
                TextView chatPay = (TextView) contentView.findViewById(R.id.time_price);
                View bottomLine = contentView.findViewById(R.id.bottom_line);
                // count holds the row's index, so only the last row hides its divider; with 3
                // packages, index 2 hides it.
                if(count == coachPriceInfoList.size() -1){
                    bottomLine.setVisibility(View.GONE);
                }
                count++;
                chatTime.setText(String.format("%d分钟",info.getChatTime()));
                chatPay.setText(String.format("￥%d元",info.getPrice()));
                chatBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each listener captures its own info, so a tap orders that row's package
                        // type.
                        P2pChatAPI.payForTime(info.getType(), new BaseAPI.APIRequestListener<AliPayInfoResult>() {
                            @Override
                            public void onAPIRequestSuccess(AliPayInfoResult aliPayInfoResult) {
                                final AliPayInfoResult.AliPayInfo aliPayInfo = aliPayInfoResult.getAliPayInfo();
                                if (aliPayInfo != null) {
                                    // Stored before paying so the handler can query this order's
                                    // status.
                                    mOutTradeNo = aliPayInfo.getOutTradeNo();
                                    // The SDK's pay call returns its result string only after the
                                    // payment flow ends, so it runs on a separate thread.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            Log.i(TAG,"------------------------------------点击了购买按钮");
                                            AliPay aliPay = new AliPay(BuyChatTimeActivity.this, mHandler);
                                            String result = aliPay.pay(aliPayInfo.getParams());
                                            // Result parses the SDK's string; only a success
                                            // starts polling, with the counter reset and a first
                                            // query after 1 s.
                                            Result resultObj = new Result(result);
                                            if (resultObj.isSuccess()) {
                                                mUpdateAlipayResultCount = 0;
                                                // 开始查询支付结果
                                                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 1 * 1000);
                                            }
                                        }
                                    }.start();
                                }
                            }

                            @Override
                            public void onAPIRequestFail(AliPayInfoResult allPayInfoResult, String s) {

                            }
                        });
                    }
                });
                mItemGroup.addView(contentView);
            }
        }
    }
}
