/*
 * Password-reset screen where the user enters a phone number, a new password twice and an auth
 * code. A text watcher enables the submit action only while all four fields are non-empty.
 * Requesting a code validates the phone and shows a spinner; on success, Handler messages one
 * second apart count down and keep the request button disabled until the count drops below zero.
 * Submitting compares the two passwords, validates the phone and password, and calls
 * AccountAPI.findPassword. On success it stores any returned user info in AccountManager and shows
 * a dialog whose buttons both close the screen.
 */
package com.melmenex.koreanclass.app.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.InputFilterChecker;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.FindPasswordResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;

/**
 * 找回密码.
 */
public class FindPasswordActivity extends StickActionBarActivity {

    /**
     * Delay between countdown ticks, in milliseconds.
     */
    private static final long COUNT_DOWN_PERIOD = 1000L;
    /**
     * Number of one-second ticks before another auth code can be requested.
     */
    private static final long MAX_VALID_TIME = 60L;

    private EditText mPhone;  // 手机号
    private EditText mNewPassword; // 新密码
    private EditText mNewPasswordConfirm;  // 确认密码
    private EditText mAuthCode;  // 验证码
    private View mGetAuthCodeView;  // 获取验证码
    private ImageView mCycleView;
    private TextView mAuthCodeHintView;  // 获取验证码的提示
    private TextView mAuthCodeCountDownView; // 验证码的有效期
    private TextView mAuthCodeHint;  // 验证码提示

