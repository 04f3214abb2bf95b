/*
 * Implements a pull-to-refresh state machine for a ListView header. onTouchEvent starts tracking
 * when the list is at its top, turns the finger's downward travel into the header's top padding,
 * and moves between the done, pull and release states. Lifting the finger in the release state
 * enters refreshing and calls the listener. changeState applies each state's text, icon animation
 * and padding. The owner must call stopRefresh to hide the header once its refresh ends.
 */
package com.mellatec.common.dragupdatelist;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.common.R;

/**
 * Drives the pull-down header of a list: drag it down past its height and release to refresh.
 * The header is hidden by a negative top padding and pulled in by half the finger distance.
 */
public class DragUpdateHelper {

	public interface OnStartRefreshListener {
		void onStartRefreshEvent();
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/**
	 * With a ratio of 2, a 200 px drag moves the header 100 px.
	 */
	private static final int RATIO = 2;

	private ListView mListView;
	private View mHeader;
	private ImageView mIcon;
	private TextView mTitle;
	private Animation mRotate;
	private int mHeaderHeight;

	private int mState = STATE_DONE;
	private boolean mRecording;
	private float mStartY;

	private OnStartRefreshListener mOnStartRefreshListener;

	public DragUpdateHelper(ListView listView, View header) {
		mListView = listView;
		mHeader = header;
		mIcon = (ImageView) header.findViewById(R.id.icon);
		mTitle = (TextView) header.findViewById(R.id.title);
		mRotate = AnimationUtils.loadAnimation(listView.getContext(), R.anim.rotate);
		// Measures with unspecified specs because the header is not laid out yet; its natural
		// height is what the negative padding must hide.
		header.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mHeaderHeight = header.getMeasuredHeight();
		setHeaderTop(-mHeaderHeight);
	}

	public void setOnStartRefreshListener(OnStartRefreshListener listener) {
		mOnStartRefreshListener = listener;
	}

	/**
	 * Follows the touch; returns true when the event moved the header and must not scroll the
	 * list.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch that begins with the first row visible can pull the header.
			if (mListView.getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			// Also starts tracking when a drag scrolls the list up to its top mid-gesture, taking
			// the current point as the origin.
			if (!mRecording && mListView.getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = event.getY();
			}
			// While refreshing, move events fall through to normal list scrolling.
			if (!mRecording || mState == STATE_REFRESHING) {
				break;
			}
			int distance = (int) ((event.getY() - mStartY) / RATIO);
			// Dragging back up to or above the start point hides the header again.
			if (distance <= 0) {
				if (mState != STATE_DONE) {
					changeState(STATE_DONE);
				}
				break;
			}
			// With a 60 px header, a 150 px drag gives distance 75, so RELEASE and top padding 15;
			// an 80 px drag gives 40, so PULL and padding -20.
			changeState(distance >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
			setHeaderTop(distance - mHeaderHeight);
			// Pins the list to its first row so the padded header stays on screen while the move
			// event is consumed.
			mListView.setSelection(0);
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mRecording = false;
			// Releasing past the threshold starts a refresh; releasing short of it hides the
			// header.
			if (mState == STATE_RELEASE) {
				changeState(STATE_REFRESHING);
				if (mOnStartRefreshListener != null) {
					mOnStartRefreshListener.onStartRefreshEvent();
				}
			} else if (mState == STATE_PULL) {
				changeState(STATE_DONE);
			}
			break;
		}
		return false;
	}

	public void startRefresh() {
		changeState(STATE_REFRESHING);
	}

	public void stopRefresh() {
		changeState(STATE_DONE);
	}

	private void changeState(int state) {
		// Repeated calls with the same state, as on each move event, do nothing.
		if (mState == state) {
			return;
		}
		mState = state;
		switch (state) {
		case STATE_DONE:
			mIcon.clearAnimation();
			mTitle.setText(R.string.pull_down_refresh);
			setHeaderTop(-mHeaderHeight);
			break;
		case STATE_PULL:
			mTitle.setText(R.string.pull_down_refresh);
			break;
		case STATE_RELEASE:
			mTitle.setText(R.string.release_refresh);
			break;
		case STATE_REFRESHING:
			mTitle.setText(R.string.refreshing_prompt);
			mIcon.startAnimation(mRotate);
			// Zero top padding shows the whole header while the refresh runs.
			setHeaderTop(0);
			break;
		}
	}

	private void setHeaderTop(int top) {
		mHeader.setPadding(mHeader.getPaddingLeft(), top, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
	}

}
