/*
 * Changes the password: three length-capped fields share one TextWatcher, which enables the
 * action-bar "提交" text only while all three are non-empty. Pressing it runs onActionEvent, which
 * requires the new and confirm entries to match, validates all three with InputFilterChecker, and
 * sends the old and new passwords to AccountAPI.modifyPassword. On success, any returned UserInfo
 * is stored through AccountManager, and a dialog closes the screen from either of its buttons.
 */
package com.melmenex.koreanclass.app.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.InputFilterChecker;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.ModifyPasswordResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;

/**
 * 修改密码Activity
 */
public class ModifyPasswordActivity extends StickActionBarActivity {
    private EditText mOldPasswordInput;
    private EditText mNewPasswordInput;
    private EditText mConfirmPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("修改密码");
        setActionIconEnable(false);
        setActionTextEnable(true);
        setActionText("提交");
        // Starts disabled, because all three fields are empty until the watcher sees input.
        getActionText().setEnabled(false);

        setContentView(R.layout.modify_password_layout);

        mOldPasswordInput = (EditText) findViewById(R.id.old_password);
        mNewPasswordInput = (EditText) findViewById(R.id.new_password);
        mConfirmPasswordInput = (EditText) findViewById(R.id.password_confirm);

        // 15 characters, the same cap as the login password field.
        mOldPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                15)});
        mNewPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                15)});
        mConfirmPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                15)});

        // mTextWatcher is a field initializer, so it already exists here even though it is
        // declared below onCreate.
        mOldPasswordInput.addTextChangedListener(mTextWatcher);
        mNewPasswordInput.addTextChangedListener(mTextWatcher);
        mConfirmPasswordInput.addTextChangedListener(mTextWatcher);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the untrimmed text, so a field holding only spaces enables the button, yet
            // onActionEvent trims it to an empty string before validating.
            boolean isEnable = !TextUtils.isEmpty(mOldPasswordInput
                    .getText().toString())
                    && !TextUtils.isEmpty(mNewPasswordInput.getText().toString())
                    && !TextUtils.isEmpty(mConfirmPasswordInput.getText().toString());


            getActionText().setEnabled(isEnable);
        }
    };


    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        String oldPassword = mOldPasswordInput.getText().toString().trim();
        String newPassword = mNewPasswordInput.getText().toString().trim();
        String confirmPassword = mConfirmPasswordInput.getText().toString().trim();
        // Compared after trimming, so "abc " and "abc" count as equal; a mismatch clears only the
        // confirm field.
        if(!newPassword.equals(confirmPassword)) {
            DialogUtils.showMessageDialog(this, "两次输入密码不一致，请重新输入");
            mConfirmPasswordInput.requestFocus();
            mConfirmPasswordInput.setText("");
            return;
        }
        // Stops at the first password that fails; the null listeners give the checker no button
        // callbacks.
        if(InputFilterChecker.checkPassword(ModifyPasswordActivity.this, oldPassword, null, null)
                && InputFilterChecker.checkPassword(ModifyPasswordActivity.this, newPassword, null, null)
                && InputFilterChecker.checkPassword(ModifyPasswordActivity.this, confirmPassword, null, null)) {
            AccountAPI.modifyPassword(oldPassword, newPassword, new BaseAPI.APIRequestListener<ModifyPasswordResult>() {
                @Override
                public void onAPIRequestSuccess(ModifyPasswordResult modifyPasswordResult) {
                    final UserInfo userInfo = modifyPasswordResult.getUserInfo();
                    // A missing UserInfo skips the AccountManager update, but the success dialog
                    // still appears.
                    if (userInfo != null) {
                        AccountManager.instance().updateUserInfo(userInfo);
                        // updateUserInfo is called before commitModify, so the commit covers the
                        // new user info.
                        AccountManager.instance().commitModify();
                    }
                    // Both button listeners call finish, so whichever button the user presses
                    // closes the activity.
                    DialogUtils.showMessageDialog(ModifyPasswordActivity.this, null, "修改密码成功^0^", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                        @Override
                        public void onClick(MessageDialog result) {
                            finish();
                        }
                    }, new BaseDialog.OnButtonClickListener<MessageDialog>() {
                        @Override
                        public void onClick(MessageDialog result) {
                            finish();
                        }
                    });
                }

                @Override
                public void onAPIRequestFail(ModifyPasswordResult modifyPasswordResult, String message) {
                    // A null result shows nothing, so the user stays on the form with no message.
                    if (modifyPasswordResult != null) {
                        DialogUtils.showMessageDialog(ModifyPasswordActivity.this, modifyPasswordResult.getMessage());
                    }
                }
            });
        }
    }
}
