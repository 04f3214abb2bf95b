/*
 * Shows a photo, loaded from a file path or a content Uri, behind a fixed crop frame, and writes
 * the framed part out as a JPEG. Loading needs both a view size and a Uri, so onSizeChanged and
 * setImageURI each call showNewImage, and whichever comes last does the work. The decoded bitmap
 * is then fitted and centred through mMatrix. mMatrix, mBitmapCurrentRect and mChooseFrameRect are
 * shared by drawing, touch handling and saving: setBitmapCurrentRect copies mMatrix into the
 * on-screen bitmap bounds, which the clamping code and saveImage read. saveImage maps the frame
 * back into bitmap pixels, shrinks the crop to the output width when it is wider, and then
 * recycles the loaded bitmap, so a new image must be set before the view is used again.
 */
package com.mellatec.common.imagepicker;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mellatec.common.lib.utils.BitmapUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The class-wide suppression covers deprecated platform calls such as FloatMath.sqrt.
 */
@SuppressWarnings("deprecation")
public class CropImageView extends View {
	private static final String LOG_TAG = CropImageView.class.getSimpleName();

	/**
	 * Values of mMode: ACTION_DOWN sets DRAG_BG, ACTION_POINTER_DOWN sets ZOOM, and both finger-up
	 * actions set NONE.
	 */
	private static final int NONE = 0;
	private static final int DRAG_BG = 1;
	private static final int DRAG_FG = 2;
	/**
	 * The eight edge and corner modes must stay consecutive from 101 to 108, because onTouchEvent
	 * tests for them with a single range check from DRAG_FG_LEFT to DRAG_FG_LEFT_BOTTOM.
	 */
	private static final int DRAG_FG_LEFT = 101;
	private static final int DRAG_FG_LEFT_TOP = 102;
	private static final int DRAG_FG_TOP = 103;
	private static final int DRAG_FG_RIGHT_TOP = 104;
	private static final int DRAG_FG_RIGHT = 105;
	private static final int DRAG_FG_RIGHT_BOTTOM = 106;
	private static final int DRAG_FG_BOTTOM = 107;
	private static final int DRAG_FG_LEFT_BOTTOM = 108;
	private static final int ZOOM = 3;

	/**
	 * Translucent black laid over the area outside the crop frame.
	 */
	private static final int COLOR_IMAGE_BKG = Color.argb(100, 0, 0, 0);
	private static final int COLOR_THUMB = Color.GREEN;
	private static final int COLOR_LINE = Color.WHITE;
	/**
	 * These sizes are in dp and init converts them to pixels, except THUMB_TOUCH_MIN_DISTANCE,
	 * which onTouchEvent compares unconverted with the pixel distance between the fingers.
	 */
	private static final float LINE_WIDTH = 2.0f; // 2dp
	private static final float THUMB_RADIUS = 8.0f; // 8dp
	private static final float THUMB_TOUCH_RADIUS = 30.0f; // 30dp
	private static final float THUMB_TOUCH_MIN_DISTANCE = 10.0f; // 10dp
	/**
	 * Applied only when the EXIF orientation is ORIENTATION_ROTATE_90.
	 */
	private static final float ROTATE_IMAGE_DEGREE = 90.0f;

	/**
	 * The width to height ratio sets the crop frame's shape, and the width caps the saved image's
	 * width; see setOutputSize and saveImage.
	 */
	private int mOutputWidth = 4;
	private int mOutputHeight = 4;

	private Paint mPaintBkg = new Paint();
	private Paint mPaintFrame = new Paint();
	private Paint mPaintThumb = new Paint();

	// 原图
	private Bitmap mOriginBitmap;
	/**
	 * The bitmap's bounds at 0,0 in its own pixels.
	 */
	private RectF mBitmapOriginRect = new RectF();
	/**
	 * The same bounds on screen after mMatrix is applied, refreshed by setBitmapCurrentRect.
	 */
	private RectF mBitmapCurrentRect = new RectF();

	// 整个view
	private RectF mViewRect = new RectF();
	/**
	 * The view bounds inset by the thumb radius; the crop frame is kept inside this rect.
	 */
	private RectF mViewRectInner = new RectF();

