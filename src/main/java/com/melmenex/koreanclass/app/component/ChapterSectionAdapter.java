/*
 * Backs an expandable list with a list of chapters: each group is a chapter, and each child is one
 * of its sections, read through getSectionInfos(). Subclasses supply only the group and child
 * views, looking rows up through getGroup and getChild.
 */
package com.melmenex.koreanclass.app.component;

import android.widget.BaseExpandableListAdapter;

import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.SectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节列表: 章为组, 节为子项; 组和子项的视图由各页面自己给出
 */
public abstract class ChapterSectionAdapter extends BaseExpandableListAdapter {

    private List<ChapterInfo> mChapters = new ArrayList<ChapterInfo>();

    public void setChapters(List<ChapterInfo> chapters) {
        // The list is kept by reference, not copied, and must not be null because the counts read
        // it directly.
        mChapters = chapters;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mChapters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChapters.get(groupPosition).getSectionInfos().size();
    }

    @Override
    public ChapterInfo getGroup(int groupPosition) {
        return mChapters.get(groupPosition);
    }

    @Override
    public SectionInfo getChild(int groupPosition, int childPosition) {
        return mChapters.get(groupPosition).getSectionInfos().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so an id follows the position
        // rather than the item.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
