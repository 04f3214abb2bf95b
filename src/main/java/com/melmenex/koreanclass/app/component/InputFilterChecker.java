/*
 * Validates phone numbers and passwords entered in forms. The isValid methods only map input to an
 * int result code. The check methods and isPasswordEqual turn a failing result into a message
 * dialog through DialogUtils, passing the caller's two listeners through, and return true only
 * when the input passed.
 */
package com.melmenex.koreanclass.app.component;

import android.content.Context;
import android.text.TextUtils;

import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;

public class InputFilterChecker {
    // 非法字符
    public static final String ILLEGAL_CHARACTER = "{}/\\:*?\"<>";

    // 验证手机号返回码
    public static final int PHONE_CODE_VALID = 0; // 合法
    public static final int PHONE_CODE_BLANK = 1; // 空
    public static final int PHONE_CODE_NOT_NUMB = 2; // 有非数字字符
    public static final int PHONE_CODE_INVALID = 3; // 无效
    public static final int PHONE_CODE_OUT_OF_BOUNDS = 4; // 位数超过11位
    public static final int PHONE_CODE_TOO_SHORT = 5; // 位数小于11位

    // 手机号位数
    public static final int PHONE_NUMBER_LENGTH = 11;

    // 验证密码返回码
    public static final int PASSWORD_CODE_VALID = 0;
    public static final int PASSWORD_CODE_BLANK = 1; // 密码为空
    public static final int PASSWORD_CODE_TOO_SHORT = 2; // 密码太短
    public static final int PASSWORD_CODE_OUT_OF_BOUNDS = 3; // 超过范围

    public static final int PASSWORD_LENGTH_LOWER_LIMIT = 6; // 密码最小长度
    public static final int PASSWORD_LENGTH_UPPER_LIMIT = 15; // 密码最大长度


    // 检查是否为有效手机号，返回对应的验证码
    public static int isValidPhoneNumber(String phoneNumb) {
        int result = PHONE_CODE_VALID;
        // Surrounding whitespace is trimmed before every check, so " 12345678901 " passes. A null
        // argument throws NullPointerException here.
        String phone = phoneNumb.trim();
        if (TextUtils.isEmpty(phone)) {
            return PHONE_CODE_BLANK;
        }
        // Length is checked before the characters, so a 12-character string containing letters
        // reports OUT_OF_BOUNDS, not NOT_NUMB. Only a string of exactly 11 characters reaches the
        // digit loop.
        if (phone.length() > PHONE_NUMBER_LENGTH) {
            return PHONE_CODE_OUT_OF_BOUNDS;
        }
        if (phone.length() < PHONE_NUMBER_LENGTH) {
            return PHONE_CODE_TOO_SHORT;
        }
        char[] chars = phone.toCharArray();
        for (char ch: chars) {
            // Only ASCII '0' to '9' pass. A leading '+' or an inner space fails, so "138 0000000"
            // (11 characters) gives NOT_NUMB.
            if (ch < '0' || ch > '9') {
                return PHONE_CODE_NOT_NUMB;
            }
        }
        return result;
    }

    /**
     * The password is not trimmed, so spaces count toward its length. TextUtils.isEmpty treats
     * null as empty, giving BLANK. Both bounds are inclusive: 6 to 15 characters pass, 5 gives
     * TOO_SHORT and 16 gives OUT_OF_BOUNDS.
     */
    public static int isValidPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return PASSWORD_CODE_BLANK;
        }
        if (password.length() < PASSWORD_LENGTH_LOWER_LIMIT) {
            return PASSWORD_CODE_TOO_SHORT;
        }
        if (password.length() > PASSWORD_LENGTH_UPPER_LIMIT) {
            return PASSWORD_CODE_OUT_OF_BOUNDS;

        }
        return PASSWORD_CODE_VALID;
    }

    public static boolean checkPhoneNumber(Context context, String phone,
            BaseDialog.OnButtonClickListener<MessageDialog> listener, BaseDialog.OnButtonClickListener<MessageDialog> dismissListener) {
        int result = isValidPhoneNumber(phone);
        boolean isValid = true;

        if (result == PHONE_CODE_BLANK) {
            DialogUtils.showMessageDialog(context, null, "手机号不能为空", listener, dismissListener);
        }else if (result == PHONE_CODE_INVALID) {
            DialogUtils.showMessageDialog(context, null, "您填写的手机号无效", listener, dismissListener);
        } else if (result == PHONE_CODE_NOT_NUMB) {
            DialogUtils.showMessageDialog(context, null, "您填写的手机号中有非数字字符", listener, dismissListener);
        }else if (result == PHONE_CODE_OUT_OF_BOUNDS) {
            DialogUtils.showMessageDialog(context, null, "您填写的手机号太长，请填写11位手机号", listener, dismissListener);
        }else if (result == PHONE_CODE_TOO_SHORT) {
            DialogUtils.showMessageDialog(context, null, "您填写的手机号太短，请填写11位手机号", listener, dismissListener);
        }
        // Since isValid is always true, this returns true for PHONE_CODE_VALID and false for any
        // other code.
        return result == PHONE_CODE_VALID ? isValid : !isValid;
    }


    public static boolean checkPassword(Context context, String password,
            BaseDialog.OnButtonClickListener<MessageDialog> listener, BaseDialog.OnButtonClickListener<MessageDialog> dismissListener) {
        int result = isValidPassword(password);
        boolean isValid = true;

        if (result == PASSWORD_CODE_BLANK) {
            DialogUtils.showMessageDialog(context, null, "密码不能为空", listener, dismissListener);
        }else if (result == PASSWORD_CODE_OUT_OF_BOUNDS) {
            // The wording "under 16" and "over 5" matches the inclusive limits of 6 to 15.
            DialogUtils.showMessageDialog(context, null, "密码太长，必须小于16位", listener, dismissListener);
        }else if (result == PASSWORD_CODE_TOO_SHORT) {
            DialogUtils.showMessageDialog(context, null, "密码太短，必须大于5位", listener, dismissListener);
        }
        return result == PASSWORD_CODE_VALID ? isValid : !isValid;
    }

    public static boolean isPasswordEqual(Context context, String password1, String password2,
            BaseDialog.OnButtonClickListener<MessageDialog> listener, BaseDialog.OnButtonClickListener<MessageDialog> dismissListener) {
        boolean ret = false;
        // A null password1 counts as a mismatch and shows the dialog. Two equal strings pass even
        // when both are empty, so emptiness has to be checked separately, for example with
        // checkPassword.
        if (password1 != null && password1.equals(password2)) {
            ret = true;
        } else {
            DialogUtils.showMessageDialog(context, null, "两次输入密码不一致", listener, dismissListener);
        }
        return ret;
    }

}
