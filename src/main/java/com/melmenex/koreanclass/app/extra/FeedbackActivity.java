/*
 * Collects free-text feedback and sends it through FeedbackAPI. Input is capped at UPPER_LIMIT
 * characters. A counter shows how many characters remain, and the submit action text is enabled
 * once LOWER_LIMIT characters are reached. Pressing back with enough text asks whether to submit
 * it or leave. A successful send closes the screen, and a failed one keeps the text so it can be
 * retried.
 */
package com.melmenex.koreanclass.app.extra;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.FeedbackAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.lib.utils.ToastUtils;

public class FeedbackActivity extends StickActionBarActivity {
    private EditText mEditText;
    private TextView mClear;

    /**
     * UPPER_LIMIT is both the LengthFilter cap and the counter's starting value. LOWER_LIMIT is
     * the minimum length that can be submitted.
     */
    private static final int UPPER_LIMIT = 200;
    private static final int LOWER_LIMIT = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        setActionIconEnable(false);
        setActionTextEnable(true);
        setActionText("确定");
        // The action text starts disabled because the empty field is below LOWER_LIMIT.
        getActionText().setEnabled(false);

        setContentView(R.layout.feedback_layout);

        mEditText = (EditText) findViewById(R.id.feedback_input);
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(UPPER_LIMIT)});
        mClear = (TextView) findViewById(R.id.feedback_clear);
        // mClear serves as both the remaining-character counter and the clear button. It starts at
        // the full 200 because the field is empty.
        mClear.setText(String.valueOf(UPPER_LIMIT));
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With 12 characters the counter shows 188 and the action is enabled. With 4
                // characters it shows 196 and the action is disabled. The LengthFilter keeps the
                // counter from dropping below 0.
                mClear.setText(String.valueOf(UPPER_LIMIT - s.length()));
                getActionText().setEnabled(s.length() >= LOWER_LIMIT);
            }
        });
    }

    @Override
    protected void onBackEvent() {
        // The prompt appears only when the text could actually be submitted. Choosing "提交" runs
        // the same submit path as the action text, and "不提交" leaves through onBackPressed.
        if (mEditText.getText().length() >= LOWER_LIMIT) {
            DialogUtils.showMessageDialog(this, null, "有内容没有提交，是否提交？", "提交", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                @Override
                public void onClick(MessageDialog result) {
                    onActionEvent();
                }
            }, "不提交", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                @Override
                public void onClick(MessageDialog result) {
                    onBackPressed();
                }
            });
        } else {
            super.onBackEvent();
        }
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        String feedback = mEditText.getText().toString();
        // The length is checked again here because onActionEvent is also reached from the
        // back-press dialog, not only from the enabled action text.
        if (!TextUtils.isEmpty(feedback) && feedback.length() >= LOWER_LIMIT) {
            FeedbackAPI.feedback(feedback, new BaseAPI.APIRequestListener<BaseData>() {
                @Override
                public void onAPIRequestSuccess(BaseData result) {
                    ToastUtils.show("发送成功，谢谢您的反馈");
                    finish();
                }

                @Override
                public void onAPIRequestFail(BaseData errResult, String errorMsg) {
                    ToastUtils.show("发送失败，请重新再试");
                }
            });
        } else {
            ToastUtils.show("您填写的内容太少");
        }
    }

}
