package com.mellatec.common;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view: the tabs only act as indicators, the pages live in a ViewPager.
 */
public class DumpTabContentFactory implements TabHost.TabContentFactory {

	private Context mContext;

	public DumpTabContentFactory(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(mContext);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}

}
