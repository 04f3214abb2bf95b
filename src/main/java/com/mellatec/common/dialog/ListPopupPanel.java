/*
 * Shows a list of ActionItem titles in a popup panel of the given width and height, inflated from
 * its own layout. A tap forwards the raw AdapterView event to the optional listener and then
 * dismisses the popup. getItem maps a position back to its ActionItem. setData hands a list to the
 * adapter and keeps a reference to it, so addData can append to that list later.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.common.R;
import com.mellatec.common.adapter.BaseDataAdapter;

import java.util.List;

/**
 * 列表PopupPanel
 */
public class ListPopupPanel extends PopupPanel {
    private ListView mListView;

    private ListAdapter mListAdapter;

    private Context mContext;

    /**
     * The list last passed to setData. addData appends to it, so it stays null until setData is
     * called.
     */
    private List<ActionItem> mData;

    private AdapterView.OnItemClickListener mOnItemClickListener;
    
    public ListPopupPanel(Context context, int width, int height) {
        super(View.inflate(context, R.layout.list_popup_panel, null), width, height);
        mContext = context;
        View contentView = getContentView();

        mListView = (ListView) contentView.findViewById(R.id.pop_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The listener runs before dismiss, so it is called while the popup is still
                // showing.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                }
                dismiss();
            }
        });
        mListAdapter = new ListAdapter(mContext); 
        mListView.setAdapter(mListAdapter);        
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setData(List<ActionItem> data) {
        mData = data;
        mListAdapter.setDatas(mData);
    }

    /**
     * Positions match those passed to the item click listener, so the listener can resolve the
     * tapped item.
     */
    public ActionItem getItem(int position) {
        return mListAdapter.getItem(position);
    }
    
    /**
     * Requires setData first; the new item is added to that same list, and the adapter is then
     * told to refresh.
     */
    public void addData(ActionItem item) {
    	mData.add(item);
    	mListAdapter.notifyDataSetChanged();
    }

    private class ListAdapter extends BaseDataAdapter<ActionItem> {

        public ListAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View root = inflater.inflate(R.layout.list_popup_item, null, false);
            // Only the title view is kept; these rows show no icon.
            root.setTag(new ViewHolder((TextView)root.findViewById(R.id.popup_title)));
            return root;
        }

        @Override
        protected void onBindItemView(View viewItem, ActionItem item, int position, ViewGroup parent) {
            ViewHolder holder = (ViewHolder)viewItem.getTag();
            holder.mTitle.setText(item.getTitle());        
        }
          
        class ViewHolder {
            
            private TextView mTitle;
            
            public ViewHolder(TextView title) {
                mTitle = title;
            }
        }
    }
}
