/*
 * Lets an Activity get an image from the gallery or the camera, optionally crops it, and reports
 * the resulting file path through OnPickImageFinishedListener. showPickDialog records the caller's
 * request code and output path, then starts a chooser with a masked request code. The host
 * Activity must forward its results to onActivityResult. That method either launches
 * CropImageActivity, when a positive width and height were requested, or resolves the picked
 * file's path. A second masked code marks the crop result, which reports mOutputPath.
 * onSaveInstanceState and onRestoreInstanceState carry the cached sizes, source, request code and
 * path across Activity recreation.
 */
package com.mellatec.common.imagepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.melmenex.common.R;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;

public class ImagePicker {
	private static final String LOG_TAG = "PickImageHelper";
	public static final int REQUEST_CODE_CROP_PHOTO = 0x2b;

	private static final int REQUEST_CODE_MASK = 0xf000;

	/**
	 * Tags a code with the 0xf000 bits so onActivityResult can pick out this helper's results; for
	 * example, request code 5 becomes 0xf005 and the crop code 0x2b becomes 0xf02b.
	 */
	private int maskRequestCode(int requestCode) {
		return REQUEST_CODE_MASK | requestCode;
	}

	private boolean checkRequestCodeByMask(int requestCode) {
		return REQUEST_CODE_MASK == (requestCode & REQUEST_CODE_MASK);
	}

	/**
	 * Keeps only the low 12 bits, so 0xf005 gives back 5; a code above 0xfff would lose its high
	 * bits here.
	 */
	private int getRealRequestCode(int requestCode) {
		return requestCode & 0xfff;
	}

	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_PATH = "path";
	private static final String KEY_PICK_ID = "pick_id";
	private static final String KEY_REQUEST_CODE = "request_code";

	private static final int FROM_GALLERY = 1;
	private static final int FROM_CAMERA = 2;

	private String mOutputPath;
	private int mCachedWidth;
	private int mCachedHeight;
	/**
	 * Records which source was launched last (FROM_GALLERY or FROM_CAMERA); camera results are
	 * read from TEMP_CAMERA_PATH rather than from the returned Intent.
	 */
	private int mCachedPickId = REQUEST_CODE_CROP_PHOTO;

	private static String TEMP_CAMERA_PATH;

	private OnPickImageFinishedListener mOnPickImageFinishedListener;

	public interface OnPickImageFinishedListener {
		public void onPickImageFinished(String path, int requestCode);
	}

	public ImagePicker(Activity activity,
			OnPickImageFinishedListener onPickImageFinishedListener) {
		mAttachedActivity = activity;
		// The field is static, so every instance shares the path computed last; the camera writes
		// its capture to this dot-named file inside the external image cache folder.
		TEMP_CAMERA_PATH = StoreConfig
				.getExternalImageCachePath(mAttachedActivity)
				+ File.separator + ".temp.jpg";
		mOnPickImageFinishedListener = onPickImageFinishedListener;
	}

	private int mRequestCode;

