/*
 * Runs the sign-up screen: the user enters a phone number, password, confirmation, SMS code,
 * gender and nickname, and may fetch the code or a random nickname from AccountAPI. Four required
 * fields feed one TextWatcher that enables the action-bar submit text. The submit press arrives in
 * onActionEvent, which validates in a fixed order and then calls AccountAPI.register. On success
 * it logs the user in through AccountManager and finishes with RESULT_OK. Several shared fields
 * hold screen state across callbacks: the clause flag, the dialog guard and the random-nickname
 * counter.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.InputFilterChecker;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.RandomNickNameResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ToastUtils;

public class RegisterActivity extends StickActionBarActivity {

    private EditText mPhoneEdit;        // 手机号码输入框
    private EditText mPasswordEdit;     // 密码输入框
    private EditText mConfirmPasswordEdit;  // 确认密码输入框
    private TextView mAuthCodeHelp;        // 验证码帮助
    private EditText mAuthCodeEdit;    // 验证码输入框
    private Button   mGetAuthCodeButton;    // 获取验证码按钮
    private CheckBox mGenderCheckbox;       // 性别开关
    private TextView mGenderTextView;       // 显示性别
    private Button   mRandomNickName;        // 随机昵称按钮
    private EditText mNickNameEdit;         // 昵称输入框
    private TextView mClauseEntry;        // 服务条款入口
    private TextView mOptionReadClause;     //　阅读并同意服务条约

    /**
     * Counts successful random-nickname requests; once it reaches 10 the nickname button stays
     * disabled.
     */
    private int mRandomCount = 0;
    /**
     * Starts true, and the clause option toggles it; onActionEvent refuses to register while it is
     * false.
     */
    private boolean mIsClauseRed = true;   // 是否阅读服务条款
    private boolean mIsDialogShow = false;  // 防止弹出两个消息框
    /**
     * Passed to checkPhoneNumber as both button callbacks, so pressing either button of that
     * dialog clears the guard and lets the next focus change validate again.
     */
    private BaseDialog.OnButtonClickListener<MessageDialog> mDialogClick = new BaseDialog.OnButtonClickListener<MessageDialog>() {
        @Override
        public void onClick(MessageDialog result) {
            mIsDialogShow = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("注册");
        // Submit is a text action in the action bar and starts disabled; only mTextWatcher turns
        // it on, once every required field has text.
        this.setActionTextEnable(true);
        this.setActionIconEnable(false);
        this.setActionText("提交");
        this.getActionText().setEnabled(false);

        setContentView(R.layout.register_layout);

        mGetAuthCodeButton = (Button)findViewById(R.id.get_auth_code_button);
        mAuthCodeHelp = (TextView)findViewById(R.id.auth_code_help_entry);
        mOptionReadClause = (TextView)findViewById(R.id.option_read_clause);
        mClauseEntry = (TextView)findViewById(R.id.register_clause);

        mIsClauseRed = true;
        // The check icon is drawn from mIsClauseRed here and again on every tap, so icon and flag
        // stay in step.
        mOptionReadClause.setCompoundDrawablesWithIntrinsicBounds(
                mIsClauseRed ? R.drawable.icon_register_checked : R.drawable.icon_register_uncheck,
                0, 0, 0);
        mOptionReadClause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsClauseRed = !mIsClauseRed;
                mOptionReadClause.setCompoundDrawablesWithIntrinsicBounds(
                        mIsClauseRed ? R.drawable.icon_register_checked : R.drawable.icon_register_uncheck,
                        0, 0, 0);
            }
        });


        mClauseEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, ServiceClauseActivity.class));
            }
        });

        mAuthCodeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, AuthCodeHelpActivity.class));
            }
        });

        mPhoneEdit = (EditText)findViewById(R.id.phone_numb);
        // Caps input at 11 characters; the real format check is left to
        // InputFilterChecker.checkPhoneNumber.
        mPhoneEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(11)
        });

        mPasswordEdit = (EditText)findViewById(R.id.password);
        mPasswordEdit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(15)
        });
        // Runs on both gaining and losing focus, because hasFocus is not read. Moving focus back
        // to the phone field makes the password field lose focus and fire this again.
        // mIsDialogShow stops that second pass from running another check while the first dialog
        // is still open.
        mPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mIsDialogShow)
                    return;
                boolean bResult = InputFilterChecker.checkPhoneNumber(RegisterActivity.this,
                        mPhoneEdit.getText().toString().trim(), mDialogClick, mDialogClick);
                if (!bResult) {
                    mIsDialogShow = true;
                    mPhoneEdit.requestFocus();
                }
            }
        });

        mConfirmPasswordEdit = (EditText)findViewById(R.id.confirm_password);
        mConfirmPasswordEdit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(15)
        });

        mAuthCodeEdit = (EditText)findViewById(R.id.auth_code);
        mGetAuthCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network first, so no request is started when offline.
                if (!EnvironmentUtils.Network.isNetWorkAvailable()) {
                    DialogUtils.showMessageDialog(RegisterActivity.this,
                            "您的网络有问题，请检查您的网络");
                    return;
                }

                final String phone = mPhoneEdit.getText().toString().trim();
                boolean bResult = InputFilterChecker.checkPhoneNumber(RegisterActivity.this, phone,
                        null, null);
                if (bResult) {
                    // Disabling the button while the request is in flight stops repeated SMS
                    // sends; both callbacks re-enable it.
                    mGetAuthCodeButton.setEnabled(false);
                    AccountAPI.requestAuthCode(phone, new BaseAPI.APIRequestListener<BaseData>() {
                        @Override
                        public void onAPIRequestSuccess(BaseData baseData) {
                            mGetAuthCodeButton.setEnabled(true);
                            String message = String.format("验证码" +
                                    "已发送至手机 %s, 30分钟内有效，请注意查收。", phone);
                            DialogUtils.showMessageDialog(RegisterActivity.this, message);
                        }

                        @Override
                        public void onAPIRequestFail(BaseData baseData, String msg) {
                            mGetAuthCodeButton.setEnabled(true);
                            if (baseData != null) {
                                // Prefers the server's own message when a response body came back,
                                // and falls back to a generic text otherwise.
                                ToastUtils.show(baseData.getMessage());
                            } else {
                                ToastUtils.show("获取验证码失败");
                            }
                        }
                    });
                }
            }
        });

        mGenderCheckbox = (CheckBox)findViewById(R.id.gender_switcher);
        // The label follows the checkbox: checked shows "女", unchecked shows "男". onActionEvent
        // maps the same state to gender 0 or 1.
        mGenderCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mGenderTextView.setText(mGenderCheckbox.isChecked() ? "女" : "男");
            }
        });
        mGenderTextView = (TextView)findViewById(R.id.gender_txt);
        // Sets the initial label, since the change listener only fires on later toggles.
        mGenderTextView.setText(mGenderCheckbox.isChecked() ? "女" : "男");

        mRandomNickName = (Button)findViewById(R.id.gen_nickname_button);
        mRandomNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the request returns, so only one nickname request runs at a time.
                mRandomNickName.setEnabled(false);
                AccountAPI.randomNickName(new BaseAPI.APIRequestListener<RandomNickNameResult>() {
                    @Override
                    public void onAPIRequestSuccess(RandomNickNameResult result) {

                        // Only successes count. For example, after the tenth success mRandomCount
                        // is 10, 10 < 10 is false, and the button stays disabled. A failure
                        // re-enables it without adding to the count.
                        ++mRandomCount;
                        mRandomNickName.setEnabled(mRandomCount < 10);

                        // Leaves the current nickname unchanged when the response has no info.
                        if (result != null && result.getInfo() != null) {
                            mNickNameEdit.setText(result.getInfo().getNickName());

                        }
                    }

                    @Override
                    public void onAPIRequestFail(RandomNickNameResult result, String message) {
                        mRandomNickName.setEnabled(true);
                        ToastUtils.show("随机获取昵称失败");
                    }
                });
            }
        });

        mNickNameEdit = (EditText)findViewById(R.id.nickname_edit);
        // Nickname is optional: it gets no watcher, so an empty nickname does not block submit.
        mNickNameEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(12)
        });

        // mTextWatcher is a field initializer, so it already exists when onCreate attaches it
        // here.
        mPhoneEdit.addTextChangedListener(mTextWatcher);
        mPasswordEdit.addTextChangedListener(mTextWatcher);
        mConfirmPasswordEdit.addTextChangedListener(mTextWatcher);
        mAuthCodeEdit.addTextChangedListener(mTextWatcher);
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
            // Tests the raw text without trimming, so a field holding only spaces still enables
            // submit. onActionEvent trims, and then its checks catch such input.
            boolean bResult = !TextUtils.isEmpty(mPhoneEdit.getText().toString()) &&
                    !TextUtils.isEmpty(mPasswordEdit.getText().toString()) &&
                    !TextUtils.isEmpty(mConfirmPasswordEdit.getText().toString()) &&
                    !TextUtils.isEmpty(mAuthCodeEdit.getText().toString());
            getActionText().setEnabled(bResult);
        }
    };


    @Override
    protected void onActionEvent() {
        // Gathers every field before validating. Each check below returns at the first failure, so
        // the user sees one problem at a time, in the order phone, password, match, code, clause.
        super.onActionEvent();

        final String phone = mPhoneEdit.getText().toString().trim();
        final String password = mPasswordEdit.getText().toString().trim();
        String confirmPassword = mConfirmPasswordEdit.getText().toString().trim();
        final String authCode = mAuthCodeEdit.getText().toString().trim();
        final String nickname = mNickNameEdit.getText().toString().trim();
        // Checked (label "女") sends 0 and unchecked (label "男") sends 1.
        final int gender = mGenderCheckbox.isChecked() ? 0 : 1;

        if (!InputFilterChecker.checkPhoneNumber(this, phone, null, null)) {
            return;
        }

        if (!InputFilterChecker.checkPassword(this, password, null, null)) {
            return;
        }

        if (!InputFilterChecker.isPasswordEqual(this, password, confirmPassword, null, null)) {
            return;
        }

        // Returns without any message, because mTextWatcher already keeps submit disabled while
        // the code field is empty.
        if (TextUtils.isEmpty(authCode)) {
            return;
        }

        // Only this check shows its own dialog here; the InputFilterChecker calls above receive
        // the context and null listeners.
        if (!mIsClauseRed) {
            DialogUtils.showMessageDialog(this, "您还未勾选“阅读并同意服务条款”\n同意后提交完成注册");
            return;
        }

        AccountAPI.register(phone, password, authCode, nickname, gender,
                new BaseAPI.APIRequestListener<LoginResult>() {
            @Override
            public void onAPIRequestSuccess(LoginResult result) {
                UserInfo user = result.getUserInfo();
                // Logs in and closes only when the result carries a user with a non-empty id.
                // Otherwise the screen stays open with no message.
                if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                    AccountManager.instance().logIn(result.getUserInfo());
                    // RESULT_OK tells the activity that started this screen that an account was
                    // created and is now logged in.
                    setResult(RESULT_OK);
                    ToastUtils.show("恭喜您注册成功");
                    finish();
                }
            }

            @Override
            public void onAPIRequestFail(LoginResult result, String msg) {
                // Nothing is shown when no result body came back; otherwise every failure ends in
                // one message dialog.
                if (result != null) {
                    int errCode = result.getCode();
                    String errMsg = "注册失败，请再试一次";
                    // Maps server codes to messages: 104 means duplicate nickname, 103 a wrong SMS
                    // code, and 102 a phone already registered. Any other code keeps the generic
                    // retry text. For 104 and 103, focus moves to the field the user must fix.
                    if (104 == errCode) {
                        errMsg = "昵称重复，请重新输入";
                        mNickNameEdit.requestFocus();
                    } else if (103 == errCode) {
                        errMsg = "短信验证码错误，请重新输入";
                        mAuthCodeEdit.requestFocus();
                    } else if (102 == errCode) {
                        errMsg = "该手机号已被注册，请重换手机号";
                    }
                    DialogUtils.showMessageDialog(RegisterActivity.this, errMsg);
                }
            }
        });
    }
}
