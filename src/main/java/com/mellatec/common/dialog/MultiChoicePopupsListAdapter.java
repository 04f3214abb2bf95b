/*
 * Adapts CheckableActionItem rows to a checkbox layout. It reuses the base adapter's title and
 * subtitle binding and replaces the icon step with a checked or unchecked checkbox image.
 */
package com.mellatec.common.dialog;

import android.content.Context;

import com.melmenex.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiChoicePopupsListAdapter extends PopupsListAdapter<CheckableActionItem> {

	public MultiChoicePopupsListAdapter(Context context, List<CheckableActionItem> list) {
		super(context, list);
	}

	public MultiChoicePopupsListAdapter(Context context, CheckableActionItem[] menuItems) {
		this(context, new ArrayList<CheckableActionItem>(Arrays.asList(menuItems)));
	}

	@Override
	protected int onLoadItemLayoutRes() {
		return R.layout.popups_checkable_list_item;
	}
	
	@Override
	protected void onBindView(PopupsListItemViewHolder holder, CheckableActionItem popupsListItem) {
		// Overrides the base icon step, so the item's own icon is not used and the image follows
		// isChecked alone.
		holder.icon().setImageResource(popupsListItem.isChecked()?R.drawable.img_checkbox_multiselect_checked:R.drawable.img_checkbox_multiselect_unchecked);
	}
	
}
