/*
 * Popup window that closes on the back key or on a touch outside it. It uses a transparent
 * background and a fixed animation style.
 */
package com.mellatec.common.dialog;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.melmenex.common.R;

public class PopupPanel extends PopupWindow {
	
	public PopupPanel(View contentView, int width, int height) {
		// The true argument makes the window focusable, which lets its content receive the back
		// key handled below.
		super(contentView, width, height, true);
		setAnimationStyle(R.style.PopupPanel);
		setBackgroundDrawable(new ColorDrawable(0));
		View view = getContentView();
		if (view != null) {
			view.setFocusableInTouchMode(true);
			setOutsideTouchable(true);
			view.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// The down and up back events are both consumed, but dismissal happens
						// only on the up event, so one press closes the panel once.
						if (event.getAction() == KeyEvent.ACTION_UP) {
							PopupPanel.this.dismiss();
						}
						return true;
					}
					return false;
				}
			});
            setTouchInterceptor(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						PopupPanel.this.dismiss();
						return true;
					}
					return false;
				}
			});
        }
	}
}
