/*
 * Signs the user in either with a phone number and password or through a social account, then
 * hands the returned user to AccountManager and closes the screen. onCreate wires the views,
 * prefills both fields from Preference when the remember flag is set, and registers this activity
 * as an account observer; onDestroy unregisters it. The login button runs loginEvent, which
 * validates the input, caches the credentials and calls AccountAPI.login. The social views run
 * logBySNS, which passes the SocialLoginManager result on to AccountAPI.loginBySNS.
 * onActivityResult forwards results to the SSO handler and closes the screen after a successful
 * registration.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.InputFilterChecker;
import com.melmenex.koreanclass.core.PrefConstants;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.share.SocialLoginManager;
import com.melmenex.koreanclass.core.module.share.SocialManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.preference.Preference;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 用户登录Activity
 */
public class LoginActivity extends StickActionBarActivity implements AccountManager.AccountObserver {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private Button mLoginBotton;            // 用户登录按钮
    private EditText mAccount;              // 用户帐号
    private EditText mPassword;             // 用户密码
    private CheckBox mRememberPassword;     // 记住密码
    private TextView mFindPassword;         // 找回密码
    private TextView mRegister;             // 注册
    private View mWeixinLogin;               // 微信登录
    private View mQQLogin;                   // QQ登录

    private boolean mIsDialogShow = false;    // 控件获取焦点，如果为true表示已经弹出了错误的提示窗口
    /**
     * Both buttons of the phone-number error dialog clear mIsDialogShow, so the password field's
     * focus listener can check the account again; until then the flag suppresses repeated dialogs.
     */
    private BaseDialog.OnButtonClickListener<MessageDialog> mDialogClick = new BaseDialog.OnButtonClickListener<MessageDialog>() {
        @Override
        public void onClick(MessageDialog result) {
            mIsDialogShow = false;
        }
    };

    /**
     * Shown only by the password login; logBySNS calls the API without it.
     */
    private WaitingDialog mWaitingDialog;

    /**
     * Matched in onActivityResult; results with any other request code only go through the SSO
     * handler lookup.
     */
    private static final int REQUEST_CODE_REGISTER = 1; // 注册
    private SocialLoginManager mSocialLoginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("登录");
        setActionIconEnable(false);
        setActionTextEnable(false);

        setContentView(R.layout.login_layout);

        // The init callback only logs the status code and does not affect the login flow.
        SocialManager.instance(this).getSocialService().initEntity(this, new SocializeListeners.SocializeClientListener() {
            @Override
            public void onStart() {

            }
            @Override
            public void onComplete(int i,SocializeEntity socializeEntity) {
                LogUtils.i(TAG, "initentity:" + i + ":");
            }
        });

