/*
 * Presents a list of CheckableActionItem entries in which one item id is marked as checked, built
 * on ListDialog. The adapter is created in onCreateListDialogAdapter and kept in a field. A click
 * on an item stores that item's id as the checked id, and the adapter redraws so the rows whose id
 * matches show a check. Callers read the result with getCheckedId.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleChoiceListDialog extends ListDialog<CheckableActionItem>
{

    /**
     * Assigned only in onCreateListDialogAdapter; setCheckedId and getCheckedId dereference it, so
     * they must not be called before the adapter has been created.
     */
    private SingleChoicePopupsListAdapter mSingleChoicePopupsListAdapter;

    public SingleChoiceListDialog(Context context, List<CheckableActionItem> listItems, int positiveTextId,
                                  OnButtonClickListener<SingleChoiceListDialog> positiveListener, int negativeTextId, OnButtonClickListener<SingleChoiceListDialog> negativeListener)
    {
        super(context, listItems, positiveTextId, positiveListener, negativeTextId, negativeListener);
    }

    /**
     * Copies the array into an ArrayList because Arrays.asList returns a fixed-size list backed by
     * the array. The copy can be resized, and changes to it do not write through to the caller's
     * array.
     */
    public SingleChoiceListDialog(Context context, CheckableActionItem[] listItems, int positiveTextId,
                                  OnButtonClickListener<SingleChoiceListDialog> positiveListener, int negativeTextId, OnButtonClickListener<SingleChoiceListDialog> negativeListener)
    {
        this(context, new ArrayList<CheckableActionItem>(Arrays.asList(listItems)), positiveTextId, positiveListener, negativeTextId, negativeListener);
    }

    public SingleChoiceListDialog(Context context, List<CheckableActionItem> listItems, OnButtonClickListener<SingleChoiceListDialog> positiveListener, OnButtonClickListener<SingleChoiceListDialog> negativeListener)
    {
        super(context, listItems, positiveListener, negativeListener);
    }

    public SingleChoiceListDialog(Context context, CheckableActionItem[] listItems, OnButtonClickListener<SingleChoiceListDialog> positiveListener, OnButtonClickListener<SingleChoiceListDialog> negativeListener)
    {
        this(context, new ArrayList<CheckableActionItem>(Arrays.asList(listItems)), positiveListener, negativeListener);
    }




    public void setCheckedId(int checkedId)
    {
        mSingleChoicePopupsListAdapter.setCheckedId(checkedId);
    }

    /**
     * Selection follows the item id and ignores the position. For example, clicking the row at
     * position 2 whose item has id 7 sets the checked id to 7, and after the redraw every row
     * whose item id is 7 shows the check.
     */
    @Override
    protected void onListItemClickEvent(CheckableActionItem mi, int position)
    {
        setCheckedId(mi.getId());
    }

    public int getCheckedId()
    {
        return mSingleChoicePopupsListAdapter.getCheckedId();
    }

    /**
     * No checked id is passed, so it stays 0 until setCheckedId is called. The anonymous
     * subclass's getView and onBindView only forward to the superclass, so rows are drawn as
     * SingleChoicePopupsListAdapter draws them.
     */
    @Override
    protected PopupsListAdapter onCreateListDialogAdapter(Context context, List<CheckableActionItem> listItems)
    {
        mSingleChoicePopupsListAdapter = new SingleChoicePopupsListAdapter(context, listItems){
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View  view =  super.getView(position, convertView, parent);
                return view;
            }

            @Override
            protected void onBindView(PopupsListItemViewHolder holder, CheckableActionItem popupsListItem)
            {
                super.onBindView(holder, popupsListItem);
            }
        };

        return mSingleChoicePopupsListAdapter;
    }

    /**
     * Returns the dialog itself, typed to match the OnButtonClickListener<SingleChoiceListDialog>
     * parameters.
     */
    @Override
    protected SingleChoiceListDialog onButtonClickEvent()
    {
        return this;
    }

}
