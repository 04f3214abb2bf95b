/*
 * Builds a popup list on top of BasePopupPanel. A list layout goes into the base content group,
 * with one row per ActionItem showing its icon as a left compound drawable, and thin dividers
 * between rows. Tapping a row dismisses the popup and then reports the item and its index. The
 * second constructor does the same work but also takes the background, the row text color and the
 * divider color. The popup is created with height 10 and resized from the item count once the rows
 * exist.
 */
package com.melmenex.koreanclass.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.dialog.ActionItem;
import com.mellatec.common.lib.utils.DisplayUtils;

public class SimplePopupPanel extends BasePopupPanel {
    private LinearLayout mItemGroup;

    public SimplePopupPanel(Context context, int width, ActionItem[] actionItems,
            final ActionItem.OnItemClickListener listener) {
        // Height 10 remains only when actionItems is null or empty; otherwise the update() call at
        // the end replaces it.
        super(context, width, 10);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.simple_popup_layout, null, false);
        mItemGroup = (LinearLayout) view.findViewById(R.id.simple_group);

        // The background goes on the base content group, not on the inflated list layout.
        setBackgroundRes(R.drawable.bg_pop_window);
        setContentView(view);

        if (actionItems != null && actionItems.length > 0) {
            int actionsNum = actionItems.length;
            for (int i = 0; i < actionsNum; i++) {
                final int position = i;
                final ActionItem actionItem = actionItems[i];
                View actionView = inflater.inflate(R.layout.simple_popup_item_layout, null, false);
                SimplePopupItemHolder holder = new SimplePopupItemHolder(actionView);

                // A drawable takes precedence over a resource id; an id of 0 or less falls through
                // to clearing.
                if (actionItem.getIcon() != null) {
                    holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(actionItem.getIcon(), null, null, null);
                } else if (actionItem.getIconRes() > 0) {
                    holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(actionItem.getIconRes(), 0, 0, 0);
                } else {
                    // Zero for all four sides clears every compound drawable, so the row shows no
                    // icon.
                    holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                holder.mTitle.setText(actionItem.getTitle());

                actionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // This calls BasePopupPanel.dismiss(), which closes the whole popup before
                        // the listener runs.
                        dismiss();
                        if (listener != null) {
                            listener.onItemClick(actionItem, position);
                        }
                    }

                });
                // A new params object is made for each row and shared with that row's divider;
                // both fill the width and wrap their height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mItemGroup.addView(actionView, params);

                // Only n-1 dividers are added, none after the last row.
                if (i != actionsNum - 1) {
                    View littleDivider = inflater.inflate(R.layout.simple_popup_item_divider_layout, null, false);
                    mItemGroup.addView(littleDivider, params);
                }
            }
            // Each row counts as 40 dp, plus 12 dp once; dividers are not counted. For example, 4
            // items give 4*40 + 12 = 172 dp. The width stays as passed in.
            int height = DisplayUtils.dp2px(40) * actionItems.length + DisplayUtils.dp2px(12);
            update(width, height);
        }
    }


    public SimplePopupPanel(Context context, int width, int bgRes, int textColor, int dividerColor, ActionItem[] actionItems,
            final ActionItem.OnItemClickListener listener) {
        super(context, width, 10);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.simple_popup_layout, null, false);
        mItemGroup = (LinearLayout) view.findViewById(R.id.simple_group);
        // The given resource replaces the fixed background that the first constructor uses.
        setBackgroundRes(bgRes);
        setContentView(view);

        if (actionItems != null && actionItems.length > 0) {
            int actionsNum = actionItems.length;
            for (int i = 0; i < actionsNum; i++) {
                final int position = i;
                final ActionItem actionItem = actionItems[i];
                View actionView = inflater.inflate(R.layout.simple_popup_item_layout, null, false);
                SimplePopupItemHolder holder = new SimplePopupItemHolder(actionView);

                // set icon
                if (actionItem.getIcon() != null) {
                    holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(actionItem.getIcon(), null, null, null);
                } else if (actionItem.getIconRes() > 0) {
                    holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(actionItem.getIconRes(), 0, 0, 0);
                } else {
                    holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // set text
                holder.mTitle.setTextColor(textColor);
                holder.mTitle.setText(actionItem.getTitle());

                actionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (listener != null) {
                            listener.onItemClick(actionItem, position);
                        }
                    }

                });


                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mItemGroup.addView(actionView, params);

                if (i != actionsNum - 1) {
                    View littleDivider = inflater.inflate(R.layout.simple_popup_item_divider_layout, null, false);
                    // The divider layout needs a view with id divider_line; its background is
                    // replaced by dividerColor.
                    View dividerLine = littleDivider.findViewById(R.id.divider_line);
                    dividerLine.setBackgroundColor(dividerColor);
                    mItemGroup.addView(littleDivider, params);
                }
            }
            // This uses the same formula as the first constructor, so both variants get the same
            // size for the same number of items.
            int height = DisplayUtils.dp2px(40) * actionItems.length + DisplayUtils.dp2px(12);
            update(width, height);
        }
    }

    /**
     * Looks up only the p_title TextView of a row, which carries both the title and the icon
     * drawable.
     */
    class SimplePopupItemHolder {
        TextView mTitle;
        public SimplePopupItemHolder(View view) {
            mTitle = (TextView) view.findViewById(R.id.p_title);
        }
    }

}
