/*
 * Shows a list dialog whose rows toggle a checked flag on each CheckableActionItem instead of
 * acting on a single pick. The base ListDialog asks onCreateListDialogAdapter for its adapter, and
 * this class keeps that adapter. Row clicks use it to flip an item and refresh the list, and
 * getCheckedItems uses it to scan the same item list later. Both read the stored adapter, so they
 * need the adapter hook to have run first.
 */
package com.mellatec.common.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiChoiceListDialog extends ListDialog<CheckableActionItem> {

	/**
	 * Set only by onCreateListDialogAdapter and null until then.
	 */
	private MultiChoicePopupsListAdapter mMultiChoicePopupsListAdapter;
	
	public MultiChoiceListDialog(Context context, List<CheckableActionItem> menuList, int positiveButtonTextId,
			OnButtonClickListener<MultiChoiceListDialog> positiveBtnClickListener, int negativeButtonTextId,
			OnButtonClickListener<MultiChoiceListDialog> negativeBtnClickListener) {
		super(context, menuList, positiveButtonTextId, positiveBtnClickListener, negativeButtonTextId,
				negativeBtnClickListener);
	}

	public MultiChoiceListDialog(Context context, CheckableActionItem[] menuItems, int positiveButtonTextId,
			OnButtonClickListener<MultiChoiceListDialog> positiveBtnClickListener, int negativeButtonTextId,
			OnButtonClickListener<MultiChoiceListDialog> negativeBtnClickListener) {
	    // Wraps the array in a new ArrayList so the adapter holds a resizable list; the items are
	    // the same objects as in the array.
	    this(context, new ArrayList<CheckableActionItem>(Arrays.asList(menuItems)),  positiveButtonTextId, positiveBtnClickListener, negativeButtonTextId, negativeBtnClickListener);
	}

	public MultiChoiceListDialog(Context context, List<CheckableActionItem> menuList,
			OnButtonClickListener<MultiChoiceListDialog> positiveBtnClickListener,
			OnButtonClickListener<MultiChoiceListDialog> negativeBtnClickListener) {
		super(context, menuList, positiveBtnClickListener, negativeBtnClickListener);
	}

	public MultiChoiceListDialog(Context context, CheckableActionItem[] menuItems,
			OnButtonClickListener<MultiChoiceListDialog> positiveBtnClickListener,
			OnButtonClickListener<MultiChoiceListDialog> negativeBtnClickListener) {
		this(context, new ArrayList<CheckableActionItem>(Arrays.asList(menuItems)), positiveBtnClickListener, negativeBtnClickListener);
	}

	@Override
	protected PopupsListAdapter onCreateListDialogAdapter(Context context, List<CheckableActionItem> menuItems) {
		mMultiChoicePopupsListAdapter = new MultiChoicePopupsListAdapter(context, menuItems);
		return mMultiChoicePopupsListAdapter;
	}
	
	@Override
	protected void onListItemClickEvent(CheckableActionItem menuItem, int position) {
		// Flips the state on the item object itself, so the change lives in the shared list rather
		// than in the row view; notifyDataSetChanged then redraws the checkbox icons.
		menuItem.setChecked(!menuItem.isChecked());
		mMultiChoicePopupsListAdapter.notifyDataSetChanged();
	}
	
	public List<CheckableActionItem> getCheckedItems() {
		// Builds a fresh list in adapter order: items A, B and C with only A and C checked give
		// [A, C], and none checked gives an empty list.
		List<CheckableActionItem> allItems = mMultiChoicePopupsListAdapter.getData();
		List<CheckableActionItem> checkedItems = new ArrayList<CheckableActionItem>();
		for (CheckableActionItem item : allItems) {
			if (item.isChecked()) {
				checkedItems.add(item);
			}
		}
		return checkedItems;
	}

	@Override
	protected MultiChoiceListDialog onButtonClickEvent() {
		return this;
	}
}
