/*
 * Adapter that turns ActionItem objects into popup list rows with an icon, a title and an optional
 * subtitle. getView inflates the row layout from onLoadItemLayoutRes only when no recycled view is
 * given, and caches its three child views in a PopupsListItemViewHolder tag. bindView then fills
 * the title and subtitle and hands the row to onBindView, which subclasses override to change the
 * icon. A null item list counts as empty.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupsListAdapter<M extends ActionItem> extends BaseAdapter {
    
    private Context mContext;
    /**
     * Held by reference rather than copied, so a caller that later changes the list it passed in
     * must call notifyDataSetChanged itself.
     */
    private List<M> mItems;
    
    public PopupsListAdapter(Context context, M[] menuItems) {
    	this(context, new ArrayList<M>(Arrays.asList(menuItems)));
    }

    public PopupsListAdapter(Context context, List<M> menuList) {
        mContext = context;
        mItems = menuList;
    }

    public void setData(List<M> menuList) {
    	mItems = menuList;
    	notifyDataSetChanged();
    }
    
    public void setData(M[] menuItems) {
    	// Copies the array into a new resizable list.
    	mItems = new ArrayList<M>(Arrays.asList(menuItems));
    }

    public List<M> getData() {
		return mItems;
	}
    
	public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public M getItem(int position) {
        // With a null list this returns null for any position; with a list, an out-of-range
        // position throws from List.get.
        return mItems==null? null : mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

	protected int onLoadItemLayoutRes() {
		return R.layout.popups_list_item;
	}
	
	public View getView(int position, View convertView, ViewGroup parentView) {
        if (convertView == null) {
            // The tag set here is what bindView reads back, so any layout returned by
            // onLoadItemLayoutRes must contain state_icon, title and subtitle.
            convertView = View.inflate(mContext, onLoadItemLayoutRes(), null);
            convertView.setTag(new PopupsListItemViewHolder((ImageView)convertView.findViewById(R.id.state_icon), 
            		(TextView)convertView.findViewById(R.id.title),
            		(TextView)convertView.findViewById(R.id.subtitle)));
        }
        bindView(position, convertView);
        return convertView;
    }

    private void bindView(int position, View convertView) {
        PopupsListItemViewHolder holder = (PopupsListItemViewHolder)convertView.getTag();
        if (mItems != null) {
            M menuItem = mItems.get(position);
            holder.title().setText(menuItem.getTitle());
            // An empty or null subtitle hides the view; a recycled row needs the VISIBLE branch to
            // undo an earlier GONE.
            if (TextUtils.isEmpty(menuItem.getSubTitle())) {
            	holder.subtitle().setVisibility(View.GONE);
            } else {
                holder.subtitle().setVisibility(View.VISIBLE);
                holder.subtitle().setText(menuItem.getSubTitle());
            }
            onBindView(holder, menuItem);
        }
    }

	/**
	 * Default icon step: a null drawable hides the icon view, and any other drawable is shown.
	 */
	protected void onBindView(PopupsListItemViewHolder holder, M popupsListItem) {
		Drawable icon = popupsListItem.getIcon();
		if (icon == null) {
			holder.icon().setVisibility(View.GONE);
		} else {
			holder.icon().setVisibility(View.VISIBLE);
			holder.icon().setImageDrawable(popupsListItem.getIcon());
		}
	}

	public static class PopupsListItemViewHolder {
		
		private ImageView mIcon;
		private TextView mTitle;
		private TextView mSubtitle;

		public PopupsListItemViewHolder(ImageView icon, TextView title, TextView subtitle) {
			mIcon = icon;
			mTitle = title;
			mSubtitle = subtitle;
		}
		
		public ImageView icon() {
			return mIcon;
		}
		
		public TextView title() {
			return mTitle;
		}

		public TextView subtitle() {
			return mSubtitle;
		}
	}
}
