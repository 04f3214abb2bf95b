/*
 * Shows a quick course sign-up screen and takes payment through the AliPay SDK. onCreate finds the
 * views and asks CourseAPI for the sign-up parameters; when they arrive, bindView fills in the
 * texts and wires the two pay buttons. A button tap asks AliPayAPI for payment parameters, runs
 * the SDK on a background thread and, if the SDK reports success, starts mHandler polling the
 * server by trade number. Once the server confirms payment and the user is logged in, the account
 * cost is updated and synced, and the activity finishes with RESULT_OK. mSignParamInfo,
 * mOutTradeNo and mUpdateAlipayResultCount are shared between these steps.
 */
package com.melmenex.koreanclass.app.course;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.AliPayAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.AliPayInfoResult;
import com.melmenex.koreanclass.core.data.AliPayResultResult;
import com.melmenex.koreanclass.core.data.SignParamInfo;
import com.melmenex.koreanclass.core.data.SignParamResult;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.pay.Result;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.ToastUtils;

public class QuickApplyActivity extends StickActionBarActivity
{
    private static final boolean TEST_MODEL = false;
    /**
     * Message code that both starts and continues the payment-status polling; onDestroy removes
     * any queued ones.
     */
    private static final int WHAT_UPDATE_ALI_PAY_RESULT = 1;

    private TextView mCourseTitle;
    private TextView mCourseDetail;
    private EditText mPhoneInput;
    private TextView mPayFull;
    private EditText mInviteCode;
    private TextView mPayInvite;

    /**
     * Null until requestParam succeeds; bindView and payEvent both read it.
     */
    private SignParamInfo mSignParamInfo;
    private WaitingDialog mWaitingDialog;

    /**
     * Counts polling messages handled since the last reset; once it reaches 5 the handler stops
     * querying and shows the failure toast.
     */
    private int mUpdateAlipayResultCount = 0;
    /**
     * Set from the payment-info response before the SDK runs; the handler only queries while it is
     * non-empty.
     */
    private String mOutTradeNo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("快速报名");
        setActionText("课程详情");

        setContentView(R.layout.quick_pay_layout);

