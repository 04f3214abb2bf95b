/*
 * Screen for signing up for a paid course: it shows course details from the launching intent and
 * lets the user pay either the full price or a lower price with an invite code. payEvent asks the
 * server for an order, runs the Alipay SDK on a background thread, and on a local success posts a
 * message to mHandler. mHandler then asks the server for that order's result up to five times.
 * When the server confirms, the account is updated and synced, RESULT_OK with apply_result is set,
 * and the screen finishes.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.AliPayAPI;
import com.melmenex.koreanclass.core.api.BaseAPI.APIRequestListener;
import com.melmenex.koreanclass.core.api.StartupAPI;
import com.melmenex.koreanclass.core.api.StartupAPI.RequestCallback;
import com.melmenex.koreanclass.core.data.AliPayInfoResult;
import com.melmenex.koreanclass.core.data.AliPayInfoResult.AliPayInfo;
import com.melmenex.koreanclass.core.data.AliPayResultResult;
import com.melmenex.koreanclass.core.data.AliPayResultResult.AliPayResult;
import com.melmenex.koreanclass.core.data.CourseDetailResult.CourseDetailInfo;
import com.melmenex.koreanclass.core.data.StartupResult.StartupInfo;
import com.melmenex.koreanclass.core.data.TimetableItem;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.account.AccountManager.SyncCallback;
import com.melmenex.koreanclass.core.module.pay.Result;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;

public class CourseApplyActivity extends StickActionBarActivity {
    private static final boolean TEST_MODEL = false;

    /**
     * Message code for one check of the server's payment result; only mHandler handles it, and
     * onDestroy removes any still pending.
     */
    private static final int WHAT_UPDATE_ALI_PAY_RESULT = 1;
    /**
     * Number of result-check messages handled for the current order; reset to 0 when Alipay
     * reports local success and again when the server confirms.
     */
    private int mUpdateAlipayResultCount = 0;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and every check and retry runs on the UI thread; the background payment thread only
     * posts to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_UPDATE_ALI_PAY_RESULT:
                // Each handled message raises the count below, so requests go out for counts 0
                // through 4, five in all; the sixth message, or any message while no order number
                // is stored, shows the failure toast instead.
                if (mUpdateAlipayResultCount < 5 && !TextUtils.isEmpty(mOutTradeNo)) {
                    System.out.println("请求服务器获取支付结果");
                    AliPayAPI.getPayResult(mOutTradeNo,
                            new APIRequestListener<AliPayResultResult>() {
                                @Override
                                public void onAPIRequestSuccess(AliPayResultResult t) {
                                    AliPayResult aliPayResult = t.getAliPayResult();
                                    // The code treats "0" as a confirmed payment; a confirmed
                                    // payment with no logged-in user matches neither branch, so
                                    // checking stops without any message.
                                    if (aliPayResult != null
                                            && aliPayResult.getmIsSuccess().equals("0")
                                            && AccountManager.instance().isLogin()) {
                                        // Stores a fixed cost value on the local user and commits
                                        // it before the account sync below.
                                        AccountManager.instance().getUserInfo().setCost("498");// 设置消费
                                        AccountManager.instance().commitModify();
                                        mUpdateAlipayResultCount = 0;
                                        ToastUtils.show("报名成功");
                                        // The result is set before the sync so the caller receives
                                        // it when finish runs in the sync callback.
                                        setResult(Activity.RESULT_OK, new Intent().putExtra(
                                                "apply_result", true));
                                        AccountManager.instance().sync(new SyncCallback() {
                                            @Override
                                            public void onSyncFinished() {
                                                finish();
                                            }
                                        });
                                    } else if (aliPayResult == null
                                            || !aliPayResult.getmIsSuccess().equals("0")) {
                                        System.out.println("返回为空或失败了111111111111");
                                        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT,
                                                2000);
                                    }

                                }

                                @Override
                                public void onAPIRequestFail(AliPayResultResult t, String message) {
                                    System.out.println("支付结果回调请求失败了222222222");
                                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT,
                                            2000);
                                }
                            });
                } else {
                    ToastUtils.show("报名失败，请再试一次");
                }
                // Raised as soon as the request is sent, not when it answers.
                mUpdateAlipayResultCount++;
                break;

            default:
                break;
            }

        }
    };
    private CourseDetailInfo mCourseDetailInfo;
    private TextView mApplyFull;
    private TextView mApplyInvite;
    private WaitingDialog mWaitingDialog;
    private EditText mInviteCodeInput;
    /**
     * Order number returned by payCourse; result checks are skipped while it is empty.
     */
    private String mOutTradeNo;
    /**
     * Invite discount from the startup call; it stays 0 until that call answers, so an invite
     * payment made earlier sends the full price.
     */
    private double mInviteMoney;
    private TextView mCourseTitle;
    private TextView mCourseTeacher;
    private TextView mCourseTime;
    private TextView mCourseDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("报名");
        setContentView(R.layout.course_apply_layout);
        mCourseTitle = (TextView)findViewById(R.id.course_title);
        mCourseTeacher = (TextView)findViewById(R.id.course_teacher);
        mCourseTime = (TextView)findViewById(R.id.course_time);
        mCourseDate = (TextView)findViewById(R.id.course_date);
        mApplyFull = (TextView)findViewById(R.id.apply_full);
        mApplyInvite = (TextView)findViewById(R.id.apply_invite);
        mInviteCodeInput = (EditText)findViewById(R.id.invite_input);
        mApplyFull.setOnClickListener(this);
        mApplyInvite.setOnClickListener(this);
        mInviteCodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping the root layout hides the soft keyboard when a view has focus.
        findViewById(R.id.main_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        // Sends the launch intent through onNewIntent so the first launch and a reused instance
        // bind the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Expects a CourseDetailInfo under course_detail, as startForResult supplies; bindView
            // uses it without a null check.
            mCourseDetailInfo = (CourseDetailInfo)intent
                    .getSerializableExtra("course_detail");
            bindView();
        }

    }

    private void bindView() {
        mApplyFull.setText(String.format("我没有邀请码，支付%s元", mCourseDetailInfo.getmPrice()));
        // The discount arrives asynchronously; a price of 300 with a discount of 50 then shows
        // 支付250.0元, since the difference is a double.
        StartupAPI.startup(new RequestCallback<StartupInfo>() {
            @Override
            public void onRequestFinished(StartupInfo t) {
                mInviteMoney = t.getInViteMoney();
                mApplyInvite.setText(String.format("支付%s元", mCourseDetailInfo.getmPrice()
                        - mInviteMoney));
                mInviteCodeInput.setHint(String.format("输入邀请码立省%s元", mInviteMoney));
            }
        });
        mCourseTitle.setText(String.format("欢迎报名%s课程", mCourseDetailInfo.getTitle()));
        mCourseTeacher.setText(String.format("授课人:%s", TextUtils.isEmpty(mCourseDetailInfo
                .getTeacherNickname()) ? "" : mCourseDetailInfo.getTeacherNickname()));
        mCourseTime.setText(String.format("授课时间段:%s", mCourseDetailInfo.getLessonTimeDes()));
        // Requires at least one timetable item; only a null first element falls back to an empty
        // date.
        TimetableItem timetableItem = mCourseDetailInfo.getTimetableItems().get(0);
        String date = "";
        if (timetableItem != null) {
            date = TimeUtils.getFormattedTimeString(timetableItem.getDate(), "MM月dd日");
        }
        // Hour and minute print without padding, so 9 and 5 show as 9:5.
        mCourseDate.setText(String.format("预计开课时间:%s %d:%d", date,
                mCourseDetailInfo.getStartHour(), mCourseDetailInfo.getStartMinute()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.apply_full) {
            payEvent(false);
        } else if (id == R.id.apply_invite) {
            payEvent(true);
        }
    }

    private void payEvent(boolean isInvite) {
        // The trimmed code is sent on both paths, so a full-price payment may send an empty
        // string.
        String inviteCode = mInviteCodeInput.getText().toString().trim();
        if (isInvite && TextUtils.isEmpty(inviteCode)) {
            ToastUtils.show("请输入邀请码");
            return;
        }
        mWaitingDialog = new WaitingDialog(CourseApplyActivity.this);
        mWaitingDialog.setMessage("正在处理，请稍后...");
        mWaitingDialog.show();
        // The course id must parse as an int or parseInt throws; the amount is the price minus
        // mInviteMoney for an invite payment and the plain price otherwise.
        AliPayAPI.payCourse(Integer.parseInt(mCourseDetailInfo.getId()), inviteCode, isInvite ? mCourseDetailInfo.getmPrice() - mInviteMoney: mCourseDetailInfo.getmPrice(), "", new APIRequestListener<AliPayInfoResult>() {
            @Override
            public void onAPIRequestSuccess(AliPayInfoResult t) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                final AliPayInfo aliPayInfo = t.getAliPayInfo();
                // A success with no payment info closes the dialog and starts nothing more.
                if (aliPayInfo != null) {
                    mOutTradeNo = aliPayInfo.getOutTradeNo();
                    // AliPay.pay blocks until the SDK returns, so it runs off the UI thread; the
                    // order number is stored first so the later checks can use it.
                    new Thread() {
                        @Override
                        public void run() {
                            AliPay alipay = new AliPay(CourseApplyActivity.this, mHandler);
                            String res = alipay.pay(aliPayInfo.getParams());
                            Result result = new Result(res);// 检查支付结果
                            // Only a local success starts server checks, after 1 second; any other
                            // local result ends the flow with no message.
                            if (result.isSuccess()) {
                                mUpdateAlipayResultCount = 0;
                                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_ALI_PAY_RESULT, 1000);
                            }
                        }
                    }.start();

                }
            }

            @Override
            public void onAPIRequestFail(AliPayInfoResult t, String message) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // Shows the message carried by the result object t.
                ToastUtils.show(t.getMessage());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any waiting dialog when the screen is paused.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Opens this screen with the course under course_detail; after a confirmed payment the
     * caller's onActivityResult receives RESULT_OK with apply_result true.
     */
    public static void startForResult(Activity act, CourseDetailInfo courseDetailInfo, int requestCode) {
        act.startActivityForResult(
                new Intent(act, CourseApplyActivity.class).putExtra("course_detail",
                        courseDetailInfo), requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending result checks so no new request starts after the activity is gone; a
        // request already sent can still call back.
        mHandler.removeMessages(WHAT_UPDATE_ALI_PAY_RESULT);
    }
}
