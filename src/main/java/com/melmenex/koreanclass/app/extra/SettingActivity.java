/*
 * Lists settings entries, each of which opens another screen or runs an action: password change or
 * recovery, feedback, update check, about, store rating, service terms, and login or logout. The
 * logout button's label reflects the login state when the screen is created, and then changes
 * through the confirm handler and the account callbacks. The activity is registered as an
 * AccountManager observer from onCreate to onDestroy. It finishes itself whenever a login or
 * logout is reported.
 */
package com.melmenex.koreanclass.app.extra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.FindPasswordActivity;
import com.melmenex.koreanclass.app.account.LoginActivity;
import com.melmenex.koreanclass.app.account.ModifyPasswordActivity;
import com.melmenex.koreanclass.app.account.ServiceClauseActivity;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.version.VersionHelper;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.lib.utils.ToastUtils;

public class SettingActivity extends StickActionBarActivity implements AccountManager.AccountObserver {

    private Button mModifyPassword;
    private Button mFeedback;
    private Button mVersionUpdate;
    private Button mAbout;
    private Button mRate;
    private Button mLogout;
    private Button mFindPassword;
    private Button mServerClause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置");
        setActionIconEnable(false);
        setActionTextEnable(false);
        setContentView(R.layout.setting_layout);

        mModifyPassword = (Button) findViewById(R.id.modify_password);
        mFeedback = (Button) findViewById(R.id.feedback);
        mVersionUpdate = (Button) findViewById(R.id.check_update);
        mAbout = (Button) findViewById(R.id.about);
        mRate = (Button) findViewById(R.id.rate);
        mLogout = (Button) findViewById(R.id.logout);
        mFindPassword = (Button) findViewById(R.id.find_setting_password);
        mServerClause = (Button) findViewById(R.id.setting_clause);

        mModifyPassword.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mVersionUpdate.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mRate.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        mFindPassword.setOnClickListener(this);
        mServerClause.setOnClickListener(this);

        // The label is set only once here. After this, the logout confirmation and the onLogin and
        // onLogout callbacks keep it in sync.
        mLogout.setText(AccountManager.instance().isLogin() ? "退出登录" : "登录");

        AccountManager.instance().registerAccountObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AccountManager.instance().unregisterAccountObserver(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.modify_password) {
            // userInfo is read before checkLogin but only dereferenced after checkLogin returns
            // true. Password change opens only when getSNSType() is 0 or below, and a positive
            // value shows a toast instead.
            UserInfo userInfo = AccountManager.instance().getUserInfo();
            if (AccountManager.instance().checkLogin(this)) {
                if (userInfo.getSNSType() <= 0) {
                    startActivity(new Intent(this, ModifyPasswordActivity.class));
                } else {
                    ToastUtils.show("SNS账号登录，无法修改回密码");
                }
            }
        } else if (id == R.id.feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (id == R.id.check_update) {
            // A toast appears only when the check finds no newer version or fails. When
            // hasNewVersion is true, nothing is shown from this listener.
            VersionHelper.checkUpdate(this, new VersionHelper.VersionCheckUpdateListener() {
                @Override
                public void onSuccess(boolean hasNewVersion) {
                    if (!hasNewVersion) {
                        ToastUtils.show("您的当前版本是最新版本");
                    }
                }

                @Override
                public void onFail() {
                    ToastUtils.show("检查更新失败");
                }
            });
        } else if (id == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.rate) {
            // This builds a market URI from the app's own package name and wraps it in a chooser.
            // The catch keeps an ActivityNotFoundException from ending the activity and only
            // prints the trace.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            try {
                startActivity(Intent.createChooser(intent, "市场"));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.find_setting_password) {
            UserInfo userInfo = AccountManager.instance().getUserInfo();
            if (AccountManager.instance().checkLogin(this)) {
                // This applies the same SNS rule as the password change above: recovery is offered
                // only when getSNSType() is 0 or below.
                if (userInfo.getSNSType() <= 0) {
                    startActivity(new Intent(this, FindPasswordActivity.class));
                } else {
                    ToastUtils.show("SNS账号登录，无法找回密码");
                }
            }
        } else if (id == R.id.logout) {
            if (AccountManager.instance().isLogin()) {
                // The confirmation dialog has only a confirm listener, and null is passed for the
                // other button. Confirming logs out, resets the label and closes the screen.
                DialogUtils.showMessageDialog(this, null, "确定要退出登录吗？", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                    @Override
                    public void onClick(MessageDialog result) {
                        AccountManager.instance().logout();
                        mLogout.setText("登录");

                        finish();
                    }
                }, null);
            } else {
                // When logged out, this button opens login. A successful login then reaches
                // onLogin, which closes this screen.
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else if (id == R.id.setting_clause) {
            startActivity(new Intent(this, ServiceClauseActivity.class));
        }
    }

    /**
     * Starts SettingActivity from any Context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * A login or logout reported by AccountManager updates the label and then finishes this
     * screen.
     */
    @Override
    public void onLogin(UserInfo userInfo) {
        mLogout.setText("退出登录");
        finish();
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        mLogout.setText("登录");
        finish();
    }

    /**
     * Profile edits need no change here, because this screen shows no user details.
     */
    @Override
    public void onUserInfoModified(UserInfo userInfo) {
    }
}
