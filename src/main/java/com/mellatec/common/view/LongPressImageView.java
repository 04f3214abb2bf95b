/*
 * Turns touches into three callbacks. A press start fires once the long-press timeout passes with
 * the finger still down and within 20 px of where it landed; a release fires when such a press
 * ends; a click fires for a quick tap without movement. dispatchTouchEvent is overridden without
 * calling super and always returns true, so the view consumes every event and its own touch
 * handling never runs.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.mellatec.common.lib.utils.LogUtils;

public class LongPressImageView extends ImageView {
	private static final int TOUCH_SLOP = 20;
	public static final int PRESS_STATUS_START = 0;
	public static final int PRESS_STATUS_RELEASE = 1;

	private int mLastMotionX;
	private int mLastMotionY;

	private OnLongPressListener mOnLongPressListener;

	private int mPressStatus = PRESS_STATUS_RELEASE;
	/**
	 * Counts posted press checks: each down adds one and each run subtracts one, so only the check
	 * from the latest down can reach 0 and fire.
	 */
	private volatile int mCounter;
	private volatile boolean isReleased;
	private volatile boolean isMoved;

	private long mTouchDownTime;

	public static interface OnLongPressListener {
		public void onPressStart();

		public void onPressRelease();

		public void onClick();
	}

	private Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			mCounter--;
			if (mCounter <= 0 && !isReleased && !isMoved) {
				mPressStatus = PRESS_STATUS_START;
				if (null != mOnLongPressListener) {
					mOnLongPressListener.onPressStart();
				}
			}
		}
	};

	public LongPressImageView(Context context) {
		this(context, null);
	}

	public LongPressImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LongPressImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
		mOnLongPressListener = onLongPressListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// A disabled view still consumes the event but ignores it.
		if (isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastMotionX = x;
					mLastMotionY = y;
					mCounter++;
					isReleased = false;
					isMoved = false;
					postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
					mTouchDownTime = System.currentTimeMillis();
					LogUtils.i("testuser", "action_down:" + System.currentTimeMillis());
					break;
				case MotionEvent.ACTION_MOVE:
					if (!isMoved) {
						// Distance is measured from the down point, and once set, isMoved stays
						// true until the next down.
						if (Math.abs(mLastMotionX - x) > TOUCH_SLOP || Math.abs(mLastMotionY - y) > TOUCH_SLOP) {
							isMoved = true;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					isReleased = true;
					if (null != mOnLongPressListener) {
						if (mPressStatus == PRESS_STATUS_START) {
							mOnLongPressListener.onPressRelease();
						}
					}
					// Reset on every release, so onPressRelease fires only once per started press.
					mPressStatus = PRESS_STATUS_RELEASE;

					// A click needs a release within half the long-press timeout, without a move
					// past the slop. Example: a 500 ms timeout needs under 250 ms. Cancel and
					// outside events count as releases too.
					if (!isMoved && System.currentTimeMillis() - mTouchDownTime < ViewConfiguration.getLongPressTimeout() / 2) {
						if (null != mOnLongPressListener) {
							mOnLongPressListener.onClick();
						}
					}
					LogUtils.i("testuser", "action_up:" + System.currentTimeMillis());
					break;
				default:
					break;
			}
		}
		return true;
	}

	public int getPressStatus() {
		return mPressStatus;
	}

}
