/*
 * Shows one chapter's sections as a sentence-by-sentence audio reader, with prev/next/play
 * controls, a progress bar and a highlighted sentence list. Playback runs in a bound PlayService,
 * and the fragment talks to it through the IPlayService proxy. The service reports back through
 * broadcasts, and the completion broadcast advances the shared cursor pair
 * mPlayedSection/mPlayedSentence. When a section runs out of sentences, that same broadcast loads
 * the next section as a new playlist. Binding the screen and the first auto-play wait until the
 * fragment is resumed, the service is connected, the views exist and section data has arrived,
 * whichever of these happens last.
 */
package com.melmenex.koreanclass.app.garden;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.melmenex.koreanclass.core.data.Sentence;
import com.melmenex.koreanclass.core.module.course.CourseDownloadManager;
import com.melmenex.koreanclass.core.module.playserver.IPlayService;
import com.melmenex.koreanclass.core.module.playserver.MediaItem;
import com.melmenex.koreanclass.core.module.playserver.PlayService;
import com.melmenex.koreanclass.core.module.playserver.PlayStatus;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.ListViewUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as the list's item-click listener, so tapping a sentence row jumps playback to that
 * sentence.
 */
public class CourseReadFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ImageView mPlayPrev;
    private ImageView mPlayNext;
    private ImageView mPlay;
    private TextView mTitle;
    private ProgressBar mPlayProgressBar;
    private TextView mDuration;
    private ListView mListView;
    private LearnSegmentAdapter mLearnSegmentAdapter;

    /**
     * Holds the caller's list by reference through setSectionInfos, and every index into it comes
     * from mPlayedSection.
     */
    private List<SectionInfo> mSectionInfos = new ArrayList<>();
    /**
     * Index of the section being shown or played; its initial value comes from the "position"
     * argument.
     */
    private int mPlayedSection = 0;
    /**
     * Index of the current sentence within the current section. It also drives row highlighting in
     * the adapter and the "n/total" counter.
     */
    private int mPlayedSentence = 0;
    private ChapterInfo mChapterInfo;
    private WaitingDialog mWaitingDialog;

    /**
     * Handles the three transport buttons, which share one listener keyed on view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.play_prev: {
                    // Already at the first section, so show a toast and leave the cursor
                    // unchanged.
                    if (mPlayedSection <= 0) {
                        ToastUtils.show("已经是第一节了");
                    } else {
                        // The waiting dialog stays up until the service broadcasts
                        // ACTION_PLAY_PREPARED. If the section has nothing playable,
                        // playNextSection dismisses it instead.
                        mWaitingDialog.setMessage("数据加载中，请稍后...");
                        mWaitingDialog.show();
                        mPlayedSection--;
                        // The bounds check above already keeps the index at least 0; this clamp is
                        // a second guard before indexing mSectionInfos.
                        mPlayedSection = Math.max(0, mPlayedSection);
                        mPlayedSentence = 0;
                        bindView(mSectionInfos.get(mPlayedSection), mPlayedSection);
                        playNextSection();
                    }
                }
                break;

                case R.id.play_next: {
                    // With 4 sections, index 3 is the last, so pressing next there only shows a
                    // toast.
                    if (mPlayedSection >= mSectionInfos.size() - 1) {
                        ToastUtils.show("已经是最后一节了");
                    } else {
                        mWaitingDialog.setMessage("数据加载中，请稍后...");
                        mWaitingDialog.show();
                        mPlayedSection++;
                        mPlayedSection = Math.min(mPlayedSection, mSectionInfos.size() - 1);
                        mPlayedSentence = 0;
                        bindView(mSectionInfos.get(mPlayedSection), mPlayedSection);
                        playNextSection();
                    }
                }
                break;

                case R.id.play: {
                    togglePlay();
                }
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without a parent, so layout params from any container are not applied to the
        // root view.
        View contentView = inflater.inflate(R.layout.daily_phrase_learn_layout, null, false);
        mPlayPrev = (ImageView) contentView.findViewById(R.id.play_prev);
        mPlayNext = (ImageView) contentView.findViewById(R.id.play_next);
        mPlay = (ImageView) contentView.findViewById(R.id.play);
        mTitle = (TextView) contentView.findViewById(R.id.section_title);
        mPlayProgressBar = (ProgressBar) contentView.findViewById(R.id.section_play_seekbar);
        mDuration = (TextView) contentView.findViewById(R.id.play_duration);
        mListView = (ListView) contentView.findViewById(R.id.section_content_list);

        mListView.setOnItemClickListener(this);

        mLearnSegmentAdapter = new LearnSegmentAdapter(getActivity());
        mListView.setAdapter(mLearnSegmentAdapter);

        mPlay.setOnClickListener(mOnClickListener);
        mPlayNext.setOnClickListener(mOnClickListener);
        mPlayPrev.setOnClickListener(mOnClickListener);

        // The progress bar works in per-mille; buildProgress scales the playback position into the
        // range 0..1000.
        mPlayProgressBar.setMax(1000);
        mWaitingDialog = new WaitingDialog(getActivity());
        mWaitingDialog.setMessage("数据加载中，请稍后...");
        // Usually returns early here, because the fragment is not yet resumed during onCreateView.
        // The later calls from onServiceConnected or setSectionInfos do the actual binding.
        tryBindView();
        return contentView;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy. All later playback calls go through this
            // field and check it for null where they guard at all.
            mPlayService = IPlayService.Stub.asInterface(service);
            // A connected service may be the last missing precondition, so this call can start the
            // first playback.
            tryBindView();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                mPlayService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Besides clearing the proxy, this stops the service and halts progress polling, so a
            // stale poll won't query a dead service.
            getActivity().stopService(new Intent(getActivity(), PlayService.class));
            mHandler.removeMessages(WHAT_UPDATE_LAPSE);
            mPlayService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Both arguments are optional. Without them mChapterInfo stays null and playback
            // starts at section 0.
            mChapterInfo = (ChapterInfo) arguments.getSerializable("chapter_info");
            mPlayedSection = arguments.getInt("position", 0);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayService.ACTION_PLAY_META_CHANGED);
        filter.addAction(PlayService.ACTION_PLAY_MODE_CHANGED);
        filter.addAction(PlayService.ACTION_PLAY_PREPARED);
        filter.addAction(PlayService.ACTION_PLAY_STATUS_CHANGED);
        // Registration here is paired with unregisterReceiver in onDestroy, so broadcasts are
        // received for the fragment's whole lifetime, not just while visible.
        getActivity().registerReceiver(mBroadcastReceiver, filter);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then fires
        // asynchronously.
        getActivity().bindService(new Intent(getActivity(), PlayService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onLoadData() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The order matters: polling is stopped before unbinding, so handleMessage won't run
        // against a service this fragment has let go of.
        mHandler.removeMessages(WHAT_UPDATE_LAPSE);
        getActivity().unbindService(mServiceConnection);
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Replaces the service's playlist with every sentence of the current section and starts from
     * sentence 0. Despite the name, it plays whatever section mPlayedSection points at.
     */
    private void playNextSection() {
        mPlayedSentence = 0;
        List<Sentence> sentences = mSectionInfos.get(mPlayedSection).getSentences();
        // The section counts as unplayable if it is empty or its first sentence has no voice URL.
        // No playlist is sent, and only the loading dialog is closed.
        if (sentences == null || sentences.isEmpty() || TextUtils.isEmpty(sentences.get(0).getVoiceUrl())) {
            if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                mWaitingDialog.dismiss();
            }
            return;
        }
        int size = sentences.size();
        MediaItem[] mediaItems = new MediaItem[size];
        for (int i = 0; i < size; i++) {
            Sentence sentence = sentences.get(i);
            mediaItems[i] = new MediaItem();
            mediaItems[i].setId(sentence.getId());
            String path = sentence.getVoiceUrl();
            // A downloaded copy takes priority, so sentences saved locally play from storage
            // instead of the voice URL.
            if (CourseDownloadManager.isSentenceExist(mChapterInfo.getId(), sentence.getId())) {
                path = CourseDownloadManager.getSentenceLocalPath(mChapterInfo.getId(), sentence.getId());
            }
            mediaItems[i].setPath(path);
        }
        try {
            mPlayService.playList(mediaItems, mPlayedSentence);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts as a three-way toggle: pause while playing, resume while paused, and otherwise start
     * playing at mPlayedSentence.
     */
    private void togglePlay() {
        if (mPlayService == null) {
            return;
        }
        try {
            // 2: playing, 3: paused
            if (mPlayService.getPlayState() == 2) {
                mPlayService.pause();
            } else if (mPlayService.getPlayState() == 3) {
                mPlayService.play();
            } else {
                // The service still holds a playlist, for example after a stop, so it only needs
                // repositioning and the list is not rebuilt.
                if (mPlayService.size() > 0) {
                    mPlayService.playPosition(mPlayedSentence);
                    return;
                }
                // The service has no playlist yet, as on the very first play, so one is built the
                // same way playNextSection does but keeps the current sentence index.
                List<Sentence> sentences = mSectionInfos.get(mPlayedSection).getSentences();
                if (sentences == null || sentences.isEmpty() || TextUtils.isEmpty(sentences.get(0).getVoiceUrl())) {
                    return;
                }
                int size = sentences.size();
                MediaItem[] mediaItems = new MediaItem[size];
                for (int i = 0; i < size; i++) {
                    Sentence sentence = sentences.get(i);
                    mediaItems[i] = new MediaItem();
                    mediaItems[i].setId(sentence.getId());
                    String path = sentence.getVoiceUrl();
                    if (CourseDownloadManager.isSentenceExist(mChapterInfo.getId(), sentence.getId())) {
                        path = CourseDownloadManager.getSentenceLocalPath(mChapterInfo.getId(), sentence.getId());
                    }
                    mediaItems[i].setPath(path);
                }
                mPlayService.playList(mediaItems, mPlayedSentence);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so the host can halt audio; it is a no-op before the service connects.
     */
    public void stopPlay() {
        try {
            if (mPlayService != null) {
                mPlayService.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set after the first successful tryBindView, so auto-play happens once per fragment instance
     * even though tryBindView runs several times.
     */
    private boolean mIsFirstPlay = false;
    /**
     * Updates the UI and advances the reading cursor from PlayService broadcasts. Meta-changed and
     * mode-changed actions are received but have no effect.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlayService.ACTION_PLAY_META_CHANGED.equals(action)) {

            } else if (PlayService.ACTION_PLAY_STATUS_CHANGED.equals(action)) {
                int state = intent.getIntExtra(PlayService.PARAM_PLAY_STATUS, PlayStatus.PLAY_STATUS_IDLE);
                switch (state) {
                    case PlayStatus.PLAY_STATUS_PREPARE:
                        // Only changes the dialog text and does not show the dialog; it reads as
                        // buffering only if a caller has already shown it.
                        mWaitingDialog.setMessage("正在缓冲...");
                        break;

                    case PlayStatus.PLAY_STATUS_IDLE:
                    case PlayStatus.PLAY_STATUS_PAUSE:
                    case PlayStatus.PLAY_STATUS_STOP:
                    case PlayStatus.PLAY_STATUS_CLOSE:
                        // Every non-playing state shows the play icon and ends the one-second
                        // progress loop.
                        mPlay.setImageResource(R.drawable.icon_play);
                        mHandler.removeMessages(WHAT_UPDATE_LAPSE);
                        break;

                    case PlayStatus.PLAY_STATUS_PLAY: {
                        mPlay.setImageResource(R.drawable.icon_pause);
                        // Starts the polling loop, which then keeps itself going in handleMessage
                        // until it is removed.
                        mHandler.sendEmptyMessage(WHAT_UPDATE_LAPSE);
                    }
                    break;

                    case PlayStatus.PLAY_STATUS_ERROR: {
                        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                        ToastUtils.show("播放失败");
                    }
                    break;

                    // the current sentence finished playing
                    case PlayStatus.PLAY_STATUS_COMPLETE: {

                        // Example with a 3-sentence section. At sentence 0 or 1 the cursor moves
                        // to the next sentence. At sentence 2 a "finished_section" broadcast
                        // carries the section id, and then either playback stops (last section) or
                        // the next section is loaded.
                        List<Sentence> sentences = mSectionInfos.get(mPlayedSection).getSentences();
                        int size = sentences.size();
                        if (mPlayedSentence >= size - 1) {
                            //该节所有句子播放完成
                            getActivity().sendBroadcast(new Intent("finished_section").putExtra("param_section_id", mSectionInfos.get(mPlayedSection).getId()));
                        }
                        // The end of the whole chapter: stop the service and leave the cursor on
                        // the final sentence.
                        if (mPlayedSection >= mSectionInfos.size() - 1 && mPlayedSentence >= size - 1) {
                            try {
                                mPlayService.stop();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        mWaitingDialog.setMessage("正在缓冲...");
                        mWaitingDialog.show();
                        // The last sentence of a section that is not the final one. The cursor
                        // moves to sentence 0 of the next section, and a fresh playlist replaces
                        // the old one.
                        if (mPlayedSentence >= size - 1) {
                            mPlayedSection++;
                            mPlayedSection = Math.min(mPlayedSection, mSectionInfos.size() - 1);
                            mPlayedSentence = 0;
                            bindView(mSectionInfos.get(mPlayedSection), mPlayedSection);
                            playNextSection();
                            return;
                        }
                        // Within a section, the cursor and the service's own playlist step forward
                        // together. The clamp keeps the index at most size - 1.
                        mPlayedSentence++;
                        mPlayedSentence = Math.min(mPlayedSentence, size - 1);
                        adjustSentence();
                        try {
                            mPlayService.next();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            } else if (PlayService.ACTION_PLAY_PREPARED.equals(action)) {
                // Audio is ready, so the loading dialog closes and progress polling starts.
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                mHandler.sendEmptyMessage(WHAT_UPDATE_LAPSE);
            }
        }
    };

    /**
     * Message code for the self-rescheduling progress poll, which fires every DELAY_LAPSE
     * milliseconds.
     */
    private static final int WHAT_UPDATE_LAPSE = 12;
    private static final long DELAY_LAPSE = 1000;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_LAPSE: {
                    try {
                        // Reads the service position each tick and refreshes both the bar and the
                        // "sentence n of total" counter, for example "2/5".
                        int lapse = mPlayService.position();
                        mPlayProgressBar.setProgress(buildProgress(lapse));
                        mDuration.setText(String.format("%d/%d", mPlayedSentence + 1, mSectionInfos.get(mPlayedSection).getSentences().size()));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Reschedules itself unconditionally, even after a RemoteException. Only
                    // removeMessages with this code ends the loop.
                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_LAPSE, DELAY_LAPSE);
                }
                break;
            }
        }
    };

    /**
     * Maps position to per-mille of duration. Example: position 1500 with duration 6000 gives
     * 1500*1000/6000 = 250.
     */
    private int buildProgress(int lapse) {
        return lapse * 1000 / duration();
    }

    /**
     * Falls back to 1000 when there is no service, a non-positive duration or a remote failure.
     * That keeps buildProgress from dividing by zero, and with the fallback, buildProgress(0) is
     * 0.
     */
    private int duration() {
        try {
            return mPlayService != null && mPlayService.duration() > 0 ? mPlayService.duration() : 1000;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1000;
    }

    /**
     * Redraws the header and list for a section: the activity title, a one-based section number
     * and the play icon. The counter shows mPlayedSentence + 1 over the sentence count, or 0 when
     * the section has no sentence list.
     */
    private void bindView(SectionInfo sectionInfo, int position) {
        getActivity().setTitle(sectionInfo.getTitle());
        mPlay.setImageResource(R.drawable.icon_play);
        mTitle.setText(String.format("第%d节", position + 1));
        mPlayProgressBar.setProgress(buildProgress(0));
        mDuration.setText(String.format("%s/%s", TimeUtils.getFormattedTimeFromMills(0, "mm:ss"), TimeUtils.getFormattedTimeFromMills(duration(), "mm:ss")));
        mDuration.setText(String.format("%d/%d", mPlayedSentence + 1, sectionInfo.getSentences() == null ? 0 : sectionInfo.getSentences().size()));
        // An empty or null sentence list leaves the adapter's previous data in place.
        if (sectionInfo.getSentences() != null && sectionInfo.getSentences().size() > 0) {
            mLearnSegmentAdapter.setDatas(sectionInfo.getSentences());
        }
    }

    private IPlayService mPlayService;

    /**
     * Null is ignored. A non-null list replaces the current one and may trigger the deferred first
     * bind and auto-play.
     */
    public void setSectionInfos(List<SectionInfo> list) {
        if (list != null) {
            mSectionInfos = list;
            tryBindView();
        }
    }

    public int getPlayedSection() {
        return mPlayedSection;
    }

    /**
     * Gate for binding and first playback. It needs the fragment resumed, the service connected,
     * the views inflated and at least one section, and any missing item makes it return quietly.
     */
    private void tryBindView() {
        if (!isResumed() || mPlayService == null || mPlay == null || mSectionInfos == null || mSectionInfos.isEmpty()) {
            return;
        }
        bindView(mSectionInfos.get(mPlayedSection), mPlayedSection);
        if (!mIsFirstPlay) {
            togglePlay();
            mIsFirstPlay = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any loading dialog so it is not left open while the fragment is off screen.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the raw ListView position into an adapter index that excludes header rows. A
        // negative result means the tap was not on a sentence row.
        position = ListViewUtils.getValidListViewItemPosition(mListView.getHeaderViewsCount(), position, mLearnSegmentAdapter.getCount());
        if (position < 0) {
            return;
        }
        // Tapping the sentence already playing does nothing, so it does not restart.
        if (mPlayedSentence == position) {
            return;
        }
        // The cursor moves even when the sentence has no voice URL. In that case playback and the
        // dialog are skipped.
        mPlayedSentence = position;
        if (TextUtils.isEmpty(mSectionInfos.get(mPlayedSection).getSentences().get(mPlayedSentence).getVoiceUrl())) {
            return;
        }
        mWaitingDialog.setMessage("数据加载中，请稍后...");
        mWaitingDialog.show();
        try {
            // Jumps within the service's existing playlist, which relies on it already holding the
            // current section's sentences.
            mPlayService.playPosition(mPlayedSentence);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        adjustSentence();
        mLearnSegmentAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls so the current sentence sits two rows below the top. Example: sentence 5 selects row
     * 3, and sentences 0 and 1 cause no scroll. It also redraws the list for the new highlight.
     */
    private void adjustSentence() {
        if (mPlayedSentence - 2 >= 0) {
            // The 200 ms delay gives notifyDataSetChanged time to apply the new row sizes before
            // the scroll position is set.
            mHandler.postDelayed(new Runnable() {
                             @Override
                             public void run() {
                                 mListView.setSelection(mPlayedSentence - 2);
                             }
                         }
                    , 200);
        }
        mLearnSegmentAdapter.notifyDataSetChanged();
    }

    /**
     * View holder kept in each row's tag so rebinding skips findViewById.
     */
    class LearnSegmentHolder {
        private TextView mTitle;
        private TextView mSubtitle;

        public LearnSegmentHolder(View parent) {
            mTitle = (TextView) parent.findViewById(R.id.sentence_title);
            mSubtitle = (TextView) parent.findViewById(R.id.sentence_subtitle);
        }
    }

    /**
     * Renders each sentence as a dialect title over a subtitle, and styles each row by whether it
     * is the current sentence.
     */
    class LearnSegmentAdapter extends BaseDataAdapter<Sentence> {

        public LearnSegmentAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.sentence_item_layout, null, false);
            view.setTag(new LearnSegmentHolder(view));
            return view;
        }

        @Override
        protected void onBindItemView(View viewItem, Sentence sentence, int position, ViewGroup parent) {
            LearnSegmentHolder viewHolder = (LearnSegmentHolder) viewItem.getTag();
            viewHolder.mTitle.setText(sentence.getDialectContent());
            viewHolder.mSubtitle.setText(sentence.getContent());

            int diff = Math.abs(mPlayedSentence - position);
            int alpha = 128;
            alpha = Math.max(Math.min(alpha, 140), 0);
            // The current row is brighter (alpha 220), uses larger text and shows its subtitle.
            // Every other row stays at alpha 128 and hides its subtitle.
            if (position == mPlayedSentence) {
                alpha = 220;
                viewHolder.mTitle.setTextSize(18);
                viewHolder.mSubtitle.setTextSize(15);
                viewHolder.mSubtitle.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTitle.setTextSize(14);
                viewHolder.mSubtitle.setVisibility(View.GONE);
            }
            // The alpha is applied to both texts, so non-current rows appear dimmed against the
            // list.
            viewHolder.mTitle.setTextColor(Color.argb(alpha, 255, 255, 255));
            viewHolder.mSubtitle.setTextColor(Color.argb(alpha, 224, 222, 222));
        }
    }
}
