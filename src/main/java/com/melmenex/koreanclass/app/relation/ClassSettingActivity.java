/*
 * Edits one class's settings from a serialized ClassInfo passed in the intent. It lists members,
 * shows the name and ban state, and lets the name be edited only when the logged-in user's id
 * equals the class's user id. Name edits and ban toggles change mClassInfo, put it in a RESULT_OK
 * intent, and push it to the server through updateClassSetting. Name edits are debounced by 2
 * seconds through mHandler, while ban toggles are sent at once; failed updates are retried up to
 * five attempts. Leaving the class returns PARAM_EXIT_CLASS true and finishes.
 */
package com.melmenex.koreanclass.app.relation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.CourseDetailActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.ClassAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ClassInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.List;

public class ClassSettingActivity extends StickActionBarActivity {

	public static final String PARAM_CLASS_INFO = "class_info";
	public static final String PARAM_EXIT_CLASS = "exit_class";

	private ClassInfo mClassInfo;
	private LinearLayout mMemberGroup;
	private EditText mClassName;
	private ImageView mForbidMessage;
	private TextView mExitClass;
	private View mReport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("班级设置");
		setActionText("课程详情");
		setContentView(R.layout.class_setting_layout);

		mMemberGroup = (LinearLayout) findViewById(R.id.member_group);
		mClassName = (EditText) findViewById(R.id.class_name);
		mForbidMessage = (ImageView) findViewById(R.id.class_forbid_msg);
		mReport = findViewById(R.id._report);
		mExitClass = (TextView) findViewById(R.id.exit_class);

		mForbidMessage.setOnClickListener(this);
		mReport.setOnClickListener(this);
		mExitClass.setOnClickListener(this);

		mClassName.addTextChangedListener(new TextWatcher() {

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
				String className = s.toString();
				// Names that are empty or all whitespace are neither stored nor sent.
				if (className.trim().length() > 0) {
					mClassInfo.setClassName(className);
					setResult(
							RESULT_OK,
							new Intent().putExtra(PARAM_CLASS_INFO, mClassInfo));
					// Debounces edits: each keystroke cancels the pending commit and restarts the
					// 2000 ms timer. Typing "abc" quickly therefore produces one update, 2 s after
					// the "c".
					if (mHandler.hasMessages(WHAT_COMMIT_CHANGE)) {
						mHandler.removeMessages(WHAT_COMMIT_CHANGE);
					}
					mHandler.sendEmptyMessageDelayed(WHAT_COMMIT_CHANGE,
							DELAY_COMMIT);
				}
			}
		});

		// The watcher is attached before this call, so filling the name field below also schedules
		// a commit with the loaded name.
		onNewIntent(getIntent());
	}

	public static void startForActivity(Activity activity, ClassInfo classInfo,
			int requestCode) {
		activity.startActivityForResult(new Intent(activity,
				ClassSettingActivity.class).putExtra(PARAM_CLASS_INFO,
				classInfo), requestCode);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			mClassInfo = (ClassInfo) intent
					.getSerializableExtra(PARAM_CLASS_INFO);
			// With no ClassInfo in the intent there is nothing to show, so the screen closes.
			if (mClassInfo != null) {
				List<ClassInfo.Member> members = mClassInfo.getMembers();
				if (members != null) {
					for (ClassInfo.Member member : members) {
						View v = getLayoutInflater().inflate(
								R.layout.member_layout, null, false);
						ImageView memberAvatar = (ImageView) v
								.findViewById(R.id.member_avatar);
						TextView memberName = (TextView) v
								.findViewById(R.id.member_name);
						// The avatar is requested at 48 dp for both width and height, converted to
						// pixels.
						int avatarWidth = DisplayUtils.dp2px(48);
						ImageCacheUtils
								.requestImage(
										memberAvatar,
										member.getAvatar(),
										avatarWidth,
										avatarWidth,
										R.drawable.icon_setting_avatar_default);
						memberName.setText(member.getNickName());
						mMemberGroup.addView(v);
					}
				}
				mClassName.setText(mClassInfo.getClassName());
				mForbidMessage
						.setImageResource(mClassInfo.getIsBan() == 1 ? R.drawable.icon_ban_message
								: R.drawable.icon_unban_message);
				// Only a logged-in user whose id equals the class's user id may rename the class.
				mClassName
						.setEnabled(AccountManager.instance().isLogin()
								&& AccountManager.instance().getUserInfo()
										.getUserId()
										.equals(mClassInfo.getUserId()));
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onActionEvent() {
		super.onActionEvent();
		CourseDetailActivity.start(this,
				String.valueOf(mClassInfo.getCourseId()),
				mClassInfo.getClassName(), false);
	}

	private final static int WHAT_COMMIT_CHANGE = 1;
	private static final long DELAY_COMMIT = 2000;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COMMIT_CHANGE:
				updateClassSetting();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Counts update attempts; reset on success or after the fifth failure.
	 */
	int mUpdateClassCount = 0;

	private void updateClassSetting() {
		//失败五次后就不在请求
		mUpdateClassCount++;
		ClassAPI.setClassSetting(mClassInfo.getId(), mClassInfo.getClassName(),
				mClassInfo.getIsBan() != 1 ? 2 : 1,
				new BaseAPI.APIRequestListener<BaseData>() {

					@Override
					public void onAPIRequestSuccess(BaseData response) {
						setResult(
								RESULT_OK,
								new Intent().putExtra(PARAM_CLASS_INFO,
										mClassInfo));
						mUpdateClassCount = 0;
					}

					@Override
					public void onAPIRequestFail(BaseData response,
							String message) {
						// Attempt n has already set the count to n; counts 1 through 4 retry, so
						// at most five requests are made.
						if(mUpdateClassCount < 5){
							updateClassSetting();
						}else{
							mUpdateClassCount = 0;
						}
						
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.class_forbid_msg:
			// Toggles the flag: 1 becomes 0 and any other value becomes 1. The change is sent
			// without the name debounce.
			if (mClassInfo.getIsBan() == 1) {
				mClassInfo.setIsBan(0);
			} else {
				mClassInfo.setIsBan(1);
			}
			mForbidMessage
					.setImageResource(mClassInfo.getIsBan() == 1 ? R.drawable.icon_ban_message
							: R.drawable.icon_unban_message);
			setResult(RESULT_OK, new Intent().putExtra(PARAM_CLASS_INFO,
					mClassInfo));
			updateClassSetting();
			break;

		case R.id._report:
			// The confirmation toast appears only when the network is available.
			if (EnvironmentUtils.Network.isNetWorkAvailable()) {
				ToastUtils.show("举报成功");
			}
			break;
		case R.id.exit_class:
			ClassAPI.exitClass(mClassInfo.getId(),
					new BaseAPI.APIRequestListener<BaseData>() {

						@Override
						public void onAPIRequestSuccess(BaseData response) {
							// The caller checks this flag in onActivityResult and closes its chat
							// screen.
							setResult(RESULT_OK, new Intent().putExtra(
									PARAM_EXIT_CLASS, true));
							finish();
						}

						@Override
						public void onAPIRequestFail(BaseData response,
								String message) {
							// On failure the screen stays open and shows the server's message.
							ToastUtils.show(response.getMessage());
						}
					});
			break;
		default:
			break;
		}
	}

}
