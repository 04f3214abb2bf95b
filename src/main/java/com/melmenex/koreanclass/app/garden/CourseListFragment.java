/*
 * Shows course chapters as expandable groups with their sections as children, fills the list first
 * from a local object cache and then from the network, and lets eligible users download a chapter
 * for offline use. onLoadData starts loadCourseList, which shows any cached list and then always
 * calls requestCourseList. A successful request replaces mChapterInfos, redraws the adapter and
 * rewrites the cache. IssueListAdapter reads mChapterInfos directly, so each reassignment of that
 * field is followed by notifyDataSetChanged. Download state comes from CourseDownloadManager: a
 * download click starts a one-second Handler loop that polls the manager and redraws, and
 * broadcasts received while the fragment is started also trigger redraws.
 */
package com.melmenex.koreanclass.app.garden;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.ApplyVIPActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.SelfStudyAPI;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.ChapterResult;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.course.CourseDownloadManager;
import com.melmenex.koreanclass.core.module.download.DownloadInfo;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.cache.objectcache.ObjectCache;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.DataLoadView;
import com.mellatec.common.view.RoundProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as an account observer in onCreate and unregisters in onDestroy, so onLogin can
 * prepare the download manager again for the new user.
 */
public class CourseListFragment extends BaseFragment implements AccountManager.AccountObserver {

    private ExpandableListView mExpandableListView;
    private IssueListAdapter mIssueListAdapter;
    private DataLoadView mDataLoadView;
    /**
     * Maps a zero-based position to a display number string, filled in onCreate with "1" to "299":
     * index 0 gives "1" and index 298 gives "299".
     */
    public List<String> ch_num = new ArrayList<String>();
    /**
     * Index of the group last opened through a group click; -1 until the first click.
     */
    private int mLastExpandGroupItem = -1;
    private CourseDownloadManager mCourseDownloadManager;

    /**
     * Cache key used both when reading the list in loadCourseList and when writing it after a
     * successful request, so the two must stay equal.
     */
    private static final String OBJECT_KEY_COURSE = "object_key_course";

    private List<ChapterInfo> mChapterInfos = new ArrayList<ChapterInfo>();

