/*
 * Lets the user pick a practice topic section and returns it to the calling activity.
 * startForResult passes the current section id. requestData then loads chapters and sections
 * through P2pChatAPI, fills the adapter and expands each chapter that contains the current
 * section. A tap on a section sets RESULT_OK with that section's id under "section_id" and
 * finishes the screen.
 */
package com.melmenex.koreanclass.app.plaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.component.ChapterSectionAdapter;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.P2pChatAPI;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.view.DataLoadView;

import java.util.List;

/**
 * 更换主题: the practice topics by chapter; a picked section goes back as "section_id"
 */
public class ChatIssuePickerActivity extends StickActionBarActivity implements ExpandableListView.OnChildClickListener {

    private ExpandableListView mListView;
    private DataLoadView mDataLoadView;
    private IssueAdapter mAdapter;
    private List<ChapterInfo> mChapters;
    private int mSectionId;

    public static void startForResult(Activity activity, int sectionId, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ChatIssuePickerActivity.class)
                .putExtra("section_id", sectionId), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("更换主题");
        setContentView(R.layout.chat_issue_picker_layout);
        // Defaults to 0 when the caller passed no id.
        mSectionId = getIntent().getIntExtra("section_id", 0);
        mListView = (ExpandableListView) findViewById(R.id.chat_issue_list);
        mAdapter = new IssueAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(this);
        mDataLoadView = new DataLoadView(this, new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                requestData();
            }
        }, (ViewGroup) getContentView());
        requestData();
    }

    private void requestData() {
        mDataLoadView.startLoading(null);
        // Unlike the classroom courseware list, this request takes no course id.
        P2pChatAPI.requestChapterSection(new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult result) {
                mDataLoadView.loadSuccess();
                mChapters = result.getChapterListInfo().getChapterInfos();
                mAdapter.setChapters(mChapters);
                // opens the chapter of the current topic
                for (int i = 0; i < mChapters.size(); i++) {
                    // Only a section id is known here, so a chapter is found by scanning its
                    // sections rather than by comparing chapter ids.
                    for (SectionInfo section : mChapters.get(i).getSectionInfos()) {
                        if (section.getId() == mSectionId) {
                            mListView.expandGroup(i);
                        }
                    }
                }
            }

            @Override
            public void onAPIRequestFail(ChapterListResult result, String message) {
                mDataLoadView.loadFail(null);
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SectionInfo section = mAdapter.getChild(groupPosition, childPosition);
        // The chosen id goes back under the same "section_id" key that startForResult used for the
        // current one.
        setResult(RESULT_OK, new Intent().putExtra("section_id", section.getId()));
        finish();
        return true;
    }

    private class IssueAdapter extends ChapterSectionAdapter {

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Rows are reused through convertView, and the texts are always set again.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatIssuePickerActivity.this).inflate(R.layout.chat_issue_group_item, parent, false);
            }
            // Group titles use the chapter's own position field rather than its list index, and
            // child titles use the section's index field, so the numbers follow the data.
            ChapterInfo chapter = getGroup(groupPosition);
            ((TextView) convertView.findViewById(R.id.chat_issue_chapter)).setText(
                    String.format("主题%d:%s", chapter.getPosition(), chapter.getContent()));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatIssuePickerActivity.this).inflate(R.layout.chat_issue_child_item, parent, false);
            }
            SectionInfo section = getChild(groupPosition, childPosition);
            TextView title = (TextView) convertView.findViewById(R.id.chat_issue_section);
            title.setText(String.format("第%d节:%s", section.getIndex(), section.getTitle()));
            // The current topic's section is shown as selected.
            title.setSelected(section.getId() == mSectionId);
            return convertView;
        }
    }
}
