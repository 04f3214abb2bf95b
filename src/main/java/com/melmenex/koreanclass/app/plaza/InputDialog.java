/*
 * Shows a titled dialog with one text field whose typed value button listeners can read. It forces
 * the soft keyboard open shortly after showing and hides it again on dismissal. onButtonClickEvent
 * returns the dialog itself, so listeners get it and can call getInput.
 */
package com.melmenex.koreanclass.app.plaza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melmenex.koreanclass.R;
import com.mellatec.common.dialog.BaseDialog;

public class InputDialog extends BaseDialog {
	private EditText mInput;
	private InputMethodManager mInputMethodManager;
	
	public InputDialog(Context context, CharSequence positiveText, OnButtonClickListener<InputDialog> positiveOnClickListener,
			CharSequence negativeText, OnButtonClickListener<InputDialog> negativeOnClickListener) {
		super(context);
		setButton(positiveText, positiveOnClickListener, negativeText, negativeOnClickListener);
		setHeaderVisible(true);
		setTitle("输入");
		mInputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	public InputDialog(Context context, OnButtonClickListener<InputDialog> positiveOnClickListener, OnButtonClickListener<InputDialog> negativeOnClickListener) {
		// Uses "确定" and "取消" as the default button labels.
		this(context, "确定", positiveOnClickListener, "取消", negativeOnClickListener);		
	}

	@Override
	protected View onCreateBodyView(Context context) {
		// mInput is assigned only here, so the getters and setters below need the body view to
		// have been created first.
		View bodyView = LayoutInflater.from(context).inflate(R.layout.input_dialog_layout, null, false);
		mInput = (EditText)bodyView.findViewById(R.id._input);
		return bodyView;
	}
	
	public EditText getInputEditText() {
		return mInput;
	}
	
	public String getInput(){
		// Returns the text with surrounding whitespace removed.
		String input = mInput.getText().toString().trim();
		return input;
	}
	
	public void setInput(String input) {
		mInput.setText(input);
	}
	
	public void setInputType(int type) {
		mInput.setInputType(type);
	}

	@Override
	protected InputDialog onButtonClickEvent() {
		return this;
	}
	
	@Override
	public void dismiss() {
		// The keyboard is hidden through the focused view's window token; if nothing has focus,
		// the dialog is dismissed without hiding it.
		View focus = getCurrentFocus();
		if (focus != null) {
			mInputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		super.dismiss();
	}
	
	@Override
	public void show() {
		super.show();
		// Waits 200 ms after showing so the dialog window is up before the field takes focus and
		// the keyboard is forced open.
		mInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInput.requestFocus();
				mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}, 200);
	}
}