    /**
     * Message id and period, in milliseconds, of the download progress polling loop.
     */
    private static final int WHAT_UPDATE_DOWNLOAD_TASK = 1;
    private static final long DELAY_UPDATE_DOWNLOAD_TASK = 1000;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_UPDATE_DOWNLOAD_TASK:
                // Each tick asks the manager to refresh its running tasks, redraws the rows, then
                // schedules the next tick only while tasks remain, so the loop ends by itself.
                mCourseDownloadManager.updateDownloadingTask(getActivity());
                if (mIssueListAdapter != null) {
                    mIssueListAdapter.notifyDataSetChanged();
                }
                if (mCourseDownloadManager.hasDownloadTask()) {
                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_DOWNLOAD_TASK, DELAY_UPDATE_DOWNLOAD_TASK);
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCourseDownloadManager = new CourseDownloadManager();
        AccountManager.instance().registerAccountObserver(this);
        // Runs for i from 1 to 299, giving 299 strings.
        for (int i = 1; i < 300; i++) {
            this.ch_num.add(i + "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so broadcasts arriving while the
        // fragment is stopped are not seen; the calls must stay paired, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melmenex.koreanclass.download_finished");
        intentFilter.addAction("com.melmenex.koreanclass.unpack_finished");
        intentFilter.addAction("com.melmenex.koreanclass.scan_finished");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_phrase_manifest, null, false);
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.daily_phrase_list);
        // A reload shows the spinner and goes straight to the network request, skipping the cache.
        mDataLoadView = new DataLoadView(getActivity(), new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                mDataLoadView.startLoading(null);
                requestCourseList();
            }
        }, (ViewGroup) view);
        mIssueListAdapter = new IssueListAdapter();
        mExpandableListView.setAdapter(mIssueListAdapter);
        mExpandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Opens the player with the whole chapter and the section's index in it; returning
                // false leaves the list's own child click handling in place.
                CoursePlayActivity.start(getActivity(), mIssueListAdapter.getGroup(groupPosition), childPosition, false);
                return false;
            }
        });
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Keeps at most one group open by collapsing the previous one when another is
                // clicked. Returning true below consumes the click, so the list's default toggle
                // does not run a second time after toggleGroup.
                if (mLastExpandGroupItem != -1 && mLastExpandGroupItem != groupPosition) {
                    mExpandableListView.collapseGroup(mLastExpandGroupItem);
                }
                toggleGroup(groupPosition);
                mLastExpandGroupItem = groupPosition;
                return true;
            }
        });

        return view;
    }

    /**
     * Flips the group's state, so clicking an open group closes it.
     */
    private void toggleGroup(int groupPosition) {
        if (mExpandableListView.isGroupExpanded(groupPosition)) {
            mExpandableListView.collapseGroup(groupPosition);
        } else {
            mExpandableListView.expandGroup(groupPosition);
        }

    }

    /**
     * The null check covers calls made before onCreateView has built the list.
     */
    public void collapseLastOpen() {
        if (mExpandableListView != null) {
            mExpandableListView.collapseGroup(mLastExpandGroupItem);
        }
    }

    @Override
    protected void onLoadData() {
        // Taken on first load or while the list is still empty; otherwise the existing list is
        // just shown again without a request.
        if (mChapterInfos == null || mChapterInfos.isEmpty()) {
            mDataLoadView.startLoading(null);
            loadCourseList();

            // The download manager is prepared only in this branch, on first load, and again in
            // onLogin.
            mCourseDownloadManager.prepare(getActivity());
        } else {
            mDataLoadView.loadSuccess();
            mIssueListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.instance().unregisterAccountObserver(this);
        mCourseDownloadManager.close();
        mHandler.removeMessages(WHAT_UPDATE_DOWNLOAD_TASK);
    }

    /**
     * Cached data, when not null, is shown at once; requestCourseList runs whether or not the
     * cache had data, so a cached list is always refreshed from the server.
     */
    private void loadCourseList() {
        ObjectCache.getInstance().get(OBJECT_KEY_COURSE, new ObjectCache.ObjectCacheCallback<List<ChapterInfo>>() {
            @Override
            public void onCacheLoadFinished(List<ChapterInfo> data) {
                if (data != null) {
                    mChapterInfos = data;
                    if (mDataLoadView != null) {
                        mDataLoadView.loadSuccess();
                    }
                    mIssueListAdapter.notifyDataSetChanged();
                }
                requestCourseList();
            }
        });

    }

    private void requestCourseList() {
        SelfStudyAPI.requestCourseList(new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult chapterListResult) {
                if (mDataLoadView != null) {
                    mDataLoadView.loadSuccess();
                }

                // Replaces the list with the server's copy, so a cached list shown earlier is
                // discarded.
                mChapterInfos = chapterListResult.getChapterListInfo().getChapterInfos();
                mIssueListAdapter.notifyDataSetChanged();
                ObjectCache.getInstance().put(OBJECT_KEY_COURSE, mChapterInfos);
            }

            @Override
            public void onAPIRequestFail(ChapterListResult chapterListResult, String message) {
                // On failure the error view appears only when there is nothing to show; a list
                // already loaded from cache or an earlier request stays visible.
                if (mChapterInfos == null || mChapterInfos.isEmpty()) {
                    if (mDataLoadView != null) {
                        mDataLoadView.loadFail(null);
                    }
                } else {
                    if (mDataLoadView != null) {
                        mDataLoadView.loadSuccess();
                    }
                }
            }
        });
    }



    private boolean isDownloadEnable() {
        // True only for a logged-in user with at least one of: VIP level above zero, a cost string
        // parsing to a positive integer, or user type equal to "2". For example, a logged-in user
        // with VIP level 0, cost "0" and type "2" may download.
        return AccountManager.instance().isLogin()
                && (AccountManager.instance().getUserInfo().getVIPLevel() > 0
                    || Integer.parseInt(AccountManager.instance().getUserInfo().getCost()) > 0
                    || AccountManager.instance().getUserInfo().getUserType().equals(String.valueOf(2)));
    }

    /**
     * Group and child counts and items are read live from mChapterInfos on every call, so the list
     * must not be reassigned without a following notifyDataSetChanged.
     */
    class IssueListAdapter extends BaseExpandableListAdapter {


        /**
         * Attempt counter for downloadChapterData, kept on the adapter and reset to 0 on success
         * or after the last retry.
         */
        int mDownloadChapterCount = 0;

        @Override
        public int getGroupCount() {
            return mChapterInfos.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mChapterInfos.get(groupPosition).getSectionInfos().size();
        }

        @Override
        public ChapterInfo getGroup(int groupPosition) {
            return mChapterInfos.get(groupPosition);
        }

        @Override
        public SectionInfo getChild(int groupPosition, int childPosition) {
            return mChapterInfos.get(groupPosition).getSectionInfos().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return mChapterInfos.get(groupPosition).getId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return mChapterInfos.get(groupPosition).getSectionInfos().get(childPosition).getId();
        }

        @Override
        public boolean hasStableIds() {
            // Ids are not declared stable, so the list does not rely on chapter or section ids to
            // keep rows matched across data changes.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.daily_issue_item_layout, null, false);
                holder = new GroupItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupItemHolder) convertView.getTag();
            }
            // Shows the open icon for an expanded group and the right arrow for a collapsed one.
            holder.mExpendIcon.setImageResource(isExpanded ? R.drawable.icon_issue_expend_open : R.drawable.icon_garden_right_arrow);
            final ChapterInfo chapterInfo = (ChapterInfo) getGroup(groupPosition);
            // The chapter position indexes ch_num, so position 0 is shown as number "1".
            holder.mTitle.setText(String.format("主题%s:%s", ch_num.get(chapterInfo.getPosition()), chapterInfo.getContent()));
            holder.mCount.setText(String.format("共计%d小节", chapterInfo.getSectionCount()));

            // Download info is looked up by the chapter id as a string, the same key the receiver
            // derives from a finished file's name.
            DownloadInfo downloadInfo = mCourseDownloadManager.getDownloadInfo(String.valueOf(chapterInfo.getId()));
            // Picks one of three states: no download URL shows only the expand arrow; a URL with
            // no download info shows the download icon; otherwise the download info's status
            // decides.
            if (TextUtils.isEmpty(chapterInfo.getDownloadUrl())) {
                holder.mExpendIcon.setVisibility(View.VISIBLE);
                holder.mDownloadProgressBar.setVisibility(View.GONE);
                holder.mDownloadIcon.setVisibility(View.GONE);
            } else if (downloadInfo == null) {
                holder.mExpendIcon.setVisibility(View.GONE);
                holder.mDownloadProgressBar.setVisibility(View.GONE);
                holder.mDownloadIcon.setVisibility(View.VISIBLE);
            } else {
                // Status 8 shows the expand arrow, as for a chapter with no download URL; any
                // other status shows the progress ring.
                if (downloadInfo.getStatus() == 8) {
                    holder.mExpendIcon.setVisibility(View.VISIBLE);
                    holder.mDownloadProgressBar.setVisibility(View.GONE);
                    holder.mDownloadIcon.setVisibility(View.GONE);
                } else {
                    holder.mExpendIcon.setVisibility(View.GONE);
                    holder.mDownloadProgressBar.setVisibility(View.VISIBLE);
                    holder.mDownloadIcon.setVisibility(View.GONE);
                    // Sizes are converted from bytes to kilobytes by integer division. For
                    // example, a total of 2,560,000 bytes gives 2500 and 1,280,000 downloaded
                    // gives 1250, a half-full ring; a total below 1024 bytes gives 0, so 100 is
                    // used as the maximum.
                    int totalSize = downloadInfo.getTotalSize() / 1024;
                    if (totalSize <= 0) {
                        totalSize = 100;
                    }
                    int downloadSize = downloadInfo.getDownloadSize() / 1024;
                    holder.mDownloadProgressBar.setMax(totalSize);
                    holder.mDownloadProgressBar.setProgress(downloadSize);
                }
            }
            // The listener is set again on every bind because row views are reused, so it always
            // captures the chapter of the position being drawn.
            holder.mDownloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Continues only when checkLogin returns true, then checks download
                    // eligibility and network in that order, showing a toast or a membership
                    // dialog when one fails.
                    if (AccountManager.instance().checkLogin(getActivity())) {
                        if (isDownloadEnable()) {
                            if (EnvironmentUtils.Network.isNetWorkAvailable()) {
                                mCourseDownloadManager.download(getActivity(), chapterInfo);
                                // The chapter's section list is fetched only when no file exists
                                // yet at the player's cache path for this chapter.
                                File file = new File(CoursePlayActivity.getCachePath(chapterInfo));
                                if (!file.exists()) {
                                    downloadChapterData(chapterInfo);
                                }
                                // Starts the polling loop so the progress ring updates while the
                                // download runs.
                                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_DOWNLOAD_TASK, DELAY_UPDATE_DOWNLOAD_TASK);
                                notifyDataSetChanged();
                            } else {
                                ToastUtils.show("您的网络有故障，请检查您的网络");
                            }
                        } else {
                            DialogUtils.showMessageDialog(getActivity(),
                                    "温馨提示",
                                    "会员才能下载到本地哦",
                                    "加入会员",
                                    new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                        @Override
                                        public void onClick(MessageDialog result) {
                                            ApplyVIPActivity.start(getActivity());
                                        }
                                    },
                                    "取消",
                                    null);
                        }
                    }

                }
            });
            return convertView;
        }

        /**
         * Each call raises the counter before requesting. On failure it retries while the counter
         * is below 5: calls run with counts 1 to 5, and a failure at count 5 resets the counter
         * instead, so a chapter gets at most five attempts.
         */
        private void downloadChapterData(final ChapterInfo chapterInfo) {
            mDownloadChapterCount++;
            SelfStudyAPI.requestChapterInfo(chapterInfo.getId(), new BaseAPI.APIRequestListener<ChapterResult>() {
                @Override
                public void onAPIRequestSuccess(ChapterResult chapterResult) {
                    mDownloadChapterCount = 0;
                    // Writes the sections to the same cache path that the download click checks,
                    // so a later click skips this request.
                    ObjectCache.getInstance().putPath(CoursePlayActivity.getCachePath(chapterInfo), chapterResult.getChapterInfo().getSectionInfos());
                }
                @Override
                public void onAPIRequestFail(ChapterResult chapterResult, String message) {
                    if (mDownloadChapterCount < 5) {
                        downloadChapterData(chapterInfo);
                    } else {
                        mDownloadChapterCount = 0;
                    }
                }
            });
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.daily_issue_child_item_layout, null, false);
                holder = new ChildItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildItemHolder) convertView.getTag();
            }
            SectionInfo sectionInfo = getChild(groupPosition, childPosition);
            // The section index goes through ch_num the same way as chapter positions, so index 0
            // is shown as "1".
            holder.mTitle.setText(String.format("第%s节:%s", ch_num.get(sectionInfo.getIndex()), sectionInfo.getTitle()));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child click listener that opens the player to
            // fire.
            return true;
        }
    }

    /**
     * Holds a group row's views so getGroupView looks them up once per inflated row and reuses
     * them through the view's tag.
     */
    class GroupItemHolder {
        private TextView mContentType;
        private TextView mTitle;
        private TextView mCount;
        private ImageView mExpendIcon;
        private ImageView mDownloadIcon;
        private RoundProgressBar mDownloadProgressBar;
        public GroupItemHolder(View parent) {
            mTitle = (TextView) parent.findViewById(R.id.daily_issue_title);
            mContentType = (TextView) parent.findViewById(R.id.content_type);
            mCount = (TextView) parent.findViewById(R.id.segment_count);
            mExpendIcon = (ImageView) parent.findViewById(R.id.issue_expend_icon);
            mDownloadIcon = (ImageView) parent.findViewById(R.id.icon_download);
            mDownloadProgressBar = (RoundProgressBar) parent.findViewById(R.id.download_progress);
        }
    }

    /**
     * Holds a child row's views, looked up once when the row is inflated.
     */
    class ChildItemHolder {
        private TextView mTitle;
        private ImageView mIcon;

        public ChildItemHolder(View parent) {
            mIcon = (ImageView) parent.findViewById(R.id.icon_mark);
            mTitle = (TextView) parent.findViewById(R.id.section_title);
        }

    }

    /**
     * Each of the three actions redraws the list; only download_finished also records the finished
     * file in the download manager.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melmenex.koreanclass.download_finished".equals(action)) {
                String path = intent.getStringExtra("com.melmenex.koreanclass.local_path");
                if (!TextUtils.isEmpty(path)) {
                    // chapter id is the downloaded file name without extension
                    String fileName = path.substring(path.lastIndexOf('/') + 1);
                    // Cuts at the first dot, so "/sdcard/course/123.zip" gives "123" and
                    // "123.part.zip" also gives "123"; a name without a dot is used whole.
                    String chapterId = fileName.indexOf('.') >= 0 ? fileName.substring(0, fileName.indexOf('.')) : fileName;
                    mCourseDownloadManager.putDownloadedFile(chapterId, path);
                }
                if (mIssueListAdapter != null) {
                    mIssueListAdapter.notifyDataSetChanged();
                }

            } else if ("com.melmenex.koreanclass.unpack_finished".equals(action)) {
                if (mIssueListAdapter != null) {
                    mIssueListAdapter.notifyDataSetChanged();
                }

            } else if ("com.melmenex.koreanclass.scan_finished".equals(action)) {
                if (mIssueListAdapter != null) {
                    mIssueListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onLogin(UserInfo userInfo) {
        // Prepares the download manager again after login, the same call onLoadData makes on first
        // load.
        mCourseDownloadManager.prepare(getActivity());
    }

    @Override
    public void onLogout(UserInfo userInfo) {

    }

    @Override
    public void onUserInfoModified(UserInfo userInfo) {

    }
}
