/*
 * Lets the user edit a channel's name, icon and password, then submits the changes. onCreate finds
 * the views and adds watchers, and onNewIntent fills the fields from the ChannelInfo extra. Each
 * edit re-runs isCommitEnable to switch the submit action on or off. On submit, a picked icon file
 * is uploaded first through UploadAPI, and its returned URL is passed to setChannelPreference;
 * with no picked file, the channel's current icon URL is sent instead. Each network step retries
 * on failure up to five attempts, using its own counter, before giving up with a toast.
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
import android.widget.ImageView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.PlazaAPI;
import com.melmenex.koreanclass.core.api.UploadAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChannelInfo;
import com.melmenex.koreanclass.core.data.UploadResult;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.imagepicker.ImagePicker;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;

/**
 * 设置频道Activity
 */
public class ChatRoomSettingActivity extends StickActionBarActivity implements ImagePicker.OnPickImageFinishedListener {

	/**
	 * Channel being edited, read from the "channel_info" extra; its title and password are the
	 * baseline that isCommitEnable compares the inputs against.
	 */
	private ChannelInfo mChannelInfo;
	private EditText mNameInput;
	private ImageView mIcon;
	private EditText mPasswordInput;
	private ImagePicker mImagePicker;
	private WaitingDialog mWaitingDialog;
	/**
	 * Passed to ImagePicker and checked again in onPickImageFinished to recognise the icon pick.
	 */
	private static final int REQUEST_CODE_CHANNEL_ICON = 32;
	/**
	 * Target file for the picked icon; whether this file exists is how isCommitEnable and
	 * onActionEvent tell that a new icon was chosen.
	 */
	private String mIconLocalPath;
	/**
	 * URL returned by a successful upload; while empty, setChannelPreference falls back to the
	 * channel's existing icon.
	 */
	private String mIconUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("频道设置");
		setActionText("提交");
		setContentView(R.layout.chat_room_setting_layout);
		mNameInput = (EditText) findViewById(R.id.chat_setting_room_name);
		mIcon = (ImageView) findViewById(R.id.chat_setting_channel_icon);
		mPasswordInput = (EditText) findViewById(R.id.chat_setting_room_password);

