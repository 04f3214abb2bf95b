/*
 * Runs a chapter's playback screen, swapping a reading fragment and a practice fragment in one
 * container. onCreate builds a load-state view, then passes the launch intent through onNewIntent.
 * onNewIntent reads the chapter, start position and prepare flag, installs the first fragment and
 * calls loadData. loadData shows any section list cached in an external-storage file, then asks
 * the server for fresh sections, which overwrite the cache and are pushed to the fragments. The
 * action-bar event toggles the mode and carries the reading position across.
 */
package com.melmenex.koreanclass.app.garden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.SelfStudyAPI;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.ChapterResult;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.cache.objectcache.ObjectCache;
import com.mellatec.common.view.DataLoadView;

import java.io.File;
import java.util.List;

public class CoursePlayActivity extends StickActionBarActivity {

    public static final String PARAM_SECTION_ID = "param_section_id";

    public static final String ACTION_FINISHED_SECTION = "finished_section";

    /**
     * Shared prefix of the cache file name; for chapter id 12 the file is
     * object_key_chapter_12.obj.
     */
    public static final String OBJECT_KEY_CHAPTER = "object_key_chapter_";

    private static final int MODE_READ = 0;
    private static final int MODE_PRACTICE = 1;
    private ChapterInfo mChapterInfo;
    private List<SectionInfo> mSectionInfos;

    /**
     * When true, onNewIntent installs the reading fragment directly instead of calling bindMode,
     * so neither mMode nor the action text is set.
     */
    private boolean mIsPrepare = false;

    /**
     * Section index passed as "position" to each newly created fragment; toggleMode refreshes it
     * from the reading fragment first.
     */
    private int mPlayedSection;

    private CourseReadFragment mCourseReadFragment;
    private CoursePracticeFragment mCoursePracticeFragment;

