package com.mellatec.common.dragupdatelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melmenex.common.R;

/**
 * ListView with a pull-down refresh header as its first header view.
 */
public class DragUpdateListView extends ListView {

	private DragUpdateHelper mHelper;

	public DragUpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.drag_update_list_header, this, false);
		addHeaderView(header, null, false);
		mHelper = new DragUpdateHelper(this, header.findViewById(R.id.drag_update_layout));
	}

	public void setOnStartRefreshListener(DragUpdateHelper.OnStartRefreshListener listener) {
		mHelper.setOnStartRefreshListener(listener);
	}

	/**
	 * Shows the refreshing header without calling the listener: the caller sends its own request.
	 */
	public void startRefresh() {
		mHelper.startRefresh();
		setSelection(0);
	}

	public void stopRefresh() {
		mHelper.stopRefresh();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mHelper.onTouchEvent(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

}
