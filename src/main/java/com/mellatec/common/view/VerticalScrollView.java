/*
 * Stacks its children in one column, each as wide as the view, and pages between them by scrolling
 * vertically. onInterceptTouchEvent decides when a vertical drag starts. onTouchEvent then follows
 * the finger at half speed, and on release it picks a page from the fling velocity or from the
 * scroll position. snapToScreen starts a Scroller animation that computeScroll steps on each
 * frame. Page offsets are the page index times getHeight(), so paging lines up with the children
 * only when each child is that tall.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.mellatec.common.lib.utils.ViewUtils;

/**
 * Container that stacks its children vertically and pages between them.
 */
public class VerticalScrollView extends FrameLayout {
	private static final int DEFAULT_SCREEN = 0;
	/**
	 * Sentinel for mNextScreen meaning no snap is pending.
	 */
	private static final int INVALID_SCREEN = -1;
	
	private int mCurrentScreen = DEFAULT_SCREEN;
	private Scroller mScroller;
	private int mTouchSlop;
	private OnPageChangedListener mOnPageChangedListener;

	/**
	 * Set by snapToScreen and reset by computeScroll once the animation ends; while set,
	 * isScrollFinish and focus requests treat it as the page being moved to.
	 */
	private int mNextScreen = INVALID_SCREEN;

	private float mLastMotionX;
	private float mLastMotionY;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int mTouchState;
	private boolean mAllowLongPress;
	
	/**
	 * Pixels per second, because the velocity is computed with VELOCITY_UNIT of 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 500;
	private VelocityTracker mVelocityTracker;
	private static final int VELOCITY_UNIT = 1000;
	

	/**
	 * Callback for page selection changes.
	 */
	public interface OnPageChangedListener {
		/**
		 * Called when a page becomes the current one.
		 * @param touchView
		 * @param whichScreen
		 */
		void onPageSelected(View touchView, int whichScreen);
	}
	
	public VerticalScrollView(Context context) {
		this(context, null);
	}
	
