/*
 * Base for dialogs that put a checkable option line above a scrolling body supplied by a subclass.
 * onCreateBodyView inflates the shared layout, keeps the option and scroll views, and places the
 * subclass view inside the scroll view. The constructor then sets the option text and its toggle.
 * A tap on the option flips its checked state first and only then calls any listener from
 * setOptionCheckListener, so that listener reads the new state through isOptionChecked.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ScrollView;

import com.melmenex.common.R;

public abstract class OptionalDialog extends BaseDialog {

	private CheckedTextView mOptionView;
	private ScrollView mScrollView;
	private View.OnClickListener mOptionListener;
	
	public OptionalDialog(Context context, int optionTextId, int positiveButtonTextId, OnButtonClickListener<OptionalDialog> positiveBtnClickListener,
			int negativeButtonTextId, OnButtonClickListener<OptionalDialog> negativeBtnClickListener) {
		super(context);
		setButton(positiveButtonTextId, positiveBtnClickListener, negativeButtonTextId, negativeBtnClickListener);
		// mOptionView is assigned only in onCreateBodyView, so that method must already have run
		// inside super(context) or this line fails.
		mOptionView.setText(optionTextId);
        mOptionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOptionView.setChecked(!mOptionView.isChecked());
				if (mOptionListener != null) {
					mOptionListener.onClick(v);
				}
			}
		});
	}

	public OptionalDialog(Context context, int optionTextId,
			OnButtonClickListener<OptionalDialog> positiveBtnClickListener,
			OnButtonClickListener<OptionalDialog> negativeBtnClickListener) {
		this(context, optionTextId, R.string.ok, positiveBtnClickListener, R.string.cancel, negativeBtnClickListener);
	}

	public void setOptionCheckListener(View.OnClickListener listener) {
		mOptionListener = listener;
	}
	
	@Override
	protected final View onCreateBodyView(Context context) {
		View bodyView = View.inflate(context, R.layout.dialog_body_option, null);
		mOptionView = (CheckedTextView) bodyView.findViewById(R.id.option);
		mScrollView = (ScrollView) bodyView.findViewById(R.id.scroll_content);
		View optionBodyView = onCreateOptionBodyView(context);
		if (optionBodyView != null) {
			mScrollView.addView(optionBodyView);
		}
		return bodyView;
	}
	
	protected abstract View onCreateOptionBodyView(Context context);

	public boolean isOptionChecked() {
		return mOptionView.isChecked();
	}
	
	public void setOptionChecked(boolean checked) {
		mOptionView.setChecked(checked);
	}

	public CheckedTextView getOptionView() {
		return mOptionView;
	}

	@Override
	protected OptionalDialog onButtonClickEvent() {
		return this;
	}
}