	public void showPickDialog(final int requestCode, final CharSequence title,
			final int requestImageWidth, final int requestImageHeight,
			final String outputPath) {
		// Kept unmasked so listeners receive the caller's own code, while the launched activities
		// use the masked one.
		mRequestCode = requestCode;
		mOutputPath = outputPath;
		final AlertDialog dialog = new AlertDialog.Builder(mAttachedActivity)
				.create();
		dialog.setTitle(title);
		View content = mAttachedActivity.getLayoutInflater().inflate(
				R.layout.image_picker_layout, null, false);
		Button fromGalley = (Button) content
				.findViewById(R.id.pick_from_gallery);
		Button fromCamera = (Button) content
				.findViewById(R.id.pick_from_camera);
		fromGalley.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickImageFromGallery(title, maskRequestCode(requestCode),
						requestImageWidth, requestImageHeight);
				dialog.dismiss();
			}
		});
		fromCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickImageFromCamera(title, maskRequestCode(requestCode),
						requestImageWidth, requestImageHeight);
				dialog.dismiss();
			}
		});
		dialog.setView(content);
		// The empty listener is enough, because AlertDialog dismisses itself when one of its
		// buttons is pressed.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.show();
	}

	public void showPickDialog(final int requestCode, final CharSequence title) {
		// With zero sizes onActivityResult skips cropping and reports the picked image's own path,
		// so the null output path is never passed to CropImageActivity.
		showPickDialog(requestCode, title, 0, 0, null);
	}

	public boolean pickImageFromGallery(CharSequence title, int requestCode,
			int imageWidth, int imageHeight) {
		boolean res = true;
		try {
			pickImage(
					new Intent(Intent.ACTION_PICK).setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*"), title, requestCode, imageWidth,
					imageHeight, false);
			// Reached only when the start call did not throw; on failure the method returns false,
			// and the previous source and sizes stay cached because pickImage stores the sizes
			// only after a successful start.
			mCachedPickId = FROM_GALLERY;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	public boolean pickImageFromCamera(CharSequence title, int requestCode,
			int imageWidth, int imageHeight) {
		boolean res = true;
		try {
			pickImage(
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
							.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(TEMP_CAMERA_PATH))),
					title, requestCode, imageWidth, imageHeight, true);
			mCachedPickId = FROM_CAMERA;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	private void pickImage(Intent actionIntent, CharSequence title,
			int requestCode, int imageWidth, int imageHeight,
			boolean isReturnDataEnable) {
		mAttachedActivity.startActivityForResult(Intent.createChooser(
				actionIntent.putExtra("return-data", isReturnDataEnable),
				title), requestCode);
		mCachedWidth = imageWidth;
		mCachedHeight = imageHeight;
	}

	private Activity mAttachedActivity;

	private void cropPhotoSelected(Uri uri) {
		cropPhotoSelected(uri, mCachedWidth, mCachedHeight);
	}

	private void cropPhotoSelected(Uri uri, int width, int height) {
		// For camera results the passed Uri is replaced by the temp file, or by null when the
		// camera wrote nothing, which leads to the error toast.
		if (mCachedPickId == FROM_CAMERA) {
			File comp = new File(TEMP_CAMERA_PATH);
			if (comp.exists()) {
				uri = Uri.fromFile(comp);
			} else {
				uri = null;
			}
		}

		if (uri != null) {
			Intent intent = new Intent(mAttachedActivity,
					CropImageActivity.class).putExtra(CropImageActivity.INPUT,
					uri).putExtra(CropImageActivity.OUTPUT, mOutputPath)
					.putExtra(CropImageActivity.WIDTH, width)
					.putExtra(CropImageActivity.HEIGHT, height);
			try {
				// Masking REQUEST_CODE_CROP_PHOTO routes the crop result back to the first branch
				// of onActivityResult.
				mAttachedActivity.startActivityForResult(intent,
						maskRequestCode(REQUEST_CODE_CROP_PHOTO));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ToastUtils.show("无法打开图片");
		}
	}

	private String getPicPath(Intent data) {
		String res = null;
		Uri selectedImage = (data == null ? null : data.getData());
		String imagePath = null;
		// A camera pick resolves straight to the temp file's absolute path; a gallery pick needs
		// the content query below.
		if (mCachedPickId == FROM_CAMERA) {
			File comp = new File(TEMP_CAMERA_PATH);
			if (comp.exists()) {
				selectedImage = Uri.fromFile(comp);
			} else {
				selectedImage = null;
			}
			if (selectedImage != null) {
				imagePath = comp.getAbsolutePath();
			}
		}
		if (selectedImage == null) {
			ToastUtils.show("无法打开图片");
		} else {
			if (imagePath == null) {
				Cursor c = mAttachedActivity.getContentResolver().query(
						selectedImage, null, null, null, null);
				if (c != null) {
					try {
						// The DATA column holds a file path; if the provider lacks that column or
						// returns no rows, imagePath stays null and the method returns null after
						// a toast.
						int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
						if (c.moveToFirst() && columnIndex >= 0) {
							imagePath = c.getString(columnIndex);
						}
					} finally {
						c.close();
					}
				}
			}
			if (imagePath == null) {
				ToastUtils.show("无法打开图片");
			} else {
				res = imagePath;
			}
		}
		return res;
	}

	public void onActivityResult(int requestCode, Intent data) {
		// Codes that lack any of the 0xf000 bits came from elsewhere in the host and are ignored.
		if (checkRequestCodeByMask(requestCode)) {
			if (getRealRequestCode(requestCode) == REQUEST_CODE_CROP_PHOTO) {
				if (mOnPickImageFinishedListener != null) {
					mOnPickImageFinishedListener.onPickImageFinished(
							mOutputPath, mRequestCode);
				}
			} else {
				// For example, a 200x200 request sends the picked Uri to CropImageActivity, and
				// the listener fires later on the crop result; a 0x0 request reports getPicPath's
				// result, which may be null, straight away.
				if (mCachedWidth > 0 && mCachedHeight > 0) {
					cropPhotoSelected((data == null ? null : data.getData()));
				} else {
					if (mOnPickImageFinishedListener != null) {
						mOnPickImageFinishedListener.onPickImageFinished(
								getPicPath(data), mRequestCode);
					}
				}
			}
		}
	}

	public String getCroppedImagePath() {
		return mOutputPath;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt(KEY_WIDTH, mCachedWidth);
			outState.putInt(KEY_HEIGHT, mCachedHeight);
			outState.putString(KEY_PATH, mOutputPath);
			outState.putInt(KEY_PICK_ID, mCachedPickId);
			outState.putInt(KEY_REQUEST_CODE, mRequestCode);
		}
	}

	public void onRestoreInstanceState(Bundle inState) {
		if (inState != null) {
			mCachedWidth = inState.getInt(KEY_WIDTH, mCachedWidth);
			mCachedHeight = inState.getInt(KEY_HEIGHT, mCachedHeight);
			mCachedPickId = inState.getInt(KEY_PICK_ID, mCachedPickId);
			mRequestCode = inState.getInt(KEY_REQUEST_CODE, mRequestCode);
			// Read without a default, so a bundle without this key leaves the output path null;
			// the other fields keep their current values when their keys are absent.
			mOutputPath = inState.getString(KEY_PATH);
		}
	}
}
