/*
 * Shows a pageable list of videos two per row, fetched from SelfStudyAPI with an offset id cursor.
 * Each successful response appends to mVideoInfos, which is cleared first when offset 0 was
 * requested, and bindAdapter regroups the whole list into two-slot rows for VideoDialogueAdapter.
 * The initial load, a reload after an error, pull-to-refresh and refresh() all restart at offset
 * 0, while the footer's BottomMore asks for the next page with the stored cursor. DataLoadView
 * covers the first load and its failure, and the footer reports loading, failure and the end of
 * the list. Tapping a video opens VideoDetailActivity through the parent fragment.
 */
package com.melmenex.koreanclass.app.garden;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.SelfStudyAPI;
import com.melmenex.koreanclass.core.data.VideoInfo;
import com.melmenex.koreanclass.core.data.VideoListResult;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.dragupdatelist.DragUpdateHelper;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.view.BottomMore;
import com.mellatec.common.view.DataLoadView;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment implements DragUpdateHelper.OnStartRefreshListener {

    /**
     * Request code passed to startActivityForResult on the parent fragment, so the result goes to
     * the parent fragment rather than this one.
     */
    public static final int REQUESTCODE_VIDEO_VIEW = 1;
    private DragUpdateListView mListView;

    private BottomMore mBottomMore;

    private DataLoadView mDataLoadView;

    private VideoDialogueAdapter mVideoDialogueAdapter;

    /**
     * Videos per list row. bindAdapter, onBindItemView and VideoRowHolder all assume exactly two
     * slots.
     */
    private final static int ROW_ITEM_COUNT = 2;

    /**
     * Cursor from the last successful response. A value of 0 asks for the first page, and a value
     * of 0 or less after a response means there are no more pages.
     */
    private int mOffsetId;

    /**
     * Every video loaded so far, across all pages. It outlives the view, so onLoadData can rebind
     * it without a new request.
     */
    private List<VideoInfo> mVideoInfos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.video_dialogue_layout, null, false);

        mListView = root.findViewById(R.id.video_listview);
        mListView.setOnStartRefreshListener(this);
        mDataLoadView = new DataLoadView(getActivity(), new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                // Reloading from the error view starts over at the first page with the loading
                // indicator shown.
                mOffsetId = 0;
                mDataLoadView.startLoading(null);
                requestVideoList(mOffsetId);
            }
        }, (ViewGroup) root);

        mBottomMore = new BottomMore(inflater, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the next page using the cursor from the last successful response.
                requestVideoList(mOffsetId);
            }
        });

        mListView.addFooterView(mBottomMore.getView());
        mVideoDialogueAdapter = new VideoDialogueAdapter(getActivity());
        mListView.setAdapter(mVideoDialogueAdapter);

        return root;
    }

    @Override
    protected void onLoadData() {
        // A request is made only when nothing has been loaded; otherwise the kept list is shown
        // again, for example after the view was recreated.
        if (mVideoInfos == null || mVideoInfos.isEmpty()) {
            mOffsetId = 0;
            mDataLoadView.startLoading(null);
            requestVideoList(mOffsetId);
        } else {

            mDataLoadView.loadSuccess();
            bindAdapter(mVideoInfos );
        }
    }

    @Override
    public void onStartRefreshEvent() {
        mOffsetId = 0;
        requestVideoList(mOffsetId);
    }

    /**
     * Does nothing before onCreateView has created the list.
     */
    public void refresh() {
        if (mListView != null) {
            mListView.startRefresh();
            mOffsetId = 0;
            requestVideoList(mOffsetId);
        }
    }

    private void requestVideoList(final int offsetId) {
        // A positive offset means a page after the first, so only the footer shows progress.
        if (offsetId > 0) {
            mBottomMore.update(DataRequestStatus.STARTED);
        }
        SelfStudyAPI.requestVideoList(offsetId, new BaseAPI.APIRequestListener<VideoListResult>() {
            @Override
            public void onAPIRequestSuccess(VideoListResult videoListResult) {
                // The old list is cleared only once the first page has arrived, so a failed
                // refresh keeps the current rows on screen.
                if (offsetId == 0) {
                    //下拉刷新
                    mVideoInfos.clear();
                }
                // The cursor is updated before the page contents are checked, so even an empty
                // page moves it.
                mOffsetId = videoListResult.getExtra().getOffsetId();
                VideoListResult.VideoListInfo videoListInfo = videoListResult.getVideoListInfo();
                if (videoListInfo != null) {
                    List<VideoInfo> videoInfos = videoListInfo.getVideoInfos();
                    if (videoInfos != null && videoInfos.size() > 0) {
                        if (mBottomMore != null) {
                            mBottomMore.update(DataRequestStatus.SUCCESSFUL);
                        }
                        mVideoInfos.addAll(videoInfos);

                        bindAdapter(mVideoInfos );
                    } else {
                        // An empty page marks the footer as complete.
                        if (mBottomMore != null) {
                            mBottomMore.update(DataRequestStatus.COMPLETE);
                        }
                    }
                }
                if (mDataLoadView != null) {
                    mDataLoadView.loadSuccess();
                }

                // A cursor of 0 or below overrides the SUCCESSFUL state set above. For example, a
                // last page of 3 videos returned with offset 0 still ends with the footer in
                // COMPLETE.
                if (mOffsetId <= 0) {
                    if (mBottomMore != null) {
                        mBottomMore.update(DataRequestStatus.COMPLETE);
                    }
                }

                if (mListView != null) {
                    mListView.stopRefresh();
                }
            }

            @Override
            public void onAPIRequestFail(VideoListResult testDataResult, String errorMessage) {
                if (mBottomMore != null) {
                    mBottomMore.update(DataRequestStatus.FAILED);
                }

                if (mDataLoadView != null) {
                    // The full-screen error appears only when there is nothing to show; when rows
                    // are already listed, only the footer reports the failure.
                    if (mVideoInfos.isEmpty()) {
                        mDataLoadView.loadFail(null);
                    } else {
                        mDataLoadView.loadSuccess();
                    }
                }
                if (mListView != null) {
                    mListView.stopRefresh();
                }
            }
        });
    }

    /**
     * Rebuilds all rows from the whole list on each call. With 5 videos a to e: index 0 starts row
     * [a, null], index 1 fills it to [a, b], index 2 stores that row and starts [c, null], and so
     * on. The end of the loop stores [e, null], giving 3 rows, the last with a null second slot.
     * An empty list gives no rows.
     */
    private void bindAdapter(List<VideoInfo> videoInfos) {
        List<VideoInfo[]> datas = new ArrayList<>();

        VideoInfo[] item = null;
        for (int index = 0, count = videoInfos.size(); index < count; index++) {
            final int rowIndex = index % ROW_ITEM_COUNT;
            if (rowIndex == 0) {
                if (item != null) {
                    datas.add(item);
                }

                item = new VideoInfo[ROW_ITEM_COUNT];
            }

            if (item != null) {
                item[rowIndex] = videoInfos.get(index);
            }
        }

        if (item != null) {
            datas.add(item);
        }

        if (mVideoDialogueAdapter != null) {
            mVideoDialogueAdapter.setDatas(datas);
        }
    }
    class VideoDialogueAdapter extends BaseDataAdapter<VideoInfo[]> {

        public VideoDialogueAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View item = inflater.inflate(R.layout.video_dialogue_row_item, null, false);
            item.setTag(new VideoRowHolder(item));
            return item;
        }

        @Override
        protected void onBindItemView(View viewItem, VideoInfo[] videoInfos, int position, ViewGroup parent) {

            // The holder attached in onNewItemView supplies the views, so binding needs no view
            // lookups.
            VideoRowHolder rowHolder = (VideoRowHolder) viewItem.getTag();

            // A null slot, as in the last row of an odd count, hides that half. bindVideoInfo sets
            // it visible again, so a row view bound later with two videos shows both.
            if (videoInfos[0] != null) {
                VideoInfo videoInfo = videoInfos[0];
                VideoItemHolder videoItemHolder = rowHolder.mVideoItemHolders[0];

                bindVideoInfo(videoInfo,videoItemHolder);
            } else {
                rowHolder.mVideoItemHolders[0].mRoot.setVisibility(View.GONE);
            }
            if (videoInfos[1] != null) {
                VideoInfo videoInfo = videoInfos[1];
                VideoItemHolder videoItemHolder = rowHolder.mVideoItemHolders[1];

                bindVideoInfo(videoInfo,videoItemHolder);
            } else {
                rowHolder.mVideoItemHolders[1].mRoot.setVisibility(View.GONE);
            }
        }
    }

    private void bindVideoInfo(final VideoInfo videoInfo, VideoItemHolder videoItemHolder) {
        videoItemHolder.mRoot.setVisibility(View.VISIBLE);
        // The cover is requested at half the screen width, one column, and 80 dp high.
        final int expectedCoverHeight = DisplayUtils.dp2px(80);
        final int expectedCoverWidth = DisplayUtils.getWidthPixels() / 2;
        ImageCacheUtils.requestImage(videoItemHolder.mCover,
                videoInfo.getCover(), expectedCoverWidth, expectedCoverHeight,
                R.drawable.img_video_default);

        videoItemHolder.mTitle.setText(videoInfo.getTitle());
        // The subtitle shows the student count followed by the like count.
        videoItemHolder.mSubtitle.setText(String.format("%d学习 赞%d", videoInfo.getStudentCount(), videoInfo.getLikeCount()));
        videoItemHolder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a network is available and type() is anything but 2, a confirm dialog is
                // shown first and only its first button opens the video. In every other case,
                // including when no network is available, the video opens at once.
                if (EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type() != 2) {
                    DialogUtils.showMessageDialog(getActivity(),
                            "温馨提示",
                            "非Wi-Fi网络最好不要看视频，省点流量哦~",
                            "进入", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                @Override
                                public void onClick(MessageDialog result) {
                                    // Launched through the parent fragment with the tapped
                                    // VideoInfo as the video_info extra.
                                    getParentFragment().startActivityForResult(new Intent(getActivity(), VideoDetailActivity.class).putExtra("video_info", videoInfo), REQUESTCODE_VIDEO_VIEW);
                                }
                            },
                            "取消", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                                @Override
                                public void onClick(MessageDialog result) {
                                }
                            });
                } else {
                    getParentFragment().startActivityForResult(new Intent(getActivity(), VideoDetailActivity.class).putExtra("video_info", videoInfo), REQUESTCODE_VIDEO_VIEW);
                }
            }
        });
    }
    class VideoItemHolder {
        ImageView mCover;

        TextView mTitle;

        TextView mSubtitle;

        View mRoot;

        public VideoItemHolder(View root) {
            this.mRoot = root;
            mCover = root.findViewById(R.id.video_cover);
            mTitle = root.findViewById(R.id.video_title);
            mSubtitle = root.findViewById(R.id.video_info);
        }
    }

    class VideoRowHolder {

        VideoItemHolder[] mVideoItemHolders;

        /**
         * Index 0 and 1 match the two slots of a row array built by bindAdapter.
         */
        public VideoRowHolder(View root) {
            mVideoItemHolders = new VideoItemHolder[]{new VideoItemHolder(root.findViewById(R.id.video_dialogue_1)),new VideoItemHolder(root.findViewById(R.id.video_dialogue_2))};
        }
    }

}