        mWeixinLogin = findViewById(R.id.login_weixin);
        // Starting focus on this view keeps it off both EditTexts, so the password focus listener
        // fires only once the user moves into or out of that field.
        mWeixinLogin.requestFocus();
        mWeixinLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logBySNS(SHARE_MEDIA.WEIXIN);
            }
        });

        mQQLogin = findViewById(R.id.login_qq);
        mQQLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logBySNS(SHARE_MEDIA.QQ);
            }
        });

        // 记录是否要保存密码
        final boolean isRemember = Preference.getBoolean("is_remember_password", true);
        // 是否要记住密码CheckBox
        mRememberPassword = (CheckBox) findViewById(R.id.remember_password);
        // The flag defaults to true when it has never been stored, so a first launch prefills the
        // fields.
        mRememberPassword.setChecked(isRemember);
        mRememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written as soon as the box is toggled, before any login attempt, so the next
                // onCreate prefills according to the last toggle.
                Preference.putBoolean("is_remember_password", isChecked);
            }
        });
        // 找回密码
        mFindPassword = (TextView) findViewById(R.id.find_password);
        mFindPassword.getPaint().setUnderlineText(true);
        mFindPassword.getPaint().setAntiAlias(true);
        mFindPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
            }});
        // 注册
        mRegister = (TextView) findViewById(R.id.register);
        mRegister.getPaint().setUnderlineText(true);
        mRegister.getPaint().setAntiAlias(true);
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is handled in onActivityResult, where RESULT_OK closes this screen as
                // well.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_CODE_REGISTER);
            }
        });
        // 登录按钮
        mLoginBotton = (Button) findViewById(R.id.login_button);
        mLoginBotton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginEvent();
            }
        });

        // 帐号 和 密码
        final String phone = Preference.getString("phone_number", PrefConstants.DEF_PHONE_NUMB);
        // 用户帐号
        mAccount = (EditText) findViewById(R.id.login_account);
        // Caps the account at 11 characters; the number format itself is checked by
        // InputFilterChecker.checkPhoneNumber.
        mAccount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
        mAccount.setText(isRemember ? phone : "");
        // 用户密码
        mPassword = (EditText) findViewById(R.id.login_password);
        mPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        // The password is stored under a key equal to the phone number, so each number keeps its
        // own saved password; when no number was saved, the lookup uses
        // PrefConstants.DEF_PHONE_NUMB as the key.
        mPassword.setText(isRemember ? Preference.getString(phone, PrefConstants.DEF_PASSWORD) : "");
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus; if the trimmed account fails the check,
                // the flag blocks further checks until mDialogClick clears it, and focus goes back
                // to the account field.
                if(!mIsDialogShow && !InputFilterChecker.checkPhoneNumber(LoginActivity.this, mAccount.getText().toString().trim(), mDialogClick, mDialogClick)) {
                    mIsDialogShow = true;
                    mAccount.requestFocus();
                }
            }
        });

        // Paired with the unregister call in onDestroy.
        AccountManager.instance().registerAccountObserver(this);

        mSocialLoginManager = new SocialLoginManager(this);
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setMessage("正在登录，请稍候...");
    }

    /**
     * Validates the fields, saves or clears the cached credentials according to the checkbox, then
     * sends the login request behind the waiting dialog.
     */
    private void loginEvent() {
        if (!EnvironmentUtils.Network.isNetWorkAvailable()) {
            DialogUtils.showMessageDialog(this, "网络连接异常，请检查您的网络");
            return;
        }

        final String phone = mAccount.getText().toString().trim();
        final String password = mPassword.getText().toString().trim();
        // Short-circuits: the password is checked only when the phone number passes, and the null
        // listeners give the checker no button callbacks.
        if(InputFilterChecker.checkPhoneNumber(LoginActivity.this, phone, null, null) && InputFilterChecker.checkPassword(LoginActivity.this, password, null, null)) {
            // 缓存帐号与密码
            Preference.putString("phone_number", mRememberPassword.isChecked() ? phone : PrefConstants.DEF_PHONE_NUMB);
            // Uses the same phone-as-key scheme as onCreate; with the box unchecked, any saved
            // password for this number is replaced by PrefConstants.DEF_PASSWORD.
            Preference.putString(phone, mRememberPassword.isChecked() ? password : PrefConstants.DEF_PASSWORD);

            mWaitingDialog.show();
            AccountAPI.login(phone, password, new BaseAPI.APIRequestListener<LoginResult>() {
                @Override
                public void onAPIRequestSuccess(LoginResult loginInfo) {
                    mWaitingDialog.dismiss();
                    UserInfo userInfo = loginInfo.getUserInfo();
                    // A success response with no user or an empty user id only dismisses the
                    // dialog; the screen stays open and shows no message.
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())) {
                        //登录成功，以偏好设置的方式保存用户名跟密码
                        AccountManager.instance().logIn(userInfo);
                        // A second store, separate from Preference: the username is always
                        // written, and the password is written or removed according to the
                        // checkbox.
                        SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_APPEND);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("username", phone);
                        if (mRememberPassword.isChecked()) {
                            ed.putString("password", password);
                        } else {
                            ed.remove("password");
                        }
                        ed.commit();
                        ToastUtils.show("登录成功");
                        finish();
                    }
                }
                @Override
                public void onAPIRequestFail(LoginResult loginInfo, String message) {
                    mWaitingDialog.dismiss();
                    if (loginInfo != null) {
                        DialogUtils.showMessageDialog(LoginActivity.this, loginInfo.getMessage());
                        // Only codes 501 and 401 clear a field, the account and the password
                        // respectively; any other code just shows the message, and a null result
                        // shows nothing.
                        if (501 == loginInfo.getCode()) {
                            mAccount.requestFocus();
                            mAccount.setText("");
                        } else if (401 == loginInfo.getCode()) {
                            mPassword.requestFocus();
                            mPassword.setText("");
                        }
                    }
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        AccountManager.instance().unregisterAccountObserver(this);
        super.onDestroy();
    }

    /**
     * The observer callbacks are empty, so registering this activity does not change what the
     * screen does.
     */
    @Override
    public void onLogin(UserInfo userInfo) {
    }

    @Override
    public void onLogout(UserInfo userInfo) {

    }

    @Override
    public void onUserInfoModified(UserInfo userInfo) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first offered to the SSO handler registered for its request code, which
        // social login relies on to finish authorization.
        UMSsoHandler ssoHandler = mSocialLoginManager.getUMSocialService().getConfig().getSsoHandler(requestCode);
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // A successful registration also closes the login screen; unlike logBySNS, no result is
        // set here.
        if(REQUEST_CODE_REGISTER == requestCode && resultCode == RESULT_OK) {
            ToastUtils.show("登录成功");
            finish();
        }
    }

    /**
     * Runs the social authorization, then exchanges the returned id, type, gender, avatar,
     * nickname and token for an account through AccountAPI.loginBySNS.
     */
    private void logBySNS(final SHARE_MEDIA shareMedia) {
        mSocialLoginManager.login(this, shareMedia, new SocialLoginManager.OnLoginCompleteListener() {
            @Override
            public void onLoginComplete(SocialLoginManager.SocialLoginInfo info) {

                AccountAPI.loginBySNS(info.getUserId(), info.getSNSType(), info.getGender(), info.getAvatar(), info.getNickName(), info.getToken(), new BaseAPI.APIRequestListener<LoginResult>() {
                    @Override
                    public void onAPIRequestSuccess(LoginResult loginInfo) {
                        final UserInfo userInfo = loginInfo.getUserInfo();
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())) {
                            AccountManager.instance().logIn(userInfo);
                            // Lets a caller that used startActivityForResult see RESULT_OK;
                            // start() uses plain startActivity, so callers going through it get no
                            // result.
                            setResult(RESULT_OK);
                            ToastUtils.show("登录成功");
                            finish();
                        }
                    }

                    @Override
                    public void onAPIRequestFail(LoginResult loginInfo, String message) {
                        if (loginInfo != null) {
                            ToastUtils.show(loginInfo.getMessage());
                        } else {
                            // Used when the failure carries no LoginResult to take a message from.
                            ToastUtils.show("登录失败");
                        }
                    }
                });
            }
        });
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }
}
