/*
 * Second step of the application: takes a phone number and an ID card photo, then submits
 * everything both steps have gathered. The photo is chosen through ImagePicker into a fixed cache
 * file, and each phone edit is written to ApplyCertActivity.mPhone. Submit is enabled only when
 * that file exists and the trimmed phone text is exactly 11 characters. On submit a waiting dialog
 * is shown; if no uploaded photo URL is stored yet, the photo is uploaded first, and then
 * applyTeacher sends all the shared fields. Upload and apply are each tried up to five times, and
 * a successful apply returns RESULT_OK with "param_result" set to true.
 */
package com.melmenex.koreanclass.app.course;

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
import com.melmenex.koreanclass.core.api.UploadAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.TeacherAPI;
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

public class ApplyPhotoActivity extends StickActionBarActivity implements ImagePicker.OnPickImageFinishedListener {

    /**
     * Passed to the picker in onClick and checked again in onPickImageFinished to recognise the ID
     * card pick.
     */
    public static final int REQUEST_CODE_ID_CARD = 0x0A;

    // UI references
    private ImageView mAvatar;
    private EditText mPhone;
    private WaitingDialog mWaitingDialog;

    private ImagePicker mImagePicker;

    private String mIDCardPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("申请");
        setActionText("提交");
        setContentView(R.layout.apply_photo_layout);

        mAvatar = (ImageView) findViewById(R.id.apply_avatar);
        mPhone = (EditText) findViewById(R.id.apply_input_phone);

