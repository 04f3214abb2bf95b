/*
 * Base activity that inflates a shared layout holding a fixed action bar and a content container,
 * then redirects setContentView so a subclass's layout goes into that container. Back clicks go
 * through onClick to onBackEvent, which finishes the activity by default. Clicks on either action
 * view go to onActionEvent, which does nothing until overridden. The action icon and action text
 * start invisible and are shown through the setters. mIsClickEnable is not read here; it is reset
 * to true on every resume and can be changed through setIsClickEnable.
 */
package com.mellatec.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;

/**
 * Activity with a fixed action bar (back, title, action icon or text) above a content area that
 * setContentView fills.
 */
public abstract class StickActionBarActivity extends FragmentActivity implements View.OnClickListener {

	protected boolean mIsClickEnable = true;

	private TextView mBack;
	private TextView mTitle;
	private ImageView mActionView;
	private TextView mActionText;
	private ViewGroup mContentGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bar below stands in for the platform's title, which is hidden before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Calls super directly because the overridden setContentView below inflates into
		// mContentGroup, which is still null at this point.
		super.setContentView(R.layout.base_main_layout);
		mBack = (TextView) findViewById(R.id.actionbar_back);
		mTitle = (TextView) findViewById(R.id.actionbar_title);
		mActionView = (ImageView) findViewById(R.id.actionbar_action_icon);
		mActionText = (TextView) findViewById(R.id.actionbar_action_text);
		mContentGroup = (ViewGroup) findViewById(R.id.main_content);

		mBack.setOnClickListener(this);
		mActionView.setOnClickListener(this);
		mActionText.setOnClickListener(this);

		// INVISIBLE rather than GONE keeps their space in the bar's layout.
		mActionView.setVisibility(View.INVISIBLE);
		mActionText.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Clears earlier content so a second call replaces the layout rather than stacking it;
		// attachToRoot true adds the inflated tree to the container.
		mContentGroup.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, mContentGroup, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables clicks each time the activity returns to the foreground, whatever was set
		// before.
		mIsClickEnable = true;
	}

	public void setIsClickEnable(boolean isClickEnable) {
		mIsClickEnable = isClickEnable;
	}

	public View getContentView() {
		return mContentGroup;
	}

	public TextView getBackView() {
		return mBack;
	}

	public ImageView getActionView() {
		return mActionView;
	}

	public TextView getActionText() {
		return mActionText;
	}

	@Override
	public void onClick(View v) {
		// The icon and the text both lead to the same handler.
		int id = v.getId();
		if (id == R.id.actionbar_back) {
			onBackEvent();
		} else if (id == R.id.actionbar_action_icon) {
			onActionEvent();
		} else if (id == R.id.actionbar_action_text) {
			onActionEvent();
		}
	}

	protected void onBackEvent() {
		finish();
	}

	protected void onActionEvent() {

	}

	public void setActionIconEnable(boolean enable) {
		mActionView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setActionTextEnable(boolean enable) {
		mActionText.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		mTitle.setText(title);
	}

	/**
	 * The icon and the text are exclusive: showing one hides the other.
	 */
	public void setActionViewRes(int resId) {
		mActionView.setImageResource(resId);
		mActionText.setVisibility(View.INVISIBLE);
		mActionView.setVisibility(View.VISIBLE);
	}

	public void setActionText(CharSequence text) {
		mActionView.setVisibility(View.INVISIBLE);
		mActionText.setVisibility(View.VISIBLE);
		mActionText.setText(text);
	}

}
