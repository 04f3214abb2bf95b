/*
 * Collects a channel's name, phone, QQ, introduction and icon, and submits them as a
 * channel-creation request. Each text watcher copies its field into static fields of
 * CreateRoomActivity and rechecks whether the action button may be enabled, so those static fields
 * are the state that the submit steps read. Submitting uploads the picked icon first when no icon
 * URL is stored, then calls createRoom with that URL. Each network step retries on failure up to
 * five attempts before showing a toast. On success the activity finishes and returns RESULT_OK to
 * its caller.
 */
package com.melmenex.koreanclass.app.plaza;

import android.app.Activity;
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
import com.melmenex.koreanclass.core.data.UploadResult;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.imagepicker.ImagePicker;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;

/**
 * 
* <p>Title: CreateRoomInputActivity</p>  
* <p>Description: 频道信息录入 </p>  
 */
public class CreateRoomInputActivity extends StickActionBarActivity implements ImagePicker.OnPickImageFinishedListener{
	/**
	 * Passed to the image picker and checked in onPickImageFinished, so a result with any other
	 * request code is ignored.
	 */
	private static final int REQUEST_CODE_CHANNEL_ICON = 12;
	
	private EditText mChannelName;//频道名称输入框
	private EditText mPhone;//频道手机号输入框
	private EditText mQQ;//频道QQ输入框
	private EditText mComment;//频道简介输入框
	private ImageView mChannelIcon;//频道图标
	private String mChannelIconPath;
	private ImagePicker mImagePicker;
	
	private WaitingDialog mWaitingDialog;

	/**
	 * Attempt counters for the current submit; each is reset to 0 on success or after giving up,
	 * so every submit starts again with five attempts.
	 */
	private int mUploadCount = 0;
	private int mApplyCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("创建频道");
		setActionText("提交申请");
		setContentView(R.layout.create_room_input_layout);
		
		mChannelName = (EditText)findViewById(R.id._input_name);
		mPhone = (EditText)findViewById(R.id._input_phone);
		mQQ = (EditText)findViewById(R.id._input_qq);
		mComment = (EditText)findViewById(R.id._personal_comment);
		mChannelIcon = (ImageView)findViewById(R.id.pic_input);
		mChannelIcon.setOnClickListener(this);
		getActionText().setEnabled(isCommitEnable());//提交按钮默认为不可用
		// Caps the phone field at 11 characters.
		mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		
		// All four watchers follow one pattern: after each edit they re-evaluate isCommitEnable
		// and mirror the full text into the matching CreateRoomActivity static, which createRoom
		// later sends.
		mPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//Do nothing
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//Do nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//Partly disabled or enabled the submit buton
				getActionText().setEnabled(isCommitEnable());
				
