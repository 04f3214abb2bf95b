/*
 * Lays out its visible children in one row and pages among them by changing the horizontal scroll
 * offset, so that the current child sits centred. Every page change goes through snapToScreen,
 * which starts a Scroller animation and records mNextScreen. computeScroll drives that animation
 * and, once it ends, makes mNextScreen current and calls the listener. Drags pass through
 * onInterceptTouchEvent, which sets mTouchState, and then onTouchEvent, which scrolls with the
 * finger and on release picks a page from the fling velocity or from the child nearest the centre.
 * When enabled, a Handler runnable moves to the next child every mAutoScrollDelay milliseconds,
 * wrapping to the first, whenever no drag is in progress.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.mellatec.common.lib.utils.ViewUtils;

/**
 * Container that lays its children out side by side and pages between them, by a drag or by a
 * timer that moves to the next child and wraps at the end.
 */
public class ScrollableViewGroup extends ViewGroup {

	private static final int INVALID_SCREEN = -1;
	/**
	 * Fling speed in pixels per second, since the velocity is computed over VELOCITY_UNIT of 1000
	 * ms; a faster release turns one page instead of settling on the nearest child.
	 */
	private static final int SNAP_VELOCITY = 500;
	private static final int VELOCITY_UNIT = 1000;
	private static final int DEFAULT_AUTO_SCROLL_DELAY = 3000;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;

	private int mCurrentScreen = 0;
	/**
	 * Target of a running animation, or INVALID_SCREEN when none is pending; computeScroll turns
	 * it into mCurrentScreen once the scroll ends.
	 */
	private int mNextScreen = INVALID_SCREEN;

	private boolean mEnableAutoScroll;
	private boolean mScrollByUserEnable = true;
	private int mAutoScrollDelay = DEFAULT_AUTO_SCROLL_DELAY;
	private Handler mHandler = new Handler();

	private OnCurrentViewChangedListener mOnCurrentViewChangedListener;

	public interface OnCurrentViewChangedListener {
		void onCurrentViewChanged(View view, int currentView);
	}

	private Runnable mAutoScrollRunnable = new Runnable() {

		@Override
		public void run() {
			// The runnable reposts itself after each run, so besides removeCallbacks only this
			// flag ends the chain.
			if (!mEnableAutoScroll) {
				return;
			}
			int count = getChildCount();
			if (count > 1 && mTouchState == TOUCH_STATE_REST) {
				// Skipped when there is one child or a drag is in progress; the modulo wraps, so
				// with 3 children screen 2 goes to 0.
				snapToScreen((mCurrentScreen + 1) % count);
			}
			mHandler.postDelayed(this, mAutoScrollDelay);
		}
	};

	public ScrollableViewGroup(Context context) {
		this(context, null);
	}

	public ScrollableViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollableViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnCurrentViewChangedListener(OnCurrentViewChangedListener listener) {
		mOnCurrentViewChangedListener = listener;
	}

	public void setAutoScrollDelay(int delay) {
		mAutoScrollDelay = delay;
	}

	public void setScrollByUserEnable(boolean enable) {
		mScrollByUserEnable = enable;
	}