        // This limit matches the exact 11-character check in isCommitEnable, so submit turns on
        // only when the field is full.
        mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionText().setEnabled(isCommitEnable());
                ApplyCertActivity.mPhone = s.toString().trim();
            }
        });

        mAvatar.setOnClickListener(this);

        mImagePicker = new ImagePicker(this, this);
        // The picker writes into this one fixed file. Whether the file exists decides whether
        // submit is enabled, and onDestroy deletes it when the screen closes, so each new visit
        // starts with submit disabled.
        mIDCardPath = StoreConfig.getExternalImageCachePath(this) + File.separator + ".idcard.jpg";

        // Must run after mIDCardPath is assigned, because isCommitEnable builds a File from that
        // path.
        getActionText().setEnabled(isCommitEnable());
    }

    private boolean isCommitEnable() {
        // Requires both conditions; for example, " 1234567890 " trims to 10 characters and keeps
        // submit disabled even when the photo file exists.
        return new File(mIDCardPath).exists() && mPhone.getText().toString().trim().length() == 11;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        final int id = v.getId();
        if (R.id.apply_avatar == id) {
            // Passes the picker the view's current size and the fixed output path; the chosen file
            // comes back through onActivityResult and then the picker's callback
            // onPickImageFinished.
            mImagePicker.showPickDialog(REQUEST_CODE_ID_CARD, "选择身份证照片", mAvatar.getWidth(), mAvatar.getHeight(), mIDCardPath);
        }
    }

    @Override
    protected void onActionEvent() {
        // The dialog is kept in a field so that the request callbacks and onPause can dismiss it
        // later.
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setMessage("正在提交数据，请稍后...");
        mWaitingDialog.show();

        super.onActionEvent();

        // A URL stored by an earlier successful upload is reused, so submitting again after an
        // apply failure skips the upload; picking a new photo clears it.
        if (TextUtils.isEmpty(ApplyCertActivity.mIDCardUrl)) {
            uploadPhoto();
        } else {
            applyTeacher();
        }
    }

    // 上传次数统计
    private int mUploadCount = 0;

    private void uploadPhoto() {
        // Counts attempts. A failure retries at once while the count is below 5, so counts 1 to 4
        // retry and the fifth failure stops, which makes five uploads at most.
        mUploadCount++;

        // Uploads the path the picker reported, which is stored in mIDCardLocalPath, rather than
        // reading mIDCardPath directly.
        UploadAPI.upload(ApplyCertActivity.mIDCardLocalPath, new BaseAPI.APIRequestListener<UploadResult>() {
            @Override
            public void onAPIRequestSuccess(UploadResult data) {
                // Resets the counter so that the next submit gets a full five attempts again.
                mUploadCount = 0;
                ApplyCertActivity.mIDCardUrl = data.getUploadInfo().getUrl();
                applyTeacher();
            }

            @Override
            public void onAPIRequestFail(UploadResult data, String msg) {
                if (mUploadCount < 5) {
                    uploadPhoto();
                } else {
                    if (null != mWaitingDialog && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    ToastUtils.show("上传照片失败，请重新再试");
                    // Resets after giving up, so the user can press submit again and get five
                    // fresh attempts.
                    mUploadCount = 0;
                }
            }
        });
    }

    private int mApplyCount = 0;

    /**
     * Uses the same five-attempt retry scheme as uploadPhoto, with its own counter.
     */
    private void applyTeacher() {
        mApplyCount++;

        // Sends the values stored by both steps, including the years-lived int and the uploaded
        // photo URL.
        TeacherAPI.applyTeacherCert(
                ApplyCertActivity.mName,
                ApplyCertActivity.mPhone,
                ApplyCertActivity.mLiveProvId,
                ApplyCertActivity.mLiveCityId,
                ApplyCertActivity.mLiveTime,
                ApplyCertActivity.mBirthProvId,
                ApplyCertActivity.mBirthCityId,
                ApplyCertActivity.mJob,
                ApplyCertActivity.mIDCardUrl,
                ApplyCertActivity.mComment1,
                "",
                new BaseAPI.APIRequestListener<BaseData>() {
                    @Override
                    public void onAPIRequestSuccess(BaseData data) {
                        if (null != mWaitingDialog && mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                        mApplyCount = 0;

                        ToastUtils.show("您的申请已提交，我们将尽快审核您的申请，届时工作人员将与您联系。");
                        // ApplyInfoActivity reads this flag under its photo request code and then
                        // closes too.
                        setResult(Activity.RESULT_OK, new Intent().putExtra("param_result", true));
                        finish();
                    }

                    @Override
                    public void onAPIRequestFail(BaseData data, String msg) {
                        if (mApplyCount < 5) {
                            applyTeacher();
                        } else {
                            if (null != mWaitingDialog && mWaitingDialog.isShowing()) {
                                mWaitingDialog.dismiss();
                            }
                            // After the last failed attempt, shows the message carried in the
                            // failure data.
                            ToastUtils.show(data.getMessage());
                            mApplyCount = 0;
                        }
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is dismissed here; a request that is still running goes on, and its
        // callbacks check isShowing before they dismiss.
        if (null != mWaitingDialog && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Hands the saved state to the picker so that a pick started before the activity was
        // recreated can still finish.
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

        // Only OK results reach the picker, so a cancelled pick leaves the earlier photo and
        // submit state as they were.
        if (Activity.RESULT_OK == resultCode) {
            // IDCard
            mImagePicker.onActivityResult(requestCode, data);
        }
    }

    public static void startForResult(Activity context, int requestCode) {
        context.startActivityForResult(new Intent(context, ApplyPhotoActivity.class), requestCode);
    }

    @Override
    public void onPickImageFinished(String src, int requestCode) {
        if (REQUEST_CODE_ID_CARD == requestCode) {
            // A new pick can reuse the same file name, so the cached image for that name and size
            // is removed first; otherwise the view could show the old picture.
            ImageCache.getInstance().removeCache(null, FileUtils.getFileName(src), mAvatar.getWidth(), mAvatar.getHeight());
            ImageCacheUtils.requestLocalImage(mAvatar, src, mAvatar.getWidth(), mAvatar.getHeight(),
                    R.drawable.icon_identity_card_default
            );
            // Checks again now that the photo file may exist.
            getActionText().setEnabled(isCommitEnable());
            ApplyCertActivity.mIDCardLocalPath = src;
            // A newly picked photo is uploaded on the next submit instead of reusing the last URL.
            ApplyCertActivity.mIDCardUrl = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the picked photo file when the screen closes, so a later visit never finds an
        // old ID card photo on disk. A recreation keeps it, along with the picker's state.
        if (isFinishing()) {
            new File(mIDCardPath).delete();
        }
    }
}
