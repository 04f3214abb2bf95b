/*
 * Wraps a subclass's content in a fixed action-bar layout. onCreateView, which subclasses cannot
 * override, inflates the bar, wires the back button, action icon and action text to onClick, and
 * places the view from onCreateContentView inside the content group. Clicks reach onBackEvent or
 * onActionEvent, which subclasses override. The setters change the title and visibility and touch
 * views that exist only after onCreateView has run.
 */
package com.mellatec.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;

public abstract class StickActionBarFragment extends BaseFragment implements View.OnClickListener {

	private Context mContext;
	private View mMainView;

	private TextView mBack;
	private TextView mTitle;
	private ImageView mActionView;
	private TextView mActionText;
	private ViewGroup mContentGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for onCreateView, which inflates from this context rather than from the passed
		// inflater.
		mContext = getActivity();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout_ attributes on the layout's root element are not
		// applied.
		mMainView = LayoutInflater.from(mContext).inflate(R.layout.base_main_layout, null);
		mBack = (TextView) mMainView.findViewById(R.id.actionbar_back);
		mTitle = (TextView) mMainView.findViewById(R.id.actionbar_title);
		mActionView = (ImageView) mMainView.findViewById(R.id.actionbar_action_icon);
		mActionText = (TextView) mMainView.findViewById(R.id.actionbar_action_text);
		mContentGroup = (ViewGroup) mMainView.findViewById(R.id.main_content);

		mBack.setOnClickListener(this);
		mActionView.setOnClickListener(this);
		mActionText.setOnClickListener(this);

		// Icon and text start hidden but still take up space; setActionViewRes or setActionText
		// shows one of them.
		mActionView.setVisibility(View.INVISIBLE);
		mActionText.setVisibility(View.INVISIBLE);

		// The subclass gets the content group as container but must not attach its view itself,
		// since a non-null result is added here.
		View contentView = onCreateContentView(inflater, mContentGroup, savedInstanceState);
		if (contentView != null) {
			mContentGroup.addView(contentView);
		}
		return mMainView;
	}

	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return null;
	}

	public TextView getBackView(){
		return mBack;
	}

	public ImageView getActionView(){
		return mActionView;
	}

	public TextView getActionText(){
		return mActionText;
	}


	@Override
	public void onClick(View v){
		int id = v.getId();
		// Icon and text share onActionEvent, so subclasses see one action whichever of them is
		// tapped.
		if (id == R.id.actionbar_back){
			onBackEvent();
		}else if (id == R.id.actionbar_action_icon){
			onActionEvent();
		} else if (id == R.id.actionbar_action_text) {
			onActionEvent();
		}
	}

	protected void onBackEvent(){

	}

	protected void onActionEvent(){

	}

	public void setBackButtonEnable(boolean enable){
		mBack.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
	}

	public void setActionIconEnable(boolean enable){
		mActionView.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
	}

	public void setActionTextEnable(boolean enable){
		mActionText.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTitle(CharSequence title){
		mTitle.setText(title);
	}

	public void setTitle(int titleId){
		mTitle.setText(titleId);
	}

	/**
	 * Icon and text are exclusive: showing one hides the other.
	 */
	public void setActionViewRes(int resId){
		mActionView.setImageResource(resId);
		mActionText.setVisibility(View.INVISIBLE);
		mActionView.setVisibility(View.VISIBLE);
	}


	public void setActionText(int textId) {
		mActionView.setVisibility(View.INVISIBLE);
		mActionText.setVisibility(View.VISIBLE);
		mActionText.setText(textId);
	}

	public void setActionText(CharSequence text) {
		mActionView.setVisibility(View.INVISIBLE);
		mActionText.setVisibility(View.VISIBLE);
		mActionText.setText(text);
	}

}
