/*
 * Shows a dialog pinned to the bottom of the screen at full display width, using the
 * DialogPanelAnimation window animations, and it can be cancelled with back or an outside touch.
 */
package com.mellatec.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

/**
 * 类似微信底部弹出对话框
 */
public class DialogPanel extends Dialog {

	public DialogPanel(Context context) {
		this(context, R.style.DialogPanel);
	}

	public DialogPanel(Context context, int theme) {
		super(context, theme);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	private int mHeight;

	/**
	 * 必须在show之前调用
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		// Read only in show, so it must be set beforehand; a value of 0 or less keeps the window's
		// existing height.
		mHeight = height;
	}

	@Override
	public void show() {
		Window window = this.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.DialogPanelAnimation);

			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			lp.width = DisplayUtils.getWidthPixels();
			if (mHeight > 0) {
				lp.height = mHeight;
			}
			window.setAttributes(lp);
		}

		// Window attributes are set before super.show, so the first display already uses them.
		super.show();
	}

}
