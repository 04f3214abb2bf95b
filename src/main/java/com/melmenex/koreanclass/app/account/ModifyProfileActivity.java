/*
 * Lets the user edit the nickname, gender, region and avatar of the UserInfo passed in the
 * "user_info" extra, then saves them. Each edit handler updates a pending field and enables the
 * save action only while isModified() finds a difference from mUserInfo. On save, a newly picked
 * avatar is uploaded first through UploadAPI, and its URL is sent with the other fields through
 * AccountAPI.modifyUserInfo. On success the fields are copied into mUserInfo and handed to
 * AccountManager, and the screen finishes. The waiting dialog shown at save is dismissed on each
 * failure, on profile success and in onPause.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.CityManager;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.UploadAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.CityData;
import com.melmenex.koreanclass.core.data.ProvinceData;
import com.melmenex.koreanclass.core.data.UploadResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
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

public class ModifyProfileActivity extends StickActionBarActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Request code given to the image picker; only picks that come back with it refresh the avatar
     * view.
     */
    private static final int REQUEST_CODE_AVATAR = 122;
    private UserInfo mUserInfo;
    private String mLocalAvatarPath;
    /**
     * Avatar URL sent to the server: the user's current URL, with null turned into an empty
     * string, until a successful upload replaces it.
     */
    private String mOnlineAvatarPath;
    /**
     * Pending values compared against mUserInfo by isModified() and sent by uploadUserInfo().
     */
    private String mNickname;
    private String mGender;
    private int mCityId;
    private int mProvinceId;
    private ImagePicker mImagePicker;
    private ImageView mAvatar;
    private View mAvatarEntry;
    private EditText mNicknameInput;
    private CheckBox mGenderView;
    private TextView mAddress;
    private View mAddressEntry;
    private WaitingDialog mWaitingDialog;
    /**
     * Tells onActionEvent to skip the upload step; set true after a successful upload and false
     * when a new image is picked or the upload fails.
     */
    private boolean mIsAvatarUploadSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("个人资料修改");
        setActionText("保存");
        // This one fixed file is the "new avatar was picked" marker: isModified() and
        // hasModifyAvatar() test whether it exists. It is deleted after a successful upload and in
        // onDestroy when the screen closes.
        mLocalAvatarPath = StoreConfig.getExternalImageCachePath(this) + File.separator + "avatar.temp.jpg";
        setContentView(R.layout.modify_profile_layout);
        mAvatarEntry = findViewById(R.id.avatar_entry);
        mAvatar = (ImageView) findViewById(R.id.avatar);
        mNicknameInput = (EditText) findViewById(R.id.modify_nickname_input);
        mGenderView = (CheckBox) findViewById(R.id.modify_gender);
        mAddressEntry = findViewById(R.id.modify_address_panel);
        mAddress = (TextView) findViewById(R.id.modify_address_input);
        mAvatarEntry.setOnClickListener(this);
        mGenderView.setOnClickListener(this);
        mAddressEntry.setOnClickListener(this);
        mGenderView.setOnCheckedChangeListener(this);

        // Loads the "user_info" extra and fills the views, which is why the views are looked up
        // first.
        onNewIntent(getIntent());
        mImagePicker = new ImagePicker(this, new ImagePicker.OnPickImageFinishedListener() {
            @Override
            public void onPickImageFinished(String imagePath, int requestCode) {
                if (requestCode == REQUEST_CODE_AVATAR) {
                    // A new pick is uploaded on the next save, not the URL of an earlier upload.
                    mIsAvatarUploadSuccess = false;
                    getActionText().setEnabled(isModified());
                    // 刷新URL对应的Image
                    ImageCache.getInstance().removeCache(null, FileUtils.getFileName(imagePath), mAvatar.getWidth(), mAvatar.getHeight());
                    ImageCacheUtils.requestLocalImage(mAvatar, mLocalAvatarPath, mAvatar.getWidth(), mAvatar.getHeight(),
                            R.drawable.icon_setting_avatar_default);
                }
            }
        });
        // Caps the nickname at 20 characters. The watcher stores the trimmed text, so "Kim " still
        // equals a saved "Kim". The setText call in bindUserInfo also fires the watcher and sets
        // the save state when the screen opens.
        mNicknameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        mNicknameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mNickname = s.toString().trim();
                getActionText().setEnabled(isModified());
            }
        });
    }

    /**
     * True when the temp avatar file exists or any pending value differs from mUserInfo. Choosing
     * another city and then the original one makes it false again. It reads mUserInfo, so it needs
     * onNewIntent to have loaded the extra.
     */
    private boolean isModified() {
        return new File(mLocalAvatarPath).exists() || !mUserInfo.getNickName().equals(mNickname)
                || !mGender.equals(mUserInfo.getGender()) || mProvinceId != mUserInfo.getProvId() ||
                mCityId != mUserInfo.getCityId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temp avatar when the screen closes, so the next time it opens, an old pick
        // is not seen as a modification. A recreation keeps the pick.
        if (isFinishing()) {
            new File(mLocalAvatarPath).delete();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the extra nothing is loaded, and mUserInfo keeps its earlier value.
        if (intent != null && intent.hasExtra("user_info")) {
            mUserInfo = (UserInfo) intent.getSerializableExtra("user_info");
            mNickname = mUserInfo.getNickName();
            mOnlineAvatarPath = mUserInfo.getAvatar();
            mGender = mUserInfo.getGender();
            mCityId = mUserInfo.getCityId();
            mProvinceId = mUserInfo.getProvId();
            if (mOnlineAvatarPath == null) {
                mOnlineAvatarPath = "";
            }
            bindUserInfo(mUserInfo);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Forwards the saved state to the picker, pairing with the call in onSaveInstanceState.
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
        // Cancelled results are ignored for both the region chooser and the picker.
        if (resultCode == RESULT_OK) {
            // 345 is the request code onClick uses to start CityChooseActivity; any other code
            // goes to the image picker.
            if (requestCode == 345) {
                int pid = data.getIntExtra("_province", 0);
                int cid = data.getIntExtra("_city", 0);
                // A missing or zero id keeps the earlier choice, so a result holding only a
                // province keeps the old city id.
                if (pid > 0) {
                    mProvinceId = pid;
                }
                if (cid > 0) {
                    mCityId = cid;
                }
                getActionText().setEnabled(isModified());
                // Municipal provinces show only the province name. Other provinces show "province
                // city", or an empty label if CityManager finds either id missing.
                if (CityManager.instance().isMunicipal(mProvinceId)) {
                    mAddress.setText(CityManager.instance().findProvince(mProvinceId).getName());
                } else {
                    ProvinceData pd = CityManager.instance().findProvince(mProvinceId);
                    CityData cd = CityManager.instance().findCity(mCityId);
                    if (pd == null || cd == null) {
                        mAddress.setText("");
                    } else {
                        mAddress.setText(String.format("%s  %s", pd.getName(), cd.getName()));
                    }
                }
            } else {
                mImagePicker.onActivityResult(requestCode, data);
            }
        }
    }

    private void bindUserInfo(UserInfo userInfo) {
        ImageCacheUtils.requestImage(mAvatar, userInfo.getAvatar(), mAvatar.getWidth(), mAvatar.getHeight(),
                R.drawable.icon_setting_avatar_default);
        mNicknameInput.setText(userInfo.getNickName());
        // Gender "1" checks the box and anything else unchecks it. When this changes the checked
        // state, onCheckedChanged rewrites mGender as "1" or "0".
        if (mUserInfo.getGender().equals(String.valueOf(1))) {
            mGenderView.setChecked(true);
        } else {
            mGenderView.setChecked(false);
        }
        // Unlike onActivityResult, the non-municipal case here shows only the city name.
        if (CityManager.instance().isMunicipal(userInfo.getProvId())) {
            mAddress.setText(CityManager.instance().findProvince(userInfo.getProvId()).getName());
        } else {
            CityData cd = CityManager.instance().findCity(userInfo.getCityId());
            mAddress.setText(cd == null ? "" : cd.getName());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked maps to "1" and unchecked to "0", the same mapping bindUserInfo reads.
        if (isChecked) {
            mGender = String.valueOf(1);
        } else {
            mGender = String.valueOf(0);
        }
        getActionText().setEnabled(isModified());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.avatar_entry) {
            // The screen width is passed for both dimensions and mLocalAvatarPath as the path;
            // onPickImageFinished later loads the image from that path.
            mImagePicker.showPickDialog(REQUEST_CODE_AVATAR, "选择头像", DisplayUtils.getWidthPixels(),
                    DisplayUtils.getWidthPixels(), mLocalAvatarPath);
        } else if (id == R.id.modify_address_panel) {
            CityChooseActivity.startForResult(this, 345);
        }
    }

    private boolean hasModifyAvatar() {
        // Checks for an empty path before touching the file system.
        return !TextUtils.isEmpty(mLocalAvatarPath) && new File(mLocalAvatarPath).exists();
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        // show wait dialog
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.show();
        if (hasModifyAvatar()) {
            if (mIsAvatarUploadSuccess) {
                uploadUserInfo();
            } else {
                // 上传头像
                UploadAPI.upload(mLocalAvatarPath, new BaseAPI.APIRequestListener<UploadResult>() {
                    @Override
                    public void onAPIRequestSuccess(UploadResult result) {
                        // The server URL replaces the old one. Deleting the temp file makes
                        // hasModifyAvatar false, so saving again after a failed profile request
                        // skips the upload.
                        mOnlineAvatarPath = result.getUploadInfo().getUrl();
                        mIsAvatarUploadSuccess = true;
                        new File(mLocalAvatarPath).delete(); // 删除本地缓存头像
                        uploadUserInfo();
                    }

                    @Override
                    public void onAPIRequestFail(UploadResult result, String description) {
                        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                        // The temp file is kept, so pressing save again retries the upload.
                        mIsAvatarUploadSuccess = false;
                        ToastUtils.show("头像上传失败，请再试一次吧");
                    }
                });
            }
        } else {
            uploadUserInfo();
        }
    }

    private void uploadUserInfo() {
        // 普通信息提交
        AccountAPI.modifyUserInfo(mUserInfo.getUserId(), mNickname, mGender, "", mOnlineAvatarPath, "",
                "", mCityId, mProvinceId,
                new BaseAPI.APIRequestListener<BaseData>() {

                    @Override
                    public void onAPIRequestSuccess(BaseData result) {
                        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                        // mUserInfo changes only after the server accepts, so after a failure
                        // isModified still compares against the saved profile. finish() then lets
                        // onDestroy delete any leftover temp avatar.
                        mUserInfo.setAvatar(mOnlineAvatarPath); // 头像URL提交成功
                        mUserInfo.setNickName(mNickname);
                        mUserInfo.setGender(mGender);
                        mUserInfo.setProvId(mProvinceId);
                        mUserInfo.setCityId(mCityId);
                        AccountManager.instance().updateUserInfo(mUserInfo);
                        AccountManager.instance().commitModify();
                        finish();
                        ToastUtils.show("个人资料修改成功");
                    }

                    @Override
                    public void onAPIRequestFail(BaseData result, String description) {
                        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                        ToastUtils.show(result.getMessage());
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is closed; the request keeps running, and its callbacks check isShowing
        // before dismissing.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Sends the UserInfo as a Serializable extra under "user_info", the key onNewIntent reads.
     */
    public static void start(Context context, UserInfo userInfo) {
        Intent intent = new Intent(context, ModifyProfileActivity.class);
        intent.putExtra("user_info", userInfo);
        context.startActivity(intent);
    }
}
