/*
 * Base dialog that wraps a subclass-supplied body view in a ScrollView filling its parent, so long
 * content scrolls inside the dialog.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public abstract class ScrollableDialog extends BaseDialog {

	public ScrollableDialog(Context context) {
		super(context);
	}

	@Override
	protected final View onCreateBodyView(Context context) {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// A ScrollView holds only one direct child, so a subclass returns a single root view.
		scrollView.addView(onCreateScrollableBodyView(context));
		return scrollView;
	}
	
	protected abstract View onCreateScrollableBodyView(Context context);
}