        mCourseTitle = (TextView) findViewById(R.id.course_title);
        mCourseDetail = (TextView) findViewById(R.id.course_detail);
        mPhoneInput = (EditText) findViewById(R.id.phone_input);
        mPayFull = (TextView) findViewById(R.id.apply_full);
        mInviteCode = (EditText) findViewById(R.id.invite_input);
        mPayInvite = (TextView) findViewById(R.id.apply_invite);
        // Caps the phone field at 11 characters.
        mPhoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        // Tapping the root view hides the keyboard; the focus check is needed because with no
        // focused view there is no window token to pass.
        findViewById(R.id.main_).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        });

        // The request is asynchronous, so the views are looked up first and are ready when
        // bindView runs from the callback.
        requestParam();
    }

    public static void start(Context context)
    {
        context.startActivity(new Intent(context, QuickApplyActivity.class));
    }

    @Override
    protected void onActionEvent()
    {
        super.onActionEvent();

        CourseIntroActivity.start(this);
    }

    /**
     * Pay listeners are attached only here, so both buttons do nothing until the sign-up
     * parameters have loaded.
     */
    private void bindView()
    {
        mCourseTitle.setText(String.format("欢迎报名<%s>", mSignParamInfo.getCourseName()));
        mCourseDetail.setText(String.format("本课程包含%d个课时，每个课时%d个小时，报名后我们的工作人员会和您联系，确定适合你上课的时间段和老师", mSignParamInfo.getCourseHour(), mSignParamInfo.getClassTime()));
        mPayFull.setText(String.format("我没有邀请码，支付%s元", mSignParamInfo.getPrice()));
        mPayInvite.setText(String.format("支付%s元", mSignParamInfo.getInvitePrice()));

        mPayFull.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                payEvent(false);
            }
        });

        mPayInvite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                payEvent(true);
            }
        });
    }

    /**
     * isInvite picks the price; only the invite path requires a code, and the full-price path
     * sends whatever was typed, possibly empty.
     */
    private void payEvent(boolean isInvite)
    {
        String inviteCode = mInviteCode.getText().toString().trim();
        if (isInvite && TextUtils.isEmpty(inviteCode))
        {
            ToastUtils.show("请输入邀请码");
        }
        else
        {
            double price = isInvite ? mSignParamInfo.getInvitePrice() : mSignParamInfo.getPrice();
            mWaitingDialog = new WaitingDialog(this);
            mWaitingDialog.setMessage("正在处理，请稍后...");
            mWaitingDialog.show();
            // The phone number is sent as entered, with no check on its length or emptiness.
            AliPayAPI.payCourse(0, inviteCode, price, mPhoneInput.getText().toString().trim(), new BaseAPI.APIRequestListener<AliPayInfoResult>()
            {
                @Override
                public void onAPIRequestSuccess(final AliPayInfoResult aliPayInfoResult)
                {
                    // The waiting dialog is closed in both callbacks before anything else happens.
                    if (mWaitingDialog != null && mWaitingDialog.isShowing())
                    {
                        mWaitingDialog.dismiss();
                    }
                    final AliPayInfoResult.AliPayInfo aliPayInfo = aliPayInfoResult.getAliPayInfo();
                    if (aliPayInfo != null)
                    {
                        // Stored before the SDK starts so that the handler can poll with it later.
                        mOutTradeNo = aliPayInfo.getOutTradeNo();

                        // AliPay.pay waits for the user to finish in the SDK, so it runs off the
                        // main thread; follow-up work goes through mHandler.
                        new Thread()
                        {
                            public void run()
                            {
                                AliPay alipay = new AliPay(QuickApplyActivity.this, mHandler);
                                String result = alipay.pay(aliPayInfo.getParams());
                                int zhifubao_ret;
                                Result resultObj = new Result(result);
                                // Only a successful SDK result starts polling; any other result
                                // ends the flow with nothing shown.
                                zhifubao_ret = resultObj.isSuccess() ? 1 : -1;

                                if (zhifubao_ret != -1)
                                {
                                    // The reset gives each new payment all five status checks; the
                                    // first check comes 1 s after the SDK returns.
                                    mUpdateAlipayResultCount = 0;
                                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 1000);
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onAPIRequestFail(AliPayInfoResult aliPayInfoResult, String message)
                {
                    if (mWaitingDialog != null && mWaitingDialog.isShowing())
                    {
                        mWaitingDialog.dismiss();
                    }
                    ToastUtils.show(aliPayInfoResult.getMessage());
                }
            });
        }
    }

    /**
     * Created as a field of the activity, so it is bound to the main looper, and its message
     * handling touches views and state on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case WHAT_UPDATE_ALI_PAY_RESULT:
                {
                    System.out.println("what update ali pay result===================================" + mUpdateAlipayResultCount + "订单编号:" + mOutTradeNo);
                    // Trace: the first message arrives with the count at 0, so it queries and the
                    // count becomes 1; retries follow every 2 s. The message that sees the count
                    // at 4 is the fifth and last query. The next one sees 5 and shows the failure
                    // toast.
                    if (mUpdateAlipayResultCount < 5 && !TextUtils.isEmpty(mOutTradeNo))
                    {
                        AliPayAPI.getPayResult(mOutTradeNo, new BaseAPI.APIRequestListener<AliPayResultResult>()
                        {
                            @Override
                            public void onAPIRequestSuccess(AliPayResultResult aliPayResultResult)
                            {
                                AliPayResultResult.AliPayResult resultData = aliPayResultResult.getAliPayResult();
                                // A status of "0" means paid; the account is updated only when the
                                // user is logged in.
                                if (resultData != null && resultData.getmIsSuccess().equals("0") && AccountManager.instance().isLogin())
                                {
                                    // Records the value from getPrice() as the user's cost, then
                                    // commits it locally before syncing.
                                    AccountManager.instance().getUserInfo().setCost(String.valueOf(mSignParamInfo.getPrice()));
                                    AccountManager.instance().commitModify();
                                    mUpdateAlipayResultCount = 0;
                                    ToastUtils.show("报名成功");
                                    // The result is set before the sync so it is already in place
                                    // when the sync callback calls finish.
                                    setResult(Activity.RESULT_OK, new Intent().putExtra("apply_result", true));
                                    AccountManager.instance().sync(new AccountManager.SyncCallback()
                                    {
                                        @Override
                                        public void onSyncFinished()
                                        {
                                            finish();
                                        }
                                    });
                                }
                                // Missing data or an unpaid status schedules another check. A paid
                                // order with a logged-out user gets neither an update nor a retry,
                                // so polling stops there.
                                if (resultData == null || !resultData.getmIsSuccess().equals("0"))
                                {// 如果未成功,去更新
                                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 2000);
                                }
                            }

                            @Override
                            public void onAPIRequestFail(AliPayResultResult aliPayResultResult, String message)
                            {
                                // A failed status request also retries, still limited by the
                                // counter.
                                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 2000);
                            }
                        });
                    }
                    else
                    {
                        ToastUtils.show("报名失败，请再试一次");
                    }
                    // Incremented as soon as the message is handled, not when the query returns,
                    // so every handled message uses up one attempt.
                    mUpdateAlipayResultCount++;
                }
                break;
            }
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();
        // Closes the dialog when the activity leaves the foreground, for example when the SDK's
        // payment screen opens.
        if (mWaitingDialog != null && mWaitingDialog.isShowing())
        {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops queued status checks after destruction; a query already in flight can still call
        // back.
        mHandler.removeMessages(WHAT_UPDATE_ALI_PAY_RESULT);
    }

    /**
     * Fetched once per onCreate; on failure only a toast is shown and the pay buttons stay
     * unwired.
     */
    private void requestParam()
    {
        CourseAPI.requestSignParams(new BaseAPI.APIRequestListener<SignParamResult>()
        {
            @Override
            public void onAPIRequestSuccess(SignParamResult signParamResult)
            {
                mSignParamInfo = signParamResult.getSignParamInfo();
                // The views are set in onCreate before this request starts, so this check guards
                // against calling bindView before they exist.
                if (mCourseTitle != null)
                {
                    bindView();
                }
            }

            @Override
            public void onAPIRequestFail(SignParamResult signParamResult, String message)
            {
                ToastUtils.show("获取数据失败");
            }
        });
    }
}
