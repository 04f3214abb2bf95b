/*
 * An ActionItem with a checked flag implementing Android's Checkable; the flag starts false unless
 * the id-and-resource constructor is given true, and it changes only through setChecked and
 * toggle.
 */
package com.mellatec.common.dialog;

import android.widget.Checkable;

/**
 * 可勾选的action
 */
public class CheckableActionItem extends ActionItem implements Checkable {

	private boolean mChecked = false;

	public CheckableActionItem(int id, int titleRes, boolean checked) {
		super(id, 0, titleRes);
		this.mChecked = checked;
	}

	public CheckableActionItem(int id, CharSequence title) {
		super(id, 0, title);
	}

	public CheckableActionItem(int id, int titleRes) {
		this(id, titleRes, false);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean isChecked) {
		this.mChecked = isChecked;
	}

	@Override
	public void toggle() {
		mChecked = !mChecked;
	}

}