	public void setEnableAutoScroll(boolean enable) {
		mEnableAutoScroll = enable;
		// Removing first keeps repeated calls from stacking several runnables on the handler.
		mHandler.removeCallbacks(mAutoScrollRunnable);
		if (enable) {
			mHandler.postDelayed(mAutoScrollRunnable, mAutoScrollDelay);
		}
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		mScroller.abortAnimation();
		mCurrentScreen = 0;
		mNextScreen = INVALID_SCREEN;
		// The offset is reset as well, so children added later start from the first page.
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Each child gets the full height; a MATCH_PARENT child is one page wide.
		final int count = getChildCount();
		int maxHeight = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			LayoutParams lp = child.getLayoutParams();
			// A fixed width is exact, MATCH_PARENT takes this view's width, and WRAP_CONTENT may
			// take up to that width.
			int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			// Under an UNSPECIFIED parent the child's height is unconstrained; otherwise
			// MATCH_PARENT is exact to this height and WRAP_CONTENT is at most this height.
			int childHeightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
					? MeasureSpec.UNSPECIFIED : lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Without an exact height, the view takes the height of its tallest child.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = maxHeight;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				// Children are centred vertically and placed left to right with no gaps; GONE
				// children take no space.
				final int childTop = (getHeight() - child.getMeasuredHeight()) / 2;
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// After a size change the current screen is re-centred, clamped in case children were
		// removed; this is skipped during an animation, which computeScroll settles instead.
		if (changed && mScroller.isFinished() && getChildCount() > 0) {
			scrollTo(scrollXOf(Math.min(mCurrentScreen, getChildCount() - 1)), 0);
		}
	}

	/**
	 * The scroll offset that centres the child at index in this view.
	 */
	private int scrollXOf(int index) {
		View child = getChildAt(index);
		// With a 1080-wide view and a child at left 2160 and width 1080, the offset is 2160; a
		// child 800 wide gives 2160 - 140 = 2020.
		return child.getLeft() - (getWidth() - child.getWidth()) / 2;
	}

	private void snapToScreen(int whichScreen) {
		if (getChildCount() == 0) {
			return;
		}
		// Out-of-range indexes are clamped rather than rejected.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mNextScreen = whichScreen;
		final int delta = scrollXOf(whichScreen) - getScrollX();
		// The duration in milliseconds equals the distance in pixels, capped at 600, so a
		// 250-pixel move takes 250 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta), 600));
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Runs on each draw; while the Scroller is running it applies the next offset and requests
		// another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// Clamped again because children may have been removed during the animation.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			mNextScreen = INVALID_SCREEN;
			if (getChildCount() > 0) {
				// Lands exactly on the centred offset of the new current child.
				scrollTo(scrollXOf(mCurrentScreen), 0);
			}
			if (mOnCurrentViewChangedListener != null) {
				mOnCurrentViewChangedListener.onCurrentViewChanged(getChildAt(mCurrentScreen), mCurrentScreen);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the auto-scroll chain once the view leaves the window.
		mHandler.removeCallbacks(mAutoScrollRunnable);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mScrollByUserEnable) {
			return false;
		}
		final int action = ev.getAction();
		// Once a drag has started, every move is taken from the children without further checks.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		final float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// A touch during a running animation is taken at once, so the finger can catch the
			// moving page.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
				// Past the slop the drag is claimed, and the parent is asked not to intercept, so
				// it cannot take over the horizontal gesture.
				ViewUtils.safeRequestParentDisallowInterceptTouchEvent(this, true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mScrollByUserEnable || getChildCount() == 0) {
			return super.onTouchEvent(event);
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// A finger moving left gives a positive delta, which scrolls toward later
				// children.
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				scrollBy(deltaX, 0);
			}
			// The first move that arrives at rest only sets the state; scrolling starts with the
			// following move.
			mTouchState = TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mVelocityTracker.computeCurrentVelocity(VELOCITY_UNIT);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// A positive velocity is a rightward fling and goes back one page, while a
				// leftward one goes forward, each only if a page exists that way; 800 px/s
				// rightward on screen 2 goes to screen 1.
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					snapToScreen(mCurrentScreen + 1);
				} else {
					snapToDestination();
				}
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	private void snapToDestination() {
		// Picks the first child whose right edge lies beyond the view's centre, which is the child
		// under the centre; if no child reaches past the centre, the last one is chosen.
		final int center = getScrollX() + getWidth() / 2;
		int whichScreen = getChildCount() - 1;
		for (int i = 0; i < getChildCount(); i++) {
			if (center < getChildAt(i).getRight()) {
				whichScreen = i;
				break;
			}
		}
		snapToScreen(whichScreen);
	}

}
