/*
 * Adapter for a single-choice list. It remembers one checked item id and puts a checkbox image on
 * the rows whose item has that id, using the popups_checkable_list_item row layout.
 */
package com.mellatec.common.dialog;

import android.content.Context;

import com.melmenex.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleChoicePopupsListAdapter extends PopupsListAdapter<CheckableActionItem>
{
    /**
     * Stays 0 when the two-argument constructor is used, so an item whose id is 0 shows as checked
     * from the start.
     */
    private int mCheckedId;

    public SingleChoicePopupsListAdapter(Context context, int checkedId, List<CheckableActionItem> listItems)
    {
        super(context, listItems);
        mCheckedId = checkedId;
    }

    public SingleChoicePopupsListAdapter(Context context, List<CheckableActionItem> listItems)
    {
        super(context, listItems);
    }
    
    /**
     * notifyDataSetChanged makes the list rebind its rows, which moves the check to the new id.
     */
    public void setCheckedId(int checkedId)
    {
        mCheckedId = checkedId;
        super.notifyDataSetChanged();
    }
    
    public int getCheckedId()
    {
        return mCheckedId;
    }
    
    public SingleChoicePopupsListAdapter(Context context, int checkedId, CheckableActionItem[] items)
    {
        this(context, checkedId, new ArrayList<CheckableActionItem>(Arrays.asList(items)));
    }

    @Override
    protected int onLoadItemLayoutRes()
    {
        return R.layout.popups_checkable_list_item;
    }

    @Override
    protected void onBindView(PopupsListItemViewHolder holder, CheckableActionItem popupsListItem)
    {
        // A resource id of 0 clears the image, so an unmatched row shows no check even when its
        // view is recycled from a checked row.
        holder.icon().setImageResource((mCheckedId == popupsListItem.getId()) ? R.drawable.img_checkbox_multiselect_checked : 0);
    }
    
}
