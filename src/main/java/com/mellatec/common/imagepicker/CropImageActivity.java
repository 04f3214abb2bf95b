/*
 * Full-screen crop screen that is started for a result. onCreate reads the source image Uri from
 * the INPUT extra and the destination file path from OUTPUT, creates the destination's parent
 * folders, and passes the image and the WIDTH/HEIGHT output size (0 when absent) to the
 * CropImageView. The cancel button finishes with RESULT_CANCELED. The save button asks the view to
 * write the crop to the output path and finishes with RESULT_OK only when that call returns true.
 */
package com.mellatec.common.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;

public class CropImageActivity extends Activity {

	private static final String LOG_TAG = "CropImageActivity";

	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	private CropImageView mCropView;
	private String mOutputUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_crop_image);
		findViewById(R.id.linearylayout_crop_cancel).setOnClickListener(
				mOnClickListener);
		findViewById(R.id.linearylayout_crop_save).setOnClickListener(
				mOnClickListener);

		Intent intent = getIntent();
		Uri inputUri = intent.getParcelableExtra(INPUT);
		mOutputUri = intent.getStringExtra(OUTPUT);

		// With no output path the crop view is never set up and mCropView stays null, so a later
		// save shows the error toast and cancels instead of writing.
		if (TextUtils.isEmpty(mOutputUri)) {
			ToastUtils.show("没有正确的文件路径，无法启动切图程序");
		} else {
			File parent = new File(mOutputUri).getParentFile();
			parent.mkdirs();
			mCropView = (CropImageView) findViewById(R.id.cropView);
			mCropView.setOutputSize(intent.getIntExtra(WIDTH, 0),
					intent.getIntExtra(HEIGHT, 0));
			mCropView.setImageURI(inputUri);
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabling the tapped view stops a second tap from running save or finish again
			// before the activity closes.
			v.setEnabled(false);
			int id = v.getId();
			if (id == R.id.linearylayout_crop_cancel) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (id == R.id.linearylayout_crop_save) {

				if (mCropView != null && mCropView.saveImage(mOutputUri)) {
					setResult(RESULT_OK);
				} else {
					ToastUtils.show("保存裁剪后的图片错误");
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		}
	};

}
