package com.mellatec.common.lib.utils;

public class ListViewUtils {

    /** The data index of a list row, or -1 for a header or footer row. */
    public static int getValidListViewItemPosition(int headerCount, int position, int count) {
        int index = position - headerCount;
        return index >= 0 && index < count ? index : -1;
    }
}
