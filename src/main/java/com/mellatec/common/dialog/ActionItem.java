package com.mellatec.common.dialog;

import android.graphics.drawable.Drawable;

import com.mellatec.common.BaseApplication;

/**
 * 列表/弹出菜单的操作项
 */
public class ActionItem {

    private int mId;
    private int mIconRes;
    private CharSequence mTitle;

    public ActionItem(int id, int iconRes, CharSequence title) {
        mId = id;
        mIconRes = iconRes;
        mTitle = title;
    }

    /**
     * The title is resolved here, because getTitle takes no Context.
     */
    public ActionItem(int id, int iconRes, int titleRes) {
        this(id, iconRes, BaseApplication.instance().getString(titleRes));
    }

    public int getId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    /** No caller gives an item a subtitle, so it is always hidden. */
    public CharSequence getSubTitle() {
        return null;
    }

    /** No caller gives an item a Drawable; the icon comes from getIconRes. */
    public Drawable getIcon() {
        return null;
    }

    /** 0 means no icon */
    public int getIconRes() {
        return mIconRes;
    }

    public interface OnItemClickListener {
        void onItemClick(ActionItem mi, int position);
    }
}
