/*
 * Builds a list dialog from an array of ActionItems. Each item becomes a row with an optional icon
 * and a title, dividers go between rows, and an optional cancel row is added at the end. Tapping a
 * row dismisses the dialog and then calls the listener with the item and its index. The dialog
 * height is calculated from the row count rather than measured.
 */
package com.melmenex.koreanclass.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.dialog.ActionItem;
import com.mellatec.common.dialog.DialogPanel;
import com.mellatec.common.lib.utils.DisplayUtils;

public class SimpleDialogPanel extends DialogPanel {


    public SimpleDialogPanel(Context context, ActionItem[] actionItems,
            final ActionItem.OnItemClickListener listener, boolean addCancelButton) {
        super(context);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.simple_dialog_panel, null, false);
        LinearLayout dialogGroup = (LinearLayout) view.findViewById(R.id.dialog_panel_group);
        setContentView(view);
        int rowCount;

        // With a null or empty array nothing is added, not even the cancel row, and no height is
        // set.
        if (actionItems != null && actionItems.length > 0) {
            rowCount = actionItems.length;
            for (int i = 0; i < rowCount; i++) {
                final int position = i;
                View itemView = inflater.inflate(R.layout.dialog_panel_item, null, false);
                ImageView icon = (ImageView) itemView.findViewById(R.id.dialog_panel_icon);
                TextView title = (TextView) itemView.findViewById(R.id.dialog_panel_title);
                final ActionItem actionItem = actionItems[i];
                // A drawable takes precedence over a resource id. An id of 0 or less means no
                // icon, and the icon view is set to GONE so the title takes its space.
                if (actionItem.getIcon() != null) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageDrawable(actionItem.getIcon());
                } else if (actionItem.getIconRes() > 0) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(actionItem.getIconRes());
                } else {
                    icon.setVisibility(View.GONE);
                }
                title.setText(actionItem.getTitle());
                // Add to dialog panel
                dialogGroup.addView(itemView);
                // Dividers go only between rows, so n items get n-1 dividers and none follows the
                // last row.
                if (i != rowCount - 1) {
                    View divider = inflater.inflate(R.layout.dialog_panel_divider, null, false);
                    dialogGroup.addView(divider);
                }
                // set click listener
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SimpleDialogPanel.this.dismiss();
                        if (listener != null) {
                            // position is the item's index in actionItems, captured separately for
                            // each loop pass.
                            listener.onItemClick(actionItem, position);
                        }
                    }
                });

            }
            // add cancel button
            if (addCancelButton) {
                View cancelView = inflater.inflate(R.layout.dialog_panel_cancel, null, false);
                dialogGroup.addView(cancelView);
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SimpleDialogPanel.this.dismiss();
                    }
                });
            }

            // set height
            int height = DisplayUtils.dp2px(54) * rowCount;
            // Dividers are not counted in the height. For example, 3 items with a cancel row give
            // 3*54 + 62 = 224 dp, converted to pixels.
            if (addCancelButton) {
                height += DisplayUtils.dp2px(62);
            }
            setHeight(height);

        }
    }



}