		mIcon.setOnClickListener(this);
		mNameInput.addTextChangedListener(new TextWatcher() {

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
			}
		});
		// Caps the password at 4 characters, matching the length check in onActionEvent.
		InputFilter[] psdFilter = {new InputFilter.LengthFilter(4)};
		mPasswordInput.setFilters(psdFilter);
		mPasswordInput.addTextChangedListener(new TextWatcher() {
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
			}
		});

		mImagePicker = new ImagePicker(this, this);
		mIconLocalPath = StoreConfig.getExternalImageCachePath(this) + File.separator + ".idcard.jpg";
		// Deletes any file left from an earlier session, so a stale image neither enables submit
		// nor gets uploaded. A recreation keeps the pick.
		if (savedInstanceState == null) {
			new File(mIconLocalPath).delete();
		}

		// Must run after the views are found, because it writes the channel's values into them.
		onNewIntent(getIntent());
		// Sets the starting state of submit once the fields hold the loaded values.
		getActionText().setEnabled(isCommitEnable());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			mChannelInfo = (ChannelInfo) intent.getSerializableExtra("channel_info");
			mNameInput.setText(TextUtils.isEmpty(mChannelInfo.getTitle()) ? "" : mChannelInfo.getTitle());
			// Requests a 44dp square image of the current icon, with a default drawable as
			// placeholder.
			int avatarSize = DisplayUtils.dp2px(44);
			ImageCacheUtils.requestImage(mIcon, mChannelInfo.getIcon(), avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);
			mPasswordInput.setText(TextUtils.isEmpty(mChannelInfo.getPassword()) ? "" : mChannelInfo.getPassword());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.chat_setting_channel_icon) {
			// The picker gets the icon view's size and the target file path, and reports the
			// result to onPickImageFinished.
			mImagePicker.showPickDialog(REQUEST_CODE_CHANNEL_ICON, "选择频道图标", mIcon.getWidth(), mIcon.getHeight(), mIconLocalPath);
		}
	}

	/**
	 * 判断提交按钮状态
	 * @return 是否可以提交
	 */
	private boolean isCommitEnable() {
		// Submit is enabled when any one case holds: the trimmed name is non-empty and differs
		// from the title, an icon file exists, or the trimmed password differs from the stored
		// one. Example: title "Chat", input "Chat " trims to "Chat", no icon file and an unchanged
		// password give false; clearing a stored "1234" password gives true.
		boolean result = false;
		if (mChannelInfo != null) {
			if (!mChannelInfo.getTitle().equals(mNameInput.getText().toString().trim()) && !TextUtils.isEmpty(mNameInput.getText().toString().trim())) {
				result = true;
			} else if (new File(mIconLocalPath).exists()) {
				result = true;
			} else if (!mChannelInfo.getPassword().equals(mPasswordInput.getText().toString().trim())) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onActionEvent() {
		super.onActionEvent();
		String password = mPasswordInput.getText().toString().trim();
		// An empty password means no password; anything else must be exactly 4 characters, so "12"
		// only shows a toast and nothing is sent.
		if (!TextUtils.isEmpty(password) && password.length() != 4) {
			ToastUtils.show("请输入4位数字密码或者不设密码");
		} else {
			mWaitingDialog = new WaitingDialog(this);
			mWaitingDialog.setMessage("正在提交数据，请稍后...");
			mWaitingDialog.show();
			// Uploads first when a new icon exists so that its URL goes out with the other
			// settings.
			if (new File(mIconLocalPath).exists()) {
				uploadPhoto();
			} else {
				setChannelPreference();
			}
		}
	}

	/**
	 * Attempts made by uploadPhoto in the current submit; reset to 0 on success and after giving
	 * up.
	 */
	private int mUploadCount = 0;
	/**
	 * 上传照片
	 */
	private void uploadPhoto() {
		// Counted before each request, so the fifth failure finds 5 and stops: at most five
		// attempts.
		mUploadCount++;
		UploadAPI.upload(mIconLocalPath, new BaseAPI.APIRequestListener<UploadResult>() {

			@Override
			public void onAPIRequestSuccess(UploadResult result) {
				mUploadCount = 0;
				// Stores the URL before chaining, since setChannelPreference reads it for the
				// avatar.
				mIconUrl = result.getUploadInfo().getUrl();
				setChannelPreference();
			}

			@Override
			public void onAPIRequestFail(UploadResult result, String message) {
				if (mUploadCount < 5) {
					uploadPhoto();
				} else {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}
					ToastUtils.show("上传图片失败，请重新再试");
					mUploadCount = 0;
				}
			}
		});
	}

	/**
	 * Attempts made by setChannelPreference, counted the same way as mUploadCount.
	 */
	private int mSetCount = 0;
	/**
	 * 设置频道首选项
	 */
	private void setChannelPreference() {
		mSetCount++;
		String title = mNameInput.getText().toString().trim();
		String password = mPasswordInput.getText().toString().trim();
		// Uses the just-uploaded URL when there is one, otherwise the channel's current icon.
		String avata =  TextUtils.isEmpty(mIconUrl) ? mChannelInfo.getIcon() : mIconUrl;
		PlazaAPI.setChannelPreference(mChannelInfo.getId(), title, avata, password, new BaseAPI.APIRequestListener<BaseData>() {

			@Override
			public void onAPIRequestSuccess(BaseData result) {
				if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
					mWaitingDialog.dismiss();
				}
				mSetCount = 0;
				ToastUtils.show("设置成功");
				// Reports success in the result intent before closing.
				setResult(RESULT_OK, new Intent().putExtra("param_result", true));
				finish();
			}

			@Override
			public void onAPIRequestFail(BaseData result, String message) {
				if (mSetCount < 5) {
					setChannelPreference();
				} else {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}
					// Reached only after the fifth failed attempt; shows the server's message.
					ToastUtils.show(result.getMessage());
					mSetCount = 0;
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
		}
	}

	/**
	 * Launch helper; the extra key must match the one read in onNewIntent.
	 */
	public static void start(Context context, ChannelInfo channelInfo) {
		context.startActivity(new Intent(context, ChatRoomSettingActivity.class).putExtra("channel_info", channelInfo));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Lets the picker resume a pick that was in progress when the activity was recreated.
		mImagePicker.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mImagePicker.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results go to the picker; a cancelled pick leaves the icon as it was.
		if (resultCode == RESULT_OK) {
			mImagePicker.onActivityResult(requestCode, data);
		}
	}

	@Override
	public void onPickImageFinished(String path, int requestCode) {
		if (requestCode == REQUEST_CODE_CHANNEL_ICON) {
			// Evicts any cached image stored under this file name at this size, so the new pick is
			// shown rather than an earlier image with the same name.
			ImageCache.getInstance().removeCache(null, FileUtils.getFileName(path), mIcon.getWidth(), mIcon.getHeight());
			ImageCacheUtils.requestLocalImage(mIcon, path, mIcon.getWidth(), mIcon.getHeight(), R.drawable.icon_identity_card_default);
			getActionText().setEnabled(isCommitEnable());
			// Later checks, the upload and the cleanup use the path the picker reported.
			mIconLocalPath = path;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the icon file only when the screen is closing for good, not when it is
		// recreated.
		if (isFinishing()) {
			new File(mIconLocalPath).delete();
		}
	}
}