	// 选取框
	private RectF mChooseFrameRect = new RectF();

	/**
	 * Maps bitmap pixels to view pixels. After loading it holds only scale and translation, which
	 * setBitmapCurrentRect relies on. getSDCardPic also borrows it for rotation before
	 * onBitmapDecodeComplete resets it.
	 */
	private Matrix mMatrix = new Matrix();

	private PointF mStartPoint = new PointF();
	/**
	 * Last raw screen position. Moves use deltas from it, so the view's own screen offset cancels
	 * out.
	 */
	private PointF mLastPoint = new PointF();
	/**
	 * Pivot for pinch zoom: the crop frame centre, not the midpoint between the fingers.
	 */
	private PointF mMiddlePoint = new PointF();
	private int mMode = NONE;
	/**
	 * Finger distance at the last zoom step that was applied; doZoomBackground updates it only
	 * when it actually scales.
	 */
	private float mOldDistance;
	private float mThumbRadius;
	private float mThumbTouchRadius;
	/**
	 * Smallest frame side when resizing, four touch radii: 120dp, or 240px at density 2.
	 */
	private float mMinChooseFrameSize;
	/**
	 * Scratch array filled by setBitmapCurrentRect; saveImage reads the scale entries left in it.
	 */
	private float[] mMatrixValues = new float[9];
	
	private Uri mFileUri;
	
	// 保存后文件修改时间的偏移量（毫秒）
	private static final int THOUSAND = 1000;
	
	// JPEG 压缩质量
	private static final int JPEG_QUALITY = 70;