				//get the typed phone
				CreateRoomActivity.mPhone = s.toString();
			}
		});
		
		mChannelName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//Do nothing
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//Do nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//Partly disabled or enabled the submit buton
				getActionText().setEnabled(isCommitEnable());
				
				//get the typed channel name
				CreateRoomActivity.mChannelName = s.toString();
			}
		});
		
		mQQ.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//Do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				//Partly disabled or enabled the submit buton
				getActionText().setEnabled(isCommitEnable());
				
				//get the typed QQ
				CreateRoomActivity.mQQ = s.toString();
			}
		});
		
		mComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//Do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				//Partly disabled or enabled the submit buton
				getActionText().setEnabled(isCommitEnable());
				
				//get the typed channel introduction
				CreateRoomActivity.mChannelIntro = s.toString();
			}
		});
		
		mImagePicker = new ImagePicker(this, this);
		// Default icon path in the external image cache, given to the picker in onClick and seeded
		// as the local icon path, so the file check in isCommitEnable passes only once a file
		// exists there.
		mChannelIconPath = StoreConfig.getExternalImageCachePath(this) + File.separator + ".idcard.jpg";
		CreateRoomActivity.mChannelIconLocal = mChannelIconPath;
	}
	
	/**
	 * 
	 * the submit button will be enable only when the room name,room phone,room introduction,room icon
	 * are all typed or taken
	 */
	private boolean isCommitEnable(){
		// Whitespace-only text counts as empty because each field is trimmed; QQ is not checked,
		// so it may be left blank.
		return !TextUtils.isEmpty(mChannelName.getText().toString().trim()) && !TextUtils.isEmpty(mPhone.getText().toString().trim()) 
				&& !TextUtils.isEmpty(mComment.getText().toString().trim()) && new File(CreateRoomActivity.mChannelIconLocal).exists();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.pic_input){//select a icon picture for the room
			// The picker receives the icon view's current size and the default icon path.
			mImagePicker.showPickDialog(REQUEST_CODE_CHANNEL_ICON, "选择频道图标", mChannelIcon.getWidth(), mChannelIcon.getHeight(), mChannelIconPath);
		}		
	}
	
	@Override
	protected void onActionEvent() {
		// An empty or null icon URL means the icon still has to be uploaded; once a URL is stored,
		// resubmitting after a failed apply skips the upload and reuses it.
		super.onActionEvent();
		mWaitingDialog = new WaitingDialog(this);
		mWaitingDialog.setMessage("正在提交数据，请稍后...");
		mWaitingDialog.show();
		if(TextUtils.isEmpty(CreateRoomActivity.mChannelIconUrl)){//icon has not been uploaded yet
			uploadPhoto();
		}else{
			createRoom();
		}
	}
	
	/**
	 * 
	 * Upload the room icon to the server
	 */
	private void uploadPhoto(){
		mUploadCount ++;
		UploadAPI.upload(CreateRoomActivity.mChannelIconLocal, new BaseAPI.APIRequestListener<UploadResult>() {
			@Override
			public void onAPIRequestSuccess(UploadResult data) {
				mUploadCount = 0;
				// Storing the URL lets later submits skip the upload, then the flow chains
				// straight into createRoom.
				CreateRoomActivity.mChannelIconUrl = data.getUploadInfo().getUrl();
				createRoom();
			}
			
			@Override
			public void onAPIRequestFail(UploadResult data, String error) {
				// The counter rises before each attempt, so failures on attempts 1 to 4 retry and
				// the fifth failure gives up: at most five uploads per submit.
				if(mUploadCount < 5){
					uploadPhoto();
				}else{
					if(mWaitingDialog != null && mWaitingDialog.isShowing())
						mWaitingDialog.dismiss();
					ToastUtils.show("上传照片失败，请重新再试");
					mUploadCount = 0;
				}
			}
		});
	}
	
	/**
	 * 
	 * Apply for a room channel on the server
	 */
	private void createRoom(){
		mApplyCount ++;
		PlazaAPI.createChannelRoom(CreateRoomActivity.mChannelName, CreateRoomActivity.mPhone, CreateRoomActivity.mQQ,
				CreateRoomActivity.mChannelIntro, CreateRoomActivity.mChannelIconUrl, new BaseAPI.APIRequestListener<BaseData>() {
					@Override
					public void onAPIRequestSuccess(BaseData data) {
						if(mWaitingDialog != null && mWaitingDialog.isShowing())
							mWaitingDialog.dismiss();
						mApplyCount = 0;
						ToastUtils.show("申请成功");
						// The caller sees RESULT_OK with the boolean extra "param_result" set to
						// true.
						setResult(Activity.RESULT_OK, new Intent().putExtra("param_result", true));
						finish();
					}
					
					@Override
					public void onAPIRequestFail(BaseData data, String error) {
						// Same limit as the upload: the fifth failed apply stops retrying and
						// shows the server's message from the failed response.
						if(mApplyCount < 5){
							createRoom();
						}else{
							if(mWaitingDialog != null && mWaitingDialog.isShowing())
								mWaitingDialog.dismiss();
							ToastUtils.show(data.getMessage());
							mApplyCount = 0;
						}
					}
				});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the waiting dialog when the activity leaves the foreground; the callbacks
		// check isShowing before dismissing it themselves.
		if(mWaitingDialog != null && mWaitingDialog.isShowing())
			mWaitingDialog.dismiss();
	}
	
	/**
	 * 
	* <p>Title: startForResult</p>  
	 * @param activity
	 * @param requestCode
	 */
	public static void startForResult(Activity activity,int requestCode){
		activity.startActivityForResult(new Intent(activity,CreateRoomInputActivity.class), requestCode);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Forwards the bundle to the picker so it can restore its own state after the activity is
		// recreated.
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
		// Only successful results reach the picker; a cancelled pick leaves the current icon
		// unchanged.
		if (resultCode == RESULT_OK) {
			mImagePicker.onActivityResult(requestCode, data);
		}
	}
	
	@Override
	public void onPickImageFinished(String imagePath, int requestCode) {
		if (requestCode == REQUEST_CODE_CHANNEL_ICON) {
			// A new pick can reuse the same file path, so the cached entry for that file name and
			// view size is evicted before the image is reloaded into the view.
			ImageCache.getInstance().removeCache(null, FileUtils.getFileName(imagePath),  mChannelIcon.getWidth(),  mChannelIcon.getHeight());
			ImageCacheUtils.requestLocalImage(mChannelIcon, imagePath, mChannelIcon.getWidth(),  mChannelIcon.getHeight(),  R.drawable.icon_identity_card_default);	
			getActionText().setEnabled(isCommitEnable());
			CreateRoomActivity.mChannelIconLocal = imagePath;
			// A newly picked icon is uploaded on the next submit instead of reusing the last URL.
			CreateRoomActivity.mChannelIconUrl = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the icon file at the last picked path when the activity closes; a recreation
		// keeps it.
		if (isFinishing()) {
			new File(CreateRoomActivity.mChannelIconLocal).delete();
		}
	}
}
