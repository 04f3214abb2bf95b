/*
 * Defers a subclass's onLoadData by 200 ms on the fragment's Handler. The load is posted once the
 * view exists while the fragment is marked visible, or when it becomes visible while already
 * resumed; a click flag is shared with subclasses.
 */
package com.mellatec.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

	/**
	 * Read by subclasses; setIsClickEnable changes it and onResume sets it back to true.
	 */
	protected boolean mIsClickEnable = true;

	private Handler mHandler = new Handler();

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser && isResumed()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoadData();
				}
			}, 200);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getUserVisibleHint()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoadData();
				}
			}, 200);
		}
	}

	public void setIsClickEnable(boolean isClickEnable) {
		mIsClickEnable = isClickEnable;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsClickEnable = true;
	}

	protected abstract void onLoadData();

}
