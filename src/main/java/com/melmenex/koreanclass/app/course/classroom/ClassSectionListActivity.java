/*
 * Lists a course's chapters and sections and makes the tapped section the class's current one.
 * start() passes the course, chapter and section ids as extras, and onCreate reads them and
 * attaches the adapter. It also sets up a DataLoadView whose reload hook reruns requestData.
 * requestData fetches the chapter list, hands it to the adapter and expands the chapter matching
 * the passed chapter id, while the row matching the passed section id is shown selected. A tap on
 * a section sends setClassIssue and closes the screen only when the request succeeds; on failure
 * it shows a toast.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.content.Context;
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
import com.melmenex.koreanclass.core.api.ClassAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.DataLoadView;

import java.util.List;

/**
 * 课件: the teacher's courseware by chapter; a picked section becomes the class's current one, and the
 * classroom follows through the chat server's ServerSetCourseSection.
 */
public class ClassSectionListActivity extends StickActionBarActivity implements ExpandableListView.OnChildClickListener {

    private ExpandableListView mListView;
    private DataLoadView mDataLoadView;
    private SectionAdapter mAdapter;
    private List<ChapterInfo> mChapters;
    private int mCourseId;
    private int mChapterId;
    private int mSectionId;

    public static void start(Context context, int courseId, int chapterId, int sectionId) {
        // Any missing extra is read back as 0 in onCreate.
        context.startActivity(new Intent(context, ClassSectionListActivity.class).putExtra("course_id", courseId)
                .putExtra("chapter_id", chapterId).putExtra("section_id", sectionId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("课件");
        setContentView(R.layout.class_section_list_layout);
        mCourseId = getIntent().getIntExtra("course_id", 0);
        mChapterId = getIntent().getIntExtra("chapter_id", 0);
        mSectionId = getIntent().getIntExtra("section_id", 0);
        mListView = (ExpandableListView) findViewById(R.id.class_section_list);
        mAdapter = new SectionAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(this);
        mDataLoadView = new DataLoadView(this, new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                requestData();
            }
        }, (ViewGroup) getContentView());
        // The first load happens here; later loads come only from the reload hook.
        requestData();
    }

    private void requestData() {
        // The loading state lasts until one of the two callbacks below ends it.
        mDataLoadView.startLoading(null);
        CourseAPI.requestChapterList(mCourseId, new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult result) {
                mDataLoadView.loadSuccess();
                // Kept for the expand loop; the adapter receives the same list reference.
                mChapters = result.getChapterListInfo().getChapterInfos();
                mAdapter.setChapters(mChapters);
                // opens the chapter being taught
                for (int i = 0; i < mChapters.size(); i++) {
                    // Every chapter whose id matches is expanded, not only the first one.
                    if (mChapters.get(i).getId() == mChapterId) {
                        mListView.expandGroup(i);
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
        // The course id is sent as a string; the list stays open, and can be tapped again, until
        // the success callback closes it.
        ClassAPI.setClassIssue(String.valueOf(mCourseId), section.getId(), new BaseAPI.APIRequestListener<BaseData>() {
            @Override
            public void onAPIRequestSuccess(BaseData data) {
                finish();
            }

            @Override
            public void onAPIRequestFail(BaseData data, String message) {
                ToastUtils.show("切换章节失败");
            }
        });
        return true;
    }

    private class SectionAdapter extends ChapterSectionAdapter {

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Rows are reused through convertView; only the inflation is skipped, and the texts
            // are always set again.
            if (convertView == null) {
                convertView = LayoutInflater.from(ClassSectionListActivity.this)
                        .inflate(R.layout.class_section_group_item, parent, false);
            }
            // Chapter numbers come from the list position, so group 0 shows as 第1章.
            ChapterInfo chapter = getGroup(groupPosition);
            ((TextView) convertView.findViewById(R.id.class_section_chapter)).setText(
                    String.format("第%d章:%s", groupPosition + 1, chapter.getContent()));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ClassSectionListActivity.this)
                        .inflate(R.layout.class_section_child_item, parent, false);
            }
            SectionInfo section = getChild(groupPosition, childPosition);
            TextView title = (TextView) convertView.findViewById(R.id.class_section_title);
            // Section numbers restart at 1 within each chapter, following the child position.
            title.setText(String.format("第%d节:%s", childPosition + 1, section.getTitle()));
            // The section currently being taught is marked through the view's selected state.
            title.setSelected(section.getId() == mSectionId);
            return convertView;
        }
    }
}