    private static final int WHAT_COUNT_DOWN = 1;
    /**
     * Seconds left in the countdown. It is reset to MAX_VALID_TIME when a code is requested and
     * again when the countdown ends.
     */
    private long mCountDownTime = MAX_VALID_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("找回密码");
        setActionIconEnable(false);
        setActionTextEnable(true);
        setActionText("提交");
        // Submit stays disabled until the text watcher sees all four fields filled.
        getActionText().setEnabled(false);
        setContentView(R.layout.find_password_layout);
        mPhone = (EditText) findViewById(R.id.phone_numb);
        // Phone input is capped at 11 characters.
        mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        mNewPassword = (EditText) findViewById(R.id.new_password);
        // Password inputs are capped at 15 characters.
        mNewPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        mNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This runs on every focus change of the password field, whether it gains or loses
                // focus. The flag stops a second validation dialog from opening while one is
                // already shown.
                if (mIsDialogShow) {
                    return;
                }
                String phone = mPhone.getText().toString().trim();
                // mDialogClick is given as both button listeners, so the flag is cleared whichever
                // dialog button is pressed.
                if (!InputFilterChecker.checkPhoneNumber(FindPasswordActivity.this,
                        phone,
                        mDialogClick,mDialogClick)) {
                    mIsDialogShow = true;
                    // Focus goes back to the phone field so the user corrects it first.
                    mPhone.requestFocus();
                }
            }
        });
        mNewPasswordConfirm = (EditText) findViewById(R.id.new_password_confirm);
        mNewPasswordConfirm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        mAuthCode = (EditText) findViewById(R.id.auth_code);
        mGetAuthCodeView = findViewById(R.id.get_auth_code);
        mGetAuthCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = mPhone.getText().toString().trim();
                // Validates without dialog callbacks, so no flag handling is involved here.
                if (InputFilterChecker.checkPhoneNumber(FindPasswordActivity.this, phone, null, null))  {
                    // The button is disabled while the request is pending to prevent duplicate
                    // requests. It is re-enabled on failure or when the countdown ends.
                    mGetAuthCodeView.setEnabled(false);
                    mCycleView.setVisibility(View.VISIBLE);
                    Animation cycleAnimation = AnimationUtils.loadAnimation(FindPasswordActivity.this,
                            R.anim.unlimited_rotate);
                    mCycleView.startAnimation(cycleAnimation);
                    mAuthCodeCountDownView.setVisibility(View.GONE);
                    // Resets the count so every new request starts a full countdown.
                    mCountDownTime = MAX_VALID_TIME;
                    mAuthCodeHintView.setText("正在获取验证码...");
                    AccountAPI.requestAuthCode(phone, new BaseAPI.APIRequestListener<BaseData>() {
                        @Override
                        public void onAPIRequestSuccess(BaseData baseData) {
                            mCycleView.clearAnimation();
                            mCycleView.setVisibility(View.GONE);
                            mAuthCodeCountDownView.setVisibility(View.VISIBLE);
                            // Shows 60 at first; the first tick, one second later, shows 59.
                            String countDownText = String.valueOf(mCountDownTime);
                            mAuthCodeCountDownView.setText(countDownText);
                            mAuthCodeHintView.setText("已发送验证码");
                            // Starts the chain of delayed ticks; each tick schedules the next one.
                            mHandler.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, COUNT_DOWN_PERIOD);
                            String codeHint = "验证码已发送至";
                            String phoneNumb = mPhone.getText().toString().trim();
                            String tailHint = "的手机，请查收。有效时间30分钟";
                            SpannableString spannableString = new SpannableString(codeHint + phoneNumb + tailHint);
                            ForegroundColorSpan span = new ForegroundColorSpan(0xff70CEDC);
                            // Colours only the phone digits. With a 7-character prefix and an
                            // 11-digit number, the span runs from 7 to 18.
                            spannableString.setSpan(span, codeHint.length(),
                                    codeHint.length() + phoneNumb.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mAuthCodeHint.setText(spannableString);
                            mAuthCodeHint.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAPIRequestFail(BaseData baseData, String message) {
                            // Restores the button and label so the user can retry.
                            mGetAuthCodeView.setEnabled(true);
                            mCycleView.setVisibility(View.GONE);
                            mAuthCodeCountDownView.setVisibility(View.GONE);
                            mAuthCodeHintView.setText("发送验证码");
                        }
                    });
                }
            }
        });
        mCycleView = (ImageView) findViewById(R.id.get_authcode_imageview);
        mCycleView.setVisibility(View.GONE);
        mAuthCodeHintView = (TextView) findViewById(R.id.get_authcode_txt);
        mAuthCodeHintView.setText("发送验证码");
        mAuthCodeCountDownView = (TextView) findViewById(R.id.get_authcode_count_down);
        mAuthCodeCountDownView.setVisibility(View.GONE);
        mAuthCodeHint = (TextView) findViewById(R.id.auth_code_hint);
        mAuthCodeHint.setVisibility(View.INVISIBLE);

        mPhone.addTextChangedListener(mTextWatcher);
        mNewPassword.addTextChangedListener(mTextWatcher);
        mNewPasswordConfirm.addTextChangedListener(mTextWatcher);
        mAuthCode.addTextChangedListener(mTextWatcher);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The texts are not trimmed here, so a field holding only spaces counts as filled.
            boolean enable = !TextUtils.isEmpty(mPhone.getText().toString()) &&
                    !TextUtils.isEmpty(mNewPassword.getText().toString()) &&
                    !TextUtils.isEmpty(mNewPasswordConfirm.getText().toString()) &&
                    !TextUtils.isEmpty(mAuthCode.getText().toString());
            getActionText().setEnabled(enable);
        }
    };

    /**
     * Created in a field initializer during construction, so it is bound to the main thread's
     * Looper and may update views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (WHAT_COUNT_DOWN == msg.what) {
                // Decrementing before the check means ticks show 59 down to 0, and the tick that
                // reaches -1 re-enables the button. That happens about 61 seconds after the code
                // was sent.
                mCountDownTime--;
                if (mCountDownTime >= 0) {
                    mGetAuthCodeView.setEnabled(false);
                    mAuthCodeCountDownView.setVisibility(View.VISIBLE);
                    mAuthCodeCountDownView.setText(String.valueOf(mCountDownTime));
                    mHandler.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, COUNT_DOWN_PERIOD);
                } else{
                    mGetAuthCodeView.setEnabled(true);
                    mAuthCodeCountDownView.setVisibility(View.GONE);
                    // Resets the count so the next request starts again from 60.
                    mCountDownTime = MAX_VALID_TIME;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the handler does not touch this screen's views after it is
        // destroyed.
        mHandler.removeMessages(WHAT_COUNT_DOWN);
    }

    private boolean mIsDialogShow = false;

    private BaseDialog.OnButtonClickListener<MessageDialog> mDialogClick =
            new BaseDialog.OnButtonClickListener<MessageDialog>() {
        @Override
        public void onClick(MessageDialog result) {
            mIsDialogShow = false;
        }
    };

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        String phoneNumb = mPhone.getText().toString().trim();
        String password = mNewPassword.getText().toString().trim();
        String authCode = mAuthCode.getText().toString().trim();
        String passwordConfirm = mNewPasswordConfirm.getText().toString().trim();
        // Both passwords are trimmed before the comparison, so leading and trailing spaces do not
        // cause a mismatch.
        if (!password.equals(passwordConfirm)) {
            DialogUtils.showMessageDialog(this, "两次输入密码不一致，请重新输入");
            mNewPasswordConfirm.requestFocus();
        } else {
            // The checks short-circuit: the password is validated only after the phone number
            // passes.
            if (InputFilterChecker.checkPhoneNumber(this, phoneNumb, null, null) &&
                    InputFilterChecker.checkPassword(this, password, null, null)) {
                AccountAPI.findPassword(phoneNumb,
                        password, authCode, new BaseAPI.APIRequestListener<FindPasswordResult>() {
                    @Override
                    public void onAPIRequestSuccess(FindPasswordResult findPasswordResult) {
                        UserInfo userInfo = findPasswordResult.getUserInfo();
                        // User info is optional in the result and is persisted only when present.
                        // commitModify follows updateUserInfo to save the change.
                        if (userInfo != null) {
                            AccountManager.instance().updateUserInfo(userInfo);
                            AccountManager.instance().commitModify();
                        }
                        // Both dialog buttons finish the activity, so either choice leaves the
                        // screen.
                        DialogUtils.showMessageDialog(FindPasswordActivity.this, null, "找回密码成功^0^",
                                new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                    @Override
                                    public void onClick(MessageDialog result) {
                                        finish();
                                    }
                                },
                                new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                    @Override
                                    public void onClick(MessageDialog result) {
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onAPIRequestFail(FindPasswordResult findPasswordResult, String message) {
                        // An error dialog appears only when a result object is supplied; otherwise
                        // the failure shows nothing.
                        if (findPasswordResult != null) {
                            DialogUtils.showMessageDialog(FindPasswordActivity.this,findPasswordResult.getMessage());
                        }
                    }
                });
            }
        }
    }
}