    private DataLoadView mDataLoadView;
    /**
     * Starts in reading mode; a later non-prepare intent reuses whatever mode the user last
     * toggled to.
     */
    private int mMode = MODE_READ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_play_layout);

        // A reload skips the file cache and goes straight to the server request.
        mDataLoadView = new DataLoadView(this, new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                mDataLoadView.startLoading(null);
                requestSections();
            }
        }, (ViewGroup) getContentView());

        // Content is shown at once, so an error state appears only if the later request fails with
        // no sections loaded.
        mDataLoadView.loadSuccess();

        // First launch and later intents share one setup path through onNewIntent.
        onNewIntent(getIntent());
    }

    private String getCacheKey() {
        return new StringBuilder(OBJECT_KEY_CHAPTER).append(mChapterInfo.getId()).toString();
    }

    /**
     * Public and static so other classes can find the same file. Chapter id 12 gives <public
     * "dafan" directory>/course/object_key_chapter_12.obj.
     */
    public static String getCachePath(ChapterInfo chapterInfo) {
        return new StringBuilder(String.valueOf(Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath()))
                .append(File.separator)
                .append("course/")
                .append(OBJECT_KEY_CHAPTER)
                .append(chapterInfo.getId())
                .append(".obj")
                .toString();
    }

    private void loadData() {
        ObjectCache.getInstance().getPath(getCachePath(mChapterInfo), new ObjectCache.ObjectCacheCallback<List<SectionInfo>>() {
            @Override
            public void onCacheLoadFinished(List<SectionInfo> sectionInfos) {
                // A null result leaves the current list, the load view and the fragments as they
                // are.
                if (sectionInfos != null) {
                    mSectionInfos = sectionInfos;

                    if (mDataLoadView != null) {
                        mDataLoadView.loadSuccess();
                    }

                    if (mCourseReadFragment != null) {
                        mCourseReadFragment.setSectionInfos(mSectionInfos);
                    }

                    if (mCoursePracticeFragment != null) {
                        mCoursePracticeFragment.setSectionInfos(mSectionInfos);
                    }
                }

                // The request runs whether or not the cache hit, so cached sections show first and
                // the server's list replaces them.
                requestSections();
            }
        });
    }

    private void requestSections() {
        SelfStudyAPI.requestChapterInfo(mChapterInfo.getId(), new BaseAPI.APIRequestListener<ChapterResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterResult info) {
                if (mDataLoadView != null) {
                    mDataLoadView.loadSuccess();
                }

                // The fresh list is written back to the same path the cache read uses, so the next
                // open shows it first.
                mSectionInfos = info.getChapterInfo().getSectionInfos();

                ObjectCache.getInstance().putPath(getCachePath(mChapterInfo), mSectionInfos);

                if (mCourseReadFragment != null) {
                    mCourseReadFragment.setSectionInfos(mSectionInfos);
                }

                if (mCoursePracticeFragment != null) {
                    mCoursePracticeFragment.setSectionInfos(mSectionInfos);
                }
            }

            @Override
            public void onAPIRequestFail(ChapterResult info, String message) {
                // The error view shows only when neither the cache nor an earlier request gave any
                // sections; otherwise cached content stays visible.
                if (mSectionInfos == null || mSectionInfos.isEmpty()) {
                    if (mDataLoadView != null) {
                        mDataLoadView.loadFail(null);
                    }
                }
                else {
                    if (mDataLoadView != null) {
                        mDataLoadView.loadSuccess();
                    }
                }
            }
        });
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();

        toggleMode();
    }

    private void toggleMode() {
        // After a switch to practice, this field still holds the earlier reading fragment, so the
        // position read here comes from that fragment.
        if (mCourseReadFragment != null) {
            mPlayedSection = mCourseReadFragment.getPlayedSection();
        }

        if (mMode == MODE_READ) {
            mMode = MODE_PRACTICE;
            bindMode(mMode);
        }
        else {
            mMode = MODE_READ;
            bindMode(mMode);
        }

        // Fragments made by bindMode get only the chapter and position in their arguments, so the
        // loaded list is pushed to them right away.
        if (mSectionInfos != null) {
            if (mCourseReadFragment != null) {
                mCourseReadFragment.setSectionInfos(mSectionInfos);
            }

            if (mCoursePracticeFragment != null) {
                mCoursePracticeFragment.setSectionInfos(mSectionInfos);
            }
        }
    }

    private void bindMode(int mode) {
        if (mode == MODE_READ) {
            setActionText("复读模式");

            Bundle args = new Bundle();
            args.putSerializable("chapter_info", mChapterInfo);
            args.putInt("position", mPlayedSection);

            mCourseReadFragment = (CourseReadFragment) Fragment.instantiate(CoursePlayActivity.this, CourseReadFragment.class.getName(), args);

            // commitAllowingStateLoss lets the swap go through even after the activity's state has
            // been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.course_play_layout, mCourseReadFragment).commitAllowingStateLoss();
        }
        else {

            if (mCourseReadFragment != null) {
                // Playback in the reading fragment is stopped before the practice fragment
                // replaces it.
                mCourseReadFragment.stopPlay();
            }

            setActionText("顺序播放");

            Bundle args = new Bundle();
            args.putSerializable("chapter_info", mChapterInfo);
            args.putInt("position", mPlayedSection);

            mCoursePracticeFragment = (CoursePracticeFragment) Fragment.instantiate(CoursePlayActivity.this, CoursePracticeFragment.class.getName(), args);

            getSupportFragmentManager().beginTransaction().replace(R.id.course_play_layout, mCoursePracticeFragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A null intent changes nothing and skips loading.
        if (intent != null) {
            mChapterInfo = (ChapterInfo) intent.getSerializableExtra("chapter_info");
            mPlayedSection = intent.getIntExtra("position", 0);
            mIsPrepare = intent.getBooleanExtra("is_prepare", false);

            // A prepare launch always opens the reading fragment, whatever mMode holds.
            if (mIsPrepare) {
                Bundle args = new Bundle();
                args.putSerializable("chapter_info", mChapterInfo);
                args.putInt("position", mPlayedSection);

                mCourseReadFragment = (CourseReadFragment) Fragment.instantiate(CoursePlayActivity.this, CourseReadFragment.class.getName(), args);

                getSupportFragmentManager().beginTransaction().replace(R.id.course_play_layout, mCourseReadFragment).commitAllowingStateLoss();
            }
            else {
                bindMode(mMode);
            }

            loadData();
        }
    }

    /**
     * Uses the same extra keys that onNewIntent reads. A missing position there defaults to 0 and
     * a missing prepare flag to false.
     */
    public static void start(Context context, ChapterInfo chapterInfo, int position, boolean isPrepare) {
        context.startActivity(new Intent(context, CoursePlayActivity.class).putExtra("chapter_info", chapterInfo)
                .putExtra("position", position)
                .putExtra("is_prepare", isPrepare));
    }

    /**
     * Same extras as start; the caller gets the outcome back under requestCode.
     */
    public static void startForResult(Activity context, ChapterInfo chapterInfo, int position, boolean isPrepare, int requestCode) {
        context.startActivityForResult(new Intent(context, CoursePlayActivity.class).putExtra("chapter_info", chapterInfo)
                .putExtra("position", position)
                .putExtra("is_prepare", isPrepare), requestCode);
    }
}
