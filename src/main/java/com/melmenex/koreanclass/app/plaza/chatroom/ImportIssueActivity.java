/*
 * Lets the user enter topic text of up to 1000 characters for a channel and submits it with
 * PlazaAPI.setChannelIssue. The channel id and the starting text come from the extras set by
 * start. A text watcher enables submit only when the trimmed text has more than 6 characters, and
 * mInputClear shows how many characters remain. Tapping mInputClear also clears the field. A
 * waiting dialog covers the request; success closes the screen and failure shows the server's
 * message.
 */
package com.melmenex.koreanclass.app.plaza.chatroom;

import android.content.Context;
import android.content.Intent;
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
import com.melmenex.koreanclass.core.api.PlazaAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.ToastUtils;

/**
 * 导入话题Activity
 */
public class ImportIssueActivity extends StickActionBarActivity {

	private EditText mIssueInput;
	private TextView mInputClear;
	/**
	 * Target channel; 0 when the "channel_id" extra is missing.
	 */
	private int mChannelId;
	private String mIssueContent;
	private WaitingDialog mWaitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("导入话题");
		setActionText("提交");
		setContentView(R.layout.import_issue_layout);

		mInputClear = (TextView) findViewById(R.id.input_clear);
		mIssueInput = (EditText) findViewById(R.id.issue_input);
		// Limits typed input to 1000 characters.
		InputFilter[] filters = {new InputFilter.LengthFilter(1000)};
		mIssueInput.setFilters(filters);
		mIssueInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				getActionText().setEnabled(isCommitEnable());
				// Keeps the first 1000 characters and warns; setText runs this watcher again with
				// the shorter text.
				if (s.length() > 1000) {
					String substring = s.toString();
					substring = substring.substring(0, 1000);
					mIssueInput.setText(substring);
					ToastUtils.show("导入话题不能超过1000字, 话题已被截断");
				}
				// Remaining characters, e.g. 980 entered shows "20".
				mInputClear.setText(String.format("%d", 1000 - s.length()));
			}
		});
		mInputClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing fires the watcher, which disables submit and resets the count.
				mIssueInput.setText("");
			}
		});
		// Set before the intent text is loaded; loading it runs the watcher and updates the state
		// again.
		getActionText().setEnabled(isCommitEnable());
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			mChannelId = intent.getIntExtra("channel_id", 0);
			mIssueContent = intent.getStringExtra("issue_content");
			mIssueInput.setText(TextUtils.isEmpty(mIssueContent) ? "" : mIssueContent);
		}
	}

	/**
	 * 判断提交按钮状态
	 */
	private boolean isCommitEnable() {
		String text = mIssueInput.getText().toString().trim();
		// Needs at least 7 characters after trimming, e.g. "  hello " trims to 5 and keeps submit
		// disabled.
		return text.length() > 6;
	}

	@Override
	protected void onActionEvent() {
		super.onActionEvent();
		String inputText = mIssueInput.getText().toString().trim();
		// Checks the trimmed text, which is also what gets sent.
		if (inputText.length() > 1000) {
			ToastUtils.show("导入话题不能超过1000字");
		} else {
			mWaitingDialog = new WaitingDialog(this);
			mWaitingDialog.setMessage("正在提交，请稍后...");
			mWaitingDialog.show();
			PlazaAPI.setChannelIssue(mChannelId, inputText, new BaseAPI.APIRequestListener<BaseData>() {

				@Override
				public void onAPIRequestSuccess(BaseData result) {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}
					// Closes without setting a result.
					finish();
				}

				@Override
				public void onAPIRequestFail(BaseData result, String message) {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}
					// Leaves the text in place so the user can retry.
					ToastUtils.show(result.getMessage());
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
		}
	}

	public static void start(Context context, int channelId, String content) {
		// Extra keys must match those read in onNewIntent.
		context.startActivity(new Intent(context, ImportIssueActivity.class).putExtra("channel_id", channelId).putExtra("issue_content", content));
	}
}
