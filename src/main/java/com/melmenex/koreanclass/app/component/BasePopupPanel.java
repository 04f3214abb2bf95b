/*
 * Wraps a PopupPanel around an inflated base layout and keeps that layout's inner content group so
 * callers can put their own view into it and set its background. Sizing, positioning and dismissal
 * are passed straight to the PopupPanel. The constructor builds both parts, so every other method
 * can be called right after construction.
 */
package com.melmenex.koreanclass.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmenex.koreanclass.R;
import com.mellatec.common.dialog.PopupPanel;

public class BasePopupPanel {
    private PopupPanel mPopupPanel;
    private ViewGroup mContentViewGroup;

    public BasePopupPanel(Context context, int width, int height) {
        // Inflated without a parent, so the root's own size is not taken from the layout; the size
        // comes only from the width and height given to PopupPanel.
        View view = LayoutInflater.from(context).inflate(R.layout.base_popup_panel, null, false);
        mContentViewGroup = (ViewGroup) view.findViewById(R.id.popup_content_group);
        mPopupPanel = new PopupPanel(view, width, height);
    }

    public void update(int width, int height) {
        mPopupPanel.setHeight(height);
        mPopupPanel.setWidth(width);
    }

    public void setBackgroundRes(int res_id) {
        mContentViewGroup.setBackgroundResource(res_id);
    }

    public void setBackGroundColor(int color) {
        mContentViewGroup.setBackgroundColor(color);
    }

    /**
     * ViewGroup.addView appends, so calling this twice leaves both views stacked in the content
     * group instead of replacing the first.
     */
    public void setContentView(View view) {
        mContentViewGroup.addView(view);
    }

    public void showAsDropDown(View anchor) {
        mPopupPanel.showAsDropDown(anchor);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        mPopupPanel.showAsDropDown(anchor, xoff, yoff);
    }

    public void show(View parent, int gravity, int x, int y) {
        mPopupPanel.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        mPopupPanel.dismiss();
    }

}