	public VerticalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public VerticalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// The accelerating interpolator makes each snap start slowly and finish fast.
		mScroller = new Scroller(getContext(), new AccelerateInterpolator());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// Doubles the platform slop; a scaled slop of 8 px becomes 16 px.
		mTouchSlop = configuration.getScaledTouchSlop() << 1;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childTop = 0;
		final int count = getChildCount();
		for(int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if(child.getVisibility() != View.GONE) {
				final int childHeight = child.getMeasuredHeight();
				// Each visible child is laid out directly below the previous one; GONE children
				// take no space, so later children move up by their height.
				child.layout(0, childTop, getMeasuredWidth(), childTop + childHeight);
				childTop += childHeight;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		//  The children are given the same width and height as the workspace
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		// Uses the spec sizes in every mode, so the view takes exactly the size its parent offers.
		setMeasuredDimension(widthSize, heightSize);
	}

	public void setCurrent(int index){
		// Clamps to a valid page: with 3 children, 5 becomes 2 and -1 becomes 0; with no children
		// the result is 0.
		mCurrentScreen = Math.max(0, Math.min(index, getChildCount() - 1));
		// Jumps without animation and notifies the listener at once, unlike snapToScreen, which
		// notifies only when its animation ends.
		scrollTo(0, mCurrentScreen * getHeight());
		
		if(mOnPageChangedListener != null) {
			mOnPageChangedListener.onPageSelected(this, mCurrentScreen);
		}
		invalidate();
	}
	
	@Override
	public void computeScroll() {
		if(mScroller.computeScrollOffset()) {
			final int currx = mScroller.getCurrX();
			final int curry = mScroller.getCurrY();
			final int scrx = getScrollX();
			final int scry = getScrollY();
			if (currx == scrx && curry == scry) {
				invalidate();  // Keep on drawing until the animation has finished.
			}else {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			}
		} else if(mNextScreen != INVALID_SCREEN) {
			// The animation has finished, so the pending page is committed, clamped again to the
			// current child count.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			mNextScreen = INVALID_SCREEN;
			// Undoes the always-drawn-with-cache flag that enableChildrenCache set when the snap
			// began.
			clearChildrenCache();
			
			final int scrx = getScrollX();
			final int scry = getScrollY();
			// Puts the scroll exactly on the page boundary, for when the animation stopped short
			// of it.
			final int currentScrollY = mCurrentScreen * getHeight();
			if(scry != currentScrollY) {
				scrollTo(scrx, currentScrollY);
			}
			
			if(mOnPageChangedListener != null) {
				mOnPageChangedListener.onPageSelected(this, mCurrentScreen);
			}
		}
	}
	
	void enableChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View layout = (View) getChildAt(i);
			layout.setDrawingCacheEnabled(true);
			if(layout instanceof ViewGroup) {
				((ViewGroup) layout).setAlwaysDrawnWithCacheEnabled(true);
			}
		}
	}
	
	/**
	 * clear drawing cache for each child
	 */
	void clearChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View layout = (View) getChildAt(i);
			if(layout instanceof ViewGroup) {
				((ViewGroup) layout).setAlwaysDrawnWithCacheEnabled(false);
			}
		}
	}
	
	/**
	 * snap current screen to whichScreen
	 * @param whichScreen
	 */
	public void snapToScreen(int whichScreen) {
		if(!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// The animation still runs when the page is unchanged but the offset has drifted after a
		// drag: with height 800, scrollY 1000 and whichScreen 1, delta is -200.
		final boolean isScreenChanged = whichScreen != mCurrentScreen;
		
		final int lastPosition = getChildCount() - 1;
		final int delta = (whichScreen * getHeight() - getScrollY());
		if(isScreenChanged || delta != 0) {
			enableChildrenCache();
			mNextScreen = Math.min(Math.max(0, whichScreen), lastPosition);
			View focusedChild = getFocusedChild();
			// Only focus inside the page being left is cleared, so it does not stay on a page that
			// scrolls out of view.
			if(focusedChild != null && isScreenChanged && focusedChild == getChildAt(mCurrentScreen)) {
				focusedChild.clearFocus();
			}
			// Duration in milliseconds equals the distance in pixels, so the 200 px snap above
			// lasts 200 ms.
			mScroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta)); 
			invalidate();
		}
	}
	
	/**
	 * if scroll current view to destination
	 * @return whether scrolling has finished
	 */
	public boolean isScrollFinish() {
		// True when no drag or snap is pending, or whenever the scroller has stopped.
		return ((mTouchState != TOUCH_STATE_SCROLLING && mNextScreen == INVALID_SCREEN) || mScroller.isFinished());
	}
	
	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		this.mOnPageChangedListener = onPageChangedListener;
	}
	
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		int focusableScreen = 0;
		// Focus goes to the page being snapped to if there is one, otherwise to the current page.
		if (mNextScreen != INVALID_SCREEN) {
			focusableScreen = mNextScreen;
		} else {
			focusableScreen = mCurrentScreen;
		}
		
		if (focusableScreen < getChildCount()) {
			getChildAt(focusableScreen).requestFocus(direction, previouslyFocusedRect);
		}
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onTouchEvent will be called and we do the actual scrolling there.
		 */
		
		/*
		 * Shortcut the most recurring case: the user is in the dragging state and is moving his finger. 
		 * We want to intercept this motion.
		 */
		final int action = ev.getAction();
		// Once a drag has started, every move is taken over without checking the thresholds again.
		if((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true; 
		}
		
		final float x = ev.getX();
		final float y = ev.getY();
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mAllowLongPress = true;
			
			/*
			 * If being flinged and user touches the screen, initiate dragging; 
			 * otherwise don't. mScroller.isFinished should be false when being flinged. 
			 */
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// Distances are measured from the DOWN position, because this method does not update
			// the last positions on MOVE.
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			
			final int touchSlop = mTouchSlop;
			boolean xMoved = xDiff > touchSlop;
			boolean yMoved = yDiff > touchSlop;
			
			if (xMoved || yMoved) {
	
				// A drag needs more than the slop and more than an eighth of the view's height; at
				// height 800 that is over 100 px. Sideways movement alone leaves the state as it
				// was but still cancels the long press.
				if (yMoved) {
					// Scroll if the user moved far enough along the Y axis
					if(yDiff > (getHeight() >> 3)) { // moved
						mTouchState = TOUCH_STATE_SCROLLING;
					}else {
						mTouchState = TOUCH_STATE_REST;
					}
				}
	
				if (mAllowLongPress) {
					mAllowLongPress = false;
					// Try canceling the long press.
					// It will also attempt to clear the
					// flag that indicates if a long press is pending
					View currentScreen = getChildAt(mCurrentScreen);
					currentScreen.cancelLongPress();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// .. Release the drag ..
			mTouchState = TOUCH_STATE_REST;
			mAllowLongPress = false;
			break;
		}
		
		/*
		 * The only time we want to intercept motion events is if we are in the drag mode.
		 */
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Asks ancestors not to intercept on every DOWN and MOVE, even when this view does not
			// intercept itself.
			ViewUtils.safeRequestParentDisallowInterceptTouchEvent(this, true);
		}
		return mTouchState != TOUCH_STATE_REST;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(getChildCount() == 0) {
			return super.onTouchEvent(event);
		}
		
		if(mVelocityTracker == null) {
			// Obtained lazily and recycled only after a release that ends a drag.
			mVelocityTracker = VelocityTracker.obtain();
		}
		
		mVelocityTracker.addMovement(event);
		final int action = event.getAction();
		final float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Scroll to follow the motion event
				final int deltaY = (int) (mLastMotionY - y);
				mLastMotionY = y;

				// A negative delta means the finger moved down, so the content scrolls toward
				// earlier pages by half the finger's travel: 30 px of movement scrolls 15 px.
				if (deltaY < 0) {
					scrollBy(0, (deltaY >> 1)); // >>1 : delta / 2
				} else if (deltaY > 0) {
					// The gap between the viewport's bottom and the last child's bottom. Once that
					// is used up, two view heights are added so the drag can overscroll: at height
					// 800 a gap of -100 allows 1500.
					final int availableToScroll = getChildAt(getChildCount() - 1).getBottom() - getScrollY() - getHeight();
					int paddingBottom = availableToScroll;
					if(availableToScroll <= 0) {
						paddingBottom = availableToScroll + (getHeight() << 1);
					}
					if (paddingBottom > 0) {
						final int availableScrollDelta = Math.min(paddingBottom, deltaY);
						scrollBy(0, (availableScrollDelta >> 1));  // >>1 : delta / 2
					}
				}
			}
			// Any move that reaches this method puts the view in the scrolling state, so a move
			// that arrives here without an intercepted drag only arms scrolling for the next move.
			mTouchState = TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(mTouchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(VELOCITY_UNIT);
				int velocityY = (int) velocityTracker.getYVelocity();
				
				// A positive velocity means the finger moved down, which goes to the previous
				// page; on the first page the view settles on the nearest page instead.
				if(velocityY > SNAP_VELOCITY) {
					// .. fling up
					if(mCurrentScreen == 0) {
						snapToDestination();
					}else {
						snapToScreen(mCurrentScreen - 1);
					}
				}else if(velocityY < -SNAP_VELOCITY) {
					if(mCurrentScreen == getChildCount() - 1) {
						snapToDestination();
					}else {
						snapToScreen(mCurrentScreen + 1);
					}
				}else {
					snapToDestination();
				}
				
				if(mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
			// The state is reset even when no drag took place, such as a tap that children did not
			// consume.
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		
		if(action == MotionEvent.ACTION_DOWN 
				|| action == MotionEvent.ACTION_MOVE) {
			ViewUtils.safeRequestParentDisallowInterceptTouchEvent(this, true);
		}
		
		return true;
	}
	
	private void snapToDestination() {
		final int screenHeight = getHeight();
		// Measures from the viewport's vertical midpoint, so the page covering most of the view is
		// chosen.
		final int scrollHeight = (getScrollY() + (screenHeight >> 1));
		final int viewCount = getChildCount();
		int whichScreen = 0;
		if(scrollHeight < 0) {
			whichScreen = 0;
		}else if(scrollHeight > screenHeight * viewCount) {
			whichScreen = viewCount - 1;
		}else {
			// Rounds to the nearest page: at height 800 and scrollY 500, (500 + 400) / 800 gives
			// page 1.
			whichScreen = (getScrollY() + (screenHeight >> 1)) / screenHeight;
		}
		snapToScreen(whichScreen);
	}
}
