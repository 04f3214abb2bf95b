/*
 * Shows a DialogPanel holding a list of ActionItem rows, each with an optional icon and a title,
 * with a cancel view beneath. Tapping a row or the cancel view first dismisses the panel and then
 * calls the matching callback. A row tap goes to the listener given to the constructor, and a
 * cancel tap goes to the click set with setNegativeClick. Both callbacks are optional, and the
 * rows are supplied through setData.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.common.R;
import com.mellatec.common.adapter.BaseDataAdapter;

import java.util.List;

/**
 * 列表弹出窗口
 */
public class ListDialogPanel extends DialogPanel {
    private ListView mListView;
    private ListDialogPanelAdapter mListDialogPanelAdapter;
    
    private TextView mNegativeView;
    /**
     * Optional and read at click time, so it may be set or replaced after construction.
     */
    private View.OnClickListener mNegativeClick;
    
    public ListDialogPanel(Context context, final ActionItem.OnItemClickListener onItemClickListener) {
        super(context);     
        View contentView = getLayoutInflater().inflate(R.layout.list_dialog_panel, null, false);        
        setContentView(contentView);
        mListView = (ListView)contentView.findViewById(R.id.list_dialog_listview);
        
        mListDialogPanelAdapter = new ListDialogPanelAdapter(context);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Dismisses before calling back, so the listener runs with the panel already
                // closed.
                dismiss();
                if(onItemClickListener != null) {
                    // Looks the item up by position in the adapter's current data.
                    onItemClickListener.onItemClick(mListDialogPanelAdapter.getItem(position), position);
                }
            } 
        });
        mListView.setAdapter(mListDialogPanelAdapter);
        
        mNegativeView = (TextView)contentView.findViewById(R.id.msg_cancel);
        mNegativeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if(mNegativeClick != null) {
                    mNegativeClick.onClick(v);
                }
            }
        });
    }
    
    /**
     * 填充列表数据
     */
    public void setData(List<ActionItem> list) {
        // Replaces the rows shown with the given list.
        mListDialogPanelAdapter.setDatas(list);
    }

    /**
     * Exposed so callers can change the cancel view's text or look.
     */
    public TextView getNegativeView() {
        return mNegativeView;
    }
    
    public void setNegativeClick(View.OnClickListener negativeClick) {
        mNegativeClick = negativeClick;
    }

    class ListDialogPanelAdapter extends BaseDataAdapter<ActionItem> {

        public ListDialogPanelAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View root = inflater.inflate(R.layout.list_dialog_panel_item, null, false);
            root.setTag(new ViewHolder(root));
            return root;
        }

        @Override
        protected void onBindItemView(View viewItem, ActionItem item, int position, ViewGroup parent) {
            ViewHolder viewHolder = (ViewHolder)viewItem.getTag();
            // A drawable takes precedence over a resource id, and a resource id counts only when
            // it is positive. Visibility is set in every branch, so a reused row never keeps the
            // previous item's icon state.
            if(item.getIcon() != null) {
                viewHolder.mIcon.setVisibility(View.VISIBLE);
                viewHolder.mIcon.setImageDrawable(item.getIcon());
            }else if(item.getIconRes() > 0) {
                viewHolder.mIcon.setVisibility(View.VISIBLE);
                viewHolder.mIcon.setImageResource(item.getIconRes());
            }else {
                viewHolder.mIcon.setVisibility(View.GONE);
            }
            viewHolder.mTitle.setText(item.getTitle());
        }
        
        /**
         * Holds the row's icon and title views, found once when the row is created and kept as the
         * row's tag.
         */
        class ViewHolder {
            private ImageView mIcon;
            private TextView mTitle;
            
            public ViewHolder(View rootView) {
                mIcon = (ImageView)rootView.findViewById(R.id.dialog_panel_item_icon);
                mTitle = (TextView)rootView.findViewById(R.id.dialog_panel_item_title);
            }
        }
    }
}