	public CropImageView(Context context) {
		super(context);
		init(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 
	 * @param width 默认为4,小于等于0时为4
	 * @param height 默认为4,小于等于0时为4
	 */
	public void setOutputSize(int width, int height){
		// Non-positive values fall back to 4, so setOutputSize(0, 3) gives 4 by 3.
		mOutputWidth = width <= 0 ? 4 : width;
		mOutputHeight = height <= 0 ? 4 : height;
	}
	
	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}


	/**
	 * 初始化画笔
	 * 
	 */
	private void init(Context context) {
		mPaintFrame.setColor(COLOR_LINE);

		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// Converts dp to pixels: at density 3 the 8dp thumb radius becomes 24px and the 30dp touch
		// radius 90px.
		float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH, metrics);
		mThumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_RADIUS, metrics);
		mThumbTouchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_TOUCH_RADIUS, metrics);
		mMinChooseFrameSize = mThumbTouchRadius * 4;

		mPaintFrame.setStrokeWidth(lineWidth);
		mPaintFrame.setStyle(Style.STROKE);

		mPaintBkg.setStyle(Style.FILL);
		mPaintBkg.setColor(COLOR_IMAGE_BKG);

		mPaintThumb.setColor(COLOR_THUMB);
		mPaintThumb.setStyle(Style.FILL);
		mPaintThumb.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mViewRect.set(0, 0, w, h);
		mViewRectInner.set(mViewRect);
		// For example, a 1080 by 1920 view at density 3 gives an inner rect from 24,24 to
		// 1056,1896.
		mViewRectInner.inset(mThumbRadius, mThumbRadius);
		// Reloads and re-fits the image for the new size; nothing happens until a Uri has been
		// set.
		showNewImage();
	}

	public void setImageURI(Uri filePath) {
		mFileUri = filePath;
		showNewImage();
	}

	private Bitmap getSDCardPic(String filePath) throws Exception{
		// Decodes a sample sized for the view, so mViewRect must already be set.
		Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(filePath, (int)mViewRect.width(), (int)mViewRect.height());
	
		ExifInterface exif = new ExifInterface(filePath);
		
		// Only ORIENTATION_ROTATE_90 causes a rotation; every other value, including the default
		// 0, keeps the bitmap as decoded.
		int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		
		Bitmap rotatedBitmap = bitmap;
		
		if(exifRotation == ExifInterface.ORIENTATION_ROTATE_90){
			mMatrix.reset();
			mMatrix.postRotate(ROTATE_IMAGE_DEGREE);
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, true);
			// The rotated copy replaces the source, which is recycled to free its memory.
			bitmap.recycle();
		}
		
		return rotatedBitmap;
	}
	
	private Bitmap getContentPic() throws Exception{
		// Resolves the content Uri to a file path through its _data column, then decodes it as a
		// file so that its EXIF rotation is read too.
		Cursor cursor = getContext().getContentResolver().query(mFileUri, null, null, null,null);
	   
		cursor.moveToFirst();
		
	    String img_path =cursor.getString(cursor.getColumnIndex("_data"));
	    cursor.close();
	    
	    return getSDCardPic(img_path);
	}
	
	
	/**
	 * 	加载并显示新图片,加载失败时提示用户
	 *
	 */
	private void showNewImage() {
		// Waits until both a laid-out size and a Uri exist.
		if (mViewRect.width() <= 0 || mViewRect.height() <= 0 || mFileUri == null) {
			return;
		}
		
		Bitmap bitmap = null;
		// 先回收原图片
		if(mOriginBitmap != null && !mOriginBitmap.isRecycled()){
			// The previous bitmap is released before decoding, so the two are not held in memory
			// at once.
			mOriginBitmap.recycle();
			mOriginBitmap = null;
		}
		
		// Decoding errors, including running out of memory, leave bitmap null, which
		// onBitmapDecodeComplete turns into a toast.
		try {
			if(mFileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)){
				bitmap = getContentPic();
			}
			else{
				bitmap = getSDCardPic(mFileUri.getPath());
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		
		onBitmapDecodeComplete(bitmap, 0, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn before an image loads, or after saveImage has recycled it.
		if (mOriginBitmap == null) {
			return;
		}

		// 画初始图片
		canvas.drawBitmap(mOriginBitmap, mMatrix, null);

		// 矩形外加背景
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		// Clipping out the frame limits the dim fill to the area around it; restore removes the
		// clip before the frame outline is drawn.
		canvas.clipRect(mChooseFrameRect, Op.DIFFERENCE);
		canvas.drawRect(mViewRect, mPaintBkg);
		canvas.restore();

		canvas.drawRect(mChooseFrameRect, mPaintFrame);
	}

	private void onBitmapDecodeComplete(Bitmap bitmap, int errorCount2, Context context) {
		// A failed load also clears mOriginBitmap, so onDraw and onTouchEvent stay idle.
		mOriginBitmap = bitmap;
		if (mOriginBitmap == null) {
			ToastUtils.show("无法打开图片");
		} else {
			mBitmapOriginRect.set(0, 0, mOriginBitmap.getWidth(), mOriginBitmap.getHeight());
			
		
			mBitmapCurrentRect.set(mBitmapOriginRect);
			// The frame starts from three quarters of the inner rect. Example: an inner rect of
			// 1032 by 1872 gives 774 by 1404; a 4 by 4 output first tries a width of 1404, which
			// exceeds 1032, so the frame becomes 774 by 774.
			float w = mViewRectInner.width() / 4 * 3;
			float h = mViewRectInner.height() / 4 * 3;

			// 设置选择框
			float cfWidth = w;
			float cfHeight = h;

			// Tall or square outputs size the frame from its height and wide outputs from its
			// width, falling back to the other side when the result would not fit. Example: a 16
			// by 9 output with w of 774 gives a height of 435.375.
			if (mOutputHeight >= mOutputWidth) {
				cfWidth = cfHeight * mOutputWidth / mOutputHeight;
				if (cfWidth > mViewRectInner.width()) {
					// 缩放到最大范围, 取宽
					cfWidth = w;
					cfHeight = cfWidth * mOutputHeight / mOutputWidth;
				}
			} else {
				cfHeight = w * mOutputHeight / mOutputWidth;
				if (cfHeight > mViewRectInner.height()) {
					cfHeight = h;
					cfWidth = cfHeight * mOutputWidth / mOutputHeight;
				}
			}

			// Centres the frame in the full view: left is (1080 - 774) / 2 = 153 and top is (1920
			// - 774) / 2 = 573.
			float cfLeft = (mViewRect.width() - cfWidth) / 2;
			float cfTop = (mViewRect.height() - cfHeight) / 2;
			mChooseFrameRect.set(cfLeft, cfTop, cfLeft + cfWidth, cfTop + cfHeight);

			// Clears any rotation that getSDCardPic left in the matrix.
			mMatrix.reset();

			// 原始图片如果就小于mViewRect, 则不能缩小
			if (mBitmapOriginRect.width() > mViewRect.width() && mBitmapOriginRect.height() > mViewRect.height()) {
				// Fits the bitmap inside the view and keeps its ratio: 2000 by 3000 in 1080 by
				// 1920 scales by min(0.54, 0.64) = 0.54, giving 1080 by 1620.
				mMatrix.setRectToRect(mBitmapOriginRect, mViewRect, ScaleToFit.CENTER);
				setBitmapCurrentRect();
			}

			// 得到的图片小于选择框,必须放大
			if (mBitmapCurrentRect.width() < mChooseFrameRect.width() || mBitmapCurrentRect.height() < mChooseFrameRect.height()) {
				// Scales up by the larger ratio so both sides cover the frame: 300 by 200 against
				// 774 by 774 gives max(2.58, 3.87) = 3.87, about 1161 by 774.
				float scaleW = mChooseFrameRect.width() / mBitmapCurrentRect.width();
				float scaleH = mChooseFrameRect.height() / mBitmapCurrentRect.height();
				float scale = Math.max(scaleW, scaleH);
				mMatrix.postScale(scale, scale);
				setBitmapCurrentRect();
			}

			// Centres the scaled bitmap by moving its current corner to the centred position; for
			// 1080 by 1620 the top becomes (1920 - 1620) / 2 = 150.
			cfLeft = (mViewRect.width() - mBitmapCurrentRect.width()) / 2;
			cfTop = (mViewRect.height() - mBitmapCurrentRect.height()) / 2;
			mMatrix.postTranslate(cfLeft - mBitmapCurrentRect.left, cfTop - mBitmapCurrentRect.top);
			setBitmapCurrentRect();
		}

		invalidate();
	}

	private void setBitmapCurrentRect() {
		// This works because mMatrix holds only scale and translation: the translation is the
		// top-left corner, and the scale times the original size gives the width and height.
		mMatrix.getValues(mMatrixValues);
		mBitmapCurrentRect.left = mMatrixValues[Matrix.MTRANS_X];
		mBitmapCurrentRect.top = mMatrixValues[Matrix.MTRANS_Y];
		mBitmapCurrentRect.right = mBitmapCurrentRect.left + mBitmapOriginRect.width() * mMatrixValues[Matrix.MSCALE_X];
		mBitmapCurrentRect.bottom = mBitmapCurrentRect.top + mBitmapOriginRect.height() * mMatrixValues[Matrix.MSCALE_Y];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// With no bitmap, events are not consumed.
		if (mOriginBitmap == null) {
			return false;
		}

		// Screen coordinates are used for drags. Only deltas are taken, so the view's position
		// does not matter.
		float rawX = event.getRawX();
		float rawY = event.getRawY();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Each first touch starts a pan of the image.
			mMode = DRAG_BG;
			mStartPoint.set(rawX, rawY);
			mLastPoint.set(mStartPoint);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger switches to pinch zoom, measured from this distance and pivoting on
			// the frame centre.
			mOldDistance = getDistance(event);
			mMode = ZOOM;
			mMiddlePoint.set(mChooseFrameRect.centerX(), mChooseFrameRect.centerY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting any finger ends the gesture; a remaining finger does nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_UP:
			mMode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG_BG) {
				doDragBackground(rawX - mLastPoint.x, rawY - mLastPoint.y);
				mLastPoint.set(rawX, rawY);
				invalidate();

				// Refreshed after the translation so the next move clamps against current bounds;
				// invalidate only schedules a redraw, so its position does not matter.
				setBitmapCurrentRect();
			} else if (mMode == DRAG_FG) {
				doDragChooseFrame(rawX - mLastPoint.x, rawY - mLastPoint.y);
				mLastPoint.set(rawX, rawY);
				invalidate();
			} else if (mMode == ZOOM) {
				float newDistance = getDistance(event);
				if (newDistance > THUMB_TOUCH_MIN_DISTANCE) {
					if (doZoomBackground(newDistance)) {
						setBitmapCurrentRect();
						// Scaling about the frame centre can pull an image edge inside the frame,
						// so amendZoomBkgOffset shifts it back.
						amendZoomBkgOffset();
						invalidate();
					}
				}
			} else if (mMode >= DRAG_FG_LEFT && mMode <= DRAG_FG_LEFT_BOTTOM) {
				doZoomChooseFrame(rawX - mLastPoint.x, rawY - mLastPoint.y);

				mLastPoint.set(rawX, rawY);

				invalidate();
			}
			break;
		}

		return true;
	}

	/**
	 * 缩放时候背景与选择框的偏移修正
	 */
	private void amendZoomBkgOffset() {
		// Left is checked before right and top before bottom, with at most one shift per axis.
		// Example: a bitmap left of 180 against a frame left of 153 shifts the image by -27.
		if (mBitmapCurrentRect.left > mChooseFrameRect.left) {
			mMatrix.postTranslate(mChooseFrameRect.left - mBitmapCurrentRect.left, 0);
		} else if (mBitmapCurrentRect.right < mChooseFrameRect.right) {
			mMatrix.postTranslate(mChooseFrameRect.right - mBitmapCurrentRect.right, 0);
		}

		if (mBitmapCurrentRect.top > mChooseFrameRect.top) {
			mMatrix.postTranslate(0, mChooseFrameRect.top - mBitmapCurrentRect.top);
		} else if (mBitmapCurrentRect.bottom < mChooseFrameRect.bottom) {
			mMatrix.postTranslate(0, mChooseFrameRect.bottom - mBitmapCurrentRect.bottom);
		}

		setBitmapCurrentRect();
	}

	/**
	 * 拖动选择框
	 * 
	 * @param moveX
	 *            横向移动的距离
	 * @param moveY
	 *            纵向移动的距离
	 */
	private void doDragChooseFrame(float moveX, float moveY) {
		// Keeps the frame inside the inner rect by cutting the move short at the edge it would
		// cross; the frame's size never changes.
		if (mChooseFrameRect.left + moveX < mViewRectInner.left) {
			moveX = mViewRectInner.left - mChooseFrameRect.left;
		} else if (mChooseFrameRect.right + moveX > mViewRectInner.right) {
			moveX = mViewRectInner.right - mChooseFrameRect.right;
		}

		if (mChooseFrameRect.top + moveY < mViewRectInner.top) {
			moveY = mViewRectInner.top - mChooseFrameRect.top;
		} else if (mChooseFrameRect.bottom + moveY > mViewRectInner.bottom) {
			moveY = mViewRectInner.bottom - mChooseFrameRect.bottom;
		}

		mChooseFrameRect.offset(moveX, moveY);
	}

	private float amendZommCFLeft(float moveX) {
		// Stops the left edge at the inner rect and keeps at least mMinChooseFrameSize of width.
		// Example: with right at 900 and a minimum of 240, a move to left 700 becomes one to 660.
		float newLeft = mChooseFrameRect.left + moveX;
		if (newLeft < mViewRectInner.left) {
			moveX = mViewRectInner.left - mChooseFrameRect.left;
		} else if (mChooseFrameRect.right - newLeft < mMinChooseFrameSize) {
			moveX = mChooseFrameRect.right - mMinChooseFrameSize - mChooseFrameRect.left;
		}
		return moveX;
	}

	private float amendZommCFTop(float moveY) {
		// Applies the same limits as amendZommCFLeft, to the top edge.
		float newTop = mChooseFrameRect.top + moveY;

		if (newTop < mViewRectInner.top) {
			moveY = mViewRectInner.top - mChooseFrameRect.top;
		} else if (mChooseFrameRect.bottom - newTop < mMinChooseFrameSize) {
			moveY = mChooseFrameRect.bottom - mMinChooseFrameSize - mChooseFrameRect.top;
		}
		return moveY;
	}

	private float amendZommCFRight(float moveX) {
		// Mirrors the left rule: the right edge stops at the inner rect and stays at least
		// mMinChooseFrameSize from the left edge.
		float newRight = mChooseFrameRect.right + moveX;
		if (newRight > mViewRectInner.right) {
			moveX = mViewRectInner.right - mChooseFrameRect.right;
		} else if (newRight - mChooseFrameRect.left < mMinChooseFrameSize) {
			moveX = mChooseFrameRect.left + mMinChooseFrameSize - mChooseFrameRect.right;
		}
		return moveX;
	}

	private float amendZommCFBottom(float moveY) {
		// Mirrors the top rule for the bottom edge.
		float newBottom = mChooseFrameRect.bottom + moveY;

		if (newBottom > mViewRectInner.bottom) {
			moveY = mViewRectInner.bottom - mChooseFrameRect.bottom;
		} else if (newBottom - mChooseFrameRect.top < mMinChooseFrameSize) {
			moveY = mChooseFrameRect.top + mMinChooseFrameSize - mChooseFrameRect.bottom;
		}

		return moveY;
	}

	/**
	 * 缩放选择框
	 * 
	 * @param moveX
	 *            横向移动的距离
	 * @param moveY
	 *            纵向移动的距离
	 */
	private void doZoomChooseFrame(float moveX, float moveY) {
		// Moves only the edges named by the mode, each clamped by its helper; corner modes move
		// one horizontal edge and one vertical edge.
		switch (mMode) {
		case DRAG_FG_LEFT:
			moveX = amendZommCFLeft(moveX);
			mChooseFrameRect.left += moveX;
			break;
		case DRAG_FG_LEFT_TOP:
			moveX = amendZommCFLeft(moveX);
			moveY = amendZommCFTop(moveY);

			mChooseFrameRect.left += moveX;
			mChooseFrameRect.top += moveY;
			break;
		case DRAG_FG_TOP:
			moveY = amendZommCFTop(moveY);
			mChooseFrameRect.top += moveY;
			break;
		case DRAG_FG_RIGHT_TOP:
			moveY = amendZommCFTop(moveY);
			moveX = amendZommCFRight(moveX);
			mChooseFrameRect.right += moveX;
			mChooseFrameRect.top += moveY;
			break;
		case DRAG_FG_RIGHT:
			moveX = amendZommCFRight(moveX);
			mChooseFrameRect.right += moveX;
			break;
		case DRAG_FG_RIGHT_BOTTOM:
			moveX = amendZommCFRight(moveX);
			moveY = amendZommCFBottom(moveY);
			mChooseFrameRect.right += moveX;
			mChooseFrameRect.bottom += moveY;
			break;
		case DRAG_FG_BOTTOM:
			moveY = amendZommCFBottom(moveY);
			mChooseFrameRect.bottom += moveY;
			break;
		case DRAG_FG_LEFT_BOTTOM:
			moveX = amendZommCFLeft(moveX);
			moveY = amendZommCFBottom(moveY);
			mChooseFrameRect.left += moveX;
			mChooseFrameRect.bottom += moveY;
			break;
		default:
			break;
		}

		mChooseFrameRect.intersect(mViewRectInner);
	}

	/**
	 * 拖动背景
	 * 
	 * @param moveX
	 *            横向移动的距离
	 * @param moveY
	 *            纵向移动的距离
	 */
	private void doDragBackground(float moveX, float moveY) {
		// Each direction is cut short so the bitmap edge stops at the matching frame edge and the
		// bitmap keeps covering the frame. Example: with the bitmap left at 100 and the frame left
		// at 153, a move of 80 becomes 53.
		if (moveX > 0 && mBitmapCurrentRect.left + moveX >= mChooseFrameRect.left) {
			moveX = mChooseFrameRect.left - mBitmapCurrentRect.left;
		}
		if (moveX < 0 && mBitmapCurrentRect.right + moveX <= mChooseFrameRect.right) {
			moveX = mChooseFrameRect.right - mBitmapCurrentRect.right;
		}

		if (moveY > 0 && mBitmapCurrentRect.top + moveY >= mChooseFrameRect.top) {
			moveY = mChooseFrameRect.top - mBitmapCurrentRect.top;
		}

		if (moveY < 0 && mBitmapCurrentRect.bottom + moveY <= mChooseFrameRect.bottom) {
			moveY = mChooseFrameRect.bottom - mBitmapCurrentRect.bottom;
		}

		// The caller refreshes mBitmapCurrentRect afterwards.
		mMatrix.postTranslate(moveX, moveY);
	}

	/**
	 * 缩放背景
	 * 
	 * @param distance
	 *            两个触点当前的距离
	 * @return 是否进行了缩放
	 */
	private boolean doZoomBackground(float distance) {
		boolean canZoom = false;
		// The step scale is the ratio to the last applied distance: 330 after 300 gives 1.1.
		float sx = distance / mOldDistance;

		if (distance > mOldDistance) {
			// Zooming in is allowed while the width is under four times the original bitmap width,
			// or while the bitmap is smaller than the frame; a 300-wide bitmap stops growing near
			// 1200. The check runs before the step, so one step can pass the limit.
			if (mBitmapCurrentRect.width() < ((int) mBitmapOriginRect.width() << 2) || mBitmapCurrentRect.width() < mChooseFrameRect.width()
					|| mBitmapCurrentRect.height() < mChooseFrameRect.height()) {
				canZoom = true;
			}
		} else {
			// Zooming out needs the bitmap larger than the frame on both sides. A step that would
			// undershoot is replaced by the ratio that just covers the frame: 1000 by 800 against
			// 774 by 774 at 0.9 becomes max(0.774, 0.9675) = 0.9675, giving 967.5 by 774.
			if (mBitmapCurrentRect.width() > mChooseFrameRect.width() && mBitmapCurrentRect.height() > mChooseFrameRect.height()) {
				canZoom = true;

				float dstW = mBitmapCurrentRect.width() * sx;
				float dstH = mBitmapCurrentRect.height() * sx;
				if (dstW < mChooseFrameRect.width() || dstH < mChooseFrameRect.height()) {
					float scaleW = mChooseFrameRect.width() / mBitmapCurrentRect.width();
					float scaleH = mChooseFrameRect.height() / mBitmapCurrentRect.height();
					sx = Math.max(scaleW, scaleH);
				}
			}
		}

		if (canZoom) {
			mMatrix.postScale(sx, sx, mMiddlePoint.x, mMiddlePoint.y);
			mOldDistance = distance;
		}

		return canZoom;
	}

	/**
	 * 按下时确定模式
	 * 
	 * @param x
	 *            触点的x坐标
	 * @param y
	 *            触点的y坐标
	 * @return 模式
	 */
	private int getModeWhenTouchDown(float x, float y) {
		int mode = NONE;

		RectF rtInner = new RectF(mChooseFrameRect);
		rtInner.inset(mThumbTouchRadius, mThumbTouchRadius);

		// Touches deep inside the frame, at least one touch radius from every edge, move the
		// frame.
		if (rtInner.contains(x, y)) {
			return DRAG_FG;
		}

		float disLeft = Math.abs(mChooseFrameRect.left - x);
		float disRight = Math.abs(mChooseFrameRect.right - x);
		float disTop = Math.abs(mChooseFrameRect.top - y);
		float disBottom = Math.abs(mChooseFrameRect.bottom - y);

		mode = DRAG_BG;

		// Otherwise the nearer vertical edge, if within the touch radius, picks left or right, and
		// the nearer horizontal edge adds top or bottom. A touch near no edge returns DRAG_BG.
		// Example: a frame at 153,573 with a 90px radius and a touch at 160,580 gives
		// DRAG_FG_LEFT_TOP.
		if (disLeft < disRight && disLeft < mThumbTouchRadius) {
			mode = DRAG_FG_LEFT;
		} else if (disLeft >= disRight && disRight < mThumbTouchRadius) {
			mode = DRAG_FG_RIGHT;
		}

		if (disTop < disBottom && disTop < mThumbTouchRadius) {
			if (mode == DRAG_BG) {
				mode = DRAG_FG_TOP;
			} else if (mode == DRAG_FG_LEFT) {
				mode = DRAG_FG_LEFT_TOP;
			} else {
				mode = DRAG_FG_RIGHT_TOP;
			}
		} else if (disTop >= disBottom && disBottom < mThumbTouchRadius) {
			if (mode == DRAG_BG) {
				mode = DRAG_FG_BOTTOM;
			} else if (mode == DRAG_FG_LEFT) {
				mode = DRAG_FG_LEFT_BOTTOM;
			} else {
				mode = DRAG_FG_RIGHT_BOTTOM;
			}
		}

		return mode;
	}

	/** 计算两个触点之间的距离 */
	@SuppressLint("FloatMath")
	private float getDistance(MotionEvent event) {
		// Uses the first two pointers in view coordinates, so at least two touches must be down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** 计算两个触点的中点坐标 */
	private void setMiddlePoint(MotionEvent event, PointF point) {
		// Averages the view coordinates of the first two pointers.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}



	/**
	 * 保存图片
	 * 
	 * @param cropedImagePath
	 *            保存图片的路径名
	 * @return 是否保存成功
	 */
	public boolean saveImage(String cropedImagePath) {
		if (mOriginBitmap != null && !mOriginBitmap.isRecycled()) {
			FileOutputStream outputStream = null;
			Bitmap croppedBitmap = null;
			// Read before writing so the old timestamp can be used afterwards; only values above
			// zero are applied.
			long originModifyTIme = FileUtils.lastModified(cropedImagePath);

			try {
				// Maps the frame's top-left into bitmap pixels by removing the translation and
				// dividing by the scale entries (index 0 is MSCALE_X, 4 is MSCALE_Y) last stored
				// by setBitmapCurrentRect. Example: 2000 by 3000 at 0.54, placed at 0,150, with
				// the frame at 153,573, gives x of 283.3 and y of 783.3.
				float xFactor = (mChooseFrameRect.left - mBitmapCurrentRect.left) / mMatrixValues[0];
				float yFactor = (mChooseFrameRect.top - mBitmapCurrentRect.top) / mMatrixValues[4];
				// Frame size in bitmap pixels: in that example, 2000 * 774 / 1080 comes to about
				// 1433.3 on both sides.
				float widthFactor = mOriginBitmap.getWidth() * mChooseFrameRect.width() / mBitmapCurrentRect.width();
				float heightFactor = mOriginBitmap.getHeight() * mChooseFrameRect.height() / mBitmapCurrentRect.height();

				Matrix m = null;
				// Only shrinks. With an output width of 600 the scale is 600 / 1433.3, about
				// 0.419, giving roughly 600 by 600; narrower crops keep their own size. Filtering
				// is on only when a matrix is used.
				if (widthFactor > mOutputWidth) {
					float scale = mOutputWidth / widthFactor;
					m = new Matrix();
					m.setScale(scale, scale);
				}

				croppedBitmap = Bitmap.createBitmap(mOriginBitmap, Math.round(xFactor), Math.round(yFactor), Math.round(widthFactor),
						Math.round(heightFactor), m, m != null);

				// Overwrites any file at the target path.
				outputStream = new FileOutputStream(cropedImagePath);
				croppedBitmap.compress(CompressFormat.JPEG, JPEG_QUALITY, outputStream);
				outputStream.flush();
				// The finally block still runs, so the loaded bitmap is recycled on success too.
				return true;
			} catch (OutOfMemoryError e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// If the file existed before, its new modified time is set one second after
					// the old one; this runs only when the stream was opened.
					if (originModifyTIme > 0) {
						new File(cropedImagePath).setLastModified(originModifyTIme + THOUSAND);
					}
				}

				if (croppedBitmap != null) {
					croppedBitmap.recycle();
				}

				// The loaded bitmap is always released here, leaving the view blank and ignoring
				// touches until a new image is set.
				mOriginBitmap.recycle();
				mOriginBitmap = null;
			}
		}
		return false;
	}
}
